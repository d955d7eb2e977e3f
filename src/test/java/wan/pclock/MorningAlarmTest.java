/*
 * Tests the morning alarm end to end with a running PClockService. The service's tick rings the
 * alarm, PClockActivityMorning offers snooze and close with an auto-stop countdown, and close can
 * lead through the math, shaking or puzzle screens. The alarm state lives in static PClockService
 * fields, so setUp fixes the clock and resets them before each test, and tearDown destroys the
 * service. Alarms are delivered through AppHost with increasing start ids. Screens are opened from
 * the queue of started activities with next(), which skips any that come first.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The morning alarm: settings test button, the service's tick ringing it, snooze, auto-stop, and
 * the math, shaking and puzzle dismiss screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MorningAlarmTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final TimeZone savedZone = TimeZone.getDefault();
	/**
	 * Created lazily by startService and shared by every helper within one test, so the service
	 * starts, and runs its first tick, only once.
	 */
	private ServiceController<PClockService> service;
	/**
	 * Pre-incremented in fireNextAlarm, so each fired alarm reaches the service with a fresh start
	 * id, starting at 2.
	 */
	private int startId = 1;

	@Before
	public void setUp() {
		// local time 12:00:30 today, so that no test crosses midnight
		AppHost.atLocalTime(12, 0, 30);
		// Overlay and exact-alarm permissions are granted up front. The service and alarm screen
		// then take the path they take when these are allowed.
		ShadowSettings.setCanDrawOverlays(true);
		// the alarm rings over the lock screen
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Every media source reports one hour, so the alarm sound keeps playing for as long as any
		// test runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// These statics survive from one test to the next in the same JVM, so each is put back to
		// its idle value.
		PClockService.tts = null;
		PClockService.morningAlarmActive = false;
		PClockService.morningForced = false;
		PClockService.alertMode = false;
		PClockService.morningPending = 0;
		PClockService.customAlarmTime = null;
		// only the morning alarm: no chimes, interval chimes or schedules in between
		prefs.edit().putBoolean("toggle_morning_on", true).putBoolean("toggle_chime_on", false)
				.putBoolean("toggle_middle_on", false).putBoolean("toggle_schedule_on", false)
				.putString("config_morning_length", "2").commit(); // ring until stopped
	}

	@After
	public void tearDown() {
		// Destroyed only when the test actually started it.
		if (service != null) service.destroy();
		TimeZone.setDefault(savedZone);
	}

	/** Starts the service as the app does; the TTS engine reports ready, which runs the first tick. */
	private PClockService startService() {
		if (service == null) service = AppHost.startService();
		return service.get();
	}

	/**
	 * Fires the next scheduled alarm into the service with a fresh start id. It returns a
	 * wall-clock time in ms, which the snooze tests subtract the snooze moment from.
	 */
	private long fireNextAlarm() {
		return AppHost.fireNextAlarm(service, ++startId, 1000);
	}

	private PClockActivityMorning openAlarmScreen() {
		return next(PClockActivityMorning.class, app);
	}

	/** Sets the morning alarm a minute ahead; the service's tick at that minute rings it. */
	private PClockActivityMorning ringOnTick() {
		// Sets both the weekday time (hour-1/min-1) and the weekend time (hour-2/min-2) one minute
		// ahead, so the day of the week does not matter; at 12:00:30 both become 12:01.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		int h = at.get(Calendar.HOUR_OF_DAY), m = at.get(Calendar.MINUTE);
		prefs.edit().putInt("hour-1", h).putInt("min-1", m).putInt("hour-2", h).putInt("min-2", m).commit();
		startService();
		// The first tick, still within 12:00, must not ring.
		assertFalse(PClockService.morningAlarmActive);
		fireNextAlarm();
		Calendar rang = Calendar.getInstance();
		// Firing moves the clock to the alarm minute, and only then is the alarm active.
		assertEquals(h, rang.get(Calendar.HOUR_OF_DAY));
		assertEquals(m, rang.get(Calendar.MINUTE));
		assertTrue(PClockService.morningAlarmActive);
		return openAlarmScreen();
	}

	/** Rings the morning alarm the way the settings' test button does (a test run: no snooze). */
	private PClockActivityMorning ringNow() {
		PClockService svc = startService();
		Calendar now = Calendar.getInstance();
		// morningForced marks a test run: Close then ends the alarm with no snooze, as the
		// settings test below checks.
		PClockService.morningForced = true;
		svc.announceMorning(svc, now, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		return openAlarmScreen();
	}

	/** Opens the next started activity of that class (permission screens may come first). */
	private static <T extends android.app.Activity> T next(Class<T> activity, Application app) {
		Intent i;
		do {
			i = shadowOf(app).getNextStartedActivity();
			assertNotNull(activity.getSimpleName() + " was not started", i);
		} while (i.getComponent() == null || !activity.getName().equals(i.getComponent().getClassName()));
		return Robolectric.buildActivity(activity, i).setup().get();
	}

	/**
	 * Parses "a op b = ?" and returns the answer; any operator other than + or - is taken as
	 * multiplication. For example, "7 - 9 = ?" gives -2.
	 */
	private static int solve(String problem) {
		Matcher m = Pattern.compile("(\\d+) (.) (\\d+) = \\?").matcher(problem);
		assertTrue(problem, m.matches());
		int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
		switch (m.group(2)) {
			case "+": return a + b;
			case "-": return a - b;
			default: return a * b;
		}
	}

	@Test
	public void settingsTestButtonRingsTheMorningAlarmNow() {
		startService();
		PClockConfigMorning settings = Robolectric.buildActivity(PClockConfigMorning.class).setup().get();
		Preference test = settings.findPreference("key_morning_test");
		// Calls the click listener directly, as a tap on the test row would.
		test.getOnPreferenceClickListener().onPreferenceClick(test);

		assertTrue(PClockService.morningAlarmActive);
		PClockActivityMorning screen = openAlarmScreen();
		assertEquals(app.getString(R.string.str_config_morning),
				((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
		// Close without a challenge ends it, with no snooze
		screen.findViewById(R.id.buttonClose).performClick();
		assertFalse(PClockService.morningAlarmActive);
		assertFalse(PClockService.morningForced);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void alarmAMinuteAheadRingsOnTheServiceTickAndItsSnoozeRingsAgain() {
		PClockActivityMorning screen = ringOnTick();
		assertTrue("the alarm sound plays", PClockService.mediaPlayer.isPlaying());
		Button left = screen.findViewById(R.id.buttonSnoozeLeft);
		Button right = screen.findViewById(R.id.buttonSnoozeRight);
		// Left offers the full 10 minutes and right offers half of it, 5; both show that this is
		// snooze 1 of 3.
		assertTrue(left.getText().toString().endsWith("(1/3)\n10 " + app.getString(R.string.str_minutes)));
		assertTrue(right.getText().toString().endsWith("(1/3)\n5 " + app.getString(R.string.str_minutes)));

		left.performClick(); // 10 minutes
		// Snoozing stops the sound and releases the static player. morningPending then holds the
		// snooze length in minutes.
		assertFalse(PClockService.morningAlarmActive);
		assertNull(PClockService.mediaPlayer);
		assertEquals(10, PClockService.morningPending);
		long snoozedAt = System.currentTimeMillis();

		// whole minutes, rounded up: between 10 and 11 minutes later
		long waited = fireNextAlarm() - snoozedAt;
		// The lower bound allows 2 s of timing slack under 10 minutes. The upper bound is 11
		// minutes, because rounding the wake time up to a whole minute can add almost one minute.
		assertTrue("snooze rang after " + waited + " ms", waited > 10 * 60000 - 2000 && waited <= 11 * 60000);
		assertTrue(PClockService.morningAlarmActive);
		// repeatCountSinceReset counts the snooze that has just rung.
		assertEquals(1, PClockService.repeatCountSinceReset);
		PClockActivityMorning again = openAlarmScreen();
		// the left snooze lowered the level and the ring raised it again: the same pair is offered
		assertTrue(((Button) again.findViewById(R.id.buttonSnoozeLeft)).getText().toString()
				.endsWith("(2/3)\n10 " + app.getString(R.string.str_minutes)));
	}

	@Test
	public void alarmClosedTodayRingsAgainTheNextDay() {
		// 0x7F sets bits 0 to 6, one bit per weekday, with bit 0 for Monday as in the day-mask
		// test below.
		prefs.edit().putInt("morning_dow", 0x7F).commit(); // every day
		PClockActivityMorning screen = ringOnTick();
		Calendar first = Calendar.getInstance();
		screen.findViewById(R.id.buttonClose).performClick();
		assertFalse(PClockService.morningAlarmActive);
		// Up to three alarms may fire, since other ticks can come between today's close and
		// tomorrow's alarm minute. The loop stops as soon as the alarm rings.
		for (int i = 0; i < 3 && !PClockService.morningAlarmActive; i++) fireNextAlarm();
		assertTrue("the alarm did not ring the next day", PClockService.morningAlarmActive);
		Calendar rang = Calendar.getInstance();
		// The second ring comes on a different day but at the same minute of the day.
		assertNotEquals(first.get(Calendar.DAY_OF_YEAR), rang.get(Calendar.DAY_OF_YEAR));
		assertEquals(first.get(Calendar.HOUR_OF_DAY) * 60 + first.get(Calendar.MINUTE),
				rang.get(Calendar.HOUR_OF_DAY) * 60 + rang.get(Calendar.MINUTE));
	}

	@Test
	public void snoozeRightHalvesAndTheLastSnoozeIsRefused() {
		// Allows a single snooze, with auto-stop "0", which is 60 s.
		prefs.edit().putInt("config_morning_snooze_repeat", 1).putString("config_morning_length", "0").commit();
		PClockActivityMorning screen = ringOnTick();
		screen.findViewById(R.id.buttonSnoozeRight).performClick();
		// Right halves the 10 minutes to 5, and repeatCount drops to 0 snoozes left.
		assertEquals(5, PClockService.morningPending);
		assertEquals(0, PClockService.repeatCount);
		long snoozedAt = System.currentTimeMillis();
		long waited = fireNextAlarm() - snoozedAt;
		assertTrue("snooze rang after " + waited + " ms", waited > 5 * 60000 - 2000 && waited <= 6 * 60000);
		assertTrue(PClockService.morningAlarmActive);

		// the one allowed snooze is used: both buttons are off and the auto-stop closes for good
		PClockActivityMorning last = openAlarmScreen();
		assertFalse(last.findViewById(R.id.buttonSnoozeLeft).isEnabled());
		assertFalse(last.findViewById(R.id.buttonSnoozeRight).isEnabled());
		// 62 s passes the 60 s auto-stop. With no snooze left, it closes the alarm for good, and
		// nothing stays pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertFalse(PClockService.morningAlarmActive);
		assertEquals(0, PClockService.morningPending);
		assertTrue(last.isFinishing());
	}

	@Test
	public void autoStopCountdownSnoozes() {
		prefs.edit().putString("config_morning_length", "0").commit(); // 60 s
		PClockActivityMorning screen = ringOnTick();
		// Halfway through, the Close button shows the remaining time as [hh:mm:ss].
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		String close = ((Button) screen.findViewById(R.id.buttonClose)).getText().toString();
		assertTrue(close, close.endsWith("[00:00:30]"));
		assertTrue(PClockService.morningAlarmActive);
		// 32 more seconds pass the 60 s limit. With snoozes left, the auto-stop snoozes for the
		// same 10 minutes as the left button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertFalse(PClockService.morningAlarmActive);
		assertEquals(10, PClockService.morningPending);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void recreatedScreenRunsOnlyItsOwnCountdown() {
		prefs.edit().putString("config_morning_length", "0").commit(); // 60 s
		PClockActivityMorning screen = ringOnTick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// recreate replaces the screen with a new one. After 30 + 40 = 70 s, the first screen's 60
		// s would have run out, yet the alarm is still active. The new screen's countdown, started
		// at 60, has 20 s left.
		screen.recreate(); // e.g. the night mode changes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue("the first screen's countdown closed the alarm", PClockService.morningAlarmActive);
		assertEquals(20, PClockActivityMorning.remainingSeconds);
		// 22 more seconds end the new screen's countdown, which snoozes for 10 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
		assertFalse(PClockService.morningAlarmActive);
		assertEquals(10, PClockService.morningPending);
	}

	@Test
	public void rightMathAnswersDismissTheAlarm() {
		prefs.edit().putString("config_morning_math", "2").commit(); // easy arithmetic, 3 problems
		PClockActivityMorning screen = ringNow();
		screen.findViewById(R.id.buttonClose).performClick();
		assertTrue("Close only opens the challenge", PClockService.morningAlarmActive);
		PClockActivityMath math = next(PClockActivityMath.class, app);
		TextView problem = math.findViewById(R.id.textViewProblem);
		EditText answer = math.findViewById(R.id.editTextAnswer);

		// A wrong answer shows the quiz-wrong text and keeps the alarm ringing. Then each of the
		// three answers is solved from the problem currently shown, and the third one dismisses
		// the alarm and finishes both screens.
		answer.setText("-1");
		math.findViewById(R.id.buttonOK).performClick();
		assertEquals(app.getString(R.string.str_alarm_quiz_wrong),
				((TextView) math.findViewById(R.id.textViewWrong)).getText().toString());
		for (int i = 1; i <= 3; i++) {
			assertTrue(PClockService.morningAlarmActive);
			answer.setText(String.valueOf(solve(problem.getText().toString())));
			math.findViewById(R.id.buttonOK).performClick();
		}
		assertFalse(PClockService.morningAlarmActive);
		assertTrue(math.isFinishing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shakingDismissesTheAlarm() {
		// The shadow sensor manager has no accelerometer until one is added, and it must exist
		// before the shaking screen registers its listener.
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSm = shadowOf(sm);
		shadowSm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Three shakes are required to dismiss the alarm.
		prefs.edit().putInt("config_morning_shaking", 3).commit();
		PClockActivityMorning screen = ringNow();
		screen.findViewById(R.id.buttonClose).performClick();
		PClockActivityShakingActivity shaking = next(PClockActivityShakingActivity.class, app);

		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1f, 2f, 9.8f}).build()); // lying still
		assertEquals(0, shaking.shakeView.steps);
		for (int i = 0; i < 3; i++) {
			assertTrue(PClockService.morningAlarmActive);
			// A strong reading on all three axes counts as one shake step, so three readings
			// dismiss the alarm.
			shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {15f, -12f, 9f}).build());
		}
		assertEquals(3, shaking.shakeView.steps);
		assertFalse(PClockService.morningAlarmActive);
		assertTrue(shaking.isFinishing());
		assertTrue(screen.isFinishing());
		// Stops the shake view's thread so it does not run on after the test.
		shaking.shakeView.stopThread();
	}

	@Test
	public void puzzleWorksWhenStarted() {
		PClockActivityMorning screen = ringNow();
		// The puzzle screen is built directly, without an intent, while the alarm is ringing.
		PClockActivityPuzzle puzzle = Robolectric.buildActivity(PClockActivityPuzzle.class).setup().get();
		TextView problem = puzzle.findViewById(R.id.textViewProblem);
		((EditText) puzzle.findViewById(R.id.editTextAnswer)).setText(String.valueOf(solve(problem.getText().toString())));
		puzzle.findViewById(R.id.buttonOK).performClick();
		assertFalse(PClockService.morningAlarmActive);
		assertTrue(puzzle.isFinishing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nextMorningTimeTakesTheDayMaskAndWeekendOrPerDayTime() {
		// only Saturday (bit 5), weekday 07:00, weekend 09:30
		prefs.edit().putInt("morning_dow", 1 << 5).putInt("hour-1", 7).putInt("min-1", 0)
				.putInt("hour-2", 9).putInt("min-2", 30).commit();
		startService();
		// With only Saturday set, the weekend time 09:30 applies. The result lies in the future
		// and no more than seven days away.
		Calendar next = PClockService.nextMorningTime();
		assertEquals(Calendar.SATURDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));
		assertTrue(next.after(Calendar.getInstance()));
		assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 7L * 24 * 3600 * 1000);

		// a time per day: only Monday (bit 0) at 06:15
		prefs.edit().putBoolean("toggle_morning_each_day", true).putInt("morning_dow_each_day", 1)
				.putInt("each_time0", 615).commit();
		// With per-day times switched on, each_time0 takes over from the weekday and weekend
		// times; 615 is read as 06:15.
		next = PClockService.nextMorningTime();
		assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, next.get(Calendar.MINUTE));
	}

	@Test
	public void settingsPhotoFromTheGalleryAfterACancelledCameraIsSaved() {
		AppHost.mediaStore();
		PClockConfigMorning settings = Robolectric.buildActivity(PClockConfigMorning.class).setup().get();
		Preference photo = settings.findPreference("key_alarm_photo");
		photo.getOnPreferenceClickListener().onPreferenceClick(photo);
		// Choosing the camera and cancelling saves nothing. The next try, from the gallery,
		// returns a content Uri, which is stored under "MORNING_PHOTO" as the file path
		// "/sdcard/7.jpg".
		AppHost.answerPhotoChooser(settings, DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_CANCELED, null);
		photo.getOnPreferenceClickListener().onPreferenceClick(photo);
		AppHost.answerPhotoChooser(settings, DialogInterface.BUTTON_POSITIVE, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("/sdcard/7.jpg", prefs.getString("MORNING_PHOTO", null));
	}

	@Test
	public void soundListOkWithNoRowPickedKeepsTheSound() {
		AppHost.mediaStore();
		PClockConfigMorning settings = Robolectric.buildActivity(PClockConfigMorning.class).setup().get();
		Preference sound = settings.findPreference("config_morning_sound");
		// The stored sound before either pass; both passes must leave it unchanged.
		String before = prefs.getString("config_morning_sound", null);
		// a row picked, then Cancel; the list opened again and OK with no row picked
		for (boolean cancel : new boolean[] {true, false}) {
			sound.getOnPreferenceClickListener().onPreferenceClick(sound);
			// The first dialog's positive button opens the sound list, which becomes the latest
			// dialog after idling.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			// The first pass checks row 4 and then cancels; the second pass presses OK with no row
			// picked.
			if (cancel) shadowOf(list).clickOnItem(4);
			list.getButton(cancel ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(before, prefs.getString("config_morning_sound", null));
	}
}
