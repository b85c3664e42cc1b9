/*
 * Lets the user fill in a mission form and post it to a server. onCreate wires the fields to
 * pickers and starts threads that fetch the task types and the user's joined groups. onResume
 * loads saved defaults once and fetches the user's score balance behind a progress dialog. Each
 * worker thread makes one HTTP post and hands the response string, under the key "response" in a
 * Bundle, to a Handler field; that Handler parses the JSON on the main thread and updates the
 * views or the choice arrays that the pickers read. Saving runs testNull, then posts the task on a
 * worker thread.
 */
package cisl.ma.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.util.DateTimePickDialogUtil;
import cisl.ma.util.HttpUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMissionActivity extends ActionBarActivity {
	
	/**
	 * The handlers are created while the activity is constructed on the main thread, so they bind
	 * to its looper and their handleMessage runs there, where views may be changed.
	 */
	private TypeListHandler typeListHandler = new TypeListHandler();
	private CreateTaskHandler createTaskHandler = new CreateTaskHandler();
	private GroupListHandler groupListHandler = new GroupListHandler();
	private UserScoreHandler userScoreHandler = new UserScoreHandler();
	/**
	 * These hold the text of the date fields; each date click refreshes them, so the picker opens
	 * at the value shown.
	 */
	private String initStartDate = "";
	private String initEndDate = "";
	private int userID = 0;
	private int request_code = 1;
	/**
	 * Choices for the type picker, empty until TypeListHandler fills them; typeInit is the index
	 * preselected when the dialog opens.
	 */
	private String[] typeStrings = {};
	private int typeInit = 0;
	/**
	 * Choices for the target picker, filled by GroupListHandler with the public option at index 0;
	 * objectInit is the preselected index.
	 */
	private String[] objectStrings = {};
	private int objectInit = 0;
	/**
	 * The picker offers only digit strings here, which the parseInt calls in testNull and in the
	 * save path rely on.
	 */
	private String[] bonusStrings = {"0","1","2","3","4","5"};
	private int bonusInit = 0;
	private final CreateMissionActivity create = this;
	private String defaultType = "";
	private String defaultBonus = "";
	private String defaultObject = "";
	private SharedPreferences prefs;
	private DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	private EditText missionTitleView;
	private EditText startDateView;
	private EditText endDateView;
	private EditText missionTypeView;
	private EditText missionObjectView;
	private EditText missionDescriptionView;
	private EditText missionBonusView;
	private EditText missionLocationView;
	private EditText leftBonusView;
	
	/**
	 * A value of -1 in either coordinate marks an unknown position, which testNull rejects.
	 */
	private double longitude;
	private double latitude;
	
	private ButtonOnClick buttonOnClick;
	/**
	 * Opened in onResume and dismissed by UserScoreHandler on each outcome it handles.
	 */
	private ProgressDialog dialog;
	private boolean isDefaultSet = false;// 默认值只在第一次显示时填入，从地址选择页返回时保留用户的选择
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_mission);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("创建任务");
		missionTitleView = (EditText)findViewById(R.id.missionTitle);
		startDateView = (EditText)findViewById(R.id.startDate);
		endDateView = (EditText)findViewById(R.id.endDate);
		missionTypeView = (EditText)findViewById(R.id.missionType);
		missionObjectView = (EditText)findViewById(R.id.missionObject);
		missionDescriptionView = (EditText)findViewById(R.id.missionDescription);
		missionBonusView = (EditText)findViewById(R.id.missionBonus);
		missionLocationView = (EditText)findViewById(R.id.missionLocation);
		leftBonusView = (EditText)findViewById(R.id.leftBonus);
		missionTypeView.setText("拿快递");
		missionObjectView.setText("公开");
		missionBonusView.setText("0");
		// The end time defaults to one hour after now; Calendar is lenient, so at 23:30 setting
		// hour 24 rolls over to 00:30 on the next day.
		Calendar cal = Calendar.getInstance();
		initStartDate = dateFormater.format(cal.getTime());
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY)+1);
		initEndDate = dateFormater.format(cal.getTime());
		startDateView.setText(initStartDate);
		endDateView.setText(initEndDate);
		startDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the field's current text so the picker starts from what the user already
				// chose.
				initStartDate = startDateView.getText().toString();
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						CreateMissionActivity.this, initStartDate);
				dateTimePicKDialog.dateTimePicKDialog(startDateView);
			}
		});
		endDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initEndDate = endDateView.getText().toString();
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						CreateMissionActivity.this, initEndDate);
				dateTimePicKDialog.dateTimePicKDialog(endDateView);
			}
		});
		missionTypeView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CreateMissionActivity.this.showMissionTypeDialog();
			}
			
		});
		missionObjectView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CreateMissionActivity.this.showMissionObjectDialog();
			}
			
		});
		missionBonusView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CreateMissionActivity.this.showMissionBonusDialog();
			}
			
		});
		missionLocationView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CreateMissionActivity.this.showMissionLocationDialog();
			}
			
		});
		
		// prefs must be set here because onResume, which runs next, reads it.
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		new Thread(new TypeListThread()).start();
		// userID is read before GroupListThread starts because its run reads this field to build
		// the request.
		userID = prefs.getInt("userID", 0);
		new Thread(new GroupListThread()).start();
	}
	
	/**
	 * Shows whatever typeStrings holds so far; ButtonOnClick with code 0 writes the choice into
	 * the type field and into typeInit, so the next opening preselects it.
	 */
	public void showMissionTypeDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("请选择任务类型");
    	buttonOnClick = new ButtonOnClick(missionTypeView, typeStrings, 0);
    	builder.setSingleChoiceItems(typeStrings, typeInit, buttonOnClick);
    	builder.show();
    }
    
    /**
     * Code 1 sends the chosen index to objectInit.
     */
    public void showMissionObjectDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("请选择任务对象");
    	buttonOnClick = new ButtonOnClick(missionObjectView, objectStrings, 1);
    	builder.setSingleChoiceItems(objectStrings, objectInit, buttonOnClick);
    	builder.show();
    }
    
    /**
     * Code 2 sends the chosen index to bonusInit.
     */
    public void showMissionBonusDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("请选择任务悬赏");
    	buttonOnClick = new ButtonOnClick(missionBonusView, bonusStrings, 2);
    	builder.setSingleChoiceItems(bonusStrings, bonusInit, buttonOnClick);
    	builder.show();
    }
    
    public void showMissionLocationDialog(){
    	// Passes the current coordinates and address so the location screen can start from them;
    	// the result comes back through onActivityResult under request_code.
    	Intent i = new Intent("cisl.ma.activity.LocationActivity");
		i.putExtra("saveFlag", true);
		i.putExtra("longitude", longitude);
		i.putExtra("latitude", latitude);
		i.putExtra("address", missionLocationView.getText().toString());
		startActivityForResult(i, request_code);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent i){
		// Only an OK result for this request replaces the location; missing coordinate extras
		// become -1, which testNull then rejects.
		if(requestCode==request_code && resultCode==RESULT_OK){
			missionLocationView.setText(i.getStringExtra("address"));
			latitude = i.getDoubleExtra("latitude", -1);
			longitude = i.getDoubleExtra("longitude", -1);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_mission, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// On pass the task is posted on a worker thread and the main tab opens at once, so the
		// toast from CreateTaskHandler can appear after the screen has changed.
		if (id == R.id.action_save) {
			String result = testNull();
			if(result.equals("pass")){
				new Thread(new CreateTaskThread(userID, missionTitleView.getText().toString(),missionTypeView.getText().toString(),
						Integer.parseInt(missionBonusView.getText().toString()), startDateView.getText().toString(), endDateView.getText().toString(),
						missionDescriptionView.getText().toString(),missionLocationView.getText().toString(),
						longitude,latitude,missionObjectView.getText().toString())).start();
				this.startActivity(new Intent(CreateMissionActivity.this,MainTabActivity.class));
			}else{
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();	
			}
			return true;
		}else if(id == android.R.id.home){
			CreateMissionActivity.this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the message for the first empty field in screen order, or the literal "pass" that
	 * onOptionsItemSelected compares against.
	 */
	public String testNull(){
		if(missionTitleView.getText().toString().isEmpty()){
			return "请输入任务标题";
		}else if(startDateView.getText().toString().isEmpty()){
			return "请选择任务开始时间";
		}else if(endDateView.getText().toString().isEmpty()){
			return "请选择任务截止时间";
		}else if(missionTypeView.getText().toString().isEmpty()){
			return "请选择任务类型";
		}else if(missionObjectView.getText().toString().isEmpty()){
			return "请选择发布对象";
		}else if(missionBonusView.getText().toString().isEmpty()){
			return "请选择任务悬赏";
		}else if(missionLocationView.getText().toString().isEmpty()){
			return "请选择任务地址";
		}else if(latitude == -1 || longitude == -1){
			return "请先定位再保存";
		}else{
			// A bonus above the balance fails: choosing 3 with a balance of 2 in leftBonusView,
			// which UserScoreHandler fills, returns the insufficient-balance message.
			if(Integer.parseInt(missionBonusView.getText().toString())>
			   Integer.parseInt(leftBonusView.getText().toString())){
				return "余额不足";
			}else{
				return "pass";
			}
			
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// userID is read again on each resume, so the balance lookup follows the stored user.
		userID = prefs.getInt("userID", 0);
		if(!isDefaultSet){
			isDefaultSet = true;
			// The coordinates are stored as floats in preferences and widened to double; the -1
			// default means none was saved.
			longitude = prefs.getFloat("longitude4mission", -1);
			latitude = prefs.getFloat("latitude4mission", -1);
			defaultObject = prefs.getString("defaultMissionObject", "公开");
			missionObjectView.setText(defaultObject);
			defaultBonus = prefs.getString("defaultMissionBonus", "0");
			missionBonusView.setText(defaultBonus);
			defaultType = prefs.getString("defaultMissionType", "拿快递");
			missionTypeView.setText(defaultType);
			missionLocationView.setText(prefs.getString("address", ""));
		}
		// The dialog covers the form until the balance arrives; UserScoreHandler dismisses it and
		// closes the activity if the lookup fails.
		dialog = ProgressDialog.show(CreateMissionActivity.this, "载入中", "请稍候...", true);
		new Thread(new UserScoreThread(userID)).start();
	}
	
	/**
	 * One listener class for all three pickers; code selects which remembered index it updates: 0
	 * type, 1 target, 2 bonus.
	 */
	private class ButtonOnClick implements DialogInterface.OnClickListener{
		
		private String[] strings;
		private EditText editText;
		private int code;
		
		public ButtonOnClick(EditText editText,String[] strings, int code){
			this.editText = editText;
			this.strings = strings;
			this.code = code;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// List item clicks pass a position of zero or more, while the dialog's button
			// constants are negative, so only real item picks are handled.
			if(which>=0){
				editText.setText(strings[which]);
				dialog.dismiss();
				switch(code){
				case 0:
					CreateMissionActivity.this.typeInit = which;
					break;
				case 1:
					CreateMissionActivity.this.objectInit = which;
					break;
				case 2:
					CreateMissionActivity.this.bonusInit = which;
					break;
				}
			}
			
		}
		
	}
	
class TypeListHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				// typeStrings is replaced only on success with a non-empty list; an empty list
				// keeps the earlier choices.
				if(jo.getBoolean("flg")){
					JSONArray jsonArray = jo.getJSONArray("excelList");
					if(jsonArray.length()>0){
						typeStrings = new String[jsonArray.length()];
						for(int i=0;i<jsonArray.length();i++){
							typeStrings[i] = jsonArray.getJSONObject(i).getString("taskType");
						}
						// If the saved default type is not among the server's types, the field
						// falls back to the first one; with a saved "拿快递" and types [A, B], the
						// field shows A.
						if(!isInitExist(typeStrings, defaultType)){
							missionTypeView.setText(typeStrings[0]);
						}
					}
				}else{
					Toast.makeText(create, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	class CreateTaskHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// The empty default matters here: a message with no response gives "", whose parsing
			// throws JSONException and shows the failure toast.
			String response = msg.getData().getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				if(jo.getBoolean("flg")){
					Toast.makeText(create, "任务创建成功!", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(create, "任务创建失败!", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(create, "任务创建失败!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	class GroupListHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				// onError is checked before flg; when it is true, only a toast is shown and
				// objectStrings stays as it was.
				if(jo.getBoolean("onError")){
					Toast.makeText(create, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
				}else {
					if(jo.getBoolean("flg")){
						JSONArray jsonArray = jo.getJSONArray("groupInfoList");
						if(jsonArray.length()>0){
							// Index 0 holds the public option, so group names sit at positions 1
							// to n and the array is one longer than the list.
							objectStrings = new String[jsonArray.length()+1];
							objectStrings[0] = "公开";
							for(int i=0;i<jsonArray.length();i++){
								objectStrings[i+1] = jsonArray.get(i).toString();
							}
							if(!isInitExist(objectStrings,defaultObject)){
								missionObjectView.setText(objectStrings[0]);
							}
						}
					}else{
						// Without success, public is the only target offered.
						objectStrings = new String[1];
						objectStrings[0] = "公开";
						if(!isInitExist(objectStrings,defaultObject)){
							missionObjectView.setText(objectStrings[0]);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	// An empty list is treated as accepting any initial value.
	private boolean isInitExist(String[] strings,String init){
		// Matching uses equals, so it is exact and case-sensitive.
		if(strings.length==0){
			return true;
		}else{
			for(String s : strings){
				if(s.equals(init)){
					return true;
				}
			}
			return false;
		}
	}
	
	class TypeListThread implements Runnable{
		/**
		 * Each runnable holds its own Message, which it sends once to its handler.
		 */
		Message msg = new Message();
		public TypeListThread(){
		}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/excel/findAll.action", params, true);
				Bundle bundle =new Bundle();
				bundle.putString("response",response);
				msg.setData(bundle);
				// If the post throws, nothing is sent and the type list stays as it was.
				typeListHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	class CreateTaskThread implements Runnable{
		Message msg = new Message();
		int userID;
		String title;
		String type;
		int bonus;
		String startTime;
		String endTime;
		String description;
		String address;
		Double longitude;
		Double latitude;
		String object;
		public CreateTaskThread(int userID,String title,String type, int bonus,
				String startTime, String endTime, String description,
				String address, Double longitude, Double latitude,String object) {
			this.userID = userID;
			this.title = title;
			this.type = type;
			this.bonus = bonus;
			this.startTime = startTime;
			this.endTime = endTime;
			this.description = description;
			this.address = address;
			this.longitude = longitude;
			this.latitude = latitude;
			this.object = object;
		}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject taskObject = new JSONObject();
			try {
				taskObject.put("userID", this.userID);
				taskObject.put("title", this.title);
				taskObject.put("taskType", this.type);
				taskObject.put("taskScores", this.bonus);
				taskObject.put("startTime", this.startTime);
				taskObject.put("endTime", this.endTime);
				// Every new task is sent with status 0.
				taskObject.put("status", 0);
				// An empty description is replaced by the title, so the task always carries some
				// description text.
				if(description==null||description.equalsIgnoreCase("")){
					taskObject.put("description", this.title);
				}else{
					taskObject.put("description", this.description);
				}
				taskObject.put("address", this.address);
				taskObject.put("longitude", this.longitude);
				taskObject.put("latitude", this.latitude);
				taskObject.put("publicity", this.object);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The whole task is sent as one JSON string under taskPOString, not as separate form
			// fields.
			params.add(new BasicNameValuePair("taskPOString",taskObject.toString()));
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/task/createTask.action", params, true);
				Bundle bundle =new Bundle();
				bundle.putString("response",response);
				msg.setData(bundle);
				createTaskHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				createTaskHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
			
		}
		
	}
	
	class GroupListThread implements Runnable{
		Message msg = new Message();
		public GroupListThread(){
			
		}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Requests page 1 with page size 10 of the groups the user has joined.
			params.add(new BasicNameValuePair("userID",userID+""));
			params.add(new BasicNameValuePair("pageNo","1"));
			params.add(new BasicNameValuePair("pageSize","10"));
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/group/getAllJoinedGroupName.action", params, true);
				Bundle bundle =new Bundle();
				bundle.putString("response",response);
				msg.setData(bundle);
				groupListHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	class UserScoreHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// The empty default sends a message with no response into the JSONException branch,
			// which closes the dialog and the screen.
			String response = msg.getData().getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				if(jo.getBoolean("flg")){
					JSONObject jsonObject = jo.getJSONObject("user");
					// scores becomes the balance text that testNull compares the bonus against.
					leftBonusView.setText(jsonObject.getString("scores"));
					dialog.dismiss();
				}else{
					dialog.dismiss();
					Toast.makeText(create, "网络出错!", Toast.LENGTH_SHORT).show();
					CreateMissionActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(create, "网络出错!", Toast.LENGTH_SHORT).show();
				CreateMissionActivity.this.finish();
			}
		}
		
	}
	
	class UserScoreThread implements Runnable{
		Message msg = new Message();
		int userID;
		/**
		 * userID is taken when the runnable is built in onResume, not read later from the activity
		 * field.
		 */
		public UserScoreThread(int userID){
			this.userID=userID;
		}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userID",userID+""));
			try {
				// The user lookup sends only userID; UserScoreHandler reads the balance from the
				// returned user object.
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/user/findUser.action", params, true);
				Bundle bundle =new Bundle();
				bundle.putString("response",response);
				msg.setData(bundle);
				userScoreHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				userScoreHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
			
		}
		
	}

}
