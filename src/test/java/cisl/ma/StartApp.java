/*
 * Launches the app's launcher activity inside Robolectric, with an AppServer running on loopback,
 * and dumps the first screen. The server must start first, so that its chosen port can go into the
 * cisl.ma.server property before the activity exists. The main looper is then drained, so work
 * posted to the main thread during startup has run before the view tree is walked and drawn.
 */
package cisl.ma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: starts the server replacement on loopback, then the app's launcher activity as
 * Android would, prints the texts the screen shows and saves a picture of it to target/start.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports; the data file comes
		// from server.data, relative to the working directory.
		AppServer server = AppServer.start(0, System.getProperty("server.data", "stubs/server/data.json"));
		System.setProperty("cisl.ma.server", "http://127.0.0.1:" + server.port() + "/MICRO_AID");
		// Looks the launcher up from the manifest as the system would; this is null if the package
		// declares no launcher activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cisl.ma");
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so the window has
		// a laid-out decor view.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getName() + ", server at " + System.getProperty("cisl.ma.server"));
		print(screen);
		// Sized from the decor view's layout; createBitmap throws if either side is zero.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream does not create directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 has no effect here.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}

	/**
	 * Walks the tree depth first, printing each TextView (EditTexts and Buttons included) as its
	 * text plus its hint in brackets, and skipping views that are neither, such as images.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + text.getText() + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
