/*
 * Sets up six tabs in a FragmentTabHost, pairing each title in TAB_TITLES with the fragment class
 * at the same index in TAB_PAGES, and copies the selected tab's title into the action bar. The
 * options menu opens the user, setting and password screens directly. The group item instead
 * starts a GroupThread on a background thread, which posts the server's reply to groupHandler.
 * GroupHandler runs on the main thread, parses the reply, and then either shows a toast or shows a
 * list dialog of group names. Choosing a name opens ViewGroupActivity with that name.
 */
package cisl.ma.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.fragment.ClaimedMissionsPage;
import cisl.ma.fragment.FinishedMissionsPage;
import cisl.ma.fragment.MissionPage;
import cisl.ma.fragment.NotificationPage;
import cisl.ma.fragment.RankingPage;
import cisl.ma.fragment.StartedMissionsPage;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务列表主页面：每个标签页一个Fragment，只有当前标签页的Fragment处于显示状态。
 */
public class MainTabActivity extends ActionBarActivity {
	/**
	 * Both arrays are read by the same index in onCreate, so they must keep the same length and
	 * order. Each title also serves as its tab's tag.
	 */
	private static final String[] TAB_TITLES = { "可认领任务", "我发布的任务", "我认领的任务", "已完成的任务", "我的通知", "排行榜" };
	private static final Class<?>[] TAB_PAGES = { MissionPage.class, StartedMissionsPage.class,
			ClaimedMissionsPage.class, FinishedMissionsPage.class, NotificationPage.class, RankingPage.class };
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and show dialogs.
	 */
	private GroupHandler groupHandler = new GroupHandler();
	/**
	 * Lets the inner classes and the dialog listener name the activity as a Context.
	 */
	private final MainTabActivity main = this;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab. realtabcontent is the container that receives the current
		// tab's fragment.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		for (int i = 0; i < TAB_TITLES.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(TAB_TITLES[i]).setIndicator(TAB_TITLES[i]), TAB_PAGES[i], null);
		}
		// 标签名即页面标题
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// tabId is the tag given to newTabSpec, which is the tab title, so the action bar
				// shows the same text as the tab.
				getSupportActionBar().setTitle(tabId);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_user:
			startActivity(new Intent(this, EditUserActivity.class));
			return true;
		case R.id.action_setting:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case R.id.action_password:
			startActivity(new Intent(this, ModPasswordActivity.class));
			return true;
		case R.id.action_group:
			// A missing userID preference sends 0. The network call runs off the main thread, and
			// its result arrives later through groupHandler.
			new Thread(new GroupThread(prefs.getInt("userID", 0))).start();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// 列出用户加入的群组，选中的群组打开群组页面
	class GroupHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				// Both flags are read, so a reply missing onError or flg throws JSONException;
				// that is only printed and no toast appears.
				if (!jo.getBoolean("onError") && jo.getBoolean("flg")) {
					JSONArray jsonArray = jo.getJSONArray("groupInfoList");
					final String[] groupNames = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each array entry becomes text through toString, so a plain string entry
						// is kept as it is.
						groupNames[i] = jsonArray.get(i).toString();
					}
					// An empty list shows a toast instead of an empty dialog.
					if (groupNames.length == 0) {
						Toast.makeText(main, "还没有加入群组", Toast.LENGTH_SHORT).show();
						return;
					}
					new AlertDialog.Builder(main).setTitle("我的群组")
							.setItems(groupNames, new DialogInterface.OnClickListener() {
								// which is the tapped position in groupNames; for example, 1 opens
								// the group with the second name.
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(main, ViewGroupActivity.class);
									i.putExtra("groupName", groupNames[which]);
									startActivity(i);
								}
							}).show();
				} else {
					Toast.makeText(main, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class GroupThread implements Runnable {
		/**
		 * Each GroupThread serves a single request, so this Message is sent at most once.
		 */
		Message msg = new Message();
		int userID;

		public GroupThread(int userID) {
			this.userID = userID;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userID", userID + ""));
			// Only the first page of up to ten group names is requested.
			params.add(new BasicNameValuePair("pageNo", "1"));
			params.add(new BasicNameValuePair("pageSize", "10"));
			try {
				// If the post throws, the exception is printed and no message is sent, so the
				// screen does not change.
				String response = HttpUtil.post(TextUtil.httpAddress + "/group/getAllJoinedGroupName.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				groupHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
