/*
 * Shows a paged list of missions fetched from the server for the current user, and opens an edit
 * or a view screen when a row is tapped. onCreate loads the preferences; onResume reads the user
 * ID and coordinates from them and calls init, which requests the first page and wires up the list
 * view, adapter and listeners. Each request runs on a new thread through RequestThread, which
 * posts the HTTP reply to responseHandler. ResponseHandler parses the reply and replaces or
 * extends m_listData before notifying the adapter. pageNo is shared by refresh and load: a refresh
 * resets it to 1, and every request advances it by one.
 */
package cisl.ma.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cisl.ma.R;
import cisl.ma.activity.EditMissionActivity;
import cisl.ma.activity.ViewMissionActivity;
import cisl.ma.adapter.SelfMyMissionListAdapter;
import cisl.ma.model.Mission;
import cisl.ma.util.AutoListView;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartedMissionsPage extends Fragment implements AutoListView.OnLoadListener,
		AutoListView.OnRefreshListener {		
	public static final int MODE_PRIVATE = Context.MODE_PRIVATE;
	private SharedPreferences prefs;
	private AutoListView m_listview;// 自定义滚动布局
	private List<Mission> m_listData;// 抓取到的数据
	private SelfMyMissionListAdapter m_adaper;// 适配器
	private View m_view;// 当前fragment对应的View视图
	/**
	 * Next page to request. After a refresh it is 2, so the first load asks for page 2 and leaves
	 * it at 3.
	 */
	private int pageNo = 0;
	private int userID;// 获取当前用户的ID
	private double longitude = -1;// 经度，初始为-1
	private double latitude = -1;// 纬度，初始为-1

	/**
	 * Created with the fragment, so its messages are handled on the thread that constructed the
	 * fragment. That thread, not the request thread, touches the list view and adapter.
	 */
	private ResponseHandler responseHandler = new ResponseHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and kept across onCreateView calls. A kept view may still be
		// attached to its previous container, so it is detached first, because a view cannot have
		// two parents.
		if (m_view != null) {
			ViewGroup parent = (ViewGroup) m_view.getParent();
			if (parent != null) {
				parent.removeView(m_view);
			}
		}
		if (m_view == null) {
			m_view = inflater.inflate(R.layout.fragment_started_missions,
					null);
		}
		return m_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded here, before onResume reads userID and the coordinates from it.
		prefs = getActivity().getSharedPreferences("MyPrefs", MODE_PRIVATE);	
	}

	private void init() {
		// initData swaps in a new m_listData before the adapter below is built on it, so the
		// adapter and the handler share that one list object.
		initData();//子线程，耗时
		m_listview = (AutoListView) m_view.findViewById(R.id.listview);
		m_adaper = new SelfMyMissionListAdapter(getActivity(), m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			// 如果m_listData数据为空，那么就不可点击，即点击无效，
			// m_listData里的数据能否获取取决于网络状况以及后端服务器的处理等。
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				m_adaper.setSelect(position - 1);
				if (m_listData.size() > position - 1) {//position - 1 : 0列表对齐 ，0拉下刷新

					// Only the mission's creator gets the edit screen, and only while the status
					// text is one of the two unassigned values. Example: userID 7 tapping a row
					// with fromUserId 7 and status 未认领 opens EditMissionActivity. Any other tap
					// opens ViewMissionActivity.
					if(userID == m_listData.get(position - 1).getFromUserId() 
							&& (m_listData.get(position - 1).getStatusInfo().equals("未接受")
									|| m_listData.get(position - 1).getStatusInfo().equals("未认领"))){
						//当前用户是求助者并且是“未接受”或“未认领”状态
						Intent i = new Intent(getActivity(), EditMissionActivity.class);
						i.putExtra("missionID", m_listData.get(position - 1).getMissionID());
						StartedMissionsPage.this.startActivity(i);
					}
					else{
						Intent i = new Intent(getActivity(), ViewMissionActivity.class);
						i.putExtra("missionDistance", TextUtil.formatDistance(m_listData.get(position - 1).getDistance()));//formatDistance格式化的，不带单位
						i.putExtra("missionID", m_listData.get(position - 1).getMissionID());
						StartedMissionsPage.this.startActivity(i);
					}
				}
			}
		});
		// This fragment handles both pull-to-refresh (onRefresh) and load-more (onLoad).
		m_listview.setOnRefreshListener(this);
		m_listview.setOnLoadListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		userID = prefs.getInt("userID", 0);//默认userID为0；
		longitude = prefs.getFloat("longitude", -1);// 注意与float的匹配，否则出错
		latitude = prefs.getFloat("latitude", -1);
		// Runs on every resume, so the list, adapter and listeners are rebuilt and page 1 is
		// fetched again each time the fragment returns.
		init();	
	}

	// 清空数据并在子线程中请求第一页
	private void initData() {
		// A new list rather than clear(), so the adapter created next in init is bound to this
		// instance.
		m_listData = new ArrayList<Mission>();
		onLoadData(0);
	}

	@Override
	public void onRefresh() {// 每次只会刷新10条数据，同理，每一次加载的时候只会加载10条数据。保证列表的性能问题。
		onLoadData(0);
	}

	@Override
	public void onLoad() {
		onLoadData(1);
	}

	private void onLoadData(int what) {
		// 0.刷新1.加载
		if (what == 0) {// what用于在RequestThread内区别是刷新还是加载
						// RequestThread构造函数中的长度10是加载数据的长度。
			pageNo = 1;
			// A what value other than 0 or 1 starts no request and leaves pageNo unchanged.
			new Thread(new RequestThread(0, pageNo, 10, userID, longitude, latitude)).start();
			pageNo++;
		} else if (what == 1) {
			new Thread(new RequestThread(1, pageNo, 10, userID, longitude, latitude)).start();
			pageNo++;
		}
	}

	// RequestThread中启动子线程调用HttpUtil的post方法向后台服务器请求信息，
	// 并发送消息，由ResponseHandler解析返回的字符串并更新列表。
	class ResponseHandler extends Handler {
		/**
		 * Expects {flg, taskInfoList}. With rows, a refresh (what 0) replaces the list and a load
		 * (what 1) appends to it. With no rows, a refresh still clears the old data. A false flg
		 * or bad JSON leaves the data unchanged and sets the result size to 0.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// A failed request sends a message with no data bundle. The empty default then makes
			// JSONObject throw, so the catch branch runs.
			String response = bundle.getString("response", "");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				if (jo.getBoolean("flg")) {
					JSONArray jsonArray = jo.getJSONArray("taskInfoList");
					if (jsonArray.length()>0) {
						List<Mission> result = new ArrayList<Mission>();
						for (int i = 0; i < jsonArray.length(); i++) {
							Mission t = new Mission();
							// Each row needs distance, userID, title, id, publicity and
							// statusInfo. A missing key throws JSONException, and the whole page
							// is dropped.
							t.setDistance(jsonArray.getJSONObject(i).getDouble("distance"));
							t.setFromUserId(jsonArray.getJSONObject(i).getInt("userID"));
							t.setMissionTitle(jsonArray.getJSONObject(i).getString("title"));
							t.setMissionID(jsonArray.getJSONObject(i).getInt("id"));
							t.setMissionObject(jsonArray.getJSONObject(i).getString("publicity"));
							t.setStatusInfo(jsonArray.getJSONObject(i).getString("statusInfo"));
							result.add(t);
						}
						int what = bundle.getInt("what");
						switch (what) {
						case 0:
							m_listview.onRefreshComplete();
							m_listData.clear();//清除原来的数据
							m_listData.addAll(result);
							break;
						case 1:
							m_listview.onLoadComplete();
							m_listData.addAll(result);
							break;
						}
						// This page's row count, not the size of the whole list.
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

	/**
	 * Holds copies of the request values taken when the request starts, so a later onResume that
	 * changes userID or the coordinates does not alter a request already in flight.
	 */
	class RequestThread implements Runnable {
		Message msg = new Message();
		int pageNo;
		int pageSize;
		int userID;
		int what;
		double longitude;
		double latitude;

		public RequestThread(int what, int pageNo, int pageSize, int userID, double longitude, double latitude) {
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.userID = userID;
			this.what = what;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void run() {
			String response;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject filterObject = new JSONObject();
			try {
				filterObject.put("userID", userID+"");//以字符串形式传递
				filterObject.put("longitude", longitude+"");
				filterObject.put("latitude", latitude+"");
				JSONArray statusList = new JSONArray();
				// The filter always asks for status codes 0 through 3.
				statusList.put(0).put(1).put(2).put(3);
				filterObject.put("statusList", statusList);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The filter JSON travels as one form field beside userID, pageNo and pageSize, all as
			// strings. If building the filter threw, the keys put before the exception are still
			// sent.
			params.add(new BasicNameValuePair("taskFilterString", filterObject.toString()));
			params.add(new BasicNameValuePair("userID", userID+""));
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			try {
				// With true, the stored session cookie is sent, and any Set-Cookie in the reply is
				// not saved.
				response = HttpUtil.post(TextUtil.httpAddress + "/task/getTaskWithFilter.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				bundle.putInt("what", what);
				msg.setData(bundle);
				responseHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
}
