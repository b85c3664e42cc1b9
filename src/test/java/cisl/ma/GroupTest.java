/*
 * Exercises the group screens against the shared test server: listing a group's members, leaving
 * it, inviting other users, and how both screens end their progress dialog when the network drops.
 * Each test starts a screen with the group name as an intent extra and waits for its list rows. It
 * then drives menu items and dialogs and checks the first group's member array on the server.
 * Every read or write of server data holds the server lock.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import cisl.ma.activity.RecJoinGroupActivity;
import cisl.ma.activity.ViewGroupActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GroupTest extends AppCase {

	/**
	 * Returns the first group's members as JSON text, under the same server lock every other
	 * access in these tests takes.
	 */
	private String members() {
		synchronized (server) {
			return server.groups.get(0).optJSONArray("members").toString();
		}
	}

	@Test
	public void viewGroupListsTheCreatorFirstAndLeaving() {
		loggedIn(3);
		ViewGroupActivity a = start(ViewGroupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewGroupActivity.class).putExtra("groupName", "软件所"));
		// The creator row carries its label; the other rows end with a space and no label.
		waitForRows(a, "小明 创建者", "小红 ", "小刚 ");
		assertEquals("软件所(3)", a.getSupportActionBar().getTitle());
		shadowOf(a).clickMenuItem(R.id.action_exit);
		// Leaving must be confirmed in a dialog, and the positive button goes ahead.
		press(DialogInterface.BUTTON_POSITIVE);
		waitForToast("退出成功!");
		assertTrue(a.isFinishing());
		// The logged-in user 3's entry is gone, and the other two keep their order.
		assertEquals("[\"13800000001\",\"13800000002\"]", members());
	}

	@Test
	public void invitedUsersBecomeMembers() throws Exception {
		synchronized (server) {
			// Leave only the first member in the group, so the invite screen offers the other two
			// users.
			server.groups.get(0).put("members", new JSONArray().put("13800000001"));
		}
		loggedIn(1);
		// The stored phone number is user 1's own, the same number as the group's remaining
		// member.
		prefs().edit().putString("phoneNumber", "13800000001").commit();
		RecJoinGroupActivity a = start(RecJoinGroupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecJoinGroupActivity.class).putExtra("groupName", "软件所"));
		waitForRows(a, "小红 ", "小刚 ");
		// Tapping the second row marks it chosen before the sure action sends the invite.
		tapRow(list(a), 1);
		waitForRows(a, "小红 ", "小刚 已选");
		shadowOf(a).clickMenuItem(R.id.action_sure);
		waitForToast("邀请加入成功!");
		// The invited user's number is appended after the existing member.
		assertEquals("[\"13800000001\",\"13800000003\"]", members());
	}

	@Test
	public void groupScreensEndTheirWaitWhenTheNetworkFails() throws Exception {
		loggedIn(1);
		Intent group = new Intent(RuntimeEnvironment.getApplication(), ViewGroupActivity.class).putExtra("groupName", "软件所");
		ViewGroupActivity a = start(ViewGroupActivity.class, group);
		waitForRows(a, "小明 创建者", "小红 ", "小刚 ");
		// Offline, a pull must still end: the header returns to its idle text and the three rows
		// already shown stay.
		offline();
		pull(list(a));
		waitFor(() -> header(list(a)).equals("下拉刷新"));
		assertEquals(3, rows(a).size());
		// Opening the screen again while offline must show the error toast and dismiss the waiting
		// dialog.
		start(ViewGroupActivity.class, group);
		waitForToast("网络错误！");
		assertFalse(dialog().isShowing());

		online();
		synchronized (server) {
			server.groups.get(0).put("members", new JSONArray().put("13800000001"));
		}
		RecJoinGroupActivity r = start(RecJoinGroupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecJoinGroupActivity.class).putExtra("groupName", "软件所"));
		waitForRows(r, "小红 ", "小刚 ");
		tapRow(list(r), 1);
		// Go offline only after the candidates have loaded, so that the invite request itself is
		// what fails.
		offline();
		shadowOf(r).clickMenuItem(R.id.action_sure);
		waitForToast("邀请加入失败!");
		assertFalse(dialog().isShowing());
	}
}
