/*
 * Robolectric tests of the stopwatch/timer screen PClockActivityStopwatch: counting, laps, spoken
 * intervals, formatting, the timer's end actions and repeat, and the effect of its settings
 * screen. Real time is kept out. open builds the screen with Choreographer frames paused, stops
 * and joins the TickerThread the activity started, and puts an unstarted one with a new
 * StopwatchHandler in the static ticker field. run then advances the main looper's clock and hands
 * that handler one message, so each shown value depends only on the milliseconds passed to run.
 * stopTicker clears the static ticker after every test.
 */
package wan.pclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	@After
	public void stopTicker() {
		// ticker is static and outlives the activity, so it is stopped and cleared after each
		// test.
		if (PClockActivityStopwatch.ticker != null) {
			PClockActivityStopwatch.ticker.stopTicking();
			PClockActivityStopwatch.ticker = null;
		}
	}

	/**
	 * As the main screen's stopwatch/timer button does: write key_timer_type, then start the screen.
	 * The ticker thread's sleeps would move Robolectric's clock on their own, so it is swapped for
	 * one that is not started, and the test delivers its ticks to the StopwatchHandler.
	 */
	private ActivityController<PClockActivityStopwatch> open(String type) throws InterruptedException {
		prefs.edit().putString("key_timer_type", type).commit();
		ShadowChoreographer.setPaused(true); // no frames moving the clock either
		ActivityController<PClockActivityStopwatch> c = Robolectric.buildActivity(PClockActivityStopwatch.class).setup();
		TickerThread started = PClockActivityStopwatch.ticker;
		// paused is cleared before stopTicking and the thread is joined, so the activity's own
		// thread has ended before the field is replaced and can send no more ticks.
		started.paused = false;
		started.stopTicking();
		started.join();
		// The replacement is never started and begins paused, as on an idle screen; tests read
		// paused to tell whether the screen is counting.
		PClockActivityStopwatch.ticker = new TickerThread(new StopwatchHandler());
		PClockActivityStopwatch.ticker.paused = true;
		return c;
	}

	/** Lets the clock run, then delivers one tick. */
	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The tick comes after the clock has moved, so run(ms) adds exactly ms to what the handler
		// measures.
		PClockActivityStopwatch.ticker.handler.dispatchMessage(android.os.Message.obtain());
		// Runs whatever the tick posted before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(PClockActivityStopwatch a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void stopwatchCountsRecordsLapsAndSpeaks() throws Exception {
		PClockActivityStopwatch a = open("0").get();
		assertEquals("00:00:00.", text(a, R.id.textViewTotalHMS));

		a.findViewById(R.id.buttonStopwatchStartStop).performClick();
		run(3500);
		// The time is split over two views: up to the seconds with a trailing dot, and the
		// fraction apart, so 3500 ms shows as 00:00:03. and 50.
		assertEquals("00:00:03.", text(a, R.id.textViewTotalHMS));
		assertEquals("50", text(a, R.id.textViewTotalMill));

		// While running, this button records a lap with its lap time and running total, both 3.50
		// s for the first lap.
		a.findViewById(R.id.buttonStopwatchResetLap).performClick();
		LinearLayout laps = a.findViewById(R.id.linearLayoutLap);
		assertEquals(1, laps.getChildCount());
		assertEquals("[1] Lap 00:00:03.50 - 00:00:03.50", ((TextView) laps.getChildAt(0)).getText().toString());

		run(6700); // total 10.2 s: the default spoken interval is 10 s
		// The lap line shows lap [2] at 6.7 s since the first lap was taken.
		assertEquals("[2] 00:00:06.", text(a, R.id.textViewLapHMS));
		assertEquals("10 seconds", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals("10 seconds", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.buttonStopwatchResetLap).performClick();
		assertEquals(2, laps.getChildCount());
		// Stopping turns the label back to Start and shows the copy button.
		a.findViewById(R.id.buttonStopwatchStartStop).performClick();
		assertEquals(ctx.getString(R.string.str_start), text(a, R.id.buttonStopwatchStartStop));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonCopy).getVisibility());
		a.findViewById(R.id.buttonCopy).performClick();
		ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copied rows are joined by newlines; lap 2 is 6.70 s, ending at a total of 3.50 + 6.70 =
		// 10.20 s.
		assertEquals("[1] Lap 00:00:03.50 - 00:00:03.50\n[2] Lap 00:00:06.70 - 00:00:10.20",
				cb.getPrimaryClip().getItemAt(0).getText().toString());

		// paused: the same button resets
		a.findViewById(R.id.buttonStopwatchResetLap).performClick();
		assertEquals(0, laps.getChildCount());
		assertEquals("00:00:00.", text(a, R.id.textViewTotalHMS));
	}

	@Test
	public void elapsedAndLapFormatting() throws Exception {
		PClockActivityStopwatch a = open("0").get();
		// precision is the number of fraction digits; 1 digit drops the rest rather than rounding,
		// so 59999 ms is 59.9, not 60.0.
		a.precision = 3;
		assertEquals("01:02:03.456", a.formatStopwatchTime(3723456));
		a.precision = 1;
		assertEquals("00:00:59.9", a.formatStopwatchTime(59999));
		// formatStopwatchHms gives only the part up to and including the dot.
		assertEquals("00:00:59.", a.formatStopwatchHms(59999));
		a.precision = 0;
		// Hours neither wrap at 24 nor stop at two digits: 360000000 ms is 100 hours.
		assertEquals("100:00:00", a.formatStopwatchTime(360000000L));
		// With precision 0 the fraction text is empty.
		assertEquals("", a.formatStopwatchMillis(1999));
		// spoken: zero parts left out, plural from the fifth entry on
		assertEquals("1 hour 2 minutes 5 seconds", a.buildSpokenDuration(3725));
		// Zero seconds gives nothing to speak.
		assertEquals("", a.buildSpokenDuration(0));

		// a lap row without a fraction is split at the '-' only
		a.findViewById(R.id.buttonStopwatchStartStop).performClick();
		run(2000);
		a.findViewById(R.id.buttonStopwatchResetLap).performClick();
		LinearLayout laps = a.findViewById(R.id.linearLayoutLap);
		// precision is still 0 from above, so neither time in the row has a fraction.
		assertEquals("[1] Lap 00:00:02 - 00:00:02", ((TextView) laps.getChildAt(0)).getText().toString());
	}

	@Test
	public void timerCountsDownToItsEndActions() throws Exception {
		// A 2 s timer with its own voice text and vibration on.
		prefs.edit().putInt("key_timer_time_sec", 2).putString("key_timer_voice", "Tea is ready")
				.putBoolean("key_timer_vibrate", true).commit();
		PClockActivityStopwatch a = open("1").get();
		assertEquals(ctx.getString(R.string.str_timer_title), text(a, R.id.textViewStopwatchTitle));
		assertEquals("00:00:02.", text(a, R.id.textViewTotalHMS));

		a.findViewById(R.id.buttonStopwatchStartStop).performClick();
		run(1200);
		// 2000 − 1200 = 800 ms left shows as 00:00:00. and 80.
		assertEquals("00:00:00.", text(a, R.id.textViewTotalHMS));
		assertEquals("80", text(a, R.id.textViewTotalMill));

		// At 2200 ms the timer is past zero: the voice text is shown and spoken, and the vibrator
		// gets the pattern 0, 400, 200, 800 ms.
		run(1000);
		assertEquals("Tea is ready", ShadowToast.getTextOfLatestToast());
		assertEquals("Tea is ready", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] {0, 400, 200, 800}, shadowOf(v).getPattern());
		// idle again, showing the full length, laps kept
		assertEquals(ctx.getString(R.string.str_start), text(a, R.id.buttonStopwatchStartStop));
		assertEquals("00:00:02.", text(a, R.id.textViewTotalHMS));
		assertTrue(PClockActivityStopwatch.ticker.paused);

		// +1 minute while paused
		a.findViewById(R.id.buttonTimerP1).performClick();
		// +1 minute adds 60 to the stored seconds: 2 + 60 = 62.
		assertEquals(62, prefs.getInt("key_timer_time_sec", 0));
		assertEquals("00:01:02.", text(a, R.id.textViewTotalHMS));
		a.findViewById(R.id.buttonTimerM10).performClick();
		// −10 minutes from 62 s would go below zero; the stored length stops at 0.
		assertEquals(0, prefs.getInt("key_timer_time_sec", -1));
	}

	@Test
	public void timerWithRepeatStartsOverAtTheEnd() throws Exception {
		// A 1 s timer with repeat on.
		prefs.edit().putInt("key_timer_time_sec", 1).putBoolean("key_timer_repeat", true).commit();
		PClockActivityStopwatch a = open("1").get();
		a.findViewById(R.id.buttonStopwatchStartStop).performClick();
		run(1100);
		// At 1100 ms the first run is over, yet the button still reads Stop: repeat started the
		// count again.
		assertEquals(ctx.getString(R.string.str_stop), text(a, R.id.buttonStopwatchStartStop));
		run(400);
		assertEquals("00:00:00.", text(a, R.id.textViewTotalHMS));
		// The new run starts when the ending tick is handled, at 1100 ms, so at 1500 ms 1000 − 400
		// = 600 ms are left, shown as 60.
		assertEquals("60", text(a, R.id.textViewTotalMill));
	}

	@Test
	public void settingsChangeWhatTheScreenDoes() throws Exception {
		ActivityController<PClockActivityStopwatch> c = open("0");
		PClockActivityStopwatch a = c.get();
		// The dot image opens the settings screen.
		a.findViewById(R.id.ImageViewDot).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PClockConfigStopwatch.class.getName(), next.getComponent().getClassName());

		PClockConfigStopwatch cfg = Robolectric.buildActivity(PClockConfigStopwatch.class, next).setup().get();
		// the timer rows are not offered to the stopwatch
		assertNull(cfg.findPreference("key_timer_screen"));
		ListPreference precision = (ListPreference) cfg.findPreference("key_timer_precision");
		// The change listener runs first, as for a user's choice, and the value is stored only if
		// it accepts; the summary then reads 1 second.
		if (precision.getOnPreferenceChangeListener().onPreferenceChange(precision, "0")) {
			precision.setValue("0");
		}
		assertEquals("1 second", precision.getSummary().toString());

		// Pausing and resuming makes the screen pick up precision 0, so 2300 ms shows 00:00:02
		// with no dot and an empty fraction.
		c.pause().resume();
		a.findViewById(R.id.buttonStopwatchStartStop).performClick();
		run(2300);
		assertEquals("00:00:02", text(a, R.id.textViewTotalHMS));
		assertEquals("", text(a, R.id.textViewTotalMill));
	}

	@Test
	public void screenSurvivesRecreation() throws Exception {
		prefs.edit().putString("key_timer_type", "1").commit();
		// Built without open(), so the activity's own ticker runs; stopTicker ends it afterwards.
		ActivityController<PClockActivityStopwatch> c = Robolectric.buildActivity(PClockActivityStopwatch.class).setup();
		c.recreate(); // e.g. a rotation
		// After recreation the timer title and the Start label come back.
		assertEquals(ctx.getString(R.string.str_timer_title), text(c.get(), R.id.textViewStopwatchTitle));
		assertEquals(ctx.getString(R.string.str_start), text(c.get(), R.id.buttonStopwatchStartStop));
	}
}
