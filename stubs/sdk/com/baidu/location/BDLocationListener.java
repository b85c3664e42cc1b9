// Stand-in for Baidu's location SDK (the device's GPS, which isn't here): receives fixes.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
