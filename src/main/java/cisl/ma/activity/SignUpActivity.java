/*
 * Registers a new user. onCreate starts a thread that fetches the help types, and its handler
 * fills three parallel arrays: names, ids and checked flags. onListClick shows them in a
 * multi-choice dialog and, on confirm, joins the checked ids into a comma-separated choiceString.
 * onSignUpClick validates the input, shows a progress dialog and starts SignUpThread.
 * SignUpHandler dismisses the dialog and, when the userID is positive, marks success, opens
 * HomeLocationActivity and finishes, after which onPause stores the credentials in "MyPrefs".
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {
	
	private EditText phoneNumberView;		//手机号
	private EditText passwordView;			
	private EditText passwordView2;			//重复
	private EditText nickNameView;			//昵称
	
	private SharedPreferences prefs;
	
	private boolean isLogin = false;		//是否登陆成功
	private boolean isSuccess = false;		//注册是否成功
	
	private String nickName = "";			//昵称
	private String password = "";			//密码
	private String phoneNumber = "";		//手机号
	private String  choiceString ="";		//选择
	
	/**
	 * Filled from the server response; a value above 0 means the signup succeeded.
	 */
	private int       userID = 0;			//userID 
	
	private SignUpHandler signUpHandler = new SignUpHandler();  	//注册成功与否
	private TypeListHandler typeListHandler = new TypeListHandler();		//能提供的帮助
	private final SignUpActivity signUp = this;

	/**
	 * The three arrays are parallel: index i of each refers to the same help type. They start
	 * empty, so the dialog lists nothing until the type list arrives.
	 */
	private boolean[] checkedItems = new boolean[]{};	//可选的
	private String[]  itemStrings = new String[]{};		//对应但选择项
	private int[]	  itemIDs = new int[]{};			//对应的ID号
	
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_up);
		
		phoneNumberView = (EditText)findViewById(R.id.phoneNumber);
		passwordView = (EditText)findViewById(R.id.password);
		passwordView2 = (EditText)findViewById(R.id.password2);
		nickNameView  = (EditText)findViewById(R.id.nickName);
		new Thread(new TypeListThread()).start();
		prefs = this.getSharedPreferences("MyPrefs", MODE_PRIVATE);
	}
	
	public void onListClick(View view) {     //选项选择
		AlertDialog.Builder builder = new
	    AlertDialog.Builder(this);
		builder.setTitle("能提供的帮助");
		DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new 
				DialogInterface.OnMultiChoiceClickListener() {   //MultiChoice监听器
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The dialog was given this same array, so the checks are written back into it and
				// reappear when the dialog is opened again.
				checkedItems[which] = isChecked;
			}
		};
			
		builder.setMultiChoiceItems(itemStrings, checkedItems,multiChoiceListener);


			DialogInterface.OnClickListener positiveListener = new 
					DialogInterface.OnClickListener() {   //监听确定按钮的
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For example, checked ids 2 and 5 build "2,5,", and the trailing comma is
					// then cut to give "2,5". When nothing is checked, choiceString becomes "".
					String resultString = "";
					for( int i = 0; i < checkedItems.length; i++){
						if(checkedItems[i])
							resultString += itemIDs[i] + ",";
					}
					choiceString = resultString ;
					if(!resultString.equals("")) 
						choiceString  = choiceString.substring(0,choiceString.length()-1);
				}
			};
			builder.setPositiveButton("确定", positiveListener);
		    // 对话框
			AlertDialog dialog = builder.create();
			dialog.show();
	}

	public void onSignUpClick(View view){
	    	// Returns "pass" when all inputs are acceptable; otherwise the returned text is shown
	    	// to the user as the reason.
	    	String result = TextUtil.validationTest(passwordView.getText().toString(),
	    					passwordView2.getText().toString(),phoneNumberView.getText().toString(),
	    					nickNameView.getText().toString(),choiceString);
	    	
	    	if(result.equals("pass")) {
	    		// Kept in a field so that SignUpHandler can dismiss it when the response arrives.
	    		dialog = ProgressDialog.show(this, "注册中", "请耐心等待...",true);
	    		// The submitted values are copied into fields so that onPause stores exactly what
	    		// was sent.
	    		phoneNumber = phoneNumberView.getText().toString();
	    		password = passwordView.getText().toString();
	    		nickName = nickNameView.getText().toString();
	    		// The "," separator tells the server how choiceString was joined in onListClick.
	    		new Thread(new SignUpThread(phoneNumber,password,choiceString,",",nickName)).start();
	    	}
	    	else  {
	    		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	    	}
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.none, menu);
		return true; 
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences.Editor prefEdit = prefs.edit();
		// Credentials are stored only after a successful signup; the finish() in SignUpHandler
		// triggers this onPause.
		if(isSuccess) {
			prefEdit.putBoolean("isLogin", isLogin);
			prefEdit.putInt("userID",userID);
			prefEdit.putString("phoneNumber", phoneNumber);
			prefEdit.putString("password", password);
			prefEdit.putString("nickName",nickName);
		}
		prefEdit.commit();
		
	}
	
	class SignUpHandler extends Handler {   //注册响应 handler
		
		@Override
		  public void handleMessage(Message msg) {
		   super.handleMessage(msg);
		   // A failed request sends a Message without this key, and the empty default then makes
		   // new JSONObject throw, which takes the failure path.
		   String response = msg.getData().getString("response", "");
		   try {
			   JSONObject   jo = new JSONObject(response);
			   // A missing "userID" also throws JSONException, which is handled as a failed
			   // signup.
			   userID = jo.getInt("userID");
			   // The dialog is dismissed before the branch, so it closes on both success and
			   // failure.
			   dialog.dismiss();
			   if(userID > 0) {
				   JSONObject   user = jo.getJSONObject("user");
				   isSuccess = true;
				   // The nickname is replaced with the server's value before onPause stores it.
				   nickName  = user.getString("nickName");
				   Toast.makeText(signUp, "注册成功!", Toast.LENGTH_SHORT).show();	
				   Intent i = new Intent(signUp,HomeLocationActivity.class);
				   startActivity(i);
				   finish();
			   } else
				   Toast.makeText(signUp, "注册失败!", Toast.LENGTH_SHORT).show();
			} catch(JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(signUp, "注册失败!", Toast.LENGTH_SHORT).show();
			}
		  }
	}
	
	class TypeListHandler extends Handler {   //能提供的帮助
		

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				boolean flag = jo.getBoolean("flg");
				
				if(flag) {
					JSONArray jsonArray = jo.getJSONArray("excelList");
					// An empty list leaves the previous arrays, so the dialog keeps its earlier
					// items.
					if(jsonArray.length() > 0) {
						itemStrings = new String[jsonArray.length()];
						checkedItems = new boolean[jsonArray.length()];
						itemIDs      = new int[jsonArray.length()];
						for(int i = 0; i < jsonArray.length(); i++){
							itemStrings[i] = jsonArray.getJSONObject(i).getString("taskType");	
							itemIDs[i] = jsonArray.getJSONObject(i).getInt("id");
							checkedItems[i] = false;
						}
					}
				}
				else 
					Toast.makeText(signUp, "网络似乎出现问题",Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(signUp, "网络似乎出现问题",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
    /**
     * Captures the submitted values when it is built, so later edits to the fields do not change
     * the request.
     */
    class SignUpThread implements Runnable {  //注册线程
		Message msg = new Message();
		String  phoneNumber;
		String  password;
		String  choices;
		String  separator;
		String  nickName;
		
		public SignUpThread(String phoneNumber,String password,String choices,String separator,String nickName)
			{
				this.phoneNumber    = phoneNumber;
				this.password       = password;
				this.choices        = choices;
				this.separator      = separator;
				this.nickName		= nickName;
			}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A JSONException while building the object is only printed, and the request is still
			// sent with whatever was added.
			JSONObject userObject = new JSONObject();
			try {
				userObject.put("userName", phoneNumber);
				userObject.put("password", password);
				userObject.put("nickName", nickName);
				userObject.put("channelID", LoginActivity.getChannelID());
				userObject.put("deviceType", "3");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// The user JSON, the joined help-type ids and their separator go as three form
			// parameters.
			params.add(new BasicNameValuePair("userPOString",userObject.toString()));
			params.add(new BasicNameValuePair("userExcelString",choices));
			params.add(new BasicNameValuePair("separator",separator));
		try {
			String response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/user/signup.action", 
					params, false);
			
			Bundle bundle = new Bundle();
			bundle.putString("response", response); //putString(key,value)
			msg.setData(bundle); //mes利用Bundle传递数据
			signUpHandler.sendMessage(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
			signUpHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
		}		
	}
  }
    
    /**
     * Unlike the copy in SettingActivity, this sends an empty Message on failure, so the handler's
     * error path shows a toast.
     */
    class TypeListThread implements Runnable {   //能提供的帮助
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
   				typeListHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
   			}
   		}
    }
}
