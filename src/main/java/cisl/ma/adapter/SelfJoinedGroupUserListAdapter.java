/*
 * Fills each group-member row with the nickname as the title and the user name as the detail, and
 * sets the mark from the choosed flag.
 */
package cisl.ma.adapter;

import android.content.Context;
import android.widget.TextView;

import cisl.ma.model.RecJoinUser;

import java.util.List;

public class SelfJoinedGroupUserListAdapter extends SelfListAdapter<RecJoinUser> {

	public SelfJoinedGroupUserListAdapter(Context context, List<RecJoinUser> list) {
		super(context, list);
	}

	// isChoosed marks the group's creator here
	@Override
	protected void bind(RecJoinUser user, TextView title, TextView detail, TextView mark) {
		title.setText(user.getNickName());
		detail.setText(user.getUserName());
		// Setting the empty string clears any mark left on a reused row.
		mark.setText(user.isChoosed() ? "创建者" : "");
	}
}
