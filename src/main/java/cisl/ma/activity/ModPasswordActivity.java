/*
 * Lets the signed-in user change their password. onModClick checks the two new-password fields
 * with TextUtil, shows a blocking progress dialog and starts UpdatePasswordRunnable on a worker
 * thread, which posts the user id, old password and new password to the server. The reply comes
 * back through ResponseHandler on the main thread. On failure it reports the error; on success it
 * sets isPassMod, opens LoginActivity and finishes. userID is re-read from the "MyPrefs"
 * preferences on every onResume, and once a change succeeds onPause wipes those preferences so the
 * user must log in again.
 */
package cisl.ma.activity;

import android.app.ProgressDialog;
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
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModPasswordActivity extends ActionBarActivity {
	
	private ProgressDialog dialog;
	private SharedPreferences prefs;
	
	/**
	 * Created during activity construction, so it is bound to the main thread's looper and its
	 * handleMessage may touch the dialog and views.
	 */
	private ResponseHandler responseHandler = new ResponseHandler();
	private final ModPasswordActivity mod = this;
	
	private EditText oldPasswordView, newPasswordView, newPasswordView2; 
	
	/**
	 * Set only by a successful reply; onPause reads it to decide whether to clear all saved
	 * preferences.
	 */
	private boolean isPassMod = false;
	
	/**
	 * Stays 0 until onResume reads it; 0 is also the preference default when no user is stored.
	 */
	private int userID = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mod_password);
        
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("修改密码");
		
		oldPasswordView = (EditText) findViewById(R.id.oldPassword);
		newPasswordView = (EditText) findViewById(R.id.newPassword);
		newPasswordView2 = (EditText) findViewById(R.id.newPassword2);
		
		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    }
	
	public void onModClick(View view){
		// Only the two new-password fields are validated here; any result other than "pass" is
		// itself the message shown to the user.
		String result = TextUtil.validationPassword(newPasswordView.getText().toString(), newPasswordView2.getText().toString());
		if(result.equals("pass")){
			dialog = ProgressDialog.show(this, "修改中", "请耐心等待...", true);
			// Field values are read now on the main thread and handed to the runnable, which never
			// touches views.
			new Thread(new UpdatePasswordRunnable(userID, oldPasswordView.getText().toString(),
					newPasswordView.getText().toString())).start();
		}else{
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		userID = prefs.getInt("userID", 0);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		SharedPreferences.Editor prefEdit = prefs.edit();
        if(isPassMod){
        	// clear() drops every key in MyPrefs, including userID and login details; the success
        	// handler has already copied what LoginActivity needs into its intent before finish()
        	// leads here.
        	prefEdit.clear();
        }
        prefEdit.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.none, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
	    }
		return super.onOptionsItemSelected(item);
	}
	
	class ResponseHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A failed request sends a message with no data, so response becomes "" and the
			// JSONObject constructor throws, landing in the catch below as a network error.
			String response = msg.getData().getString("response", "");
			try {
				JSONObject jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");
				if(flg){
					// The returned object is not kept, but a reply with flg true and no "user"
					// object throws here and is reported as a network error.
					jo.getJSONObject("user");
					dialog.dismiss();
					Toast.makeText(getBaseContext(), "密码修改成功,请重新登录!", Toast.LENGTH_LONG).show();
					isPassMod = true;
					Intent i = new Intent(mod, LoginActivity.class);
					// Login details are passed on only when autoSave is set, and the password
					// comes from the new-password field rather than from preferences.
					if(prefs.getBoolean("autoSave", false)){
						i.putExtra("phoneNumber", prefs.getString("phoneNumber", "0"));
						i.putExtra("password", newPasswordView.getText().toString());
						i.putExtra("autoSave", prefs.getBoolean("autoSave", false));
					}
					startActivity(i);
					finish();
				}else{
					dialog.dismiss();
					Toast.makeText(getBaseContext(), "密码错误,修改失败!", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(getBaseContext(), "网络错误,修改失败!", Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	class UpdatePasswordRunnable implements Runnable{
		
		/**
		 * One Message per runnable, filled and sent once by run() on either the success or the
		 * failure path.
		 */
		Message msg = new Message();
		int userID;
		String oldPassword;
		String newPassword;
		
		public UpdatePasswordRunnable(int userID, String oldPassword, 
				String newPassword){
			this.userID = userID;
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject userObject = new JSONObject();
			try {
				userObject.put("id", userID);
				userObject.put("password", oldPassword);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The user id and old password travel as one JSON string, such as
			// {"id":5,"password":"abc"}, next to the plain new password.
			params.add(new BasicNameValuePair("userPOString", userObject.toString()));
			params.add(new BasicNameValuePair("newPassword", newPassword));
			try {
				String response = HttpUtil.post("http://203.0.113.1:8080/MICRO_AID/user/updateUser.action", params, false);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				responseHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}
		}
		
	}
	
}
