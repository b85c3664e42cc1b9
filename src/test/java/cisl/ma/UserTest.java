/*
 * Drives the profile, edit-profile and change-password screens against the in-memory server,
 * checking both what the screen shows and what the server's user list holds afterwards. The tests
 * rely on user 1 being 小明 with password abc123 and 20 scores, and user 2 being 小红 with 15. Photos
 * are blank bitmaps of different widths, so the width shown in the view tells which photo arrived.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import cisl.ma.activity.EditUserActivity;
import cisl.ma.activity.LoginActivity;
import cisl.ma.activity.ModPasswordActivity;
import cisl.ma.activity.ViewUserActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest extends AppCase {

	/**
	 * Encodes a blank 8×6 bitmap; its width of 8 sets it apart from the 4×3 camera bitmap used
	 * later.
	 */
	private static byte[] photo(Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(format, 100, out);
		return out.toByteArray();
	}

	@Test
	public void viewUserShowsWhatTheServerHolds() throws Exception {
		// Locked on the server object because its HTTP handler changes the lists inside
		// synchronized (this).
		synchronized (server) {
			// The photo is kept as Base64 text, the form the server stores and returns for
			// findPictuerByUserID.
			find(server.users, 2).put("picture", Base64.encodeToString(photo(Bitmap.CompressFormat.JPEG), Base64.DEFAULT));
		}
		ViewUserActivity a = start(ViewUserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewUserActivity.class).putExtra("userID", 2));
		// The fields fill in only after the server answers, so the test waits for the nick name
		// before reading the rest.
		waitFor(() -> text(a, R.id.nickName).equals("小红"));
		assertEquals("性别：女", text(a, R.id.gender));
		assertEquals("邮箱：xiaohong@example.com", text(a, R.id.email));
		assertEquals("积分：15", text(a, R.id.scores));
		ImageView photo = (ImageView) a.findViewById(R.id.userPhoto);
		waitFor(() -> photo.getDrawable() != null);
		// Width 8 shows the server's picture was decoded into the view.
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void editProfileRefusesABadEmailAndSavesTheChangeAndPhoto() {
		loggedIn(1);
		// With the network cut, the screen must report the error, close its dialog and finish.
		offline();
		EditUserActivity off = start(EditUserActivity.class);
		waitForToast("网络出错!");
		assertFalse(dialog().isShowing());
		assertTrue(off.isFinishing());
		online();
		EditUserActivity a = start(EditUserActivity.class);
		waitFor(() -> text(a, R.id.nickName).equals("小明"));
		assertEquals("20", text(a, R.id.scores));
		type(a, R.id.email, "bad@");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals("不正确的邮箱", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.userPhoto).performClick();
		// The photo dialog's positive button leads to a picker (ACTION_GET_CONTENT), its negative
		// one to the camera.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://photos/1");
		// Makes the content resolver serve these PNG bytes when the activity opens the uri.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo(Bitmap.CompressFormat.PNG)));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		a.findViewById(R.id.userPhoto).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent camera = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
		// Width 4 proves the camera bitmap replaced the 8-wide picked photo.
		assertEquals(4, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.userPhoto)).getDrawable()).getBitmap().getWidth());
		type(a, R.id.nickName, "大明");
		type(a, R.id.email, "daming@example.com");
		shadowOf(a).clickMenuItem(R.id.action_save);
		press(DialogInterface.BUTTON_POSITIVE);
		waitForToast("信息修改成功!");
		assertEquals("大明", field(server.users, 1, "nickName"));
		assertEquals("daming@example.com", field(server.users, 1, "email"));
		// Whatever the last photo's source, it reaches the server as Base64 JPEG, whose data
		// starts with 0xFF.
		byte[] saved = Base64.decode(field(server.users, 1, "picture"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, saved[0]); // a JPEG
		// The new nick name is also kept in the preferences.
		assertEquals("大明", prefs().getString("nickName", ""));
	}

	@Test
	public void changePasswordChecksTheOldOneAndReturnsToLogin() {
		loggedIn(1);
		ModPasswordActivity a = start(ModPasswordActivity.class);
		type(a, R.id.oldPassword, "wrong1");
		type(a, R.id.newPassword, "newpass1");
		type(a, R.id.newPassword2, "newpass2");
		click(a, "修改");
		// Unequal new passwords are refused at once, without waiting for the server.
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.newPassword2, "newpass1");
		click(a, "修改");
		// A wrong old password fails in the server's updateUser, so nothing is started and abc123
		// stays.
		waitForToast("密码错误,修改失败!");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("abc123", field(server.users, 1, "password"));
		type(a, R.id.oldPassword, "abc123");
		offline();
		click(a, "修改");
		waitForToast("网络错误,修改失败!");
		assertFalse(dialog().isShowing());
		online();
		click(a, "修改");
		waitForToast("密码修改成功,请重新登录!");
		// Success returns to LoginActivity, stores newpass1 on the server and finishes this
		// screen.
		assertNext(a, LoginActivity.class);
		assertEquals("newpass1", field(server.users, 1, "password"));
		assertTrue(a.isFinishing());
	}
}
