// Stand-in for Baidu's location SDK (the device's GPS, which isn't here): start() delivers one fix,
// read from the system properties location.latitude, location.longitude and location.address.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * Posts one fix taken from system properties or fixed defaults and ignores setLocOption,
	 * unlike Baidu's SDK, which locates the device.
	 */
	public void start() {
		final BDLocation fix = new BDLocation(
				Double.parseDouble(System.getProperty("location.latitude", "39.9834")),
				Double.parseDouble(System.getProperty("location.longitude", "116.3162")),
				30,
				System.getProperty("location.address", "北京市海淀区中关村大街27号"));
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(fix);
				}
			}
		});
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
	}
}
