/*
 * Drives the list screens of the main tabs, plus the filter and ranking screens, against the
 * shared test server. Most tests go through openTab, which logs a user in, stores a position,
 * starts MainTabActivity and switches to a tab index. They then wait for the rendered rows and
 * check which activity a tap starts. The tab test fixes the order of indexes 0 to 5: open
 * missions, published, claimed, finished, notifications and ranking. Server data is changed only
 * inside synchronized (server) blocks.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.AbsListView;
import android.widget.ListView;

import cisl.ma.activity.CreateMissionActivity;
import cisl.ma.activity.EditMissionActivity;
import cisl.ma.activity.EditUserActivity;
import cisl.ma.activity.FilterActivity;
import cisl.ma.activity.MainTabActivity;
import cisl.ma.activity.ModPasswordActivity;
import cisl.ma.activity.RankingActivity;
import cisl.ma.activity.SettingActivity;
import cisl.ma.activity.ViewGroupActivity;
import cisl.ma.activity.ViewMissionActivity;
import cisl.ma.activity.ViewUserActivity;
import cisl.ma.fragment.ClaimedMissionsPage;
import cisl.ma.fragment.FinishedMissionsPage;
import cisl.ma.fragment.MissionPage;
import cisl.ma.fragment.NotificationPage;
import cisl.ma.fragment.RankingPage;
import cisl.ma.fragment.StartedMissionsPage;
import cisl.ma.util.AutoListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ListTest extends AppCase {

	/** Opens the main tabs at a tab, as this user, from the fix's place. */
	private static MainTabActivity openTab(int userID, int tab) {
		loggedIn(userID);
		// The position is stored before start, so it is already there when the screen first loads.
		prefs().edit().putFloat("longitude", 116.3162f).putFloat("latitude", 39.9834f).commit();
		MainTabActivity a = start(MainTabActivity.class);
		((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		return a;
	}

	/** The callbacks a scroll to the list's end makes. */
	private static void scrollToEnd(AutoListView list) {
		// Reports the last five of count items as visible, so the list sees its end. With 20 rows,
		// first visible is 15 and 5 are shown. The idle state change that follows starts the load.
		int count = list.getAdapter().getCount();
		list.onScroll(list, count - 5, 5, count);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void missionListShowsOpenMissionsRefreshesAndLoadsMore() throws Exception {
		MainTabActivity a = openTab(1, 0);
		// User 1 sees both open missions, and the first one is the user's own.
		waitForRows(a, "帮忙拿个快递 未认领", "周三代上一节课 未认领");
		// A tap on one's own mission opens the editor; a tap on another user's opens the read-only
		// view with its id.
		tapRow(list(a), 0);
		assertNext(a, EditMissionActivity.class);
		tapRow(list(a), 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewMissionActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(4, view.getIntExtra("missionID", 0));

		synchronized (server) {
			// Twenty copies of mission 1, with ids 10 to 29, give the server more open missions
			// than one page holds.
			for (int i = 0; i < 20; i++) {
				server.tasks.add(new JSONObject(find(server.tasks, 1).toString()).put("id", 10 + i).put("title", "任务" + i));
			}
		}
		pull(list(a));
		// The refresh shows 20 rows, a full page. The remaining two arrive with the next page, 22
		// in all.
		waitFor(() -> rows(a).size() == 20);
		scrollToEnd(list(a));
		waitFor(() -> rows(a).size() == 22);
	}

	@Test
	public void filterIsSavedOnlyAfterConfirmingAndChangesTheList() {
		loggedIn(1);
		ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class).setup();
		FilterActivity f = filter.get();
		// Distance is typed, and the bonus is taken from a plain list as item 4. Type and object
		// then come from multi-choice lists.
		type(f, R.id.missionDistance, "5000");
		f.findViewById(R.id.missionBonus).performClick();
		choose(4);
		for (int field : new int[] { R.id.missionType, R.id.missionObject }) {
			// The type list has six entries and the object list three. The wait clicks again until
			// the server's choices have filled the list to that count, then picks item 4 or item
			// 2.
			int choice = field == R.id.missionType ? 4 : 2;
			waitFor(() -> {
				f.findViewById(field).performClick();
				return ((ListView) dialog().findViewById(R.id.listview)).getCount() == (choice == 4 ? 6 : 3);
			});
			((ListView) dialog().findViewById(R.id.listview)).performItemClick(null, choice, choice);
			press(DialogInterface.BUTTON_POSITIVE);
		}
		f.findViewById(R.id.missionEndTime).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		String endTime = text(f, R.id.missionEndTime);
		shadowOf(f).clickMenuItem(R.id.action_save);
		// Declining the save dialog must leave the stored filter alone, so missionType still reads
		// its default.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("全部", prefs().getString("missionType", "全部"));
		shadowOf(f).clickMenuItem(R.id.action_save);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("设置保存成功", ShadowToast.getTextOfLatestToast());
		filter.pause();
		// Bonus item 4 is stored as 3, type item 4 as 代课, and object item 2 as the group name.
		assertEquals("5000 3 代课 软件所 " + endTime, prefs().getString("missionDistance", "") + " "
				+ prefs().getString("missionBonus", "") + " " + prefs().getString("missionType", "") + " "
				+ prefs().getString("missionObject", "") + " " + prefs().getString("missionEndTime", ""));
		// the filtered mission comes first, then the unfiltered list without repeating it
		waitForRows(openTab(1, 0), "周三代上一节课 未认领", "帮忙拿个快递 未认领");
	}

	@Test
	public void filteredMissionsShowWhenTheUnfilteredListFails() throws Exception {
		synchronized (server) {
			// a mission the filter leaves out, whose place the server can't read
			server.tasks.add(new JSONObject(find(server.tasks, 1).toString()).put("id", 99).put("latitude", "北"));
		}
		// Only a type filter is set. The unfiltered request fails on the added mission, yet the
		// filtered result must still be shown.
		prefs().edit().putString("missionType", "代课").commit();
		waitForRows(openTab(1, 0), "周三代上一节课 未认领");
	}

	/** Each list, and RankingActivity: a pull that can't reach the server ends and keeps the rows; one that finds nothing empties the list. */
	@Test
	public void eachListEndsAFailedRefreshAndEmptiesOnNoRows() throws Exception {
		// Screens 0 to 5 are the main tabs and 6 is RankingActivity on its own. The finished tab,
		// 3, uses user 3, whose finished list has a row in the default data.
		for (int screen = 0; screen < 7; screen++) {
			restartWith("latestVersion", "1.0"); // the default data again: the last round emptied it
			Activity a = screen < 6 ? openTab(screen == 3 ? 3 : 1, screen) : start(RankingActivity.class);
			waitFor(() -> !rows(a).isEmpty());
			List<String> shown = rows(a);
			// An offline pull must end with the header back at its idle text and the same rows in
			// the same order.
			offline();
			pull(list(a));
			waitFor(() -> header(list(a)).equals("下拉刷新"));
			assertEquals(shown, rows(a));
			online();
			synchronized (server) {
				// Clearing every collection these screens read makes the next pull find nothing.
				// That result must empty the list rather than keep the old rows.
				server.tasks.clear();
				server.notifications.clear();
				server.users.clear();
			}
			pull(list(a));
			waitFor(() -> rows(a).isEmpty());
		}
	}

	@Test
	public void myPublishedMissions() {
		MainTabActivity a = openTab(1, 1);
		waitFor(() -> rows(a).size() == 2);
		// The published list's order isn't checked, so the rows are sorted before comparing.
		assertEquals(Arrays.asList("借一把雨伞 已完成", "帮忙拿个快递 未认领"), rows(a).stream().sorted().toList());
		tapRow(list(a), rows(a).indexOf("帮忙拿个快递 未认领"));
		assertNext(a, EditMissionActivity.class);
	}

	@Test
	public void myClaimedMissions() {
		waitForRows(openTab(1, 2), "带一份午饭 已认领");
	}

	@Test
	public void myFinishedMissions() {
		waitForRows(openTab(3, 3), "借一把雨伞 已完成");
	}

	@Test
	public void aGroupMissionReachesTheOtherMembersNotifications() {
		loggedIn(1);
		// With the group as the default mission object, the new mission goes to the group, so
		// member user 3 gets a notification.
		prefs().edit().putString("defaultMissionObject", "软件所").putString("address", "中关村")
				.putFloat("longitude4mission", 116.3162f).putFloat("latitude4mission", 39.9834f).commit();
		CreateMissionActivity create = start(CreateMissionActivity.class);
		// Saving waits until user 1's remaining bonus, 20, has come from the server.
		waitFor(() -> text(create, R.id.leftBonus).equals("20"));
		type(create, R.id.missionTitle, "借个充电宝");
		shadowOf(create).clickMenuItem(R.id.action_save);
		waitForToast("任务创建成功!");

		MainTabActivity a = openTab(3, 4);
		waitFor(() -> rows(a).size() == 2);
		// The new notification is at the top, above the one already in the default data.
		assertEquals("群组新任务 未认领", rows(a).get(0));
		tapRow(list(a), 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewMissionActivity.class.getName(), view.getComponent().getClassName());
		// The notification opens the view for the newly created mission, id 5.
		assertEquals(5, view.getIntExtra("missionID", 0));
	}

	@Test
	public void rankingListsUsersByScore() {
		MainTabActivity a = openTab(2, 5);
		// Users are ranked by score, highest first, numbered from 1.
		waitForRows(a, "1. 小明 20分", "2. 小红 15分", "3. 小刚 8分");
		// Row 1 is user 2, the one logged in, so it opens the editor. Other rows open the
		// read-only profile with the user's id.
		tapRow(list(a), 1);
		assertNext(a, EditUserActivity.class);
		tapRow(list(a), 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewUserActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(1, view.getIntExtra("userID", 0));
	}

	@Test
	public void tabsShowTheirPagesAndTheMenuOpensTheOtherScreens() {
		MainTabActivity a = openTab(1, 0);
		Class<?>[] pages = { MissionPage.class, StartedMissionsPage.class, ClaimedMissionsPage.class,
				FinishedMissionsPage.class, NotificationPage.class, RankingPage.class };
		String[] titles = { "可认领任务", "我发布的任务", "我认领的任务", "已完成的任务", "我的通知", "排行榜" };
		FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		for (int i = 0; i < pages.length; i++) {
			tabs.setCurrentTab(i);
			// Idling the main looper lets the tab change commit its fragment before the title and
			// fragment are checked.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(titles[i], a.getSupportActionBar().getTitle());
			assertEquals(pages[i], a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass());
		}
		shadowOf(a).clickMenuItem(R.id.action_user);
		assertNext(a, EditUserActivity.class);
		shadowOf(a).clickMenuItem(R.id.action_setting);
		assertNext(a, SettingActivity.class);
		shadowOf(a).clickMenuItem(R.id.action_password);
		assertNext(a, ModPasswordActivity.class);
		shadowOf(a).clickMenuItem(R.id.action_group);
		// The group menu waits for the server's list of the user's groups, which here holds a
		// single group.
		waitFor(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 1);
		choose(0);
		Intent group = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewGroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("软件所", group.getStringExtra("groupName"));
	}
}
