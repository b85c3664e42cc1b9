/*
 * Fills a notification row with its title and a detail line built from the publisher's nickname,
 * the mission title, the group name and the time, and shows the status as the mark.
 */
package cisl.ma.adapter;

import android.content.Context;
import android.widget.TextView;

import cisl.ma.model.MyNotification;

import java.util.List;

public class SelfNotificationListAdapter extends SelfListAdapter<MyNotification> {

	public SelfNotificationListAdapter(Context context, List<MyNotification> list) {
		super(context, list);
	}

	@Override
	protected void bind(MyNotification notification, TextView title, TextView detail, TextView mark) {
		title.setText(notification.getTitle());
		// Nickname A, mission M, group G and time T give "A：M（G）  T". A null field appears as the
		// text null.
		detail.setText(notification.getNickName() + "：" + notification.getMissionTitle() + "（"
				+ notification.getGroupName() + "）  " + notification.getTime());
		mark.setText(notification.getStatus());
	}
}
