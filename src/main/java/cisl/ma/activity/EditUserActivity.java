/*
 * Shows the signed-in user's profile (nickname, gender, email, home address, score and avatar) and
 * lets them edit it and replace the avatar from the gallery or camera. Each network call runs on
 * its own background thread that posts the raw reply under the bundle key "response" to a Handler
 * field. The handler parses the JSON "flg" result on the main thread and updates the views. On
 * resume, unless a new photo has been picked, the profile and the avatar are fetched. Saving first
 * compares the form with the last loaded values, then starts an update thread and, when a new
 * photo was picked, a picture upload thread. The user id is read from, and the saved nickname
 * written to, the "MyPrefs" preferences.
 */
package cisl.ma.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cisl.ma.R;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑用户信息页面，可以修改头像，性别，昵称，地址，邮箱
 *
 */
public class EditUserActivity extends ActionBarActivity {

	private SharedPreferences prefs;// 用户共享偏好

	private EditText genderView;
	private EditText nameView;
	private EditText emailView;
	private EditText homeAddressView;

	private TextView scoresView;

	private ImageView imageView;

	/**
	 * These four fields hold the values last loaded from the server; testChange compares the form
	 * against them, and the email check only validates an address that differs from the stored
	 * one.
	 */
	private String gender = "男";
	private String nickName = "";
	private String email = "";
	private String address = "";

	/**
	 * Read from preferences in onResume; 0 when no "userID" key exists.
	 */
	private int userID; // 用户的用户号

	private ProgressDialog dialog;

	/**
	 * Set by UpdateUserHandler after a successful update, so onPause writes the edited nickname to
	 * preferences again.
	 */
	private boolean isSuccess = false;
	
	private String[] strings = { "男", "女" };// 用于显示性别
	/**
	 * Index into strings that the gender dialog preselects: 0 for "男", 1 for anything else once
	 * loaded.
	 */
	private int genderInit;// 用于显示性别(男或女)

	private ButtonOnClick buttonOnClick;// 用于设置按钮点击事件

	/**
	 * The handlers are created with the activity, so their handleMessage runs on the main thread
	 * and may touch views, while the tasks only post Messages from worker threads.
	 */
	private UserInfoHandler userInfoHandler = new UserInfoHandler();// 处理查询用户信息的结果
	private UpdateUserHandler updateUserHandler = new UpdateUserHandler();// 更新用户信息Handler，可更新用户头像，性别，昵称，地址，电子邮箱
	private PictureHandler pictureHandler = new PictureHandler();// 获取用户的头像图片
	private SavePictureHandler savePictureHandler = new SavePictureHandler();// 保存用户的头像图片
	private Bitmap bitmap;//用户的头像图片
	
	/**
	 * Outer activity reference used as the Context for toasts inside the handler classes, where
	 * this would be the handler.
	 */
	private EditUserActivity edu = this;

	private Uri photoUri;//该照片是一个路径,用于显示照片

	
	/**
	 * Set true as soon as the gallery or camera is opened, before any result returns. It stops
	 * onResume from reloading server data over the picked image and pending edits, and it makes
	 * testChange report a change.
	 */
	private boolean isPhoto = false;//判断是否从相册或照相机中选取照片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user);

		imageView = (ImageView) findViewById(R.id.userPhoto);

		genderView = (EditText) findViewById(R.id.gender);
		nameView = (EditText) findViewById(R.id.nickName);
		emailView = (EditText) findViewById(R.id.email);
		homeAddressView = (EditText) findViewById(R.id.homeAddress);

		scoresView = (TextView) findViewById(R.id.scores);

		// The same preferences file supplies "userID" and receives "nickName".
		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("编辑个人信息");
		actionBar.setDisplayHomeAsUpEnabled(true);

