// Stand-in for Baidu's location SDK (the device's GPS, which isn't here): the options; the one fix ignores them.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
