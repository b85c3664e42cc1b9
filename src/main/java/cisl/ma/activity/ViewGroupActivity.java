/*
 * Shows one group's details and member list, and lets the user leave the group or open the join
 * screen. onCreate takes the group name from the intent extras and starts GroupInfoThread. That
 * thread posts to the server and hands the raw response to GroupInfoHandler on the main thread. On
 * success the handler sets the title and calls init, which builds the list and starts
 * MemberListThread. MemberListHandler turns each member page into RecJoinUser entries, and
 * orderMlist then moves the creator to the top. The leave action follows the same
 * thread-then-handler path through LeaveGroupThread and LeaveGroupHandler.
 */
package cisl.ma.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import cisl.ma.adapter.SelfJoinedGroupUserListAdapter;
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

public class ViewGroupActivity extends ActionBarActivity implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener{
	private String groupFounder = "";
	private SharedPreferences prefs;
	private String createTime = "";
	/**
	 * Creator's user name from the group-info response. Member parsing and orderMlist compare
	 * userName against it, so it stays "" until group info has arrived.
	 */
	private String groupCreator = "";
	private ProgressDialog dialog;
	private String groupMembers = "";
	/**
	 * Signed-in user's id, re-read from prefs in every onResume with 0 as default. Item clicks
	 * compare it against the clicked member's id.
	 */
	private int userID = 0;
	private AutoListView m_listview;
	private List<RecJoinUser> m_listData;
	private SelfJoinedGroupUserListAdapter m_adaper;
	/**
	 * Next page number to request. onLoadData resets it to 1 on refresh and advances it after
	 * every request.
	 */
	private int pageNo = 0;
	private String groupName = "";
	/**
	 * Lets anonymous listeners and inner handlers reach the activity where `this` would mean the
	 * listener itself.
	 */
	private final ViewGroupActivity vga = this;
	
