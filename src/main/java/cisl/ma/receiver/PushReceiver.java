/*
 * Handles the push service's bind callback. With error code 0 it passes the channel ID to
 * LoginActivity.setChannelID; any other code is ignored.
 */
package cisl.ma.receiver;

import android.content.Context;

import cisl.ma.activity.LoginActivity;

import com.baidu.android.pushservice.PushMessageReceiver;

/**
 * 接收推送服务的绑定结果，登录和更新用户信息时把channelID发给服务器。
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String channelId) {
		if (errorCode == 0) {
			LoginActivity.setChannelID(channelId);
		}
	}
}
