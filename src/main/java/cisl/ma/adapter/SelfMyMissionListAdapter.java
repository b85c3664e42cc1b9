/*
 * Keeps a separate type with only a pass-through constructor, so its rows bind exactly as in
 * SelfMissionListAdapter.
 */
package cisl.ma.adapter;

import android.content.Context;

import cisl.ma.model.Mission;

import java.util.List;

/**
 * 我的任务页面与任务列表显示相同的行。
 */
public class SelfMyMissionListAdapter extends SelfMissionListAdapter {

	public SelfMyMissionListAdapter(Context context, List<Mission> list) {
		super(context, list);
	}
}
