/*
 * Shows a paged ranking of users by score, loaded from the server twenty at a time into an
 * AutoListView. onResume rebuilds the list and adapter and requests page 1. Pull-to-refresh
 * reloads from page 1, and reaching the end asks for the next page. Each request runs in a
 * LoadRunnable thread, which tags its reply with the load kind, page number and page size and
 * posts it to ResponseHandler. The handler turns the JSON users into numbered UserInfo rows and
 * either replaces or extends m_listData. Tapping the viewer's own row opens EditUserActivity; any
 * other row opens ViewUserActivity.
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

import cisl.ma.R;
import cisl.ma.adapter.SelfRankingUserListAdapter;
import cisl.ma.model.UserInfo;
import cisl.ma.util.AutoListView;
import cisl.ma.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends ActionBarActivity implements AutoListView.OnLoadListener,AutoListView.OnRefreshListener{
	private SelfRankingUserListAdapter m_adaper;
	private SharedPreferences prefs;

	private List<UserInfo> m_listData;
	private int userID = 0;
	/**
	 * Next page to request; onLoadData keeps it one ahead of the last page asked for.
	 */
	private int pageNo = 0;
	
	private final RankingActivity activity = this;
	
	private ProgressDialog dialog;
	
	private AutoListView m_listview;

	/**
	 * Bound to the main thread when the activity is constructed, so replies from worker threads
	 * are applied to the list there.
	 */
	private ResponseHandler responseHandler = new ResponseHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_ranking);
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("排行榜");
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	private void init(){
		initData();
		m_listview = (AutoListView) findViewById(R.id.listview);
		// Matches the 20 passed as pageSize in every request in onLoadData.
		m_listview.setPageSize(20);
		m_adaper = new SelfRankingUserListAdapter(this,m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions run one ahead of m_listData indices, so position 1 is the first
				// user.
				m_adaper.setSelect(position - 1);
				// Comparing against the userID read in onResume decides between editing one's own
				// profile and viewing another user.
				if(m_listData.get(position - 1).getUserID() == userID){
					Intent i = new Intent(activity, EditUserActivity.class);
					startActivity(i);
				}else{
					Intent i = new Intent(activity, ViewUserActivity.class);
					i.putExtra("userID", m_listData.get(position - 1).getUserID());
					startActivity(i);
				}
			}
		});
		m_listview.setOnRefreshListener(this);
		m_listview.setOnLoadListener(this);
	}
	
	private void initData() {
		m_listData = new ArrayList<UserInfo>();
		// The request starts before the adapter exists, but its reply is handled on the main
		// thread only after onResume, and with it init, has returned.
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
			// Example: a refresh requests page 1 and leaves pageNo at 2; the next load then
			// requests page 2 and leaves it at 3. Any other value of what does nothing.
			pageNo = 1;
			new Thread(new LoadRunnable(0, pageNo, 20)).start();
			pageNo++;
		}else if(what == 1){
			new Thread(new LoadRunnable(1, pageNo, 20)).start();
			pageNo++;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		this.userID = prefs.getInt("userID", 0);
		// Runs on every resume, so returning from another screen builds a new list and adapter and
		// reloads from page 1.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.none, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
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
					JSONArray jsonArray = jo.getJSONArray("users");
					int pageNo = bundle.getInt("pageNo");
					int pageSize = bundle.getInt("pageSize");
					if(jsonArray.length() > 0){
						List<UserInfo> result = new ArrayList<UserInfo>();
						for(int i = 0; i < jsonArray.length(); i++){
							UserInfo user = new UserInfo();
							user.setUserID(jsonArray.getJSONObject(i).getInt("id"));
							user.setNickName(jsonArray.getJSONObject(i).getString("nickName"));
							// Ranks continue across pages: item i of page pageNo gets i + 1 +
							// (pageNo - 1) * pageSize, so the first user of page 2 with size 20 is
							// rank 21.
							user.setRank(i+1+(pageNo-1)*pageSize);
							user.setScore(jsonArray.getJSONObject(i).getInt("scores"));
							result.add(user);
						}
						
						int what = bundle.getInt("what");
						switch (what) {
						case 0:
							m_listview.onRefreshComplete();
							// A refresh replaces the whole list; a load appends to it.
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
				// Failed requests arrive here too, because their empty response cannot be parsed;
				// on this path the adapter is not notified.
				m_listview.setResultSize(0);
			}
		}		
	}
	
	class LoadRunnable implements Runnable{
		Message msg = new Message();
		int what;
		int pageNo;
		int pageSize;
		
		public LoadRunnable(int what, int pageNo, int pageSize){
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.what = what;
		}

		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pageNo", pageNo + ""));
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			try {
				String response = HttpUtil.post("http://203.0.113.1:8080/MICRO_AID/user/findAllUser.action", params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				bundle.putInt("what", what);
				// The page number and size travel with the reply because the handler needs them
				// for ranks, and the activity's pageNo has already moved on.
				bundle.putInt("pageNo", pageNo);
				bundle.putInt("pageSize", pageSize);
				msg.setData(bundle);
				responseHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
}
