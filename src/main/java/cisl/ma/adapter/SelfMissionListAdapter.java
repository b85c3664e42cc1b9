/*
 * Fills a mission row with the title, then a detail of the formatted distance in metres plus the
 * mission's audience, and uses the status text as the mark.
 */
package cisl.ma.adapter;

import android.content.Context;
import android.widget.TextView;

import cisl.ma.model.Mission;
import cisl.ma.util.TextUtil;

import java.util.List;

public class SelfMissionListAdapter extends SelfListAdapter<Mission> {

	public SelfMissionListAdapter(Context context, List<Mission> list) {
		super(context, list);
	}

	@Override
	protected void bind(Mission mission, TextView title, TextView detail, TextView mark) {
		title.setText(mission.getMissionTitle());
		// If formatDistance returns "350" and the audience is 全部, the detail reads "350米  全部".
		detail.setText(TextUtil.formatDistance(mission.getDistance()) + "米  " + mission.getMissionObject());
		mark.setText(mission.getStatusInfo());
	}
}
