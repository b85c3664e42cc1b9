// Stand-in for Baidu's map SDK (a native map renderer that can't run here): makes BitmapDescriptors.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
