// Stand-in for Baidu's geocoding service (an online service that isn't here): a point's place.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult extends GeoCodeResult {

	ReverseGeoCodeResult(ERRORNO error, LatLng location, String address) {
		super(error, location, address);
	}
}
