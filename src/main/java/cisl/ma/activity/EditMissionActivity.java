/*
 * Edits an existing task against a remote service. onCreate starts background fetches for the
 * task-type list and, when the launching intent carries extras, for the task's stored values.
 * onResume fetches the user's score each time the screen shows. Each worker thread posts a Message
 * whose bundle holds the raw "response" string to a Handler on the main thread. That Handler
 * parses the JSON, checks its "flg" flag, and fills views or shared fields. Saving runs testNull
 * first, then posts the edited task as JSON from another worker and returns to the main tab
 * screen.
 */
package cisl.ma.activity;

import android.app.Activity;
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

public class EditMissionActivity extends ActionBarActivity
{

	private EditText missionTitleView;
	private EditText startDateView;
	private EditText endDateView;
	private EditText missionTypeView;
	private EditText missionObjectView;
	private EditText missionDescriptionView;
	private EditText missionBonusView;
	private EditText missionLocationView;
	private EditText leftBonusView;

	private SharedPreferences prefs;
	private double latitude;
	private double longitude;

	private ProgressDialog dialog; // 进度框

	private ButtonOnClick buttonOnClick;
	/**
	 * Handlers built by field initializers bind to the looper of the thread that constructs the
	 * activity, the main thread. So every handleMessage below may touch views, while the Runnables
	 * only do network work.
	 */
	private Handler typeListHandler = new TypeListHandler();
	private Handler updateResultHandler = new UpdateResultHandler();
	private Handler taskLoadHandler = new TaskLoadHandler();
	private Handler userScoreHandler = new UserScoreHandler();
	private String initStartDate = ""; // 初始化开始时间
	private String createTime="";

	private String initEndDate = ""; // 初始化结束时间
	private int userID = 0;
	private int request_code = 1;
	/**
	 * Stays empty until TypeListHandler fills it, so the type dialog lists nothing until the type
	 * list has arrived.
	 */
	private String[] typeStrings = new String[] {};
	/**
	 * The checked index passed to each single-choice dialog; ButtonOnClick stores the last pick
	 * here so reopening the dialog preselects it.
	 */
	private int typeInit = 0;
	private String[] objectStrings = new String[] { "公开", "群组1", "群组2", "群组3" };
	private int objectInit = 0;
	private String[] bonusStrings = new String[] { "0", "1", "2", "3", "4", "5" };
	private int bonusInit = 0;
	/**
	 * Outer-instance reference used by the inner handlers as the Toast context and to finish the
	 * screen.
	 */
	private final EditMissionActivity edit = this;
	/**
	 * Stays 0 when the activity is started without extras, and is then sent as the task id on
	 * save.
	 */
	private int missionID = 0;

