// Stand-in for the Baidu location SDK's LocationClientOption.
package com.baidu.location;

public class LocationClientOption {

	int scanSpan;

	// The GPS fix is always asked for first.
	public void setOpenGps(boolean openGps) {
	}

	// Fixes are handed on in the coordinates the device gives.
	public void setCoorType(String coorType) {
	}

	// Milliseconds between fixes; below 1000 a start gives a single fix.
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
