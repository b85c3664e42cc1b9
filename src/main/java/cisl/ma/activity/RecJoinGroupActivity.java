/*
 * Lists users who have not joined the group named in the starting intent, and lets the user tick
 * several of them and invite them. Loading works as a paged list. onResume rebuilds the list and
 * adapter and fetches page 1, refresh reloads page 1, and reaching the end fetches the next page.
 * Each load runs in a LoadRunnable thread, whose reply ResponseHandler turns into unchosen
 * RecJoinUser rows. Taps toggle a row's choosed flag. The confirm action joins the chosen ids into
 * a bracketed list and sends it, with the group name and stored phone number, through
 * InviteRunnable; InviteHandler reports the outcome and closes the screen on success.
 */
package cisl.ma.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.adapter.SelfRecJoinGroupListAdapter;
import cisl.ma.model.RecJoinUser;
import cisl.ma.util.AutoListView;
import cisl.ma.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecJoinGroupActivity extends ActionBarActivity implements AutoListView.OnLoadListener,AutoListView.OnRefreshListener{
	private SelfRecJoinGroupListAdapter m_adaper;
	private SharedPreferences prefs;

	private List<RecJoinUser> m_listData;
	private int userID = 0;
	/**
	 * Stays "" when the activity is started without extras; sent with every load and invite
	 * request.
	 */
	private String groupName = "";
	/**
	 * Read from preferences in onResume and sent as applicantName with an invitation.
	 */
	private String phoneNumber = "";
	private int pageNo = 0;
	
	private final RecJoinGroupActivity activity = this;
	
	private ProgressDialog dialog;
	
	private AutoListView m_listview;

	private ResponseHandler responseHandler = new ResponseHandler();
	/**
	 * A separate handler keeps invite replies apart from list replies; both are bound to the main
	 * thread.
	 */
	private InviteHandler inviteHandler = new InviteHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rec_join_group);
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("选择联系人");
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			groupName = bundle.getString("groupName");
		}
	}
	
	private void init(){
		initData();
		m_listview = (AutoListView) findViewById(R.id.listview);
		m_listview.setPageSize(20);
		m_adaper = new SelfRecJoinGroupListAdapter(this,m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 1 maps to index 0 of m_listData; each tap flips the row's choosed flag,
				// so a second tap deselects it.
				m_adaper.setSelect(position - 1);
				if(m_listData.get(position - 1).isChoosed()){
					m_listData.get(position - 1).setChoosed(false);
				}else{
					m_listData.get(position - 1).setChoosed(true);
				}
			}
		});
		m_listview.setOnRefreshListener(this);
		m_listview.setOnLoadListener(this);
	}
	
	private void initData() {
		m_listData = new ArrayList<RecJoinUser>();
		// The reply is handled on the main thread after init has returned, so the adapter exists
		// by the time rows arrive.
		onLoadData(0);
	}
	
	public void onRefresh() {
		onLoadData(0);
	}

	@Override
	public void onLoad() {
		onLoadData(1);
	}

	// 0 reloads from the first page, 1 loads the next page
	private void onLoadData(int what) {
		if(what == 0){
			// A refresh restarts at page 1 and leaves pageNo at 2; a load asks for the current
			// pageNo and then advances it.
			pageNo = 1;
			new Thread(new LoadRunnable(0, pageNo, 20, groupName)).start();
			pageNo++;
		}else if(what == 1){
			new Thread(new LoadRunnable(1, pageNo, 20, groupName)).start();
			pageNo++;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		this.userID = prefs.getInt("userID", 0);
		this.phoneNumber = prefs.getString("phoneNumber", "11111111111");
		// Because init runs on each resume, choices made before leaving the screen are lost when
		// the list is rebuilt.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recjoingroup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_sure:
			// builds a JSON-style id list such as "[1,2,3]"
			String choosedIDs = "[";
			boolean isChoosed = false;
			// Each chosen id is followed by a comma, so ids 4 and 9 give "[4,9," before trimming.
			for(int i = 0; i < m_listData.size(); i ++){
				if(m_listData.get(i).isChoosed()){				
					choosedIDs += m_listData.get(i).getUserID();
					choosedIDs += ",";
					isChoosed = true;
				}
			}
			if(isChoosed){
				// Cuts the trailing comma and closes the bracket, turning "[4,9," into "[4,9]";
				// this is reached only when a row was chosen, so there is always a comma to
				// remove.
				choosedIDs = choosedIDs.substring(0, choosedIDs.length() - 1);
				choosedIDs += "]";
				dialog = ProgressDialog.show(this, "邀请中", "请稍候...", true);
				new Thread(new InviteRunnable(groupName, phoneNumber, choosedIDs)).start();
			}else{
				// Confirming with nothing chosen leaves the screen without contacting the server.
				finish();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	class ResponseHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String response = bundle.getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");
				if(flg){
					// Only the "unjoinedUser" array is read, and every row starts neither chosen
					// nor joined.
					JSONArray jsonArray = jo.getJSONArray("unjoinedUser");
					if(jsonArray.length() > 0){
						List<RecJoinUser> result = new ArrayList<RecJoinUser>();
						for(int i = 0; i < jsonArray.length(); i++){
							RecJoinUser user = new RecJoinUser();
							user.setChoosed(false);
							user.setJoined(false);
							user.setUserID(jsonArray.getJSONObject(i).getInt("id"));
							user.setNickName(jsonArray.getJSONObject(i).getString("nickName"));
							user.setUserName(jsonArray.getJSONObject(i).getString("userName"));
							result.add(user);
						}
						
						int what = bundle.getInt("what");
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
						m_listview.setResultSize(result.size());
						m_adaper.notifyDataSetChanged();
					}else{
						if(bundle.getInt("what") == 0) {// 刷新没有结果时清空旧数据
							m_listData.clear();
						}
						m_listview.setResultSize(0);
						m_adaper.notifyDataSetChanged();
					}
				}else{
					m_listview.setResultSize(0);
					m_adaper.notifyDataSetChanged();
				}					
			} catch (JSONException e) {
				e.printStackTrace();
				// An empty response from a failed request lands here; the list keeps its rows and
				// only its result size is reset.
				m_listview.setResultSize(0);
			}
		}		
	}
	
	class LoadRunnable implements Runnable{
		Message msg = new Message();
		int what;
		int pageNo;
		int pageSize;
		String groupName;
		
		public LoadRunnable(int what, int pageNo, int pageSize, String groupName){
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.groupName = groupName;
			this.what = what;
		}

		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("groupName", groupName + ""));
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			try {
				String response = HttpUtil.post("http://203.0.113.1:8080/MICRO_AID/group/getUnjoinedUser.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				// Only the load kind goes back with the reply, since the handler needs it only to
				// choose between replacing and appending.
				bundle.putInt("what", what);
				msg.setData(bundle);
				responseHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
	
	class InviteHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");
				// Success closes the screen; failure leaves it open with the same choices so the
				// invitation can be sent again.
				if(flg){
					Toast.makeText(activity, "邀请加入成功!", Toast.LENGTH_LONG).show();
					dialog.dismiss();
					finish();
				}else{
					Toast.makeText(activity, "邀请加入失败!", Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
			} catch (JSONException e) {
				// Unparseable or empty replies, including those from failed requests, count as a
				// failed invitation.
				e.printStackTrace();
				Toast.makeText(activity, "邀请加入失败!", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		}
		
	}
	
	class InviteRunnable implements Runnable{
		Message msg = new Message();
		String groupName;
		String phoneNumber;
		String choosedIDs;
		
		public InviteRunnable(String groupName, String phoneNumber, String choosedIDs){
			this.phoneNumber = phoneNumber;
			this.groupName = groupName;
			this.choosedIDs = choosedIDs;
		}

		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// userIDs is the bracketed list built in onOptionsItemSelected, and applicantName is
			// the phone number read from preferences.
			params.add(new BasicNameValuePair("groupName", groupName));
			params.add(new BasicNameValuePair("applicantName", phoneNumber));
			params.add(new BasicNameValuePair("userIDs", choosedIDs));
			try {
				String response = HttpUtil.post("http://203.0.113.1:8080/MICRO_AID/group/recommendJoinGroup.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				inviteHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				inviteHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
}
