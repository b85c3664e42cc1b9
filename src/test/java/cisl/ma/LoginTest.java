/*
 * Checks the login and sign-up screens against the shared test server. It covers the policy
 * checkbox, input validation, wrong credentials, duplicate accounts, network failures and the push
 * channel id sent with the login. Each check types into fields, clicks a view by its label, then
 * reads the latest toast or the next started activity. Checks that wait for a server answer use
 * waitForToast, and checks made on the spot read the toast directly.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import cisl.ma.activity.HomeLocationActivity;
import cisl.ma.activity.LoginActivity;
import cisl.ma.activity.SignUpActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppCase {

	/**
	 * Starts the login screen and fills both fields, leaving the policy box unticked.
	 */
	private LoginActivity login(String phone, String password) {
		LoginActivity a = start(LoginActivity.class);
		type(a, R.id.phoneNumber, phone);
		type(a, R.id.password, password);
		return a;
	}

	@Test
	public void logInChecksPolicyPhoneAndPassword() {
		LoginActivity a = login("13800000001", "abc123");
		click(a, "登录");
		// The policy check comes first, so even correct credentials are refused while the box is
		// unticked.
		assertEquals("请仔细阅读用户隐私条款并同意！", ShadowToast.getTextOfLatestToast());
		((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
		type(a, R.id.phoneNumber, "12345");
		// A malformed phone number is refused at once, with the same message a wrong password
		// gets.
		click(a, "登录");
		assertEquals("账号/密码错误！", ShadowToast.getTextOfLatestToast());
		// The reset makes sure the next wait can only be met by the server's answer.
		ShadowToast.reset();
		type(a, R.id.phoneNumber, "13800000001");
		type(a, R.id.password, "wrong123");
		click(a, "登录");
		waitForToast("账号/密码错误！");
		assertNull(shadowOf(a).getNextStartedActivity());
		type(a, R.id.password, "abc123");
		offline();
		click(a, "登录");
		waitForToast("网络错误！");
		// A failed request must also dismiss the progress dialog.
		assertFalse(dialog().isShowing());
		online();
		click(a, "登录");
		// A successful login finishes the login screen and opens the map screen.
		waitFor(() -> a.isFinishing());
		assertNext(a, HomeLocationActivity.class);
	}

	@Test
	public void policyDialogTicksAndUnticksTheBox() {
		LoginActivity a = start(LoginActivity.class);
		CheckBox policy = (CheckBox) a.findViewById(R.id.checkBox);
		click(a, "用户隐私条款");
		// Agreeing in the policy dialog ticks the box, and declining unticks it.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(policy.isChecked());
		click(a, "用户隐私条款");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(policy.isChecked());
	}

	@Test
	public void forgottenPasswordCallsTheServiceNumber() {
		LoginActivity a = start(LoginActivity.class);
		click(a, "忘记密码");
		press(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:12345678900", call.getDataString());
	}

	@Test
	public void signUpCreatesTheUserAndOpensTheMap() {
		SignUpActivity a = start(SignUpActivity.class);
		// Clicks again until the five help choices have come from the server.
		waitFor(() -> {
			click(a, "能提供的帮助");
			return dialog().getListView().getCount() == 5;
		});
		assertEquals("拿快递", dialog().getListView().getItemAtPosition(0));
		// Items 0 and 2 are chosen; the server stores them as ids 1 and 3.
		choose(0);
		choose(2);
		press(DialogInterface.BUTTON_POSITIVE);
		type(a, R.id.phoneNumber, "13900000009");
		type(a, R.id.password, "pass123");
		type(a, R.id.password2, "pass124");
		type(a, R.id.nickName, "新人");
		click(a, "注册");
		// Mismatched passwords are refused on the spot, without waiting for the server.
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.password2, "pass123");
		click(a, "注册");
		waitForToast("注册成功!");
		assertNext(a, HomeLocationActivity.class);
		synchronized (server) {
			// The new user was given id 4.
			assertEquals("[1,3]", find(server.users, 4).optJSONArray("excelIDs").toString());
			assertEquals("新人", find(server.users, 4).optString("nickName"));
		}

		SignUpActivity again = start(SignUpActivity.class);
		waitFor(() -> {
			click(again, "能提供的帮助");
			return dialog().getListView().getCount() == 5;
		});
		choose(1);
		press(DialogInterface.BUTTON_POSITIVE);
		// An already registered phone number makes the server refuse the sign-up.
		type(again, R.id.phoneNumber, "13800000001");
		type(again, R.id.password, "pass123");
		type(again, R.id.password2, "pass123");
		type(again, R.id.nickName, "重复");
		click(again, "注册");
		waitForToast("注册失败!");
		assertNull(shadowOf(again).getNextStartedActivity());
		ShadowToast.reset();
		// A fresh number sent offline fails with the same toast and must close the dialog.
		type(again, R.id.phoneNumber, "13900000008");
		offline();
		click(again, "注册");
		waitForToast("注册失败!");
		assertFalse(dialog().isShowing());
	}

	@Test
	public void pushChannelReachesTheServerWithTheLogin() {
		LoginActivity a = login("13800000002", "abc123");
		// The channel id arrives on its own and is also kept in the push preferences. Waiting for
		// it before logging in lets it go with the login request.
		waitFor(() -> LoginActivity.getChannelID() != null);
		String channel = RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).getString("channelId", null);
		assertNotNull(channel);
		assertEquals(channel, LoginActivity.getChannelID());
		((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
		click(a, "登录");
		waitFor(() -> a.isFinishing());
		assertEquals(channel, field(server.users, 2, "channelID"));
	}
}
