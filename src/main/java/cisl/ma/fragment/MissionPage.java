/*
 * Shows a paged, pull-to-refresh list of claimable missions near the user, filtered by settings
 * read from the "MyPrefs" shared preferences on each resume. Each refresh or load starts a
 * background MissionFetchTask, which posts the filter to the server and hands the JSON reply to
 * FirstResultHandler. When the filtered page holds fewer than 20 missions, or the server reports
 * flg false, a FallbackFetchTask asks for up to 999 missions with the type, bonus, object and
 * distance filters widened. FallbackResultHandler then appends those missions after the filtered
 * ones. The shared result list carries the filtered page from the first handler to the second, and
 * tapping a row opens either the view screen or the edit screen.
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
import cisl.ma.activity.CreateMissionActivity;
import cisl.ma.activity.EditMissionActivity;
import cisl.ma.activity.FilterActivity;
import cisl.ma.activity.HomeLocationActivity;
import cisl.ma.activity.ViewMissionActivity;
import cisl.ma.adapter.SelfMissionListAdapter;
import cisl.ma.model.Mission;
import cisl.ma.util.AutoListView;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionPage extends Fragment implements AutoListView.OnLoadListener,
		AutoListView.OnRefreshListener {

	/**
	 * Alias of Context.MODE_PRIVATE, used when opening the preferences in onCreate.
	 */
	public static final int MODE_PRIVATE = Context.MODE_PRIVATE;
	private View m_view;
	private AutoListView m_listview;
	private List<Mission> m_listData;
	private SelfMissionListAdapter m_adaper;
	private SharedPreferences prefs;
	private int userID;
	/**
	 * Next page number to request; onLoadData sets it to 1 on refresh and increments it after each
	 * request is started.
	 */
	private int pageNo = 0;
	/**
	 * -1 marks an unknown position; onResume overwrites both with the stored floats and keeps -1
	 * when none is stored.
	 */
	private double longitude = -1;
	private double latitude = -1;
	/**
	 * Search radius sent as the distance filter; onResume replaces this default with the stored
	 * value.
	 */
	private String missionDistance = "1000";
	private String missionType;
	private String missionBonus;
	private String missionObject;
	private String missionEndTime;

	/**
	 * Both handlers are created with the fragment, so they are bound to the looper of the thread
	 * that constructs it, and their handleMessage bodies change the list and adapter on that
	 * thread.
	 */
	private FirstResultHandler firstResultHandler = new FirstResultHandler();
	private FallbackResultHandler fallbackResultHandler = new FallbackResultHandler();
	/**
	 * Filtered missions of the latest first reply; FirstResultHandler fills it and
	 * FallbackResultHandler copies it into m_listData before appending fallback missions.
	 */
	private List<Mission> result = new ArrayList<Mission>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across calls, and a view can have only one parent, so it is detached
		// from its old container before being returned again; otherwise adding it would throw
		// IllegalStateException.
		if (m_view != null) {
			ViewGroup parent = (ViewGroup) m_view.getParent();
			if (parent != null)
				parent.removeView(m_view);
		}
		if (m_view == null) {
			// Inflated with a null root, so the layout's root layout parameters are not applied
			// here and the container sets its own.
			m_view = inflater.inflate(R.layout.fragment_mission, null);
		}
		return m_view;
	}

	/**
	 * Runs on every resume: it replaces m_listData with a fresh list, starts a refresh fetch,
	 * builds a new adapter over that list and wires the click, refresh and load listeners.
	 */
	private void init() {
		initData();
		m_listview = (AutoListView) m_view.findViewById(R.id.listview);
		m_adaper = new SelfMissionListAdapter(this.getActivity(), m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one from m_listData, so position 1 maps to index 0;
				// the size check below skips taps whose shifted index lies beyond the data.
				m_adaper.setSelect(position - 1);
				if (m_listData.size() > position - 1) {
					// Missions the current user created open the edit screen; anyone else's
					// mission opens the view screen with its distance formatted for display.
					if (userID != m_listData.get(position - 1).getFromUserId()) {
						Intent i = new Intent(getActivity(),
								ViewMissionActivity.class);
						i.putExtra("missionDistance",
								TextUtil.formatDistance(m_listData.get(
										position - 1).getDistance()));
						i.putExtra("missionID", m_listData
								.get(position - 1).getMissionID());
						startActivity(i);
					} else {
						Intent i = new Intent(getActivity(),
								EditMissionActivity.class);
						i.putExtra("missionID", m_listData
								.get(position - 1).getMissionID());
						startActivity(i);
					}
				}
			}

		});
		m_listview.setOnRefreshListener(this);
		m_listview.setOnLoadListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Opened once here; onResume reads the filter and location values from it each time, so
		// changes saved by the filter or location screens apply on return.
		prefs = this.getActivity().getSharedPreferences("MyPrefs", MODE_PRIVATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(
				"可认领任务");
		// userID falls back to 0 when none is stored; it is sent with each request and compared
		// with each mission's creator on tap.
		userID = prefs.getInt("userID", 0);
		longitude = prefs.getFloat("longitude", -1.00F);
		latitude = prefs.getFloat("latitude", -1.00F);
		missionDistance = prefs.getString("missionDistance", "1000");
		missionType = prefs.getString("missionType", "全部");
		missionBonus = prefs.getString("missionBonus", "全部");
		missionObject = prefs.getString("missionObject", "全部");
		missionEndTime = prefs.getString("missionEndTime", "全部");
		// Called after the preferences are read, so the refresh it starts uses the current filters
		// and position.
		init(); 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mission_tab, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_add:
			startActivity(new Intent(getActivity(), CreateMissionActivity.class));
			break;	
		case R.id.action_location:
			Intent i = new Intent(getActivity(),HomeLocationActivity.class);
			i.putExtra("needReturn", true);
			startActivity(i);
			break;
		case R.id.action_filter:
			startActivity(new Intent(getActivity(), FilterActivity.class));
			break;
		default:
			break;
		}
		// The superclass result is returned for every item, including the three handled above.
		return super.onOptionsItemSelected(item);
	}

	private void initData() {
		m_listData = new ArrayList<Mission>();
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

	/**
	 * 加载数据
	 * 
	 * @param what 0 to refresh from the first page, 1 to load the next page
	 */
	private void onLoadData(int what) {
		// The page number is copied into the task when it is built, so the increment after start
		// does not change the request in flight. Example: a refresh asks for page 1 and leaves
		// pageNo at 2; two loads then ask for pages 2 and 3 and leave it at 4. Each page asks for
		// 20 missions.
		if (what == 0) {
			pageNo = 1;
			new Thread(
					new MissionFetchTask(userID, 0, pageNo, 20, longitude,
							latitude, missionDistance, missionType,
							missionBonus, missionEndTime, missionObject))
					.start();
			pageNo++;
		} else if (what == 1) {
			new Thread(
					new MissionFetchTask(userID, 1, pageNo, 20, longitude,
							latitude, missionDistance, missionType,
							missionBonus, missionEndTime, missionObject))
					.start();
			pageNo++;
		}
	}

	/**
	 * Splits a stored multi-choice value on the full-width semicolon into a JSON array of strings:
	 * "a；b" gives ["a","b"], a value without the separator gives a one-item array, and an empty
	 * string gives [""].
	 */
	private JSONArray setArray(String string) {
		String[] strings = string.split("；");
		JSONArray result = new JSONArray();
		for (String s : strings) {
			result.put(s);
		}
		return result;
	}

	class FirstResultHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			// A failed request sends no bundle data, so the default "" is parsed here; new
			// JSONObject("") throws JSONException, which lands in the catch.
			String response = bundle.getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				// The response must carry onError, flg and taskInfoList. A missing key throws
				// JSONException, which is printed; the list is left as it was and its refresh or
				// load ends.
				if (!jo.getBoolean("onError")) {
					if (jo.getBoolean("flg")) {
						JSONArray jsonArray = jo.getJSONArray("taskInfoList");
						if (jsonArray.length() > 0
								|| jsonArray.length() == 0) {
							// result is cleared only once the reply is usable, so it holds this
							// page's missions when the fallback handler later reads it.
							result.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								// Each entry must hold distance, userID, title, id, publicity and
								// statusInfo; one missing key aborts the whole parse through the
								// catch below.
								Mission mission = new Mission();
								mission.setDistance(jsonArray.getJSONObject(i)
										.getDouble("distance"));
								mission.setFromUserId(jsonArray
										.getJSONObject(i).getInt("userID"));
								mission.setMissionTitle(jsonArray
										.getJSONObject(i).getString("title"));
								mission.setMissionID(jsonArray.getJSONObject(i)
										.getInt("id"));
								mission.setMissionObject(jsonArray
										.getJSONObject(i).getString("publicity"));
								mission.setStatusInfo(jsonArray
										.getJSONObject(i).getString("statusInfo"));
								result.add(mission);
							}
							int what = bundle.getInt("what");
							// fewer results than a page: fetch the unfiltered list as a fallback
							if (jsonArray.length() < 20){
								// The fallback asks for page 1 with 999 missions and a distance of
								// 999999999, with type, bonus and object set to 全部; only the end
								// time is kept. The list is not updated here, because
								// FallbackResultHandler does that. Example: a refresh returning 7
								// missions shows those 7 followed by unfiltered missions not among
								// them.
								new Thread(
										new FallbackFetchTask(userID, what, 1,
												999, longitude,
												latitude, "999999999", "全部",
												"全部", missionEndTime, "全部"))
										.start();
							} else {
								// With a full page of 20, a refresh (what 0) replaces the list and
								// a load (what 1) appends to it, and the matching completion is
								// reported to the list view.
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
								}
								// setResultSize receives this page's count, for example 20.
								m_listview.setResultSize(result.size());
								m_adaper.notifyDataSetChanged();
							}
						} else {
							m_listview.setResultSize(0);
							m_adaper.notifyDataSetChanged();
						}
					} else {
						// flg false yields no filtered missions, so result is emptied and only the
						// fallback reply supplies missions.
						result.clear();
						int what = bundle.getInt("what");
						new Thread(
								new FallbackFetchTask(userID, what, 1, 999,
										longitude,
										latitude, "999999999", "全部",
										"全部", missionEndTime, "全部")).start();
					}
				} else {
					// When onError is true, the list contents stay as they are and zero results
					// are reported.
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
	 * Applies the filtered result to m_listData according to what, whatever the fallback answers,
	 * then appends fallback missions. setResultSize reports the filtered count, not the merged one.
	 */
	class FallbackResultHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			String response = bundle.getString("response", "");
			int what = bundle.getInt("what");
			// what comes from the first request unchanged, so a load still appends and a refresh
			// still replaces.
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
			}
			try {
				JSONObject jo = new JSONObject(response);
				if (!jo.getBoolean("onError")) {
					if (jo.getBoolean("flg")) {
						JSONArray jsonArray = jo.getJSONArray("taskInfoList");
						if (jsonArray.length() > 0) {
							List<Mission> resultInfo = new ArrayList<Mission>();
							for (int i = 0; i < jsonArray.length(); i++) {
								Mission mission = new Mission();
								mission.setDistance(jsonArray.getJSONObject(i)
										.getDouble("distance"));
								mission.setFromUserId(jsonArray
										.getJSONObject(i).getInt("userID"));
								mission.setMissionTitle(jsonArray
										.getJSONObject(i).getString("title"));
								mission.setMissionID(jsonArray.getJSONObject(i)
										.getInt("id"));
								mission.setMissionObject(jsonArray
										.getJSONObject(i).getString("publicity"));
								mission.setStatusInfo(jsonArray
										.getJSONObject(i).getString("statusInfo"));
								resultInfo.add(mission);
							}
							// drop fallback missions that are already in the list
							for (int i = 0; i < resultInfo.size(); i ++){
								Mission temp1 = resultInfo.get(i);
								for (Mission temp : m_listData){
									// Duplicates are matched by mission ID only; after a removal,
									// i steps back so the element that slides into slot i is still
									// checked. Example: fallback IDs [5, 9, 12] with 9 already
									// listed leave [5, 12], and 12 is checked once i returns to 0
									// and rises to 1.
									if (temp1.getMissionID() == temp.getMissionID()){
										resultInfo.remove(i);
										i--;
										break;
									}

								}
							}
							m_listData.addAll(resultInfo);
							m_listview.setResultSize(result.size());
							m_adaper.notifyDataSetChanged();
						} else {
							// An empty, flg-false, error or unparsable fallback reply adds nothing
							// beyond the filtered page already applied, and zero is reported.
							m_listview.setResultSize(0);
							m_adaper.notifyDataSetChanged();
						}
					} else {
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
				m_adaper.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Background request for one filtered page; its reply, or an empty message on failure, goes to
	 * firstResultHandler, with what telling a refresh from a load.
	 */
	class MissionFetchTask implements Runnable {
		/**
		 * Created with the task and sent once from run; a Message cannot be sent again while it is
		 * in use, so each run needs its own task object.
		 */
		Message msg = new Message();
		int userID;
		int pageNo;
		int pageSize;
		double longitude;
		double latitude;
		String distance;
		int what;
		String type;
		String bonus;
		String endTime;
		String object;

		public MissionFetchTask(int userID, int what, int pageNo, int pageSize,
				double longitude, double latitude, String distance,
				String type, String bonus, String endTime, String object) {
			super();
			this.userID = userID;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.longitude = longitude;
			this.latitude = latitude;
			this.distance = distance;
			this.what = what;
			this.type = type;
			this.bonus = bonus;
			this.endTime = endTime;
			this.object = object;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The filter is a JSON string holding the position as strings, distance, statusList
			// [0], and endTime. It adds taskType and publicity arrays and taskScores when the
			// matching value does not start with 全部.
			JSONObject filterObject = new JSONObject();
			try {
				DateFormat dateFormater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				filterObject.put("longitude", longitude + "");
				filterObject.put("latitude", latitude + "");
				filterObject.put("distance", distance);
				filterObject.put("statusList", new JSONArray().put(0));
				if (!type.startsWith("全部")) {
					JSONArray typeArray = setArray(type);
					filterObject.put("taskType", typeArray);
				}

				if (!object.startsWith("全部")) {
					JSONArray objectArray = setArray(object);

					filterObject.put("publicity", objectArray);
				}

				if (!bonus.startsWith("全部")) {
					filterObject.put("taskScores", bonus);
				}
				// With no end-time choice, the current time in yyyy-MM-dd HH:mm form is sent;
				// otherwise the stored string is passed through unchanged.
				if (endTime.startsWith("全部")) {
					filterObject.put("endTime",
							dateFormater.format(new Date()));
				} else {
					filterObject.put("endTime", endTime);
				}
			} catch (JSONException e1) {
				// A JSONException is printed, and the fields put before it are still sent.
				e1.printStackTrace();
			}
			params.add(new BasicNameValuePair("taskFilterString", filterObject
					.toString()));
			params.add(new BasicNameValuePair("userID", userID + ""));
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/task/getTaskWithFilter.action", params,
						true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				bundle.putInt("what", what);
				msg.setData(bundle);
				// The bundle pairs the raw reply with what, so the handler knows whether to
				// replace or append.
				firstResultHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				firstResultHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}

		}

	}

	/**
	 * Sends the same request as MissionFetchTask, using the widened parameters from
	 * FirstResultHandler, and replies to fallbackResultHandler with the original what.
	 */
	class FallbackFetchTask implements Runnable {
		Message msg = new Message();
		int userID;
		int pageNo;
		int pageSize;
		double longitude;
		double latitude;
		String distance;
		int what;
		String type;
		String bonus;
		String endTime;
		String object;

		public FallbackFetchTask(int userID, int what, int pageNo, int pageSize,
				double longitude, double latitude, String distance,
				String type, String bonus, String endTime, String object) {
			super();
			this.userID = userID;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.longitude = longitude;
			this.latitude = latitude;
			this.distance = distance;
			this.what = what;
			this.type = type;
			this.bonus = bonus;
			this.endTime = endTime;
			this.object = object;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject filterObject = new JSONObject();
			try {
				DateFormat dateFormater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				filterObject.put("longitude", longitude + "");
				filterObject.put("latitude", latitude + "");
				filterObject.put("distance", distance);
				filterObject.put("statusList", new JSONArray().put(0));
				if (!type.startsWith("全部")) {
					JSONArray typeArray = setArray(type);
					filterObject.put("taskType", typeArray);
				}

				if (!object.startsWith("全部")) {
					JSONArray objectArray = setArray(object);

					filterObject.put("publicity", objectArray);
				}

				if (!bonus.startsWith("全部")) {
					filterObject.put("taskScores", bonus);
				}
				if (endTime.startsWith("全部")) {
					filterObject.put("endTime",
							dateFormater.format(new Date()));
				} else {
					filterObject.put("endTime", endTime);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			params.add(new BasicNameValuePair("taskFilterString", filterObject
					.toString()));
			params.add(new BasicNameValuePair("userID", userID + ""));
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/task/getTaskWithFilter.action", params,
						true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				bundle.putInt("what", what);
				msg.setData(bundle);
				fallbackResultHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				fallbackResultHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}

		}

	}

}
