// Stand-in for the Baidu location SDK's BDLocation: one fix with the city and address it lies in.
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final Location fix;
	private final String city, addrStr;

	BDLocation(Location fix, String city, String addrStr) {
		this.fix = fix;
		this.city = city;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	// Accuracy radius in metres.
	public float getRadius() {
		return fix.getAccuracy();
	}

	// Heading in degrees clockwise from north.
	public float getDirection() {
		return fix.getBearing();
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
