/*
 * Tests the map screen: markers for the current position and nearby missions, address search, the
 * upgrade prompt, returning a picked place to the mission editors, and logging out. Markers are
 * counted as the map view's children, so their order is the order the screen adds them. Tests tap
 * markers by index and check which activity starts.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cisl.ma.activity.CreateMissionActivity;
import cisl.ma.activity.EditMissionActivity;
import cisl.ma.activity.HomeLocationActivity;
import cisl.ma.activity.LoginActivity;
import cisl.ma.activity.ViewMissionActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends AppCase {

	/**
	 * Collects the map view's child views; the tests treat these as the markers, in the order they
	 * were added.
	 */
	private static List<View> markers(Activity a) {
		ViewGroup map = (ViewGroup) a.findViewById(R.id.bmapView);
		List<View> markers = new ArrayList<>();
		for (int i = 0; i < map.getChildCount(); i++) {
			markers.add(map.getChildAt(i));
		}
		return markers;
	}

	@Test
	public void mapShowsTheFixAndNearbyMissions() {
		loggedIn(2);
		HomeLocationActivity a = start(HomeLocationActivity.class);
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		// the own place and the two open missions (1 by user 1, 4 by user 2), nearest first
		waitFor(() -> markers(a).size() == 3);
		// The location layer holds the stored position's latitude.
		assertEquals(39.9834, map.getLocationData().latitude, 1e-9);
		// Locating turns the position into an address and redraws the markers, again three of
		// them.
		click(a, "定位");
		waitFor(() -> text(a, R.id.address).equals("北京市海淀区中关村大街27号"));
		waitFor(() -> markers(a).size() == 3);
		// Marker 1 is mission 1, another user's, so it opens the view with a distance of 0.0.
		markers(a).get(1).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewMissionActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(1, view.getIntExtra("missionID", 0));
		assertEquals("0.0", view.getStringExtra("missionDistance"));
		// Marker 2 is mission 4, which belongs to the logged-in user 2, so it opens the editor.
		markers(a).get(2).performClick();
		assertNext(a, EditMissionActivity.class);

		type(a, R.id.address, "清华大学");
		click(a, "定位");
		// Waits for the camera to reach the searched place and for the markers to be redrawn.
		waitFor(() -> map.getMapStatus().target.latitude == 40.0030 && markers(a).size() == 3);
		markers(a).get(0).performClick(); // the searched place, where no mission stands
		assertNull(shadowOf(a).getNextStartedActivity());
		// The search is recorded first in the comma-separated history preference.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("history_strs", 0)
				.getString("history", "").startsWith("清华大学,"));
		type(a, R.id.address, "火星");
		click(a, "定位");
		// An address the search can't resolve ends in the not-found toast.
		waitForToast("抱歉，未能找到结果");
	}

	@Test
	public void aFixWhoseAddressNamesNoCityStillShowsTheMap() {
		// The location's address is overridden through a system property. It is cleared in finally
		// so other tests see the default.
		System.setProperty("location.address", "中关村大街27号");
		try {
			HomeLocationActivity a = start(HomeLocationActivity.class);
			waitFor(() -> markers(a).size() == 3);
		} finally {
			System.clearProperty("location.address");
		}
	}

	@Test
	public void anOldVersionIsOfferedTheUpgrade() throws Exception {
		// Restarting with a newer latest version makes the screen offer an upgrade, and its
		// positive button opens the download page.
		restartWith("latestVersion", "2.0");
		HomeLocationActivity a = start(HomeLocationActivity.class);
		waitFor(() -> dialog() != null && dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("升级"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://www.wandoujia.com/apps/cisl.ma", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void pickedPlaceComesBackIntoCreateAndEdit() {
		loggedIn(1);
		EditMissionActivity edit = start(EditMissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMissionActivity.class).putExtra("missionID", 1));
		waitFor(() -> text(edit, R.id.missionTitle).equals("帮忙拿个快递"));
		edit.findViewById(R.id.missionLocation).performClick();
		// The pick intent is checked by resolving it, since it need not name its component.
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(HomeLocationActivity.class.getName(),
				edit.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

		// The map screen is built from the pick intent, so it runs as the place picker.
		ActivityController<HomeLocationActivity> home = Robolectric.buildActivity(HomeLocationActivity.class, new Intent(pick)).setup();
		type(home.get(), R.id.address, "北京大学");
		click(home.get(), "定位");
		// Once a place is located the picker sets RESULT_OK. The result is then passed back to the
		// editor by hand.
		waitFor(() -> shadowOf(home.get()).getResultCode() == Activity.RESULT_OK);
		home.pause().stop();
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(home.get()).getResultIntent());
		assertEquals("北京市海淀区颐和园路5号", text(edit, R.id.missionLocation));

		ActivityController<CreateMissionActivity> create = Robolectric.buildActivity(CreateMissionActivity.class).setup();
		// The picked place is also stored in preferences, so a new mission starts with it.
		assertEquals("北京市海淀区颐和园路5号", text(create.get(), R.id.missionLocation));
		assertEquals(39.9925f, prefs().getFloat("latitude4mission", 0), 1e-4);
	}

	@Test
	public void logOutClearsTheLoginAndReturnsToLogin() {
		// A saved login with autoSave on. Logging out must drop the user id and login flag but
		// pass the phone number on to the login screen.
		prefs().edit().putInt("userID", 1).putBoolean("autoSave", true).putString("phoneNumber", "13800000001")
				.putString("password", "abc123").putBoolean("isLogin", true).commit();
		HomeLocationActivity a = start(HomeLocationActivity.class);
		shadowOf(a).clickMenuItem(R.id.action_logout);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13800000001", next.getStringExtra("phoneNumber"));
		assertFalse(prefs().contains("userID"));
		assertFalse(prefs().getBoolean("isLogin", false));
		assertTrue(a.isFinishing());
	}
}
