// Stand-in for Baidu's push SDK (an online service that isn't here): binds this install to a
// channel id made once per install, and broadcasts the result to the app's PushMessageReceiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
		String channelId = prefs.getString("channelId", null);
		if (channelId == null) {
			// a random 18-digit number
			channelId = String.valueOf(100000000000000000L + (new Random().nextLong() & Long.MAX_VALUE) % 900000000000000000L);
			prefs.edit().putString("channelId", channelId).commit();
		}
		context.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName())
				.putExtra("errorCode", 0)
				.putExtra("channelId", channelId));
	}
}
