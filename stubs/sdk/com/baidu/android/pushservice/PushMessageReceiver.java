// Stand-in for Baidu's push SDK (an online service that isn't here): receives the bind result
// that PushManager.startWork broadcasts, and hands it to onBind.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.baidu.android.pushservice.action.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		onBind(context, intent.getIntExtra("errorCode", -1), intent.getStringExtra("channelId"));
	}

	public abstract void onBind(Context context, int errorCode, String channelId);
}
