/*
 * Tests creating, editing, viewing and defaulting missions against the shared test server. The
 * create and edit screens fetch the user's remaining bonus and the server's choice lists before
 * they can be used. Tests therefore wait for leftBonus and use openPicker to retry until a list is
 * filled. Saves are then checked in the server's task and user records.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cisl.ma.activity.CreateMissionActivity;
import cisl.ma.activity.EditMissionActivity;
import cisl.ma.activity.MainTabActivity;
import cisl.ma.activity.SettingActivity;
import cisl.ma.activity.ViewMissionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MissionTest extends AppCase {

	/** Opens the picker of a field once the server's choices (count) have arrived. */
	private static void openPicker(Activity a, int field, int count) {
		// Each retry clicks again, so the count is read from the newest dialog.
		waitFor(() -> {
			a.findViewById(field).performClick();
			return dialog().getListView().getCount() == count;
		});
	}

	@Test
	public void createMissionIsSavedOnTheServer() throws Exception {
		loggedIn(1);
		prefs().edit().putString("address", "北京市海淀区中关村大街27号").putFloat("longitude4mission", 116.3162f)
				.putFloat("latitude4mission", 39.9834f).commit();
		synchronized (server) {
			// User 1 is left with 2 points, so a bonus above that is refused.
			find(server.users, 1).put("scores", 2);
		}
		// Offline, the create screen can't fetch the balance. It shows the error, dismisses its
		// dialog and finishes.
		offline();
		CreateMissionActivity off = start(CreateMissionActivity.class);
		waitForToast("网络出错!");
		assertFalse(dialog().isShowing());
		assertTrue(off.isFinishing());
		online();
		ActivityController<CreateMissionActivity> create = Robolectric.buildActivity(CreateMissionActivity.class).setup();
		CreateMissionActivity a = create.get();
		// The balance shown matches the 2 points set above.
		waitFor(() -> text(a, R.id.leftBonus).equals("2"));
		openPicker(a, R.id.missionType, 5);
		choose(1);
		openPicker(a, R.id.missionObject, 2);
		choose(1);
		// back from the place picker: the choices stay
		create.pause().resume();
		assertEquals("买饭 软件所", text(a, R.id.missionType) + " " + text(a, R.id.missionObject));
		shadowOf(a).clickMenuItem(R.id.action_save);
		// An empty title is refused before the bonus is checked.
		assertEquals("请输入任务标题", ShadowToast.getTextOfLatestToast());
		type(a, R.id.missionTitle, "买瓶水");
		a.findViewById(R.id.missionBonus).performClick();
		// Bonus item 3 asks for more than the 2 points left. Item 1 is a bonus of 1, as the saved
		// task shows.
		choose(3);
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.missionBonus).performClick();
		choose(1);
		shadowOf(a).clickMenuItem(R.id.action_save);
		// Saving opens the main tabs at once, and the success toast follows when the server
		// answers.
		assertNext(a, MainTabActivity.class);
		waitForToast("任务创建成功!");
		synchronized (server) {
			JSONObject task = find(server.tasks, 5);
			assertEquals("买瓶水 买饭 1 软件所 北京市海淀区中关村大街27号", task.getString("title") + " " + task.getString("taskType")
					+ " " + task.getInt("taskScores") + " " + task.getString("publicity") + " " + task.getString("address"));
			// The bonus is taken from the publisher: 2 - 1 leaves 1.
			assertEquals(1, find(server.users, 1).getInt("scores"));
		}
	}

	@Test
	public void editMissionLoadsAndSavesTheMission() {
		loggedIn(1);
		EditMissionActivity a = start(EditMissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMissionActivity.class).putExtra("missionID", 1));
		waitFor(() -> text(a, R.id.missionTitle).equals("帮忙拿个快递") && text(a, R.id.leftBonus).equals("20"));
		// Mission 1 carries a bonus of 2, and the remaining balance of 20 loads alongside it.
		assertEquals("2", text(a, R.id.missionBonus));
		assertEquals("北京市海淀区中关村南四街4号", text(a, R.id.missionLocation));
		type(a, R.id.missionTitle, "帮忙拿两个快递");
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertNext(a, MainTabActivity.class);
		waitForToast("修改成功！");
		assertEquals("帮忙拿两个快递", field(server.tasks, 1, "title"));
		// The bonus wasn't touched, so the server keeps 2.
		assertEquals("2", field(server.tasks, 1, "taskScores"));
		// Offline, saving again reports failure.
		offline();
		shadowOf(a).clickMenuItem(R.id.action_save);
		waitForToast("修改失败！");
	}

	@Test
	public void editMissionEndsItsWaitWhenTheMissionCantBeLoaded() {
		loggedIn(1);
		// A mission id the server doesn't hold ends in the error toast with the dialog gone.
		start(EditMissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMissionActivity.class).putExtra("missionID", 99));
		waitForToast("网络错误");
		assertFalse(dialog().isShowing());
		ShadowToast.reset();
		// Offline, the editor finishes and closes its dialog.
		offline();
		EditMissionActivity off = start(EditMissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMissionActivity.class).putExtra("missionID", 1));
		waitFor(() -> off.isFinishing() && !dialog().isShowing());
	}

	@Test
	public void savedDefaultsAppearInANewMission() {
		loggedIn(1);
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity a = setting.get();
		// Type item 1, object item 1 and bonus item 2 are saved as defaults.
		openPicker(a, R.id.missionType, 5);
		choose(1);
		openPicker(a, R.id.missionObject, 2);
		choose(1);
		a.findViewById(R.id.missionBonus).performClick();
		choose(2);
		shadowOf(a).clickMenuItem(R.id.action_save);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("设置保存成功", ShadowToast.getTextOfLatestToast());
		setting.pause();

		prefs().edit().putString("address", "中关村").putFloat("longitude4mission", 116.3162f)
				.putFloat("latitude4mission", 39.9834f).commit();
		CreateMissionActivity create = start(CreateMissionActivity.class);
		// The new mission shows the saved defaults without waiting; only leftBonus comes from the
		// server.
		assertEquals("买饭", text(create, R.id.missionType));
		assertEquals("2", text(create, R.id.missionBonus));
		assertEquals("软件所", text(create, R.id.missionObject));
		waitFor(() -> text(create, R.id.leftBonus).equals("20"));
		type(create, R.id.missionTitle, "借个充电宝");
		shadowOf(create).clickMenuItem(R.id.action_save);
		waitForToast("任务创建成功!");
		// The new mission, id 5, keeps the default bonus of 2.
		assertEquals("2", field(server.tasks, 5, "taskScores"));
	}

	@Test
	public void viewMissionShowsWhatTheServerHolds() {
		ViewMissionActivity a = start(ViewMissionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ViewMissionActivity.class).putExtra("missionID", 4).putExtra("missionDistance", "543.2"));
		waitFor(() -> text(a, R.id.missionTitle).equals("周三代上一节课"));
		assertEquals("任务类型：代课", text(a, R.id.missionType));
		assertEquals("发布对象：软件所", text(a, R.id.missionObject));
		assertEquals("悬赏积分：3", text(a, R.id.missionBonus));
		assertEquals("距离：543.2米", text(a, R.id.missionDistance));
	}
}
