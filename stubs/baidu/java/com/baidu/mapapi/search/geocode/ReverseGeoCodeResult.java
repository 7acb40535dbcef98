// Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the name of the place nearest a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String city;
	}

	private final String address;
	private final LatLng location;
	private final AddressComponent detail = new AddressComponent();

	ReverseGeoCodeResult(String address, LatLng location, String city) {
		this.address = address;
		this.location = location;
		detail.city = city;
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLocation() {
		return location;
	}

	public AddressComponent getAddressDetail() {
		return detail;
	}
}
