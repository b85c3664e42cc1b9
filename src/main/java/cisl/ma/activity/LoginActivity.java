/*
 * Drives the sign-in screen. It collects a phone number and password, checks them locally, and
 * posts them with the push channel ID to the login endpoint on a background thread. The JSON reply
 * goes to a Handler on the UI thread, which either opens HomeLocationActivity or shows an error.
 * Credentials, the auto-save and policy flags, the login state, user ID and nickname live in the
 * "MyPrefs" shared preferences: onPause writes them and onResume reads them back, logging in again
 * automatically when auto-save is on and the saved state was logged in. Each pause also posts the
 * user ID and channel ID to an update endpoint, whose reply is only logged.
 */
package cisl.ma.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;
import cisl.ma.util.Utils;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	/**
	 * Both handlers are built while the activity is constructed on the main thread, so their
	 * handleMessage runs there and may touch views and fields that the worker threads leave alone.
	 */
	private LoginHandler loginHandler = new LoginHandler();
	private ChannelHandler channelHandler = new ChannelHandler();
	/**
	 * Explicit reference to the activity for the inner handler classes, where "this" would mean
	 * the handler.
	 */
	private final LoginActivity login = this;
	private EditText phoneNumberView;
	private EditText passwordView;
	private ProgressDialog dialog;
	private CheckBox autoSaveView;
	private CheckBox policyCheckBox;
	private SharedPreferences prefs;
	/**
	 * The login handler sets this flag and onPause persists it; it decides whether onResume logs
	 * in again automatically.
	 */
	private boolean isLogin = false;
	private String nickName = "";
	/**
	 * Zero means no logged-in user; a successful login requires a value above zero.
	 */
	private int userID = 0;
	private String phoneNumber = "";
	private String password = "";
	private boolean autoSave = false;
	private boolean isAgree = false;
	/**
	 * Static push channel ID sent with both the login and the update requests; it changes only
	 * through setChannelID and is null until that is called.
	 */
	private static String channelID;
	public static String getChannelID() {
		return channelID;
	}

	public static void setChannelID(String channelID) {
		LoginActivity.channelID = channelID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		phoneNumberView = (EditText) findViewById(R.id.phoneNumber);
		passwordView = (EditText) findViewById(R.id.password);
		autoSaveView = (CheckBox) findViewById(R.id.autoSave);
		policyCheckBox = (CheckBox) findViewById(R.id.checkBox);
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Extras prefill the form, but onResume runs afterwards and overwrites the fields from
		// preferences whenever autoSave is stored as true.
		if(bundle != null) {
			phoneNumber =  bundle.getString("phoneNumber");
			password = bundle.getString("password");
			autoSave = bundle.getBoolean("autoSave");
			isAgree = bundle.getBoolean("isAgreePolicy");
			phoneNumberView.setText(phoneNumber);
			passwordView.setText(password);
			autoSaveView.setChecked(autoSave);
			policyCheckBox.setChecked(isAgree);
		}
        // Starts the push service with the api_key meta-data value read through Utils.
        PushManager.startWork(getApplicationContext(),  
                0,
                Utils.getMetaValue(this, "api_key"));
	}
	
	/**
	 * Checks policy agreement first, then phone and password format through TextUtil; only when
	 * both pass does it show the progress dialog and start a LoginThread, whose reply reaches
	 * LoginHandler, which dismisses the dialog.
	 */
	public void onLoginClick(View view) {
		isAgree = policyCheckBox.isChecked();
		if(isAgree)		{
			if(TextUtil.isPhoneNumberValid(phoneNumberView.getText().toString()) && TextUtil.isPasswordValid(passwordView.getText().toString())) {
				dialog = ProgressDialog.show(this, "登陆中",  "请稍候...", true);
				new Thread(new LoginActivity.LoginThread(phoneNumberView.getText().toString(), passwordView.getText().toString())).start();
			} else {
				Toast.makeText(this, "账号/密码错误！",Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "请仔细阅读用户隐私条款并同意！",Toast.LENGTH_LONG).show();
		}
	}
	
	public void onSignUpClick(View view) {
		Intent i = new Intent(this, SignUpActivity.class);
		startActivity(i);
	}
	
	/**
	 * Asks for confirmation before starting a call intent to the support number; the cancel button
	 * does nothing.
	 */
	public void onForgetClick(View view) {
		new AlertDialog.Builder(this)
		.setTitle("拨打客服电话12345678900？")
    	.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which)  
            {  
            	Intent intent = new Intent("android.intent.action.CALL");
                Uri  data = Uri.parse("tel:12345678900");
                intent.setData(data);
                startActivity(intent);
            }  
        }) 
    	.setNegativeButton("取消", null)
        .show();
	}
	
	/**
	 * Agree and refuse set both the checkbox and isAgree, and onLoginClick reads isAgree from the
	 * checkbox again in any case.
	 */
	public void onPolicyClick(View view) {
		new AlertDialog.Builder(this)
		.setTitle("微助用户隐私条款")
    	.setMessage("     一、引言\n"
+"     微助重视用户的隐私，隐私权是您重要的权利。您在使用我们的服务时，我们可能会收集和使用您的相关信息。我们希望通过本《隐私条款》向您说明，在使用我们的服务时，我们如何收集、使用、储存和分享这些信息，以及我们为您提供的访问、更新、控制和保护这些信息的方式。本《隐私条款》与您所使用的其明服务息息相关，希望您仔细阅读，在需要时，按照本《隐私条款》的指引，作出您认为适当的选择\n"
+"     您使用或继续使用我们的服务，即意味着同意我们按照本《隐私条款》收集、使用、储存和分享您的相关信息。\n"
+"     如对本《隐私政策》或相关事宜有任何问题，请通过contact@mail.example与我们联系。\n"
+"\n"
+"     二、我们可能收集的信息\n"
+"     我们提供服务时，可能会收集、储存和使用下列与您有关的信息。如果您不提供相关信息，可能无法注册成为我们的用户或无法享受我们提供的某些服务，或者无法达到相关服务拟达到的效果。"
+"您在注册账户或使用我们的服务时，向我们提供的相关个人信息，例如电话号码、昵称、电子邮件等；"
+"您使用服务时我们可能收集如下信息："
+"日志信息，指您使用我们的服务时，系统可能通过操作等或其他方式自动采集的技术信息，包括："
+"设备或软件信息，例如您的移动设备所提供的配置信息和移动设备所用的版本和设备识别码；"
+"位置信息，指您开启设备定位功能并使用我们基于位置提供的相关服务时，收集的有关您位置的信息，您可以通过关闭定位功能，停止对您的地理位置信息的收集。\n"
+"\n"
+"     三、我们可能如何使用信息\n"
+"     我们可能将在向您提供服务的过程之中所收集的信息用作下列用途："
+"①向您提供服务。在我们提供服务时，用于身份验证、客户服务、安全防范、诈骗监测、存档和备份用途，确保我们向您提供的产品和服务的安全性；"
+"②帮助我们设计新服务，改善我们现有服务；"
+"使我们更加了解您如何接入和使用我们的服务，从而针对性地回应您的个性化需求，例如排行榜显示、语言设定、位置设定、个性化的帮助服务和指示，或对您和其他用户作出其他方面的回应。"
+"为了让您有更好的体验、改善我们的服务或您同意的其他用途，在符合相关法律法规的前提下，我们可能将通过某一项服务所收集的信息，以汇集信息或者个性化的方式，用于我们的其他服务。"
+"例如，在您使用我们的一项服务时所收集的信息，可能在另一服务中用于向您提供特定内容，或向您展示与您相关的、非普遍推送的信息。"
+"如果我们在相关服务中提供了相应选项，您也可以授权我们将该服务所提供和储存的信息用于我们的其他服务。\n"
+"\n"
+"     四、我们可能如何收集信息\n"
+"     我们可能通过cookies和您的操作来收集和使用您的信息，并将该等信息储存为日志信息。我们使用自己的cookies，目的是为您提供更个性化的用户体验和服务，并用于以下用途："
+"①记住您的身份。例如：cookies有助于我们辨认您作为我们的注册用户的身份，或保存您向我们提供的有关您的喜好或其他信息；"
+"②分析您使用我们服务的情况。例如，我们可利用cookies和您的操作行为来了解您使用我们的服务进行什么活动，或那些服务最受您的欢迎;\n"
+"\n"
+"     五、我们可能向您发送的邮件和推送信息\n"
+"     您在使用我们的服务时，我们可能使用您的信息向您的设备发送电子邮件、推送通知。如您不希望收到这些信息，可以关闭推送通知。\n")
	.setPositiveButton("同意", new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which)  
        {
        	policyCheckBox.setChecked(true);
        	isAgree = true;
        }
   }) 
	.setNegativeButton("拒绝", new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which)  
        {
        	policyCheckBox.setChecked(false);
        	isAgree = false;
        }
   })
   .show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The policy flag is read whatever autoSave holds, but it is applied to the checkbox only
		// inside the auto-save branch.
		Boolean autoSave = prefs.getBoolean("autoSave", false);
		isAgree = prefs.getBoolean("isAgreePolicy", false);
		if(autoSave) {
			isLogin = prefs.getBoolean("isLogin", false);
			// These locals shadow the fields of the same name, so the fields keep any values from
			// the extras while the LoginThread receives the stored ones.
			String phoneNumber = prefs.getString("phoneNumber", "");
			String password = prefs.getString("password", "");
			userID = prefs.getInt("userID", 0);
			nickName = prefs.getString("nickName", "");
			phoneNumberView.setText(phoneNumber);
			passwordView.setText(password);
			autoSaveView.setChecked(autoSave);
			policyCheckBox.setChecked(isAgree);
			// Log in again automatically if the last session was logged in
			if(isLogin) {
				dialog = ProgressDialog.show(this, "登陆中",  "请稍候...", true);
				new Thread(new LoginActivity.LoginThread(phoneNumber, password)).start();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including the finish after a successful login, so it sends whatever
		// userID the login handler last set (0 if nobody has logged in).
		new Thread(new LoginActivity.UpdateUserThread(userID)).start();
		SharedPreferences.Editor prefEdit = prefs.edit();
		// With auto-save checked, the form's current phone, password and policy state are stored;
		// unchecked, the credentials are blanked and isAgreePolicy keeps its earlier saved value.
		if (autoSaveView.isChecked()) {
			prefEdit.putBoolean("autoSave", autoSaveView.isChecked());
			prefEdit.putString("phoneNumber", phoneNumberView.getText().toString());
			prefEdit.putString("password", passwordView.getText().toString());
			isAgree = policyCheckBox.isChecked();
			prefEdit.putBoolean("isAgreePolicy", isAgree);
		} else {
			prefEdit.putBoolean("autoSave", false);
			prefEdit.putString("phoneNumber", "");
			prefEdit.putString("password", "");
		}
		// Login state, user ID and nickname are saved in both cases, yet onResume reads them back
		// only when autoSave is true.
		prefEdit.putBoolean("isLogin", isLogin);
		prefEdit.putInt("userID", userID);
		prefEdit.putString("nickName", nickName);
		// commit writes synchronously, so the values are stored before onPause returns.
		prefEdit.commit();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.none, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Parses the login reply. If flg is true and userID is above zero, it stores the nickname from
	 * the nested user object, opens HomeLocationActivity and finishes this activity. If flg is
	 * false or userID is zero or below, it clears isLogin and shows the bad-credentials toast; for
	 * example {"flg":true,"userID":0} takes that error branch.
	 */
	class LoginHandler extends Handler
    {
    	@Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // The empty default matters here: a failed LoginThread request sends a message with no
            // bundle, and parsing "" throws JSONException, which leads to the network-error toast.
            String response = msg.getData().getString("response", "");
            try {
                JSONObject jo = new JSONObject(response);
                if(jo.getBoolean("flg")) {
                	isLogin = true;
                	userID = jo.getInt("userID");
                	if(userID > 0) {
                		isLogin = true;
                		JSONObject jsonObject = jo.getJSONObject("user");
                		nickName = jsonObject.getString("nickName");
                		dialog.dismiss();
                		Intent i = new Intent(login, HomeLocationActivity.class);
                		startActivity(i);
                		// Finishing triggers onPause, which persists isLogin as true along with
                		// the new userID and nickname.
                		login.finish();
                	} else {
                		isLogin = false;
                		dialog.dismiss();
            			Toast.makeText(getBaseContext(), "账号/密码错误！",Toast.LENGTH_LONG).show();
                	}
                } else {
                	isLogin = false;
                	dialog.dismiss();
        			Toast.makeText(getBaseContext(), "账号/密码错误！",Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dialog.dismiss();
                Toast.makeText(getBaseContext(), "网络错误！",Toast.LENGTH_LONG).show();
            }
        }
    }
	/**
	 * Handles the update reply only by logging whether flg was true; it changes nothing on screen.
	 */
	class ChannelHandler extends Handler
    {
    	@Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // No default is needed because UpdateUserThread sends a message only after the post
            // succeeded.
            String response = msg.getData().getString("response");
            try {
                JSONObject jo = new JSONObject(response);
                if(jo.getBoolean("flg")) {
                	Log.d("testingPush","channelID成功");
                }	else {
                	Log.d("testingPush","channelID失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
	/**
	 * Posts the credentials, channelID and a fixed deviceType of "3" to the login endpoint; each
	 * instance creates its own Message and sends it once, with or without data.
	 */
	class LoginThread implements Runnable {
    	Message msg = new Message();
    	String phoneNumber;
    	String password;
    	public LoginThread(String phoneNumber, String password)  {
    		this.phoneNumber = phoneNumber;
    		this.password = password;
    	}
    	
    	@Override
    	public void run()  {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("userName", phoneNumber));
    		params.add(new BasicNameValuePair("password", password)); 
    		params.add(new BasicNameValuePair("channelID", channelID));
    		params.add(new BasicNameValuePair("deviceType", "3"));
    		String response;
    		try {
    			response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/user/login.action", params, false);
    			Bundle bundle = new Bundle();
    			bundle.putString("response", response);
    			msg.setData(bundle);
    			loginHandler.sendMessage(msg);
    		} catch ( Exception e) {
    			e.printStackTrace();
    			loginHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
    		}
    	}
    }
	
	/**
	 * Sends the user ID, channel ID and deviceType as a JSON string in the userPOString field,
	 * with an empty newPassword; a failed post is only printed, so ChannelHandler receives
	 * nothing.
	 */
	class UpdateUserThread implements Runnable {
    	Message msg = new Message();
    	int userID;
    	public UpdateUserThread(int userID) {
    		this.userID = userID;
    	}
    	
    	@Override
    	public void run()  {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		JSONObject userObject = new JSONObject();
            try {
               	// If building the JSON throws, the partly filled object is still sent.
               	userObject.put("id", userID);
				userObject.put("channelID", channelID);
				userObject.put("deviceType", "3");
            } catch (JSONException e1) {
				e1.printStackTrace();
			}
            params.add(new BasicNameValuePair("userPOString", userObject.toString()));
            params.add(new BasicNameValuePair("newPassword", ""));
    		String response;
    		try {
    			response = HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/user/updateUser.action", params, true);
    			Bundle bundle = new Bundle();
    			bundle.putString("response", response);
    			msg.setData(bundle);
    			channelHandler.sendMessage(msg);
    		} catch ( Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
