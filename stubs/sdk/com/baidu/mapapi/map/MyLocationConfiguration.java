// Stand-in for Baidu's map SDK (a native map renderer that can't run here): how the own-location layer
// would be drawn; nothing is drawn here.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