		//性别选择框
		genderView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showGenderDialog();
			}
		});

	}

	/**
	 * 显示性别选择框
	 */
	public void showGenderDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("性别");
		// A new listener is built for every dialog so it writes into genderView with the current
		// strings.
		buttonOnClick = new ButtonOnClick(genderView, strings);
		builder.setSingleChoiceItems(strings, genderInit, buttonOnClick);
		builder.show();
	}

	/**
	 * 性别对话框点击监听
	 */
	private class ButtonOnClick implements DialogInterface.OnClickListener {

		private EditText editText;
		private String[] strings;

		public ButtonOnClick(EditText editText, String[] strings) {
			this.editText = editText;
			this.strings = strings;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// For single-choice items which is the tapped index; negative values are dialog button
			// constants and are ignored. Tapping "女" gives 1, sets the text and makes the next
			// dialog preselect it.
			if (which >= 0) {
				editText.setText(strings[which]);
				dialog.dismiss();

				genderInit = which;
			}

		}
	}

	public void onUserPhotoClick(View view) {
		// Gallery uses request code 0 and camera code 1; onActivityResult switches on these same
		// numbers.
		new AlertDialog.Builder(this).setTitle("选择传图方式")
				.setPositiveButton("图库选择", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						isPhoto = true;
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, 0);
					}
				})
				.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						isPhoto = true;
						Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(imageCaptureIntent, 1);
					}
				})
				.show();
	}


	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK && data != null) {
				// Decodes the picked content URI into the bitmap field; if opening the stream
				// fails, the previous bitmap and image stay.
				photoUri = data.getData();
				ContentResolver cr = this.getContentResolver();
				try {
					bitmap = BitmapFactory
							.decodeStream(cr.openInputStream(photoUri));
					imageView.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
			break;

		case 1:
			if (resultCode == RESULT_OK && data != null) {
				photoUri = data.getData();
				ContentResolver cr = this.getContentResolver();
				try {
					// 未指定输出位置时，相机只在"data"中返回缩略图，没有Uri
					bitmap = photoUri == null ? (Bitmap) data.getParcelableExtra("data") : BitmapFactory
							.decodeStream(cr.openInputStream(photoUri));
					imageView.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!isPhoto){//如果没有选择头像，则用后台头像图片覆盖用户本地修改的
			// The id is re-read on each resume without a picked photo, so it is set before the
			// save button can use it.
			userID = prefs.getInt("userID", 0);
			
			new Thread(new FindPictureTask(userID)).start();
			
			// The dialog is assigned before the user thread starts; UserInfoHandler dismisses it
			// on success, on flg false and on a parse error.
			dialog = ProgressDialog.show(this, "载入中", "请稍候...", true);
			new Thread(new FindUserTask(userID)).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Editor prefEdit = prefs.edit();
		// commit writes synchronously, and the nickname is stored only after a successful update.
		if(isSuccess){
			prefEdit.putString("nickName", nameView.getText().toString());
		}
		
		prefEdit.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_user, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// 按下actionbar图标返回上一Activity
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			// 检测资料是否有修改，未修改则直接返回
			if (testChange()) {
				//验证邮箱是否合法
				if (!email.equals(emailView.getText().toString())
						&& !TextUtil
								.isEmailValid(emailView.getText().toString())) {
					Toast.makeText(edu, "不正确的邮箱", Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(this)
							.setTitle("确认保存吗？")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The message field is always sent empty; userID is the value
									// loaded in onResume.
									new Thread(new UpdateUserTask(userID,nameView.getText().toString(),genderView.getText().toString(),"",homeAddressView.getText().toString(),emailView.getText().toString())).start();
									// The picture upload runs in parallel with the profile update
									// on a separate thread.
									if(isPhoto&&bitmap!=null){//如果更换头像，则保存头像
										new Thread(new SavePictureTask(userID,bitmap)).start();
									}
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
				}
			} else {
				finish();
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 检测当前用户修改了任何资料
	 * 
	 * @return true 已修改 false 未修改
	 */
	private boolean testChange() {
		// Returns true if any text field differs from its loaded value or a photo was picked. For
		// example, gender changed from "男" to "女" gives true even when the other fields match.
		return !(email.equals(emailView.getText().toString())
				&& address.equals(homeAddressView.getText().toString())
				
				&& gender.equals(genderView.getText().toString())
				&& nickName.equals(nameView.getText().toString())&&isPhoto==false);
	}

	class FindUserTask implements Runnable {
		Message msg = new Message();
		int userID;

		public FindUserTask(int userID) {
			this.userID = userID;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id travels as a decimal form parameter.
			params.add(new BasicNameValuePair("userID", userID + ""));
			try {
				String response = HttpUtil
						.post("http://203.0.113.1:8080/MICRO_AID/user/findUser.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				// Both the success and the failure path send this one Message; only the success
				// path attaches a bundle.
				userInfoHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				userInfoHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}

		}

	}

	class UpdateUserTask implements Runnable {
		Message msg = new Message();
		int userID;
		String message;
		String nickName;
		String gender;
		String address;
		String email;

		public UpdateUserTask(int userID, String nickName, String gender,
				String message, String address, String email) {
			this.userID = userID;
			this.nickName = nickName;
			this.gender = gender;
			this.message = message;
			this.address = address;
			this.email = email;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Serialises the edited profile into one JSON object, with the user id under "id".
			JSONObject userObject = new JSONObject();
			try {
				userObject.put("id", userID);
				userObject.put("nickName", nickName);
				userObject.put("gender", gender);
				userObject.put("message", message);
				userObject.put("address", address);
				userObject.put("email", email);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// The whole JSON travels as the single form field "userPOString", alongside an empty
			// "newPassword".
			params.add(new BasicNameValuePair(
					"userPOString", userObject.toString()));
			params.add(new BasicNameValuePair(
					"newPassword", ""));
			try {
				String response = HttpUtil
						.post("http://203.0.113.1:8080/MICRO_AID/user/updateUser.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				updateUserHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				updateUserHandler.sendMessage(msg);// 联网失败：不带response，按出错处理
			}

		}
	}

	class UserInfoHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// A Message sent without a bundle yields "", which makes the JSONObject constructor
			// throw, so a failed request ends in the error branch.
			String response = bundle.getString("response", "");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");

				if (flg) {
					JSONObject jsonObject = jo.getJSONObject("user");
					nickName = jsonObject.getString("nickName");
					nameView.setText(nickName);
					email = jsonObject.getString("email");
					emailView.setText(email);
					address = jsonObject.getString("address");
					homeAddressView.setText(address);
					gender = jsonObject.getString("gender");
					genderView.setText(gender);
					
					// Keeps the dialog preselection in line with the loaded gender; any value
					// other than "男" maps to index 1.
					if(gender.equals("男")){
						genderInit = 0;
					}else{
						genderInit = 1;
					}

					// The score is only displayed; it is neither sent on save nor compared in
					// testChange.
					scoresView.setText(jsonObject.getString("scores") + "");

					dialog.dismiss();
				} else {
					// 网络不好，显示出错
					dialog.dismiss();
					Toast.makeText(edu, "网络出错!", Toast.LENGTH_SHORT).show();
					// A failed load closes the screen, so the user never edits a form with default
					// values.
					finish();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(edu, "网络出错!", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	/**
	 * 处理更新用户信息的结果
	 *
	 */
	class UpdateUserHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// As with loading, a missing response becomes "" and lands in the JSONException
			// branch.
			String response = bundle.getString("response", "");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");
				if (flg) {
					isSuccess = true;
					Editor prefEdit = prefs.edit();
					Log.d("EditUserActivity", "edit-pageView:"+nameView.getText().toString());
					prefEdit.putString("nickName", nameView.getText().toString());
					prefEdit.commit();
					// When a new avatar is also being uploaded, the screen stays open and
					// SavePictureHandler closes it; otherwise it closes here.
					if(!isPhoto||bitmap==null){
						finish();
						Toast.makeText(edu, "信息修改成功!", Toast.LENGTH_LONG).show();
					}
				} else {
					
					// On failure the screen stays open with the edits, so the user can try saving
					// again.
					Toast.makeText(edu, "网络错误,修改失败!", Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(edu, "网络错误,修改失败!", Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * 根据返回的头像数据来调整显示的头像图片
	 *
	 */
	class PictureHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// FindPictureTask sends a message only after post returns, so there is no default
			// value here.
			String response = bundle.getString("response");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");
				if (flg) {
					String photoBase64 = jo.getString("picture");
					// A literal "null" string leaves the current image unchanged.
					if(!photoBase64.equals("null")){
					byte[] byteIcon = Base64.decode(
							photoBase64.replaceAll(" ", "+"), Base64.DEFAULT);
					// This local bitmap shadows the field, so a downloaded avatar is never
					// uploaded again on save.
					Bitmap bitmap = BitmapFactory.decodeByteArray(byteIcon, 0,
							byteIcon.length);

					// 更新照片
					imageView.setImageBitmap(bitmap);
					}
				} 

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 处理保存头像图片的结果
	 *
	 */
	class SavePictureHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String response = bundle.getString("response");
			JSONObject jo;
			try {
				jo = new JSONObject(response);
				boolean flg = jo.getBoolean("flg");
				// Only a successful upload closes the screen and shows the success toast; a failed
				// one shows nothing.
				if (flg) {
					finish();
					Toast.makeText(edu, "信息修改成功!", Toast.LENGTH_LONG).show();
				} 

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * http,获取头像图片的任务
	 *
	 */
	class FindPictureTask implements Runnable {
		Message msg = new Message();
		int userID;

		public FindPictureTask(int userID) {
			this.userID = userID;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("userID", userID + ""));
			try {
				String response = HttpUtil
						.post("http://203.0.113.1:8080/MICRO_AID/user/findPictuerByUserID.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				pictureHandler.sendMessage(msg);
			} catch (Exception e) {
				// On failure no message is sent, so the avatar keeps whatever image it already
				// shows.
				e.printStackTrace();
			}

		}
	}
	
	
	/**
	 * http,保存头像图片的任务
	 *
	 */
	class SavePictureTask implements Runnable {
		Message msg = new Message();
		int userID;
		Bitmap bitmap;

		public SavePictureTask(int userID,Bitmap bitmap) {
			this.userID = userID;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject pictureObject = new JSONObject();
			
			try {
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// JPEG at quality 10 on the 0 to 100 scale; a lower quality gives fewer bytes and
				// a shorter Base64 string.
				bitmap.compress(CompressFormat.JPEG, 10, baos);

				String photoBase64 = Base64.encodeToString(baos.toByteArray(),
							Base64.DEFAULT);
			
				pictureObject.put("userID", userID);
				pictureObject.put("picture", photoBase64);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// The id and encoded image travel together as the JSON form field "picturePOString".
			params.add(new BasicNameValuePair(
					"picturePOString", pictureObject.toString()));
			try {
				String response = HttpUtil
						.post("http://203.0.113.1:8080/MICRO_AID/user/savePicture.action",
								params, true);
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				msg.setData(bundle);
				savePictureHandler.sendMessage(msg);
			} catch (Exception e) {
				// No message is sent on failure, so the screen stays open and the user gets no
				// notice.
				e.printStackTrace();
			}

		}
	}

}
