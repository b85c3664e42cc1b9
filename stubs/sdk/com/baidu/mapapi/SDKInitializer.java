// Stand-in for Baidu's map SDK (a native map renderer that can't run here): nothing to initialise.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
