/*
 * A smoke test of the launch path that needs no activity name, because the launcher intent from
 * the manifest decides which class runs. Robolectric records service starts without running them,
 * so the service the activity asks for is started by hand. The screen is then read back both as
 * text lines and as a PNG picture.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: resolves the MAIN/LAUNCHER activity from the manifest,
 * launches it, runs the service it starts, lets the main looper run, prints the texts on the
 * screen and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();

		// the activity asked for its service: start it as Android would
		Intent service = shadowOf((Application) ctx).getNextStartedService();
		assertEquals(PClockService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(PClockService.class, service).create().startCommand(0, 1);
		// Two seconds of looper time let work posted by the activity and the service within that
		// span run before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Activity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("=== " + cls.getSimpleName() + " ===\n" + texts);

		// The decor view has the size set by the class's screen qualifiers after setup() laid it
		// out; NATIVE graphics mode makes the canvas draw real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "app-start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// Passes when any collected line holds a colon; the id prefix that collectTexts writes
		// holds one too, so any shown text view with an id meets it.
		assertTrue(texts.toString().contains(":"));
		// Ends the activity through pause, stop and destroy, the order its lifecycle requires.
		controller.pause().stop().destroy();
	}

	/**
	 * Walks the view tree depth first in child order; a view that is not VISIBLE ends the walk for
	 * its whole subtree, so hidden layouts add nothing. Each non-empty TextView adds one line,
	 * prefixed with its resource entry name when it has an id, with newlines turned into spaces so
	 * every view stays on one line.
	 */
	static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()) + ": ";
			out.append(id).append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
