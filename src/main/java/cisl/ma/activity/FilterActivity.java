/*
 * Lets the user edit task filter settings (distance, bonus, task type, publishing target and end
 * time) kept in the "MyPrefs" SharedPreferences. onResume loads the saved values into the fields
 * and starts two background requests; their JSON replies reach handlers on the main thread, which
 * rebuild typeStrings and objectStrings, the option lists the two multi-choice dialogs show. Each
 * multi-choice dialog rebuilds an index-to-Boolean selection map from the "；"-joined text of the
 * last choice, and on confirm writes the joined text back. onPause writes the fields to
 * preferences only after the save dialog has set isSuccess and finished the activity.
 */
package cisl.ma.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.adapter.ListViewAdapter;
import cisl.ma.util.DateTimePickDialogUtil;
import cisl.ma.util.HttpUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends ActionBarActivity {
	private SharedPreferences prefs;
	/**
	 * Both handlers are created as the activity is constructed on the main thread, so their
	 * handleMessage runs there and may update fields and show toasts.
	 */
	private TypeListHandler typeListHandler=new TypeListHandler();
	private GroupListHandler groupListHandler=new GroupListHandler();
	// 控件
	private EditText missionDistanceView;
	private EditText missionBonusView;
	private EditText missionTypeView;
	private EditText missionObjectView;
	private EditText missionEndTimeView;

	// 原始值
	private String missionDistance="1000";		//默认值1000
	private String missionBonus;
	private String missionType;
	private String missionObject;
	/**
	 * The last confirmed multi-choice text for each dialog, seeded from preferences in onResume;
	 * unlike missionObject and missionType, these change with each confirm and drive the
	 * preselection when a dialog reopens.
	 */
	private String missionObjectTemp;
	private String missionTypeTemp;	
	private String missionEndTime;
	private int userID=0;

	// 是否确认保存
	private boolean isSuccess = false;
	
	// 悬赏可选值
	private String[] bonusStrings = { "全部", "0", "1", "2", "3", "4", "5" };
	/**
	 * Index into bonusStrings that the bonus dialog preselects; set in onResume from the saved
	 * text and updated by ButtonOnClick.
	 */
	private int bonusInit=0;
	
	// 任务类型可选值
	private String[] typeStrings=new String[]{};
	
	// 发布对象可选值
	private String[] objectStrings=new String[]{};

	// 截止时间初始值（用于截止时间控件）
	private String initEndDate = "";
	// list dialog
	HashMap<Integer, Boolean> typeMap=new HashMap<Integer, Boolean>();
	HashMap<Integer, Boolean> objectMap=new HashMap<Integer, Boolean>();
	/**
	 * Shared by both multi-choice dialogs: each open replaces them, and a confirm reads whichever
	 * adapter was built last.
	 */
	private ListViewAdapter adapter;
	private ListView listView;
	
	private ButtonOnClick buttonOnClick;
	
	/**
	 * Lets the anonymous listeners and inner handlers pass the activity as a Context.
	 */
	private FilterActivity filter=this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		// 初始化原始控件
		missionDistanceView = (EditText) findViewById(R.id.missionDistance);
		missionBonusView = (EditText) findViewById(R.id.missionBonus);
		missionTypeView = (EditText) findViewById(R.id.missionType);
		missionObjectView = (EditText) findViewById(R.id.missionObject);
		missionEndTimeView = (EditText) findViewById(R.id.missionEndTime);

		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		// 设置action栏
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("筛选");
		actionBar.setDisplayHomeAsUpEnabled(true); // 返回按钮

		// 设置点击监听
		// 悬赏
		missionBonusView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMissionBonusDialog();
			}
		});

		// 任务类型
		missionTypeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMissionTypeDialog();
			}
		});

		// 发布对象
		missionObjectView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMissionObjectDialog();
			}
		});

		// 截止时间
		missionEndTimeView.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// When no end time is set ("全部"), the picker starts at the current time in
				// "yyyy-MM-dd HH:mm"; otherwise it starts from the shown text.
				if (missionEndTimeView.getText().toString().equals("全部")) {
					// 获取当前系统时间作为初始值
					DateFormat dateFormater = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					initEndDate = dateFormater.format(new Date());
				} else {
					initEndDate = missionEndTimeView.getText().toString();
				}
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						filter, initEndDate);
				dateTimePicKDialog.dateTimePicKDialog(missionEndTimeView);
			}
		});
		
	}

	public void showMissionBonusDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); // 单选方式
		builder.setTitle("悬赏金额");
		// Id 0 tells ButtonOnClick to store the chosen index in bonusInit, so the next opening
		// preselects it.
		buttonOnClick=new ButtonOnClick(missionBonusView, bonusStrings, 0);
		builder.setSingleChoiceItems(bonusStrings, bonusInit, buttonOnClick);
		builder.show();

	}

	public void showMissionTypeDialog() {
		// Until the type list arrives, typeStrings is empty and the map and list are empty too.
		typeMap=setMultiInit(missionTypeTemp, typeStrings);
		
		View layout = LayoutInflater.from(this).inflate(R.layout.multi_choice, null);
		listView = (ListView) layout.findViewById(R.id.listview);
		adapter=new ListViewAdapter(this, typeStrings, typeMap);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				typeMap=adapter.getIsSelected();
				// Position 0 is the "全部" entry. Choosing it clears every other entry; choosing any
				// other entry clears "全部" and toggles that entry. Example:
				// {0:true,1:false,2:false}, tap 2 gives {0:false,1:false,2:true}; tap 0 then gives
				// {0:true,1:false,2:false}.
				if (position==0) {
					if (!typeMap.get(0)) {
						// 点击全部时，其余全部为false
						for (int i = 1; i < typeStrings.length; i++) {
							typeMap.put(i, false);
						}
						typeMap.put(position, true);
					} else {
						typeMap.put(position, false);
					}
				}else {
					if (typeMap.get(0)) {
						typeMap.put(0, false);
						if (typeMap.get(position)) {
							typeMap.put(position, false);
						}
						else {
							typeMap.put(position, true);
						}
					}else {
						if (typeMap.get(position)) {
							typeMap.put(position, false);
						}
						else {
							typeMap.put(position, true);
						}
					}
				}
				adapter.setIsSelected(typeMap);
				adapter.notifyDataSetChanged();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("任务类型");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				typeMap=adapter.getIsSelected();
				
				String resultString="";
				// Joins the selected labels in index order, each followed by "；", then strips the
				// last separator. Example: options ["全部","A","B","C"] with 1 and 3 selected give
				// "A；C；", then "A；C".
				for (int i = 0; i<typeMap.size(); i++) {
					if (typeMap.get(i)) {
						resultString=resultString+typeStrings[i]+"；";
					}
				}
				// 未选中任何项时结果为空
				int end=resultString.lastIndexOf("；");
				missionTypeTemp=end>=0 ? resultString.substring(0, end) : "";
				missionTypeView.setText(missionTypeTemp);
			}
		});
		builder.create().show();
	}

	public void showMissionObjectDialog() {
		objectMap=setMultiInit(missionObjectTemp, objectStrings);		
		View layout = LayoutInflater.from(this).inflate(R.layout.multi_choice, null);
		listView = (ListView) layout.findViewById(R.id.listview);
		adapter=new ListViewAdapter(this, objectStrings, objectMap);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same rule as the task type dialog: "全部" at position 0 excludes every other
				// entry.
				objectMap=adapter.getIsSelected();
				if (position==0) {
					if (!objectMap.get(0)) {
						// 点击全部时，其余全部为false
						for (int i = 1; i < objectStrings.length; i++) {
							objectMap.put(i, false);
						}
						objectMap.put(position, true);
					} else {
						objectMap.put(position, false);
					}
				}else {
					if (objectMap.get(0)) {
						objectMap.put(0, false);
						if (objectMap.get(position)) {
							objectMap.put(position, false);
						}
						else {
							objectMap.put(position, true);
						}
					}else {
						if (objectMap.get(position)) {
							objectMap.put(position, false);
						}
						else {
							objectMap.put(position, true);
						}
					}
				}
				adapter.setIsSelected(objectMap);
				adapter.notifyDataSetChanged();
				
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("发布对象");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				objectMap=adapter.getIsSelected();
				
				String resultString="";
				// Builds the "；"-joined text the same way as the type dialog; here index 1 is "公开"
				// when the group list has loaded with members.
				for (int i = 0; i<objectMap.size(); i++) {
					if (objectMap.get(i)) {
						resultString=resultString+objectStrings[i]+"；";
					}
				}
				// 未选中任何项时结果为空
				int end=resultString.lastIndexOf("；");
				missionObjectTemp=end>=0 ? resultString.substring(0, end) : "";
				missionObjectView.setText(missionObjectTemp);
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 连接服务器获取可选值
		new Thread(new TypeListThread()).start();
		// Read before the group thread starts, so that thread sends the current saved user id.
		userID=prefs.getInt("userID", 0);
		new Thread(new GroupListThread()).start();
		
		
		
		// These loaded values are the baseline testChange compares against; the temp copies seed
		// the multi-choice preselection.
		missionDistance = prefs.getString("missionDistance", "1000"); // 默认值1000
		missionDistanceView.setText(missionDistance);
		missionType = prefs.getString("missionType", "全部");
		missionTypeTemp = missionType;
		missionTypeView.setText(missionType);
		missionBonus = prefs.getString("missionBonus", "全部");
		missionBonusView.setText(missionBonus);
		// getInit maps the saved bonus text to its index in bonusStrings for the single-choice
		// dialog.
		bonusInit=getInit(bonusStrings,missionBonus);
		missionObject = prefs.getString("missionObject", "全部");
		missionObjectView.setText(missionObject);
		missionObjectTemp = missionObject;
		missionEndTime = prefs.getString("missionEndTime", "全部");
		missionEndTimeView.setText(missionEndTime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 保存修改设置
		SharedPreferences.Editor prefEdit = prefs.edit();
		// Unless the save was confirmed, the editor holds no changes and the commit leaves the
		// preferences as they were.
		if (isSuccess) {
			prefEdit.putString("missionDistance", missionDistanceView.getText()
					.toString());
			prefEdit.putString("missionType", missionTypeView.getText()
					.toString());
			prefEdit.putString("missionBonus", missionBonusView.getText()
					.toString());
			prefEdit.putString("missionObject", missionObjectView.getText()
					.toString());
			prefEdit.putString("missionEndTime", missionEndTimeView.getText()
					.toString());
		}
		prefEdit.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.filter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home: // home键的响应
			finish();
			break;
		case R.id.action_save:
			// Unchanged fields finish at once; changed ones ask first, and only "确定" sets
			// isSuccess before finish, which onPause then checks.
			if (testChange()) { // 如果发生改动，发出通知
				new AlertDialog.Builder(this)
						.setTitle("确认保存吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 点击“确定”按钮保存并退出
										isSuccess = true;
										Toast.makeText(FilterActivity.this,
												"设置保存成功", Toast.LENGTH_SHORT)
												.show();
										finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 点击“取消”按钮不做任何事
									}
								}).show();
				break;
			} else { // 没发生改动直接退出
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	// 判断是否发生改动
	private boolean testChange() {
		// Compares the values loaded in onResume with the current field text; any difference in
		// the five fields counts as a change.
		return !missionDistance.equals(missionDistanceView.getText().toString())
				|| !missionBonus.equals(missionBonusView.getText().toString())
				|| !missionObject.equals(missionObjectView.getText().toString())
				|| !missionEndTime.equals(missionEndTimeView.getText().toString())
				|| !missionType.equals(missionTypeView.getText().toString());
	}
	
	// 根据值获取数组值次序
	private int getInit(String[] strings,String string){
		// Counts entries until the first match. Example: "2" in bonusStrings gives 2; if nothing
		// matches, the result equals strings.length.
		int result=0;
		for (String string2 : strings) {
			if (string2.equals(string)) {
				break;
			}
			result=result+1;
		}
		return result;
	}
	
	// 根据以“；”分隔的文本初始化多选状态
	private HashMap<Integer, Boolean> setMultiInit(String string,String[] strings) {
		// Marks each option true when it appears among the "；"-separated parts of the text.
		// Example: "A；C" against ["全部","A","B","C"] gives {0:false,1:true,2:false,3:true}; every
		// option gets a key, so map size equals the option count.
		String[] s=string.split("；");		
		HashMap<Integer, Boolean> result=new HashMap<Integer, Boolean>();
		int i=0;
		for (String sub : strings) {
			result.put(i, false);
			for (String sub2 : s) {
				if (sub.equals(sub2)) {
					result.put(i, true);
				}
			}
			i=i+1;
		}
		return result;
	}
	
	/**
	 * Single-choice listener that writes the chosen label into its EditText, closes the dialog,
	 * and for id 0 records the index in bonusInit.
	 */
	private class ButtonOnClick implements DialogInterface.OnClickListener {
		private EditText editText;
		private String[] strings;
		private int id;
		public ButtonOnClick(EditText editText,String[] strings,int id) {
			this.editText=editText;
			this.strings=strings;
			this.id=id;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// List item clicks pass an index of 0 or more; the dialog's button constants are
			// negative, so they are ignored here.
			if (which>=0) {
				editText.setText(strings[which]);
				dialog.dismiss();
				switch (id) {
				case 0:
					bonusInit=which;
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	class TypeListHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message sent without data after a network failure yields "", which JSONObject
			// rejects, so it ends in the JSONException branch and the same toast.
			String response = msg.getData().getString("response", "");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				if (jo.getBoolean("flg")) {
					JSONArray jsonArray=jo.getJSONArray("excelList");
					// The server list is prefixed with "全部"; an empty list leaves typeStrings as
					// it was.
					if (jsonArray.length()>0) {
						typeStrings=new String[jsonArray.length()+1];
						typeStrings[0]="全部";
						for (int i=0;i<jsonArray.length();i++) {
							typeStrings[i+1]=jsonArray.getJSONObject(i).getString("taskType");
						}
					}
				}else {	// 服务器返回失败
					Toast.makeText(filter, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(filter, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class GroupListHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response", "");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				if (jo.getBoolean("flg")) {
					JSONArray jsonArray=jo.getJSONArray("groupInfoList");
					// Entries are prefixed with "全部" and "公开"; an empty group list leaves only
					// "公开", without "全部".
					if (jsonArray.length()>0) {
						objectStrings=new String[jsonArray.length()+2];
						objectStrings[0]="全部";
						objectStrings[1]="公开";
						for (int i=0;i<jsonArray.length();i++) {
							// Each array element is used through toString, so plain strings come
							// through as their text.
							objectStrings[i+2]=jsonArray.get(i).toString();
						}
					}else {	// 返回值为空
						objectStrings=new String[1];
						objectStrings[0]="公开";
					}
				}else {	// 服务器返回失败
					Toast.makeText(filter, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(filter, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class TypeListThread implements Runnable {
		/**
		 * One Message per Runnable; a new Runnable is made on each onResume, so each message is
		 * sent once.
		 */
		Message msg = new Message();
		public TypeListThread() {

		}

		public void run() {
			// The type list request sends no parameters.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String response = null;
			String url = "http://203.0.113.10:8080/MICRO_AID/excel/findAll.action";			
			try {
				// On success the body goes into the message bundle under "response", the key
				// TypeListHandler reads.
				response = HttpUtil.post(url, params, false);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				typeListHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				typeListHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
	
	class GroupListThread implements Runnable {
		Message msg = new Message();
		public GroupListThread() {

		}

		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Asks for the first page of ten group names joined by the user in userID.
			params.add(new BasicNameValuePair("userID", userID + ""));
			params.add(new BasicNameValuePair("pageNo", "1"));
			params.add(new BasicNameValuePair("pageSize", "10"));		
			String response = null;
			String url = "http://203.0.113.10:8080/MICRO_AID/group/getAllJoinedGroupName.action";			
			try {
				response = HttpUtil.post(url, params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				// On failure the catch sends the same message with no bundle, which the handler
				// treats as an error.
				groupListHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				groupListHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}

}
