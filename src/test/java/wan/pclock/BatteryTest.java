/*
 * Drives the service's battery features with fake ACTION_BATTERY_CHANGED broadcasts and checks
 * what comes out: the status icon in notification 10, alerts in notification 9, spoken text, the
 * once-only flags kept in preferences, and the alarm of the hourly report. Every test starts from
 * committed preferences with the other features off, so no other alarm or speech gets in the way,
 * and from reset static state in PClockService. Speech is read from the shadow engine after the
 * main looper has run long enough for delayed announcements.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final TimeZone savedZone = TimeZone.getDefault();
	private ServiceController<PClockService> service;

	@Before
	public void setUp() {
		// Lets the service set exact alarms, which the hourly report tests read back.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// The service keeps these in static fields that outlive a single test in the same run;
		// resetting them keeps values from an earlier test out.
		PClockService.tts = null;
		PClockService.receiversRegistered = false;
		PClockService.batteryPercent = 0;
		PClockService.lastBatteryLevel = 0;
		PClockService.chargingAnnounced = false;
		PClockService.batteryVolumeSaved = -1;
		// commit() writes at once, so the service sees these values when it starts; the low levels
		// 20, 15 and 10 go with the flags battery_already_low0, low1 and low2 checked below.
		prefs.edit().putBoolean("toggle_morning_on", false).putBoolean("toggle_schedule_on", false)
				.putBoolean("toggle_chime_on", false).putBoolean("toggle_middle_on", false)
				.putBoolean("config_noti_on", true).putString("config_battery_type", "6") // green bars: bat_c_g_NNN
				.putString("config_battery_full", "1").putInt("config_battery_full_level_int", 90)
				.putString("config_battery_low", "1").putInt("config_battery_low_level_int", 20)
				.putInt("config_battery_low_level_int2", 15).putInt("config_battery_low_level_int3", 10).commit();
	}

	@After
	public void tearDown() {
		// Destroying the service and restoring the zone keeps both out of the next test.
		if (service != null) service.destroy();
		TimeZone.setDefault(savedZone);
	}

	private void startService() {
		service = AppHost.startService();
		// Drops what was said at start so later checks see only battery speech.
		shadowOf(PClockService.tts).clearLastSpokenText();
	}

	/**
	 * Sends what the system would send, with the extras under BatteryManager's key names; plugged
	 * 1 is BATTERY_PLUGGED_AC and 0 means unplugged. The idle lets the service's receiver handle
	 * it before the caller asserts.
	 */
	private void battery(int level, int status, int plugged) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("status", status).putExtra("plugged", plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the notification posted under that id, or null when none is showing.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * getIdentifier gives 0 for an unknown name, so a wrong name makes the icon assertions fail
	 * instead of throwing.
	 */
	private int icon(String name) {
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}

	/**
	 * Advances the looper so delayed speech runs; null means nothing was spoken since the last
	 * clear.
	 */
	private String spokenAfter(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return shadowOf(PClockService.tts).getLastSpokenText();
	}

	@Test
	public void batteryBroadcastsUpdateTheIconAndRaiseFullAndLowAlerts() {
		startService();
		// Charging at 50 with style 6 must show bat_c_g_050 after two seconds: the level is
		// written with three digits.
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(icon("bat_c_g_050"), notification(10).getSmallIcon().getResId());

		battery(90, BatteryManager.BATTERY_STATUS_CHARGING, 1);
		// 90 reaches the full level of 90, so the full flag is set, alert 9 shows and the full
		// text is spoken within six seconds.
		assertTrue(prefs.getBoolean("battery_already_full", false));
		assertNotNull(notification(9));
		assertEquals(app.getString(R.string.str_tts_battery_full_text), spokenAfter(6));

		shadowOf(PClockService.tts).clearLastSpokenText();
		// 15 is below the first low level of 20: the icon follows the level down to bat_c_g_015
		// and the low alert is shown and spoken.
		battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		assertEquals(icon("bat_c_g_015"), notification(10).getSmallIcon().getResId());
		assertNotNull(notification(9));
		assertEquals(app.getString(R.string.str_tts_battery_low_text), spokenAfter(6));
	}

	@Test
	public void lowThresholdsFireOnceEachAndSpeakOnlyInAllowedHours() {
		// local time 12:10:30 today, so that the test does not cross into another hour
		AppHost.atLocalTime(12, 10, 30);
		// The hour as the service will read it; 0xFFFFFF holds one bit per hour, and clearing this
		// hour's bit in both the weekday and the weekend mask silences it whatever day the test
		// runs on.
		int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		prefs.edit().putInt("battery_tod_weekdays", 0xFFFFFF & ~(1 << hour))
				.putInt("battery_tod_weekend", 0xFFFFFF & ~(1 << hour)).commit();
		startService();

		// 18 is below 20 but not below 15, so only the first flag is set.
		battery(18, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		assertTrue(prefs.getBoolean("battery_already_low0", false));
		assertFalse(prefs.getBoolean("battery_already_low1", false));
		assertNotNull("the alert shows", notification(9));
		assertNull("but is not spoken in an excluded hour", spokenAfter(11));

		battery(17, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// 17 crosses no new threshold, and then no alert may be showing under id 9.
		assertNull("a passed threshold does not alert again", notification(9));
		// 9 is below both 15 and 10, so one broadcast sets the second and third flags together.
		battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		assertTrue(prefs.getBoolean("battery_already_low1", false));
		assertTrue(prefs.getBoolean("battery_already_low2", false));
		assertNotNull(notification(9));

		// charging clears every low flag
		battery(9, BatteryManager.BATTERY_STATUS_CHARGING, 1);
		assertFalse(prefs.getBoolean("battery_already_low0", false));
		assertFalse(prefs.getBoolean("battery_already_low2", false));
	}

	@Test
	public void hourlyReportSpeaksTheLevelOnTheHour() {
		AppHost.atLocalTime(14, 30, 30);
		// With interval setting 1 and time 6 the test expects a report at the next full hour: from
		// 14:30:30 that is 15:00.
		prefs.edit().putString("config_battery_interval_setting", "1").putString("config_battery_interval_time", "6").commit();
		startService();
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		shadowOf(PClockService.tts).clearLastSpokenText();
		Calendar at = Calendar.getInstance();
		// startId 2 follows the first start's 1; the alarm fires 500 ms late and its time must
		// land on 15:00.
		at.setTimeInMillis(AppHost.fireNextAlarm(service, 2, 500));
		assertEquals(15 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		String spoken = spokenAfter(2);
		// The report must hold the level 50 sent above; the message shows the text, or null, when
		// it fails.
		assertTrue(spoken, spoken != null && spoken.contains("50"));
	}

	@Test
	public void hourlyReportAfterTodaysLastAllowedHourComesTomorrowAtTheFirst() {
		AppHost.atLocalTime(21, 30, 30);
		// allowed hours 8:00 to 20:59, every day
		prefs.edit().putString("config_battery_interval_setting", "1").putString("config_battery_interval_time", "6")
				.putInt("battery_tod_weekdays", 0x1FFF00).putInt("battery_tod_weekend", 0x1FFF00).commit();
		startService();
		// Tomorrow at 00:00:00.000 local time, the base of both expected times.
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DATE, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// The next event is tomorrow at 8:00, the first allowed hour, with event type 9.
		assertEquals(9, PClockService.nextEventType);
		assertEquals(midnight.getTimeInMillis() + 8 * 3600000L, PClockService.nextEventTime.getTimeInMillis());
		// nothing is due before then today, so the service sleeps until midnight
		assertEquals(midnight.getTimeInMillis(),
				shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void settingsScreenClearsTheLowFlagsAndShowsTheIcon() {
		startService();
		PClockConfigBattery screen = Robolectric.buildActivity(PClockConfigBattery.class).setup().get();
		prefs.edit().putBoolean("battery_already_low0", true).putBoolean("battery_already_low1", true)
				.putBoolean("battery_already_low2", true).commit();
		// Each low level's change listener is called directly with 30, as the screen would call it
		// on a new value; after the three changes no low flag may remain.
		for (String key : new String[] {"config_battery_low_level_int", "config_battery_low_level_int2", "config_battery_low_level_int3"}) {
			Preference level = screen.findPreference(key);
			level.getOnPreferenceChangeListener().onPreferenceChange(level, 30);
		}
		assertFalse(prefs.getBoolean("battery_already_low0", false));
		assertFalse(prefs.getBoolean("battery_already_low1", false));
		assertFalse(prefs.getBoolean("battery_already_low2", false));

		// choosing an icon style shows the status icon at once
		PClockService.batteryPercent = 42;
		// With a known level of 42, choosing style 2 must show bat_o_w_042 once two seconds of
		// looper time have passed.
		Preference type = screen.findPreference("config_battery_type");
		type.getOnPreferenceChangeListener().onPreferenceChange(type, "2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(icon("bat_o_w_042"), notification(10).getSmallIcon().getResId());
	}
}
