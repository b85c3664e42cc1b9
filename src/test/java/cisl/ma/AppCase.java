package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import cisl.ma.util.AutoListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server replacement on a free loopback port, the app pointed at it, and ways to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		startServer("stubs/server/data.json");
	}

	private void startServer(String dataFile) throws Exception {
		server = AppServer.start(0, dataFile);
		online();
	}

	protected void online() {
		System.setProperty("cisl.ma.server", "http://127.0.0.1:" + server.port() + "/MICRO_AID");
	}

	/** Points the app at a loopback port where nothing listens, as when the network is down. */
	protected static void offline() {
		System.setProperty("cisl.ma.server", "http://127.0.0.1:1/MICRO_AID");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Restarts the server from the default data with one key changed. */
	protected void restartWith(String key, Object value) throws Exception {
		Path file = Files.createTempFile("data", ".json");
		Files.write(file, new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
				StandardCharsets.UTF_8)).put(key, value).toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		startServer(file.toString());
	}

	/** Runs the main looper until the condition holds: server answers come back on other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	/** The state a login leaves behind. */
	protected static void loggedIn(int userID) {
		prefs().edit().putInt("userID", userID).commit();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** A record the server holds; change it only under the server's lock. */
	protected JSONObject find(List<JSONObject> list, int id) {
		synchronized (server) {
			for (JSONObject o : list) {
				if (o.optInt("id") == id) {
					return o;
				}
			}
		}
		throw new AssertionError("no id " + id);
	}

	protected String field(List<JSONObject> list, int id, String key) {
		synchronized (server) {
			return find(list, id).optString(key);
		}
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks the view that shows this text, as a user's tap would. */
	protected static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("nothing shows " + text);
		}
		v.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog; its listener runs from the main looper. */
	protected static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the latest list dialog. */
	protected static void choose(int which) {
		dialog().getListView().performItemClick(null, which, which);
	}

	protected static void assertNext(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
	}

	protected static AutoListView list(Activity a) {
		return (AutoListView) a.findViewById(R.id.listview);
	}

	/** What each row shows: its title and its mark. */
	protected static List<String> rows(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		AutoListView list = list(a);
		List<String> rows = new ArrayList<>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.itemTitle)).getText() + " "
					+ ((TextView) row.findViewById(R.id.itemMark)).getText());
		}
		return rows;
	}

	protected static void waitForRows(Activity a, String... expected) {
		waitFor(() -> rows(a).equals(Arrays.asList(expected)));
	}

	/** What the list's pull-to-refresh header shows. */
	protected static String header(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/** A pull down from the list's top, far enough to refresh. */
	protected static void pull(ListView list) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Taps row `row` (from 0) of a list whose item 0 is its header. */
	protected static void tapRow(AdapterView<?> list, int row) {
		list.performItemClick(null, row + 1, row + 1);
	}
}