	/**
	 * The handlers are created with the activity on the main thread, so their handleMessage runs
	 * there and may touch views. Worker threads only send them raw responses.
	 */
	private GroupInfoHandler groupInfoHandler = new GroupInfoHandler();
	private LeaveGroupHandler leaveGroupHandler = new LeaveGroupHandler();
	private MemberListHandler memberListHandler = new MemberListHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group);
		
		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE); 
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();//getIntent()将该项目中包含的原始intent检索出来，将检索出来的intent赋值给一个Intent类型的变量intent
		Bundle bundle = intent.getExtras();//取出Intent中附加的数据
		// Without extras, groupName keeps its initial value and no group request is started here.
		if(bundle != null) {
			groupName = bundle.getString("groupName");
			actionBar.setTitle(groupName);
			
			// GroupInfoHandler dismisses this dialog on success, on a failed flag and on a parse
			// error.
			dialog = ProgressDialog.show(ViewGroupActivity.this, "查询中", "请稍候...", true);
			new Thread(new GroupInfoThread(groupName)).start();
		}
	}

	/*
	 * 初始化数据
	 * */
	private void init() {
		
		// This starts the first member request before m_listview and m_adaper are assigned. That
		// works because MemberListHandler runs on the main thread only after the current call
		// returns.
		initData();
		
		m_listview = (AutoListView)findViewById(R.id.listview);
		m_listview.setPageSize(99999);
		m_adaper = new SelfJoinedGroupUserListAdapter(this,m_listData);
		m_listview.setAdapter(m_adaper);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is reduced by one before indexing m_listData, so position 1
				// maps to the first member.
				m_adaper.setSelect(position - 1);//setSelect()方法传入一个int类型值，标志被选的position
				// A click on the user's own entry opens the edit screen; any other member opens
				// the view screen with that member's id.
				if(m_listData.get(position - 1).getUserID() == userID) {//跳到修改
					Intent i = new Intent(vga,EditUserActivity.class);
					startActivity(i);
				} else {//跳到查看用户信息
					Intent i = new Intent(vga,ViewUserActivity.class);
					i.putExtra("userID", m_listData.get(position - 1).getUserID());
					startActivity(i);
				}
			}
		});
		m_listview.setOnRefreshListener(this);
		m_listview.setOnLoadListener(this);
		
	}
	
	private void initData() {
		
		m_listData = new ArrayList<RecJoinUser>();
		// 加载数据
		onLoadData(0);
	}
	@Override
	public void onRefresh() {//加载第一页
		onLoadData(0);//刷新
	}
	@Override
	public void onLoad() {//加载下一页
		onLoadData(1);//加载下页
	}
	
	/**
	 * 加载数据
	 * @param what
	 * 			0 刷新
	 * 			1 加载更多
	 */
    private void onLoadData(final int what) {
		// Requests go out in pages of 20. A refresh asks for page 1 and leaves pageNo at 2; the
		// following loads ask for pages 2, 3 and so on.
		if(what == 0) {
			pageNo = 1;//搜寻第1页
			new Thread(new MemberListThread(0,pageNo,20,groupName)).start();//加载第pageNo页，每页20条
			pageNo++;//跳掉下一页
		} else if(what == 1) {
			new Thread(new MemberListThread(1,pageNo,20,groupName)).start();//加载第pageNo页，每页20条
			pageNo++;//跳到下一页
		}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		userID = prefs.getInt("userID", 0);
		// Group info is fetched again each time the screen resumes. Every successful response
		// calls init, which creates a new list and adapter and reloads page 1.
		if(groupName != null && groupName != "") {
			new Thread(new GroupInfoThread(groupName)).start();//从其他页面返回过来时需要刷新界面
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {//创建菜单时调用该方法
		// This method is called only the first time the options menu (点击MENU时呼出的菜单) is displayed
		getMenuInflater().inflate(R.menu.view_group, menu);
		return true;
	}
	
	@Override
	//本函数处理点击actionBar中一些图标的动作
	public boolean onOptionsItemSelected(MenuItem item) {
		//处理actionBar中内建图标事件，包括HomeAsUp按钮 和 其他内建的图标
		int id = item.getItemId();
		
		switch(id) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_exit://点击退出图标时执行的动作
				// Leaving is asked for only after the positive button; the negative button closes
				// the dialog without a request.
				new AlertDialog.Builder(this).setTitle("确认退出吗？").setIcon(
						android.R.drawable.ic_dialog_info).setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {//点击后执行的动作
								new Thread(new LeaveGroupThread(groupName,userID)).start();
							}
	
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								
							}
	
						}).show();
				break;
			case R.id.action_join://别的群组中的用户点击加入群组跳到加入群组页面
				Intent i = new Intent(this,RecJoinGroupActivity.class);
				i.putExtra("groupName", groupName);
				startActivity(i);
				break;
			default:
				break;
		}
		
		// The superclass result is returned even for items already handled above.
		return super.onOptionsItemSelected(item);//调用父类的onOptionsItemSelected
	}
	
	/**
	 * Moves the first member whose userName equals groupCreator to index 0 and stops there. For
	 * example, [A, B, C] with creator C becomes [C, A, B]; with no match, the order stays as it
	 * is.
	 */
	public void orderMlist() {
		for (int j = 0; j < m_listData.size(); j++) {
			RecJoinUser logItem = m_listData.get(j);
			if (logItem.getUserName().equals(groupCreator)) {
				m_listData.remove(j);
				m_listData.add(0, logItem);// 把群组创建者排在list第一个
				break;
			}
		}
	}
	
	
	//与主线程之间传递消息
	class GroupInfoHandler extends Handler {
		//处理接收到的消息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The failure path in GroupInfoThread sends a message with no data. The default ""
			// then makes the JSONObject constructor throw, which ends in the error toast below.
			String response = msg.getData().getString("response", "");
			try {
				//根据和服务器约定的返回的信息格式，对返回的信息进行解析，先将其变成JSONObject
				JSONObject jo = new JSONObject(response);
				//判断Server是否返回成功，如果成功则进一步解析jsonObject（键为group）
				if(jo.getBoolean("flg")) {//成功
					JSONObject jsonObject = jo.getJSONObject("group");
					//从联网获得的数据中获取群组名称
					groupName = jsonObject.getString("groupName");
					//从联网获得的数据中获取群组创立者名称
					groupFounder = jsonObject.getString("creatorNickName");
					groupCreator = jsonObject.getString("creator");
					//从联网获得的数据中获取群组创立时间
					createTime = jsonObject.getString("creatTime");
					groupMembers = jsonObject.getString("size");
					ActionBar actionBar= getSupportActionBar();
					actionBar.setDisplayHomeAsUpEnabled(true);
					// The title shows the name followed by the member count, e.g. "Hiking(12)"
					// when size is 12.
					actionBar.setTitle(groupName + "(" + groupMembers + ")");
					dialog.dismiss();
					// The list is built only after groupCreator is set, so creator matching works
					// on the first member page.
					init();
				} else {//不成功
					dialog.dismiss();
					Toast.makeText(vga, "网络错误！",Toast.LENGTH_LONG).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(vga, "网络错误！",Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	class LeaveGroupHandler extends Handler {
		//处理接收到的消息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Here there is no default value. LeaveGroupThread sends a message only after a
			// successful post, so this runs only in that case.
			String response = msg.getData().getString("response");
			try {
				//根据和服务器约定的返回的信息格式，对返回的信息进行解析，先将其变成JSONObject
				JSONObject jo = new JSONObject(response);
				//判断Server是否返回成功
				if(jo.getBoolean("flg")) {//成功
					Toast.makeText(vga, "退出成功!",Toast.LENGTH_LONG).show();
					finish();//退出群组后关闭页面
				} else {//不成功
					Toast.makeText(vga, "退出失败!",Toast.LENGTH_LONG).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	class MemberListHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			Bundle bundle = msg.getData();
			// The failure path in MemberListThread sends an empty message; the "" default leads to
			// the JSONException branch.
			String response = bundle.getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				if(jo.getBoolean("flg")) {
					JSONArray jsonArray = jo.getJSONArray("joinedUser");
					
					if(jsonArray.length() > 0){
						List<RecJoinUser> result = new ArrayList<RecJoinUser>();//保存群组成员信息
						for(int i = 0;i < jsonArray.length();i++) {
							RecJoinUser user = new RecJoinUser();
							user.setUserID(jsonArray.getJSONObject(i).getInt("id"));
							user.setNickName(jsonArray.getJSONObject(i).getString("nickName"));
							user.setUserName(jsonArray.getJSONObject(i).getString("userName"));
							// The creator's entry is marked as chosen while it is parsed.
							if(user.getUserName().equals(groupCreator)) {
								user.setChoosed(true);
							}
							result.add(user);
						}
						// The worker's request type decides the update: 0 replaces the list with
						// this page, 1 appends it. In both cases the creator is moved back to the
						// top.
						int what = bundle.getInt("what");
						switch(what) {
							case 0:
								m_listview.onRefreshComplete();
								m_listData.clear();//清除ArrayList
								m_listData.addAll(result);// 增加
								orderMlist();
								break;
							case 1:
								m_listview.onLoadComplete();
								m_listData.addAll(result);//加载下一页
								orderMlist();
								break;
						}
						
						m_listview.setResultSize(result.size());
						m_adaper.notifyDataSetChanged();
					} else {
						// An empty page clears old entries only for a refresh; an empty load-more
						// leaves what is already shown.
						if(bundle.getInt("what") == 0) {// 刷新没有结果时清空旧数据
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
				// On a parse error the result size is set to 0, but the adapter is not notified.
				m_listview.setResultSize(0);
			}
		}
	}
	
    class GroupInfoThread implements Runnable {
		
		/**
		 * Each runnable owns one Message, and each run sends it at most once.
		 */
		Message msg = new Message();
		String groupName = "";
		
		//带参数的构造器
		public GroupInfoThread(String groupName) {
			this.groupName = groupName;
		}
		
		@Override
		public void run() {
			//用来包装请求的内容
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//根据 groupName 得到群组的信息
			params.add(new BasicNameValuePair("groupName", groupName));
			//接收反馈回来的数据
			String response = null;
			try {
				// The response string is passed through unparsed; the handler does all the JSON
				// parsing on the main thread.
				response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/group/getGroupByGroupName.action", params, false);
				//response保存了返回的JSONObject，将其存入到Bundle中以能传递给主线程
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
			    //将Message中携带的信息传递给主线程
				groupInfoHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// The message carries no data here, so the handler treats it as an error.
				groupInfoHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
		
	}
	
	class LeaveGroupThread implements Runnable {
		
		Message msg = new Message();
		String groupName = "";
		int userID = 0;
		
		//带参数的构造器
		public LeaveGroupThread(String groupName,int userID) {
			this.userID = userID;
			this.groupName = groupName;
		}
		
		@Override
		public void run() {
			//用来包装请求的内容
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//把userID转换成字符串
			params.add(new BasicNameValuePair("userID", userID + ""));
			params.add(new BasicNameValuePair("groupName", groupName));
			//接收反馈回来的数据
			String response = null;
			try {
				response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/group/leaveGroup.action", params, true);//联网退出当前群组
				//response保存了返回的JSONObject，将其存入到Bundle中以能传递给主线程
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
			    //将Message中携带的信息传递给主线程
				leaveGroupHandler.sendMessage(msg);
			} catch (Exception e) {
				// No message is sent on failure, so the user gets no toast and the screen stays
				// open.
				e.printStackTrace();
			}
		}
		
	}
	//获取群组成员信息
	class MemberListThread implements Runnable {
		
		/**
		 * Parameters are copied from the constructor so the worker thread never reads the
		 * activity's changing pageNo or groupName.
		 */
		Message msg = new Message();
		int pageNo = 0;
		int pageSize = 0;
		String groupName = "";
		int what = 0;
		
		public MemberListThread(int what,int pageNo,int pageSize,String groupName) {
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.groupName = groupName;
			this.what = what;
		}
		@Override
		public void run() {
			//用来包装请求的内容
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("groupName",groupName + ""));
			params.add(new BasicNameValuePair("pageNo",pageNo + ""));
			params.add(new BasicNameValuePair("pageSize",pageSize + ""));
			//接收反馈回来的数据
			String response = null;
			try {
				response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/group/getJoinedUser.action", params, true);
				//response保存了返回的JSONObject，将其存入到Bundle中以能传递给主线程
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				// The request type travels with the response so MemberListHandler knows whether to
				// replace or append.
				bundle.putInt("what", what);
				msg.setData(bundle);
			    //将Message中携带的信息传递给主线程
				memberListHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				memberListHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
}
