/*
 * Shows the signed-in user's notifications in a paged, pull-to-refresh list and opens a mission
 * screen when one is tapped. Each onResume reads the user id from shared preferences and calls
 * init, which builds a fresh data list and adapter and requests the first page. AutoListView's
 * refresh and load-more callbacks go through onLoadData, which starts a RequestRunnable on a new
 * thread. The runnable posts the server reply to responseHandler, whose handleMessage parses it,
 * replaces or extends m_listData and notifies the adapter. The shared pageNo counter decides which
 * page the next request asks for.
 */
package cisl.ma.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cisl.ma.R;
import cisl.ma.activity.EditMissionActivity;
import cisl.ma.activity.ViewMissionActivity;
import cisl.ma.adapter.SelfNotificationListAdapter;
import cisl.ma.model.MyNotification;
import cisl.ma.util.AutoListView;
import cisl.ma.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPage extends Fragment implements
		AutoListView.OnLoadListener, AutoListView.OnRefreshListener {
	/**
	 * Kept for the fragment's whole life, so the same view tree and list come back each time
	 * onCreateView runs.
	 */
	private View rootView;
	private SelfNotificationListAdapter m_adaper;
	private AutoListView m_listview;
	private List<MyNotification> m_listData;
	public static final int MODE_PRIVATE = Context.MODE_PRIVATE;
	private SharedPreferences prefs;
	/**
	 * Next page number to request. A refresh resets it to 1 and leaves it at 2, and each load-more
	 * sends the current value and then adds one, so requests go 1, 2, 3 and so on.
	 */
	private int pageNo = 0;
	/**
	 * Current user's id from preferences, or 0 when none is stored. It is sent with every request
	 * and compared with each notification's user id on click.
	 */
	private int userID = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_notification, null);
		}
		// A view that still has a parent cannot be added to a new container, so the reused root is
		// detached from any earlier parent before it is returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Rebuilds the list state from scratch. initData starts the first-page request before the
	 * adapter is attached, but the reply is only applied later by responseHandler, after this
	 * method has set m_listview and m_adaper.
	 */
	private void init() {
		// 初始化准备数据
		initData();
		// 给自动加载控件设置adapter
		m_listview = (AutoListView) rootView.findViewById(R.id.listview);
		// 设置每次加载条数
		m_listview.setPageSize(20);
		m_adaper = new SelfNotificationListAdapter(getActivity(), m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one higher than indexes into m_listData, so position 1 maps
				// to element 0. The size check skips positions past the end of the data.
				m_adaper.setSelect(position-1);
				if(m_listData.size() > position -1) {
					MyNotification notification = m_listData.get(position - 1);
					// Only a notification with one of these two status values that belongs to the
					// current user opens the edit screen. Every other case opens the read-only
					// view, and both screens receive the mission id.
					if(notification.getStatus().equalsIgnoreCase("未接受")||notification.getStatus().equalsIgnoreCase("未认领")) {
						if(userID == notification.getUserID()) {
							Intent i = new Intent(getActivity(), EditMissionActivity.class);
							i.putExtra("missionID", notification.getMissionID());
							startActivity(i);
						} else {
							Intent i = new Intent(getActivity(), ViewMissionActivity.class);
							i.putExtra("missionID", notification.getMissionID());
							startActivity(i);
						}
					} else {
						Intent i = new Intent(getActivity(), ViewMissionActivity.class);
						i.putExtra("missionID", notification.getMissionID());
						startActivity(i);
					}
				}
			}
		});
		// 设置下拉刷新监听
		m_listview.setOnRefreshListener(this);
		// 设置加载更多监听
		m_listview.setOnLoadListener(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Opened here so that prefs is ready before onResume reads the user id from it.
		prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("我的通知");
		// Read on every resume so that a changed login is picked up before init sends requests
		// with it.
		userID = prefs.getInt("userID", 0);
		// Runs on each resume, so returning to this page discards the old list and reloads from
		// page 1.
		init();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.none, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 初始化准备数据数据
	 */
	private void initData() {
		m_listData = new ArrayList<MyNotification>();
		// 初始化时加载一次
		onLoadData(0);
	}

	// 下拉刷新重载此方法
	public void onRefresh() {
		onLoadData(0);
	}

	// 加载更多重载此方法
	public void onLoad() {
		onLoadData(1);
	}

	/**
	 * A what of 0 means refresh and 1 means load more, and any other value does nothing. The same
	 * code travels in the message so the handler knows whether to replace or append.
	 */
	private void onLoadData(int what) {
		if(what == 0) {
			pageNo = 1;
			// The page number is copied into the runnable, so incrementing pageNo right afterwards
			// does not change the request already started.
			new Thread(new RequestRunnable(0, pageNo, 20, userID)).start();
			pageNo = pageNo + 1;
		}
		else if(what == 1) {
			new Thread(new RequestRunnable(1, pageNo, 20, userID)).start();
			pageNo = pageNo + 1;
		}
	}
	
	class RequestRunnable implements Runnable {
		/**
		 * Created up front so that the catch block can still send it. On failure it carries no
		 * bundle, so getData yields an empty one and the response defaults to an empty string.
		 * JSON parsing of that string then fails, and the handler treats it as no results.
		 */
		Message msg = new Message();
		int pageNo;
		int pageSize;
		int userID;
		int what;
		public RequestRunnable(int what, int pageNo, int pageSize, int userID) {
			this.pageNo= pageNo;
			this.pageSize = pageSize;
			this.userID = userID;
			this.what = what;
		}
		@Override
		public void run() {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userID", String
						.valueOf(userID)));
				params.add(new BasicNameValuePair("pageNo", String
						.valueOf(pageNo)));
				params.add(new BasicNameValuePair("pageSize", String
						.valueOf(pageSize)));
				String url = "http://203.0.113.1:8080/MICRO_AID/notification/findByUserID.action";
				String response = HttpUtil.post(url, params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				bundle.putInt("what", what);
				msg.setData(bundle);
				// Hands the reply to the handler, whose handleMessage runs on the looper thread
				// the handler was created with, not on this request thread.
				responseHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}

	private ResponseHandler responseHandler = new ResponseHandler();

	class ResponseHandler extends Handler {
		public ResponseHandler() {
		}
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String response = bundle.getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				// A false flg is handled like an empty page: the list keeps its data and a result
				// size of 0 is reported to the list view.
				if (jo.getBoolean("flg")) {
					JSONArray jsonArray = jo.getJSONArray("notifications");
					if (jsonArray.length() > 0) {
						List<MyNotification> result = new ArrayList<MyNotification>();
						for (int i = 0; i < jsonArray.length(); i++) {
							MyNotification notification = new MyNotification();
							notification.setNotificationID(jsonArray.getJSONObject(i).getInt("id"));
							notification.setTitle(jsonArray.getJSONObject(i).getString("title"));
							notification.setMissionTitle(jsonArray.getJSONObject(i).getString("taskName"));
							notification.setGroupName(jsonArray.getJSONObject(i).getString("taskGroup"));
							notification.setMissionID(jsonArray.getJSONObject(i).getInt("taskID"));
							notification.setTime(jsonArray.getJSONObject(i).getString("time"));
							notification.setUserID(jsonArray.getJSONObject(i).getInt("userID"));
							notification.setStatus(jsonArray.getJSONObject(i).getString("statusInfo"));
							notification.setNickName(jsonArray.getJSONObject(i).getString("userNickName"));
							result.add(notification);
						}
						int what = bundle.getInt("what");
						switch (what) {
						// 下拉刷新
						case 0:
							m_listview.onRefreshComplete();
							m_listData.clear();
							m_listData.addAll(result);
							break;
						// 加载更多
						case 1:
							m_listview.onLoadComplete();
							m_listData.addAll(result);
							break;
						}
						m_listview.setResultSize(result.size());
						m_adaper.notifyDataSetChanged();
					} else {
						if (bundle.getInt("what") == 0) {// 刷新没有结果时清空旧数据
							m_listData.clear();
						}
						m_listview.setResultSize(0);
						m_adaper.notifyDataSetChanged();
					}
				} else {
					m_listview.setResultSize(0);
					m_adaper.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				m_listview.setResultSize(0);
			}
		}
	}
}
