/*
 * Shows one mission read-only. onCreate reads missionID and an optional missionDistance from the
 * intent extras and starts a TaskLoadThread. That thread posts taskID to the server and hands the
 * reply to taskLoadHandler. The handler, on the main thread, fills the layout's text views from
 * the task object, each with a label prefix, and adds the distance line only when the caller
 * supplied one. Without extras nothing is loaded and the layout keeps its defaults.
 */
package cisl.ma.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看任务详情（只读）
 */
public class ViewMissionActivity extends ActionBarActivity {
	private TaskLoadHandler taskLoadHandler = new TaskLoadHandler();
	private final ViewMissionActivity view = this;
	/**
	 * Taken from the intent extras, not from the server reply. null leaves the distance view as
	 * the layout has it.
	 */
	private String missionDistance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_mission);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("任务详情");
		actionBar.setDisplayHomeAsUpEnabled(true);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			missionDistance = bundle.getString("missionDistance");
			// A missing missionID extra reads as 0.
			new Thread(new TaskLoadThread(bundle.getInt("missionID"))).start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The id must name a TextView in view_mission, or the cast fails.
	 */
	private void show(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	class TaskLoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				// Only flg is checked. A missing field inside task throws JSONException, so the
				// views after it are left unset.
				if (jo.getBoolean("flg")) {
					JSONObject task = jo.getJSONObject("task");
					show(R.id.missionTitle, task.getString("title"));
					show(R.id.missionType, "任务类型：" + task.getString("taskType"));
					show(R.id.startDate, "开始时间：" + task.getString("startTime"));
					show(R.id.endDate, "截止时间：" + task.getString("endTime"));
					show(R.id.missionDescription, "任务描述：" + task.getString("description"));
					show(R.id.missionLocation, "任务地址：" + task.getString("address"));
					show(R.id.missionBonus, "悬赏积分：" + task.getString("taskScores"));
					show(R.id.missionObject, "发布对象：" + task.getString("publicity"));
					if (missionDistance != null) {
						// The value is shown as given, in metres; for example, "120" gives
						// 距离：120米.
						show(R.id.missionDistance, "距离：" + missionDistance + "米");
					}
				} else {
					Toast.makeText(view, "网络错误", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class TaskLoadThread implements Runnable {
		/**
		 * Each TaskLoadThread sends its own fresh Message once.
		 */
		Message msg = new Message();
		int missionID;

		public TaskLoadThread(int missionID) {
			this.missionID = missionID;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("taskID", missionID + ""));
			try {
				String response = HttpUtil.post(TextUtil.httpAddress + "/task/getTaskByTaskID.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				taskLoadHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
