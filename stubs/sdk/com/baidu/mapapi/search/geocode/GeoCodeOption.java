// Stand-in for Baidu's geocoding service (an online service that isn't here): what address to look up.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
	String address;

	// the place list holds whole addresses, so the city adds nothing
	public GeoCodeOption city(String city) {
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}