	/**
	 * 日期时间格式化
	 */
	private DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_mission);
		// The type list is requested whether or not a task id was passed.
		new Thread(new TypeListThread()).start();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("编辑任务");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			missionID = bundle.getInt("missionID");
			// The progress dialog exists only in this branch, and TaskLoadThread is started only
			// here, so TaskLoadHandler never sees a null dialog.
			dialog = ProgressDialog.show(this, "载入中", "请稍候...", true);
			new Thread(new TaskLoadThread(missionID)).start();
		}

		// Safe to bind after the threads start: their handlers run on the main looper, which
		// cannot process messages until onCreate returns.
		missionTitleView = (EditText) findViewById(R.id.missionTitle);
		startDateView = (EditText) findViewById(R.id.startDate);
		endDateView = (EditText) findViewById(R.id.endDate);
		missionTypeView = (EditText) findViewById(R.id.missionType);
		missionObjectView = (EditText) findViewById(R.id.missionObject);
		missionDescriptionView = (EditText) findViewById(R.id.missionDescription);
		missionBonusView = (EditText) findViewById(R.id.missionBonus);
		missionLocationView = (EditText) findViewById(R.id.missionLocation);
		leftBonusView = (EditText) findViewById(R.id.leftBonus);

		Calendar cal = Calendar.getInstance();
		// 设置当前日期
		initStartDate = dateFormater.format(cal.getTime());
		// Calendar is lenient by default, so 23:10 becomes 00:10 the next day; from 14:30 the end
		// defaults to 15:30. When a task is loaded, TaskLoadHandler overwrites both defaults.
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
		// +1小时
		initEndDate = dateFormater.format(cal.getTime());
		startDateView.setText(initStartDate);
		endDateView.setText(initEndDate);
		startDateView.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Re-reads the field so the picker opens on the value currently shown rather than
				// the value from onCreate.
				initStartDate = startDateView.getText().toString();
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						EditMissionActivity.this, initStartDate);
				dateTimePicKDialog.dateTimePicKDialog(startDateView);

			}
		});
		endDateView.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				initEndDate = endDateView.getText().toString();
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						EditMissionActivity.this, initEndDate);
				dateTimePicKDialog.dateTimePicKDialog(endDateView);

			}
		});

		missionTypeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMissionTypeDialog();
			}
		});
		missionObjectView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMissionObjectDialog();
			}
		});

		missionBonusView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMissionBonusDialog();
			}
		});
		missionLocationView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMissionLocationDialog();
			}
		});
		prefs = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
	}

	public void showMissionTypeDialog()
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择任务类型");
		// Code 0 tells ButtonOnClick to record the pick in typeInit; 1 and 2 below map to
		// objectInit and bonusInit.
		buttonOnClick = new ButtonOnClick(missionTypeView, typeStrings, 0);
		builder.setSingleChoiceItems(typeStrings, typeInit, buttonOnClick);
		builder.show();
	}

	public void showMissionObjectDialog()
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择任务对象");
		buttonOnClick = new ButtonOnClick(missionObjectView, objectStrings, 1);
		builder.setSingleChoiceItems(objectStrings, objectInit, buttonOnClick);
		builder.show();
	}

	public void showMissionBonusDialog()
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择任务悬赏");
		buttonOnClick = new ButtonOnClick(missionBonusView, bonusStrings, 2);
		builder.setSingleChoiceItems(bonusStrings, bonusInit, buttonOnClick);
		builder.show();
	}

	public void showMissionLocationDialog()
	{
		// Launched by action string; the current coordinates and address are handed over so the
		// picker can start from them.
		Intent i = new Intent("cisl.ma.activity.LocationActivity");
		i.putExtra("longitude", longitude);
		i.putExtra("latitude", latitude);
		i.putExtra("address", missionLocationView.getText().toString());
		startActivityForResult(i, request_code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == request_code)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Only a RESULT_OK reply to this request code changes the location. Missing
				// coordinate extras come back as -1, which testNull treats as "not located".
				missionLocationView.setText(data.getStringExtra("address"));
				latitude = data.getDoubleExtra("latitude", -1);
				longitude = data.getDoubleExtra("longitude", -1);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_mission, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;
		int id = item.getItemId();

		// 保存任务并返回主界面
		if (id == R.id.action_save)
		{
			// testNull returns "pass" or the first user-facing problem, which is shown as a toast
			// instead.
			String result = testNull();
			if (result.equals("pass"))
			{
				// Bonus is parsed here only after testNull has checked it non-empty and compared
				// it numerically; createTime is passed as held in the field.
				UpdateTaskThread updateTaskThread = new UpdateTaskThread(
						missionID, userID, missionTitleView.getText()
								.toString(), missionTypeView.getText()
								.toString(), Integer.parseInt(missionBonusView.getText().toString()), startDateView.getText()
								.toString(), createTime,
						endDateView.getText().toString(),
						missionDescriptionView.getText().toString(),
						missionLocationView.getText().toString(), longitude,
						latitude, missionObjectView.getText().toString());
				new Thread(updateTaskThread).start();
				// Navigation happens immediately; the save result arrives later through
				// updateResultHandler as a toast.
				startActivity(new Intent(this, MainTabActivity.class));
			}
			else
			{
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			}
			consumed = true;

		}

		else if (id == android.R.id.home)
		{
			finish();
			consumed = true;
		}

		else
		{
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported. An empty leftBonusView
	 * means the score request has not answered yet.
	 */
	public String testNull()
	{
		String result = "";
		if (missionTitleView.getText().toString().isEmpty())
		{
			result = "请输入任务标题";
		}
		else if (startDateView.getText().toString().isEmpty())
		{
			result = "请选择任务开始时间";
		}
		else if (endDateView.getText().toString().isEmpty())
		{
			result = "请选择任务截止时间";
		}
		else if (missionTypeView.getText().toString().isEmpty())
		{
			result = "请选择任务类型";
		}
		else if (missionObjectView.getText().toString().isEmpty())
		{
			result = "请选择发布对象";
		}
		else if (missionBonusView.getText().toString().isEmpty())
		{
			result = "请选择任务悬赏";
		}
		else if (missionLocationView.getText().toString().isEmpty())
		{
			result = "请选择任务地址";
		}
		else if (leftBonusView.getText().toString().isEmpty())
		{
			result = "请稍候..."; // 积分还没有返回，无法比较余额
		}
		else
		{
			// -1 in either coordinate means no location was chosen. A loaded task supplies
			// coordinates, so an unchanged location still passes.
			if (latitude != -1 && longitude != -1)
			{
				// Example: bonus 3 with 2 points left fails with the balance message; bonus 2 with
				// 2 left passes.
				if (Integer.parseInt(missionBonusView.getText().toString()) > Integer.parseInt(leftBonusView.getText().toString()))
				{
					result = "余额不足";
				}
				else
				{
					result = "pass";
				}
			}
			else
			{
				result = "请先定位再保存";
			}
		}
		return result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Read on every resume, defaulting to 0, so the score shown tracks whichever user is
		// stored at that moment.
		userID = prefs.getInt("userID", 0);
		new Thread(new UserScoreThread(userID)).start();
	}

	// 单选对话框的点击处理
	private class ButtonOnClick implements DialogInterface.OnClickListener
	{
		private EditText editText;
		private String strings[];
		private int code;

		public ButtonOnClick(EditText editText, String strings[], int code)
		{
			this.editText = editText;
			this.strings = strings;
			this.code = code;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Negative values are the dialog's button constants rather than list positions, so
			// only real item taps are handled.
			if (which >= 0)
			{
				editText.setText(strings[which]);
				dialog.dismiss();
				switch (code)
				{
				case 0:
					typeInit = which;
					break;
				case 1:
					objectInit = which;
					break;
				case 2:
					bonusInit = which;
					break;
				}
			}
		}
	}

	class TypeListHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			// 解析JSONArray
			try
			{
				JSONObject jo = new JSONObject(response);
				// Expects {"flg":true,"excelList":[{"taskType":...},...]}. An empty list keeps the
				// previous typeStrings instead of clearing them.
				if (jo.getBoolean("flg"))
				{
					JSONArray jsonArray = jo.getJSONArray("excelList");
					if (jsonArray.length() > 0)
					{
						typeStrings = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++)
						{
							typeStrings[i] = jsonArray.getJSONObject(i)
									.getString("taskType");
						}
					}
				}
				else
				{
					Toast.makeText(edit, "网络似乎出现问题", Toast.LENGTH_SHORT).show();
				}
			}

			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存任务
	 * 
	 */
	class UpdateTaskThread implements Runnable
	{

		/**
		 * One Message per runnable; each path sends it exactly once.
		 */
		Message msg = new Message();
		int missionID;
		int userID;
		String title;
		String type;
		int bonus;
		String startTime;
		String createTime;
		String endTime;
		String description;
		Double longitude;
		Double latitude;
		String object;
		String address;

		public UpdateTaskThread(int missionID, int userID, String title,
				String type, int bonus, String startTime, String createTime,
				String endTime, String description, String address,
				Double longitude, Double latitude, String object)
		{
			this.missionID = missionID;
			this.userID = userID;
			this.title = title;
			this.type = type;
			this.bonus = bonus;
			this.startTime = startTime;
			this.createTime = createTime;
			this.endTime = endTime;
			this.description = description;
			this.longitude = longitude;
			this.latitude = latitude;
			this.object = object;
			this.address = address;
		}

		public void run()
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject taskObject = new JSONObject();
			try
			{
				taskObject.put("id", missionID);
				taskObject.put("userID", userID);
				taskObject.put("title", title);
				taskObject.put("taskType", type);
				taskObject.put("taskScores", bonus);
				taskObject.put("startTime", startTime);
				taskObject.put("endTime", endTime);
				// Status is always sent as 0 for an edited task.
				taskObject.put("status", 0);
				taskObject.put("address", address);
				// An empty description is replaced by the title, so the server always receives a
				// non-empty description.
				if (description == null || description.equalsIgnoreCase(""))
				{
					taskObject.put("description", title);
				}
				else
				{
					taskObject.put("description", description);
				}
				taskObject.put("longitude", longitude);
				taskObject.put("latitude", latitude);
				taskObject.put("publicity", object);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			params.add(new BasicNameValuePair("taskPOString", taskObject
					.toString()));
			try
			{
				String response = HttpUtil
						.post("http://203.0.113.10:8080/MICRO_AID/task/updateTask.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				updateResultHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Message.getData() yields an empty bundle here, so the handler reads "" and new
				// JSONObject("") throws, taking the failure path.
				updateResultHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}

	/**
	 * 得到所有任务类型
	 * 
	 */
	class TypeListThread implements Runnable
	{
		Message msg = new Message();

		public TypeListThread()
		{
		}

		public void run()
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try
			{
				String response = HttpUtil
						.post("http://203.0.113.10:8080/MICRO_AID/excel/findAll.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				typeListHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				// On failure nothing is posted, so typeStrings stays empty and the type dialog
				// shows no choices.
				e.printStackTrace();
			}
		}
	}

	class UpdateResultHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String response = msg.getData().getString("response", "");
			// 解析JSONObject
			try
			{
				JSONObject jo = new JSONObject(response);
				if (jo.getBoolean("flg"))
				{
					Toast.makeText(edit, "修改成功！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(edit, "修改失败！", Toast.LENGTH_SHORT).show();
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Toast.makeText(edit, "修改失败！", Toast.LENGTH_SHORT).show();
			}

		}

	}

	class TaskLoadHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String response = msg.getData().getString("response", "");
			// 解析JSONObject
			try
			{
				JSONObject jo = new JSONObject(response);
				// Server values replace the onCreate defaults, including the coordinates testNull
				// relies on. The progress dialog is dismissed on every branch, including the parse
				// failure below.
				if (jo.getBoolean("flg"))
				{
					JSONObject jsonObject = jo.getJSONObject("task");
					startDateView.setText(jsonObject.getString("startTime"));
					endDateView.setText(jsonObject.getString("endTime"));
					missionTitleView.setText(jsonObject.getString("title"));
					missionTypeView.setText(jsonObject.getString("taskType"));
					missionObjectView.setText(jsonObject
							.getString("publicity"));
					missionDescriptionView.setText(jsonObject.getString("description"));
					missionLocationView.setText(jsonObject.getString("address"));
					missionBonusView.setText(jsonObject.getString("taskScores"));
					latitude = jsonObject.getDouble("latitude");
					longitude = jsonObject.getDouble("longitude");
					dialog.dismiss();
				}
				else
				{
					dialog.dismiss();
					Toast.makeText(edit, "网络错误", Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(edit, "网络错误", Toast.LENGTH_LONG).show();
			}
		}
	}

	class UserScoreHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String response = msg.getData().getString("response", "");
			// 解析JSONObject
			try
			{
				JSONObject jo = new JSONObject(response);
				// The score text is what testNull compares the chosen bonus against.
				if (jo.getBoolean("flg"))
				{
					JSONObject jsonObject = jo
							.getJSONObject("user");
					leftBonusView.setText(jsonObject.getString("scores"));
				}
				else
				{
					Toast.makeText(edit, "网络出错!", Toast.LENGTH_SHORT).show();
					// Without a score the save check can never pass, so the screen closes instead;
					// this can happen on any resume.
					edit.finish();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Toast.makeText(edit, "网络出错!", Toast.LENGTH_SHORT).show();
				edit.finish();
			}
		}
	}

	class TaskLoadThread implements Runnable
	{
		Message msg = new Message();
		int missionID;

		public TaskLoadThread(int missionID)
		{
			this.missionID = missionID;
		}

		public void run()
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id travels as a decimal string form parameter.
			params.add(new BasicNameValuePair("taskID", missionID + ""));
			try
			{
				String response = HttpUtil
						.post("http://203.0.113.10:8080/MICRO_AID/task/getTaskByTaskID.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				taskLoadHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				taskLoadHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}

	/**
	 * 得到用户积分
	 * 
	 */
	class UserScoreThread implements Runnable
	{
		Message msg = new Message();
		int userID;

		public UserScoreThread(int userID)
		{
			this.userID = userID;
		}

		public void run()
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userID", userID + ""));
			try
			{
				String response = HttpUtil
						.post("http://203.0.113.10:8080/MICRO_AID/user/findUser.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				userScoreHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				userScoreHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
	}
}
