// Stand-in for Baidu's map SDK (a native map renderer that can't run here): an image, as a drawable resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
