/*
 * Shows a paged, pull-to-refresh list of missions fetched from a server with a filter whose
 * statusList holds 1, for the user id and coordinates kept in shared preferences. Each onResume
 * rereads those preferences, rebuilds the data list and adapter and starts a refresh; onRefresh
 * and onLoad take the same path through onLoadData. That spawns a RequestTask thread which posts
 * the filter and hands the raw reply to ResponseHandler in a Message, where it is parsed and
 * either replaces or extends m_listData. The what code, 0 for refresh and 1 for load more, rides
 * along in the message to pick between the two.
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

public class ClaimedMissionsPage extends Fragment implements AutoListView.OnLoadListener,
		AutoListView.OnRefreshListener {

	private View m_view;

	private SharedPreferences prefs;

	public final static int MODE_PRIVATE = Context.MODE_PRIVATE;

	private AutoListView m_listview;

	private SelfMyMissionListAdapter m_adaper;

	private List<Mission> m_listData;

	/**
	 * Next page to request; a refresh sets it to 1 and every request advances it as soon as its
	 * thread starts, before any reply arrives.
	 */
	private int pageNo = 0;

	private int userID;

	private double longitude = -1;
	private double latitude = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A cached view may still sit in an earlier container; it is detached first because adding
		// a view that already has a parent throws.
		if (m_view != null) {
			ViewGroup p = (ViewGroup) m_view.getParent();
			if (p != null) {
				p.removeView(m_view);
			}
		}

		if (m_view == null) {
			m_view = inflater
					.inflate(R.layout.fragment_claimed_missions, null);
		}
		return m_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences("MyPrefs",
				ClaimedMissionsPage.MODE_PRIVATE);
	}

	/**
	 * Runs on every resume, so each resume replaces m_listData and the adapter. initData starts
	 * the request before the adapter exists, but the reply comes back through the handler's
	 * message queue, not inline.
	 */
	private void init() {

		// 初始化数据
		initData();

		m_listview = (AutoListView) m_view.findViewById(R.id.listview);

		m_adaper = new SelfMyMissionListAdapter(getActivity(), m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the header, so a tap on the first mission gives position 1 and
				// data index 0.
				m_adaper.setSelect(position - 1);

				// position 0 is the list header
				 if(position >= 1 && m_listData.size() > position-1)
				 {
					// Only a mission created by the current user whose status text equals one of
					// the two values compared here opens for editing; any other opens read-only
					// with its distance preformatted.
					if (userID == m_listData.get(position-1).getFromUserId()
							&& (m_listData.get(position-1).getStatusInfo()
									.equals("未接受") || m_listData.get(position-1)
									.getStatusInfo().equals("未认领"))) {
						Intent i = new Intent(getActivity(),
								EditMissionActivity.class);
						i.putExtra("missionID",
								m_listData.get(position-1).getMissionID());
						startActivity(i);
					} else {
						Intent i = new Intent(getActivity(),
								ViewMissionActivity.class);
						i.putExtra(
								"missionDistance",
								TextUtil.formatDistance(m_listData.get(position-1)
										.getDistance()));
						i.putExtra("missionID",
								m_listData.get(position-1).getMissionID());
						startActivity(i);
					}
				 }
			}
		});

		m_listview.setOnRefreshListener(this);
		m_listview.setOnLoadListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reread on each resume so a changed user or location takes effect; missing keys give user
		// 0 and coordinates -1, and the stored floats widen to double.
		userID = prefs.getInt("userID", 0);
		longitude = prefs.getFloat("longitude", -1);
		latitude = prefs.getFloat("latitude", -1);

		init();
	}

	// 初始化数据
	private void initData() {
		m_listData = new ArrayList<>();
		onLoadData(0);
	}

	@Override
	public void onRefresh() {
		onLoadData(0);
	}

	@Override
	public void onLoad() {
		onLoadData(1);
	}

	// what: 0 = refresh, 1 = load more
	private void onLoadData(int what) {

		if (what == 0) {

			// For example, a refresh sends page 1 and leaves pageNo at 2; the next load sends page
			// 2 and leaves 3. A failed request still advances pageNo.
			pageNo = 1;

			new Thread(new RequestTask(0, pageNo, 10,
					userID, longitude, latitude)).start();
			pageNo++;

		} else if (what == 1) {

			new Thread(new RequestTask(1, pageNo, 10, userID,
					longitude, latitude)).start();
			pageNo++;
		}
	}

	/**
	 * Copies the request arguments so later changes to the fragment's fields do not touch a
	 * request already running; its Message is sent once from run, with data only if the post
	 * returned.
	 */
	class RequestTask implements Runnable {
		int pageNo;
		int pageSize;
		int userID;
		int what;
		double longitude;
		double latitude;

		Message msg = new Message();

		public RequestTask(int what, int pageNo, int pageSize, int userID,
				double longitude, double latitude) {
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.userID = userID;
			this.what = what;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void run() {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			JSONObject filterObject = new JSONObject();

			try {

				// Every filter value goes out as a string, while statusList is a JSON array with
				// the single number 1.
				filterObject.put("recUserID", userID + "");
				filterObject.put("longitude", longitude + "");
				filterObject.put("latitude", latitude + "");

				JSONArray jsonArray = new JSONArray();
				jsonArray.put(1);

				filterObject.put("statusList", jsonArray);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			params.add(new BasicNameValuePair("taskFilterString", filterObject
					.toString()));
			params.add(new BasicNameValuePair("userID", userID + ""));
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));

			try {

				String rspStr = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID"
						+ "/task/getTaskWithFilter.action", params, true);

				Bundle bundle = new Bundle();
				bundle.putString("response", rspStr);
				bundle.putInt("what", what);

				msg.setData(bundle);
				responseHandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}

	ResponseHandler responseHandler = new ResponseHandler();

	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			// A failed request's message has an empty bundle, so rspStr is empty, JSONObject
			// rejects it and the catch runs without calling onRefreshComplete or onLoadComplete.
			String rspStr = bundle.getString("response", "");

			JSONObject jo;
			try {
				jo = new JSONObject(rspStr);
				if (jo.getBoolean("flg")) {
					JSONArray jsonArray = jo.getJSONArray("taskInfoList");
					if (jsonArray.length() > 0) {
						List<Mission> result = new ArrayList<Mission>();
						// A missing field in any entry throws JSONException, which sends the whole
						// page to the catch with nothing added.
						for (int i = 0; i < jsonArray.length(); i++) {
							Mission mi = new Mission();

							mi.setDistance(jsonArray.getJSONObject(i)
									.getDouble("distance"));
							mi.setFromUserId(jsonArray.getJSONObject(i).getInt(
									"userID"));
							mi.setMissionTitle(jsonArray.getJSONObject(i)
									.getString("title"));
							mi.setMissionID(jsonArray.getJSONObject(i).getInt(
									"id"));
							mi.setMissionObject(jsonArray.getJSONObject(i)
									.getString("publicity"));
							mi.setStatusInfo(jsonArray.getJSONObject(i)
									.getString("statusInfo"));

							result.add(mi);
						}

						int what = bundle.getInt("what");

						// Refresh replaces the list with this page; load more appends it after the
						// rows already shown.
						switch (what) {
						case 0:
							m_listview.onRefreshComplete();
							m_listData.clear();
							m_listData.addAll(result);
							break;
						case 1:
							m_listview.onLoadComplete();
							m_listData.addAll(result);
							break;
						default:
							break;
						}

						m_listview.setResultSize(result.size());
						m_adaper.notifyDataSetChanged();
					} else {
						// An empty page ends the refresh or load as a false flg does; a refresh also empties the list.
						if (bundle.getInt("what") == 0) {
							m_listData.clear();
						}
						m_listview.setResultSize(0);
						m_adaper.notifyDataSetChanged();
					}

				} else {
					// A false flg keeps the current rows and reports zero results.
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
