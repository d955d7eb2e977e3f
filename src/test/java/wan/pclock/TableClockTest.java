/*
 * Robolectric tests, with native graphics, of the table clock: reached from the main screen, drawn
 * into a bitmap, changed by its settings screen, and opened and closed by PClockService from
 * battery broadcasts. frame stops the view's own draw thread and renders one frame through
 * drawContent onto a 240x400 ARGB bitmap. count then tallies the pixels of one exact colour in a
 * band of rows, which is how the first test finds the time between timeStartY and timeY and the
 * date above it. The second test pins the local time and resets PClockService's static fields
 * before starting the service, then sends the ACTION_BATTERY_CHANGED intents that battery builds.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Canvas draw real pixels into the bitmap, which count reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableClockTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** One frame of the view, drawn as its draw thread does, on a 240x400 surface. */
	private static Bitmap frame(TableClockView view) throws InterruptedException {
		// Robolectric's surface gives the view's own draw thread no canvas: it is stopped first
		Thread drawing = view.drawThread;
		// The thread is taken before stopThread so it can be joined after, and cannot draw while
		// drawContent runs below.
		view.stopThread();
		if (drawing != null)
			drawing.join();
		Bitmap bitmap = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
		// drawContent draws on the view's canvas field, so that field is pointed at the bitmap
		// first.
		view.canvas = new Canvas(bitmap);
		view.drawContent();
		return bitmap;
	}

	/**
	 * Counts exact matches in rows top to bottom − 1 over the full width; a negative top starts at
	 * 0, and anti-aliased edge pixels differ from colour and are not counted.
	 */
	private static int count(Bitmap b, int top, int bottom, int colour) {
		int n = 0;
		for (int y = Math.max(top, 0); y < bottom; y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == colour)
					n++;
		return n;
	}

	@Test
	public void mainScreenOpensTableClockThatDrawsTimeAndDateBySettings() throws Exception {
		// Both keys are fixed before the main screen opens, so the first frame has a known LED
		// setting that the test later changes to "2".
		prefs.edit().putString("key_burn_interval", "0").putString("key_table_clock_led_type", "0").commit();
		PClockLite main = Robolectric.buildActivity(PClockLite.class).setup().get();
		main.findViewById(R.id.TableClockConfigButton).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PClockActivityTableClockActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<PClockActivityTableClockActivity> clock = Robolectric.buildActivity(PClockActivityTableClockActivity.class, open).setup();
		TableClockView view = clock.get().clockView;
		// The clock screen keeps the display on while shown.
		assertTrue((clock.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Thread drawing = view.drawThread;
		assertTrue(drawing.isAlive());
		// leaving the screen stops the draw thread
		clock.pause();
		// Bounded wait, so a thread that does not end fails the assertion instead of hanging the
		// test.
		drawing.join(5000);
		assertFalse(drawing.isAlive());
		Bitmap plain = frame(view);
		// The frame is also saved as target/tableclock.png for viewing; nothing checks the file.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/tableclock.png")) {
			plain.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the time between its top and baseline, the date above it
		int lit = count(plain, view.timeStartY, view.timeY, view.textColor);
		assertTrue(lit > 0);
		// Text-colour pixels above timeStartY are the date.
		assertTrue(count(plain, 0, view.timeStartY, view.textColor) > 0);

		// its settings icon opens the settings; an LED grid chosen there lies over the time
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 210, 50, 0));
		Intent settings = shadowOf(clock.get()).getNextStartedActivity();
		PClockConfigTableClock screen = Robolectric.buildActivity(PClockConfigTableClock.class, settings).setup().get();
		ListPreference led = (ListPreference) screen.findPreference("key_table_clock_led_type");
		// As in a real choice, the value is stored only if the change listener accepts it.
		if (led.getOnPreferenceChangeListener().onPreferenceChange(led, "2"))
			led.setValue("2");
		clock.resume();
		// After resume the LED grid lies over the time, leaving fewer than half of its text-colour
		// pixels.
		assertTrue(count(frame(view), view.timeStartY, view.timeY, view.textColor) < lit / 2);
	}

	@Test
	public void serviceOpensTableClockOnChargingAndClosesItOnUnplug() {
		// local time 12:10:30 today: no chime or morning alarm is due at the service's first tick
		TimeZone zone = TimeZone.getDefault();
		AppHost.atLocalTime(12, 10, 30);
		// a fresh process: nothing is left of an earlier test's service
		PClockService.tts = null;
		PClockService.receiversRegistered = false;
		PClockService.chargingAnnounced = false;
		// Both auto options on: open the clock on charging, close it on unplug.
		prefs.edit().putBoolean("key_table_clock_auto_start", true).putBoolean("key_table_clock_auto_end", true).commit();
		AppHost.startService(); // the service registers its receivers after the speech engine's warm-up

		// Charging on AC must start the table clock activity.
		app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(PClockActivityTableClockActivity.class.getName(), open.getComponent().getClassName());
		PClockActivityTableClockActivity clock = Robolectric.buildActivity(PClockActivityTableClockActivity.class, open).setup().get();

		// Discharging with no plug source must make the open clock finish.
		app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(clock.isFinishing());
		// This class has no @After for the zone, so the one saved at the start is put back here.
		TimeZone.setDefault(zone);
	}

	/**
	 * A battery change intent with the given status and plug source and a fixed level of 50 out of
	 * 100.
	 */
	private static Intent battery(int status, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 100);
	}
}
