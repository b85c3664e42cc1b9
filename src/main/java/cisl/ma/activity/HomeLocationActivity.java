/*
 * Shows a map centred on the device's own fix or on a typed address and marks open missions near
 * that point. Location fixes and geocode replies both end in updateMapLocation, which clears the
 * overlays, draws the centre marker and starts a background MissionQueryTask. That task's JSON
 * reply returns through MissionQueryHandler on the UI thread, which adds one marker per mission
 * and fills missionMap so a tapped marker can be traced back to its mission. Coordinates, address
 * and filter settings are shared with other screens through the "MyPrefs" preferences, read in
 * onResume and written back in onPause; a one-off version check runs from onCreate.
 */
package cisl.ma.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeLocationActivity extends ActionBarActivity implements OnGetGeoCoderResultListener {
	/**
	 * Static, so the current address text outlives this instance; onPause stores it under both
	 * "location" and "address".
	 */
	private static String location = "";
	private String versionName;
	/**
	 * Filter settings; onResume replaces every one of them with the stored value or its default,
	 * where "全部" is the value MissionQueryTask treats as no filter.
	 */
	private String missionDistance = "1000";
	private String missionType;
	private String missionBonus;
	private String missionObject;
	private String missionEndTime;
	/**
	 * Both handlers are created with the activity on the UI thread, so the replies that worker
	 * threads post to them are handled where views and the map may be touched.
	 */
	private MissionQueryHandler missionQueryHandler = new MissionQueryHandler();
	private VersionCheckHandler versionCheckHandler = new VersionCheckHandler();
	private AutoCompleteTextView addressView;
	private ArrayAdapter<String> adapter_history;
	/**
	 * Alias for the activity, used inside inner and anonymous classes where this would name the
	 * inner object.
	 */
	private HomeLocationActivity hla = this;
	private SharedPreferences prefs;
	private int userID = 0;
	/**
	 * Maps a mission marker's position to its mission, key "lat-lon" and value
	 * "id:userID-distance"; for example lat 30.5, lon 114.3, id 7, userID 12 and distance 250.0
	 * give key "30.5-114.3" and value "7:12-250.0". A tap finds its entry only if the marker
	 * returns the same doubles it was built from.
	 */
	private Map<String, String> missionMap = new HashMap<String, String>();
	// 百度地图相关参数
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private GeoCoder mSearch;
	// UI相关
	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
	private BitmapDescriptor mCurrentMarker = null;
	/**
	 * Set when the address box is tapped and cleared only after a successful forward geocode;
	 * while it is set, every menu action except logout shows a toast instead.
	 */
	private boolean isClicked = false;
	// 定位相关
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * -1 marks "no position yet" until the intent extras, the preferences or a location fix supply
	 * one.
	 */
	private double latitude = -1;
	private double longitude = -1;
	private String localCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.location);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("当前任务分布");

		// The version name is sent to the update check on a worker thread; the reply arrives later
		// in versionCheckHandler.
		versionName = getPackageInfo(getApplicationContext()).versionName;
		new Thread(new VersionCheckTask(versionName)).start();

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			if (b.getBoolean("needReturn")) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			// getDouble returns 0.0 for a missing key, so the 0.1 bounds keep the -1 defaults when
			// no coordinates are passed. onResume, which runs after this, loads the stored
			// coordinates over these values.
			if (b.getDouble("longitude") > 0.1 && b.getDouble("latitude") > 0.1) {
				longitude = b.getDouble("longitude");
				latitude = b.getDouble("latitude");
			}
		}

		addressView = (AutoCompleteTextView) findViewById(R.id.address);
		addressView.setThreshold(1);// 输入1个字符提示
		// 从sharedpreferences中提取输入记录字符串
		SharedPreferences sp = getSharedPreferences("history_strs", Context.MODE_PRIVATE);
		String save_Str = sp.getString("history", "");
		// History is kept as one comma-joined string with the newest entry first; an empty
		// preference splits into a single empty string.
		String[] hisArrays = save_Str.split(",");

		// 用数组适配器把历史记录添加到下拉提示列表中
		adapter_history = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, hisArrays);

		// 最多显示50条历史记录
		if (hisArrays.length > 50) {
			// Only the first 50 entries feed the dropdown; the stored string itself is not
			// shortened.
			String[] newArrays = new String[50];
			System.arraycopy(hisArrays, 0, newArrays, 0, 50);
			adapter_history = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, newArrays);
		}
		addressView.setAdapter(adapter_history);

		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationConfigeration(
				new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// Forward and reverse geocode replies are delivered to this activity's onGet...Result
		// methods.
		mSearch.setOnGetGeoCodeResultListener(this);
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// The address is needed so onReceiveLocation can read getAddrStr and take the city from
		// it.
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		// From here on each fix goes to myListener.onReceiveLocation, which redraws the map and
		// queries missions.
		mLocClient.start();

		addressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isClicked = true;
				addressView.showDropDown();
			}

		});
		// prefs is assigned only at the end of onCreate; onResume, which reads it, always runs
		// after onCreate.
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the lookup throws, after printing the stack trace.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Non-empty text is geocoded and moved to the front of the history list; an empty box calls
	 * start on the location client again so the map falls back to the device position.
	 */
	public void onLocationClick(View v) {
		String str = addressView.getText().toString();
		if (!str.equals("")) {
			getGeoCode();
			// 将输入文字存储到sharedpreferences中
			SharedPreferences sp = getSharedPreferences("history_strs", Context.MODE_PRIVATE);
			String save_Str = sp.getString("history", "");
			String[] hisArrays = save_Str.split(",");
			for (int i = 0; i < hisArrays.length; i++) {
				if (hisArrays[i].equals(str)) {
					// Removes an earlier copy of the entry: with history "a,b,c" and entry "b",
					// ",a,b,c" becomes ",a,c", and dropping the leading comma leaves "a,c".
					save_Str = ("," + save_Str).replace("," + str + ",", ",").substring(1);
				}
			}
			// The new entry goes first, so "b" with "a,c" is saved as "b,a,c".
			save_Str = str + "," + save_Str;
			sp.edit().putString("history", save_Str).commit();
			hisArrays = save_Str.split(",");

			// 用数组适配器把得到的记录添加到下拉提示列表中
			adapter_history = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_dropdown_item_1line,
					hisArrays);
			addressView.setAdapter(adapter_history);
		} else {
			mLocClient.start();
		}
	}


	@Override
	protected void onResume() {
		// Values stored by other screens win over those set in onCreate; coordinates come back as
		// floats, so they carry less precision than the doubles kept here.
		mMapView.onResume();
		super.onResume();
		userID = prefs.getInt("userID", 0);
		longitude = prefs.getFloat("longitude", -1);
		latitude = prefs.getFloat("latitude", -1);
		location = prefs.getString("location", "");
		missionDistance = prefs.getString("missionDistance", "1000");
		missionType = prefs.getString("missionType", "全部");
		missionBonus = prefs.getString("missionBonus", "全部");
		missionObject = prefs.getString("missionObject", "全部");
		missionEndTime = prefs.getString("missionEndTime", "全部");
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		// 将当前位置信息存入缓存，再次进入页面时默认显示
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putFloat("longitude", (float) longitude);
		prefEdit.putFloat("latitude", (float) latitude);
		prefEdit.putFloat("longitude4mission", (float) longitude);
		prefEdit.putFloat("latitude4mission", (float) latitude);
		prefEdit.putString("location", location);
		prefEdit.putString("address", location);
		prefEdit.commit();
	}


	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		// The field is nulled after the map view is destroyed; onReceiveLocation checks it and
		// drops fixes that arrive later.
		mMapView.onDestroy();
		mMapView = null;
		mSearch.destroy();
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_location, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// When auto-save is on, the saved credentials are copied into the intent before the
		// preferences are wiped, so the login screen can fill them in again; clear removes every
		// key, coordinates included.
		if (id == R.id.action_logout) {
			Intent i = new Intent(this, LoginActivity.class);
			if (prefs.getBoolean("autoSave", false)) {
				i.putExtra("phoneNumber", prefs.getString("phoneNumber", "0"));
				i.putExtra("password", prefs.getString("password", "0"));
				i.putExtra("autoSave", prefs.getBoolean("autoSave", false));
				i.putExtra("isAgreePolicy", prefs.getBoolean("isAgreePolicy", false));
			}
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.clear();
			prefEdit.commit();
			startActivity(i);
			finish();
		} else if (isClicked) {
			Toast.makeText(this, "请先定位！", Toast.LENGTH_LONG).show();
		} else {
			switch (id) {
				case android.R.id.home:
					finish();
					break;
				case R.id.action_add:
					Intent i = new Intent(this, CreateMissionActivity.class);
					startActivity(i);
					break;
				case R.id.action_list:
					i = new Intent(this, MainTabActivity.class);
					startActivity(i);
					break;
				default:
					break;
			}
		}

		// Each branch still passes the item on to the base class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the static address and the text box in step.
	 */
	public void setText(String text) {
		location = text;
		addressView.setText(text);
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Only the map and the text box change here; latitude and longitude keep their values.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(HomeLocationActivity.this,
					"抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		} else {
			updateMapLocation(result.getLocation());
			addressView.setText(result.getAddress());
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// A successful reply becomes the current position, and setResult hands address and
		// coordinates to a caller that started this screen for a result.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(HomeLocationActivity.this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		} else {
			updateMapLocation(result.getLocation());
			latitude = result.getLocation().latitude;
			longitude = result.getLocation().longitude;
			location = result.getAddress();
			isClicked = false;
			// 作为任务地址选择页面时返回找到的地点
			setResult(RESULT_OK, new Intent().putExtra("address", location)
					.putExtra("latitude", latitude).putExtra("longitude", longitude));
		}
	}

	/**
	 * Clearing comes before the query starts, so the mission markers added later by
	 * MissionQueryHandler survive; the listener is set again on each call, and returning false
	 * from it lets the map go on with its own handling of the tap.
	 */
	private void updateMapLocation(LatLng ll) {
		// 清除地图上所有覆盖物
		mBaiduMap.clear();
		// 将任务标记在地图上
		queryNearBy(ll);
		// 给地图加一个标记
		MarkerOptions markerOption = new MarkerOptions()
				.position(ll)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_map_point_marker));
		mBaiduMap.addOverlay(markerOption);
		// 将Marker显示在屏幕的中心位置
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 16);
		mBaiduMap.setMapStatus(u);
		// 点击事件，跳转到任务详情页
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				switchToViewMission(marker.getPosition());
				return false;
			}

		});
	}

	/**
	 * Always asks for page 1 with up to 999 missions, a very wide distance and every filter at
	 * "全部", rather than the stored filter fields.
	 */
	private void queryNearBy(LatLng ll) {
		// 查询附近的全部任务
		new Thread(new MissionQueryTask(userID, 1, 999, ll.longitude, ll.latitude, "999999999", "全部", "全部", "全部", "全部")).start();
	}

	/**
	 * The centre marker has no map entry, so tapping it does nothing; the value string is passed
	 * to TextUtil to get the mission ID and distance, and judgeSame picks the edit screen for the
	 * user's own missions and the view screen otherwise.
	 */
	private void switchToViewMission(LatLng ll) {
		String missionUserId = missionMap.get(ll.latitude + "-" + ll.longitude);
		if (missionUserId == null) return;// 自己位置的标记没有对应的任务
		int missionID = TextUtil.getMissionID(missionUserId);
		String missionDistance = TextUtil.getMissionDistance(missionMap.get(ll.latitude + "-" + ll.longitude));

		if (TextUtil.judgeSame(missionUserId, userID)) {
			Intent i = new Intent(hla, EditMissionActivity.class);
			i.putExtra("missionID", missionID);
			startActivity(i);
		} else {
			Intent i = new Intent(hla, ViewMissionActivity.class);
			i.putExtra("missionID", missionID);  // 任务ID
			i.putExtra("missionDistance", missionDistance);  // 距离
			startActivity(i);
		}
	}

	/**
	 * Adds one mission marker without clearing, so markers build up until the next
	 * updateMapLocation.
	 */
	private void updateMissionLocation(double lat, double lon) {
		LatLng ll = new LatLng(lat, lon);

		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_map_marker_sun);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(ll).icon(bitmap);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}
	

	/**
	 * 根据经纬度向百度请求逆地址编码
	 */
	public void getReverseGeoCode() {
		// Uses the current fields, which can still be -1 before any position is known.
		LatLng ptCenter = new LatLng(latitude, longitude);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}

	/**
	 * 根据地址向百度请求地址编码
	 */
	public void getGeoCode() {
		String address = addressView.getText().toString();
		// When the typed address has no "市" and a city is known from a fix, that city is appended
		// to the end of the address to narrow the search.
		if (!address.contains("市") && localCity != null) address += localCity;
		mSearch.geocode(new GeoCodeOption().city("").address(address));
	}

	/**
	 * Runs on the UI thread. Only a reply with onError false and flg true changes anything; then
	 * each task in taskInfoList gets a marker and a missionMap entry.
	 */
	class MissionQueryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");

			try {
				JSONObject jo = new JSONObject(response);
				if (!jo.getBoolean("onError") && jo.getBoolean("flg")) {
					JSONArray jsonArray = jo.getJSONArray("taskInfoList");
					// The map is cleared only on a good reply, so a failed query keeps the
					// previous entries.
					missionMap.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						updateMissionLocation(
								jsonArray.getJSONObject(i).getDouble("latitude"),
								jsonArray.getJSONObject(i).getDouble("longitude"));
						missionMap.put(
								jsonArray.getJSONObject(i).getDouble("latitude") + "-" + jsonArray.getJSONObject(i).getDouble("longitude"),
								jsonArray.getJSONObject(i).getInt("id") + ":" + jsonArray.getJSONObject(i).getInt("userID") +
										"-" + jsonArray.getJSONObject(i).getDouble("distance"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class MissionQueryTask implements Runnable {
		/**
		 * One Message per task object, so each task sends at most one reply.
		 */
		Message msg = new Message();
		int userID;
		int pageNo;
		int pageSize;
		double longitude;
		double latitude;
		String distance;
		String type;
		String bonus;
		String endTime;
		String object;

		public MissionQueryTask(int userID, int pageNo, int pageSize, double longitude, double latitude, String distance, String type, String bonus, String endTime, String object) {
			this.userID = userID;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.longitude = longitude;
			this.latitude = latitude;
			this.distance = distance;
			this.type = type;
			this.bonus = bonus;
			this.endTime = endTime;
			this.object = object;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<>();
			JSONObject filterObject = new JSONObject();

			try {
				// Used when no end time is chosen: the current time is sent as year-month-day
				// hour:minute.
				DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				filterObject.put("longitude", longitude + "");
				filterObject.put("latitude", latitude + "");
				filterObject.put("distance", distance);
				JSONArray jsonArray = new JSONArray();
				// statusList always holds the single value 0.
				jsonArray.put(0);
				filterObject.put("statusList", jsonArray);
				// A value starting with "全部" leaves its key out of the filter; comma lists become
				// JSON arrays through setArray, while bonus is sent as a plain string.
				if (!type.startsWith("全部")) {
					JSONArray typeArray = setArray(type);  //将string转化为jsonarray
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
					filterObject.put("endTime", dateFormater.format(new Date()));
				} else {
					filterObject.put("endTime", endTime);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The whole filter travels as one JSON string field beside the user ID and paging
			// values.
			params.add(new BasicNameValuePair("taskFilterString", filterObject.toString()));
			params.add(new BasicNameValuePair("userID", userID + ""));
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));

			String response = null;
			try {
				// If the post throws, no message is sent, so the map keeps only the centre marker.
				response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/task/getTaskWithFilter.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				missionQueryHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {


		/**
		 * Left empty; only onReceiveLocation reacts to fixes.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// The direction is fixed at 100 rather than taken from the fix.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			mBaiduMap.setMyLocationData(locData);

			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			// Only the first fix animates the camera and skips the text box; isFirstLoc is never
			// set back to true.
			if (isFirstLoc) {
				isFirstLoc = false;
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 16);
				mBaiduMap.animateMapStatus(u);
				HomeLocationActivity.location = location.getAddrStr();
			} else {
				setText(location.getAddrStr());
			}
			// Every fix replaces the stored position and, through updateMapLocation, starts a new
			// mission query.
			longitude = location.getLongitude();
			latitude = location.getLatitude();

			updateMapLocation(ll);

			// 获取当前所在城市，地址中没有城市时保留原来的
			if (location.getAddrStr() == null || !location.getAddrStr().contains("市")) return;
			localCity = location.getAddrStr().substring(0, location.getAddrStr().indexOf("市"));
			localCity = localCity + "市";
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putString("localCity", localCity);
			prefEdit.commit();
		}
	}

	/**
	 * Posts the app version once, then forwards the raw reply to versionCheckHandler.
	 */
	class VersionCheckTask implements Runnable {
		Message msg = new Message();
		String versionNum;

		public VersionCheckTask(String versionNum) {
			this.versionNum = versionNum;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("deviceType", "3"));
			params.add(new BasicNameValuePair("version", versionNum));

			String response = null;
			try {
				response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/update/getversion.action", params, false);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				versionCheckHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * flg false shows a network-error toast; flg true with isLatest false offers an upgrade
	 * dialog, and a latest version shows nothing.
	 */
	class VersionCheckHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");

			try {
				JSONObject jo = new JSONObject(response);
				if (jo.getBoolean("flg")) {
					if (!jo.getBoolean("isLatest")) {
						new AlertDialog.Builder(hla)
								.setTitle("不是最新版本(" + versionName + ")\n是否更新(豌豆荚网页版)？")
								.setPositiveButton("升级", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The upgrade button opens the app's download page in a
										// browser through ACTION_VIEW.
										Uri uri = Uri.parse("http://www.wandoujia.com/apps/cisl.ma");
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								}).setNegativeButton("取消", null).show();
					}
				} else {
					Toast.makeText(hla, "网络错误！", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits a comma list into a JSON array of strings: "a,b" becomes ["a","b"].
	 */
	private JSONArray setArray(String string) {
		String[] strings = string.split(",");
		JSONArray result = new JSONArray();
		for (String sub : strings) result.put(sub);
		return result;
	}
}
