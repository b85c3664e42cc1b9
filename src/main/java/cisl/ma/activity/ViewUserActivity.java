/*
 * Shows another user's profile read-only. onCreate starts two UserThread instances for the same
 * userID, one for the profile fields and one for the photo. Each thread posts to its own path and
 * hands the reply to its own handler. The two replies may therefore arrive in either order, and
 * each updates separate views. A missing userID extra sends 0.
 */
package cisl.ma.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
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

/**
 * 查看其他用户的信息（只读）
 */
public class ViewUserActivity extends ActionBarActivity {
	private UserInfoHandler userInfoHandler = new UserInfoHandler();
	private PictureHandler pictureHandler = new PictureHandler();
	private final ViewUserActivity view = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_user);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("用户信息");
		actionBar.setDisplayHomeAsUpEnabled(true);
		int userID = getIntent().getIntExtra("userID", 0);
		new Thread(new UserThread("/user/findUser.action", userID, userInfoHandler)).start();
		// The two requests are independent, so neither handler waits for the other.
		new Thread(new UserThread("/user/findPictuerByUserID.action", userID, pictureHandler)).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void show(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	class UserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				if (jo.getBoolean("flg")) {
					JSONObject user = jo.getJSONObject("user");
					show(R.id.nickName, user.getString("nickName"));
					// TextUtil.getGender turns the gender value into display text.
					show(R.id.gender, "性别：" + TextUtil.getGender(user.getString("gender")));
					show(R.id.email, "邮箱：" + user.getString("email"));
					show(R.id.homeAddress, "地址：" + user.getString("address"));
					show(R.id.scores, "积分：" + user.getString("scores"));
				} else {
					// Only a failed profile reply shows this toast. A failed photo reply shows
					// nothing.
					Toast.makeText(view, "网络出错!", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class PictureHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			try {
				JSONObject jo = new JSONObject(response);
				// The literal text "null" marks a user with no photo. Because picture is read
				// before flg, a reply without that key throws JSONException even when flg is
				// false.
				String photoBase64 = jo.getString("picture");
				if (jo.getBoolean("flg") && !photoBase64.equals("null")) {
					// Base64 uses '+', which form encoding reads as a space, so spaces are turned
					// back into plus signs before decoding; for example, "ab c=" becomes "ab+c=".
					byte[] byteIcon = Base64.decode(photoBase64.replaceAll(" ", "+"), Base64.DEFAULT);
					((ImageView) findViewById(R.id.userPhoto))
							.setImageBitmap(BitmapFactory.decodeByteArray(byteIcon, 0, byteIcon.length));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the path and the handler as parameters so both requests share one code path. The path
	 * is appended to TextUtil.httpAddress.
	 */
	class UserThread implements Runnable {
		Message msg = new Message();
		String path;
		int userID;
		Handler handler;

		public UserThread(String path, int userID, Handler handler) {
			this.path = path;
			this.userID = userID;
			this.handler = handler;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userID", userID + ""));
			try {
				String response = HttpUtil.post(TextUtil.httpAddress + path, params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				// The reply goes to the handler given at construction, so it reaches the views it
				// belongs to.
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
