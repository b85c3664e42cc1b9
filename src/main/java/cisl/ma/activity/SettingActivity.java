/*
 * Lets the user choose the default bonus, task type and group for new missions and keeps them in
 * the "MyPrefs" preferences. onResume loads the saved defaults into three click-to-choose fields
 * and starts two background threads, which fetch the type list and the user's joined groups. Their
 * handlers replace the choice arrays and the preselected indices. Tapping a field opens a
 * single-choice dialog, and ButtonOnClick writes the picked text back and records its index.
 * Saving asks for confirmation only when testChange sees an edit; it sets isSuccess, and onPause
 * then writes the field texts back to preferences.
 */
package cisl.ma.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import cisl.ma.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends ActionBarActivity {

	/**
	 * Both handlers are built when the activity object is constructed on the UI thread, so
	 * handleMessage runs on that thread and may update the views.
	 */
	private TypeListHandler typeListHandler = new TypeListHandler();
	private GroupListHandler groupListHandler	= new GroupListHandler();
	
	/**
	 * These hold the values read from preferences in onResume; testChange compares the fields
	 * against them to detect an edit.
	 */
	private String missionBonus;				//默认赏金
	private String missionType;				//默认类型
	private String missionObject;				//默认群组
	
	
	private EditText missionBonusView;
	private EditText missionTypeView;
	private EditText missionObjectView;
    
	private SharedPreferences prefs;
	
	private int userID = 0;
	/**
	 * Only the save confirmation sets this; onPause writes the three fields to preferences only
	 * when it is true.
	 */
	private boolean isSuccess = false;
	
	/**
	 * Bonus choices are fixed. The type and group arrays start empty and are filled by the
	 * handlers, so their dialogs list nothing until a response arrives. Each *Init value is the
	 * row preselected in its dialog.
	 */
	private String[] bonusStrings = new String[]{"0","1","2","3","4","5"};
	private int     bonusInit = 0;
	private String[] typeStrings = new String[]{};
	private int     typeInit = 0;
	private String[] objectStrings = new String[]{};
	private int     objectInit = 0;
	
	/**
	 * Alias for the activity, used inside anonymous listeners and inner handlers where this would
	 * mean the inner object.
	 */
	private SettingActivity setting = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		missionBonusView = (EditText)findViewById(R.id.missionBonus);
		missionTypeView = (EditText)findViewById(R.id.missionType);
		missionObjectView = (EditText)findViewById(R.id.missionObject);
		
		prefs = getSharedPreferences("MyPrefs",MODE_PRIVATE);
		
		// 设置actionBar显示属性
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("设置默认选项");
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        missionBonusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMissionBonusDialog();
			}
		});
        missionTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMissionTypeDialog();
			}
		});
        missionObjectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMissionObjectDialog();
			}
		});
	}
	
	public void showMissionBonusDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("默认金额");
		// Id 0 tells ButtonOnClick to store the picked row in bonusInit; 1 and 2 below select
		// typeInit and objectInit.
		ButtonOnClick buttonOnClick = new ButtonOnClick(missionBonusView,bonusStrings,0);
		builder.setSingleChoiceItems(bonusStrings,bonusInit,buttonOnClick);
		builder.show();
	}
	
	public void showMissionTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("默认类型");
		ButtonOnClick buttonOnClick = new ButtonOnClick(missionTypeView,typeStrings,1);
		builder.setSingleChoiceItems(typeStrings,typeInit,buttonOnClick);
		builder.show();
	}
	
	public void showMissionObjectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("默认群组");
		ButtonOnClick buttonOnClick = new ButtonOnClick(missionObjectView,objectStrings,2);
		builder.setSingleChoiceItems(objectStrings,objectInit,buttonOnClick);
		builder.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The second argument is used when the key is absent, for example on the first run before
		// anything was saved.
		missionType = prefs.getString("defaultMissionType", "拿快递");
		missionTypeView.setText(missionType);
		missionBonus = prefs.getString("defaultMissionBonus", "0");
		missionBonusView.setText(missionBonus);
		// Only the bonus index can be found now; the type and group indices wait until their lists
		// arrive.
		bonusInit    = getInit(bonusStrings,missionBonus);
		missionObject = prefs.getString("defaultMissionObject","公开");
		missionObjectView.setText(missionObject);
			
		// Both requests are sent on every resume, so the lists refresh each time the screen
		// returns.
		new Thread(new TypeListThread()).start();

		// userID must be read before the group thread starts, because GroupListThread reads this
		// field; it is 0 when no user was stored.
		userID = prefs.getInt("userID", 0);
		new Thread(new GroupListThread()).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences.Editor prefEdit = prefs.edit();
		if(isSuccess) {
			prefEdit.putString("defaultMissionType",missionTypeView.getText().toString());
			prefEdit.putString("defaultMissionBonus", missionBonusView.getText().toString());
			prefEdit.putString("defaultMissionObject", missionObjectView.getText().toString());
		}
		// commit runs even when nothing was put, which leaves the stored defaults as they were.
		prefEdit.commit();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_mission,menu);
		return true; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // Leaving by the home button finishes without setting isSuccess, so onPause keeps the old
        // defaults.
        case android.R.id.home:
        	this.finish();
        	break;
        case R.id.action_save:
        	//提交更改 
        	if(this.testChange()) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle("确认保存吗？")
        		// 设置图标
        		.setIcon(android.R.drawable.ic_dialog_info)
        		.setPositiveButton("确定", new DialogInterface.OnClickListener()  {
        			public void onClick(DialogInterface dialog, int which) {
        				// isSuccess must be set before finish(), because the onPause that follows
        				// decides on it whether to save.
        				isSuccess = true;
        				Toast.makeText(setting, "设置保存成功", Toast.LENGTH_SHORT).show();
        				finish();
        			}
        		})

       			.setNegativeButton("取消", new DialogInterface.OnClickListener()  {
       				public void onClick(DialogInterface dialog, int which) {}
       			})
       			.show();
        	}
        	else {
        		this.finish();
        	}
        	break;
        default: 
        }
		return super.onOptionsItemSelected(item);
	}
	
	//测试是否做了实际性的修改
		private boolean testChange() {
			// Any one of the three fields differing from its loaded value counts as a change. For
			// example, bonus "0" was loaded and the field now shows "3". A type or group the
			// handlers replaced with the first list entry also counts as a change.
			if(!this.missionBonus.equals(this.missionBonusView.getText().toString()) ||
			   !this.missionObject.equals(this.missionObjectView.getText().toString()) ||
		       !this.missionType.equals(this.missionTypeView.getText().toString())
			   )
				return true;
			return false;
		}
	
	/**
	 * Returns the index of the first equal string, or strings.length when none matches; an empty
	 * array gives 0, which is also its length. With bonusStrings, "3" gives 3 and "7" gives 6.
	 * Callers test for a result >= length to detect a miss.
	 */
	private int getInit(String[] strings,String str) {
		int i = 0;
		if(strings.length == 0)
			return i;
		for(String string: strings) {
			if(string.equals(str))
				return i;
			i++;
		}
		return i;
	}
	
	/**
	 * One instance per dialog; it holds the field to fill, the array that was shown, and an id
	 * that selects which index field to update.
	 */
	private class ButtonOnClick implements DialogInterface.OnClickListener  {
		private EditText editText;
		private String[] strings;
		private int      id;
		
		public ButtonOnClick(EditText editText,String[] strings,int id) {
			this.editText = editText;
			this.strings  = strings;
			this.id       = id;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Negative values are the dialog's button constants rather than row positions, so they
			// are ignored.
			if(which >= 0) {
				editText.setText(strings[which]);
				dialog.dismiss();
				switch (id) {
				case 0:bonusInit  = which;break;
				case 1:typeInit   = which;break;
				case 2:objectInit = which;break;
				default:
				}
			}
		}
	}
	
	/**
	 * Expects a JSON object with a boolean "flg" and an "excelList" array of objects that carry
	 * "taskType". An empty list keeps the previous typeStrings.
	 */
	class TypeListHandler extends Handler {   //类型查询
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				boolean flag = jo.getBoolean("flg");
				
				if(flag) {
					JSONArray jsonArray = jo.getJSONArray("excelList");
					if(jsonArray.length() > 0) {
						typeStrings = new String[jsonArray.length()];
						for(int i = 0; i < jsonArray.length(); i++){
							typeStrings[i] = jsonArray.getJSONObject(i).getString("taskType");	
						}
						// Matched against the type loaded in onResume, not against the field,
						// which the user may already have changed.
						typeInit  = getInit(typeStrings,missionType);
						// When the saved type is no longer offered, the field shows the first
						// type. typeInit stays equal to the length, so no row is preselected by a
						// valid index.
						if(typeInit >= typeStrings.length)
							missionTypeView.setText(typeStrings[0]);
					}
				}
				else 
					Toast.makeText(setting, "网络似乎出现问题",Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects "flg" and a "groupInfoList" array whose items are shown by their string form. A
	 * fixed public option always takes index 0, ahead of the groups.
	 */
	class GroupListHandler extends Handler {   
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				boolean flag = jo.getBoolean("flg");
				
				if(flag) {
					JSONArray jsonArray = jo.getJSONArray("groupInfoList");
					if(jsonArray.length() > 0) {
						// There is one extra slot for the public option; for example, 2 groups
						// give 3 entries.
						objectStrings = new String[jsonArray.length() + 1];
						objectStrings[0] = "公开";
						for(int i = 0; i < jsonArray.length(); i++){
							objectStrings[i + 1] = jsonArray.get(i).toString();
						}
						objectInit = getInit(objectStrings,missionObject);
						if(objectInit >= objectStrings.length)
							missionObjectView.setText(objectStrings[0]);
					}
					else {
						// With no joined groups, only the public option can be chosen.
						objectStrings = new String[1];
						objectStrings[0] = "公开";
					}
				}
				else 
					Toast.makeText(setting, "网络似乎出现问题",Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Posts with no parameters and hands the raw response to typeListHandler in a Bundle under
     * "response". On an exception nothing is sent, so the type list stays as it was.
     */
    class TypeListThread implements Runnable {   //请求类型
    	/**
    	 * Each Runnable owns one Message, and a new Runnable is created for every request, so no
    	 * message is sent twice.
    	 */
    	Message msg = new Message();

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/excel/findAll.action",
						params,false);
				
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				typeListHandler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    class GroupListThread implements Runnable {   //请求群组
    	Message msg = new Message();

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// userID was set in onResume before this thread was started. Only the first page, with
			// a size of 10, is requested.
			params.add(new BasicNameValuePair("userID",userID+""));
			params.add(new BasicNameValuePair("pageNo","1"));
			params.add(new BasicNameValuePair("pageSize","10"));
			try {
				String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/group/getAllJoinedGroupName.action",
						params,true);
				
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				groupListHandler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
