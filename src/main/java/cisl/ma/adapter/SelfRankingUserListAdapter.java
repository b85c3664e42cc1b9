/*
 * Fills a ranking row with the rank and nickname as the title and the score as the mark, and
 * leaves the detail empty.
 */
package cisl.ma.adapter;

import android.content.Context;
import android.widget.TextView;

import cisl.ma.model.UserInfo;

import java.util.List;

public class SelfRankingUserListAdapter extends SelfListAdapter<UserInfo> {

	public SelfRankingUserListAdapter(Context context, List<UserInfo> list) {
		super(context, list);
	}

	@Override
	protected void bind(UserInfo user, TextView title, TextView detail, TextView mark) {
		// Rank 3 and nickname X give "3. X", and a score of 120 gives the mark "120分".
		title.setText(user.getRank() + ". " + user.getNickName());
		detail.setText("");
		mark.setText(user.getScore() + "分");
	}
}
