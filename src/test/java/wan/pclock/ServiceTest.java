/*
 * Robolectric tests of how PClockService schedules its events: preferences are written first, the
 * local time is pinned with AppHost, and then either the service runs or its static next-time
 * helpers are called. The first test follows one full cycle. The service starts and its next alarm
 * appears in the shadow AlarmManager along with the status notification; that alarm's saved intent
 * then goes through PClockAlarmBroadcastReceiver and back into the same ServiceController. The
 * second test calls loadPreferences and then the nextChimeTime, nextMiddleTime and nextMorningTime
 * helpers directly. Both tests share the default SharedPreferences, and restoreZone returns the
 * default time zone after each one.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	/**
	 * Read when the instance is built, which JUnit does once per test method, so restoreZone puts
	 * back the zone that was in force before that test ran.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/**
	 * Today's date at hour:minute in the current default zone, with seconds and milliseconds
	 * cleared; e.g. today(11, 0) is the exact millisecond an 11:00 alarm must carry.
	 */
	static Calendar today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void tickSetsNextAlarmAndFiringItRunsTheChime() {
		// Exact-alarm permission is granted in the shadow before the service starts.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		prefs.edit().putBoolean("toggle_chime_on", true).putString("config_chime_type", "3")
				.putBoolean("config_etc_icon", true).commit();
		// Ninety seconds before 11:00, so the first alarm set must be the 11:00 chime.
		AppHost.atLocalTime(10, 58, 30);

		ServiceController<PClockService> service = AppHost.startService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 2 s after the start in all

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// peekNextScheduledAlarm gives the earliest pending alarm, which must match today(11, 0)
		// down to the millisecond.
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertNotNull(next);
		assertEquals(today(11, 0).getTimeInMillis(), next.getTriggerAtMs());
		// the status notification names the next two events; a chime and an interval chime never pair up
		Notification status = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13);
		String title = shadowOf(status).getContentTitle().toString();
		assertTrue(title, title.startsWith("[" + ctx.getString(R.string.str_config_chime_short) + "]") && title.contains("11:00"));
		String second = shadowOf(status).getContentText().toString();
		// The text line holds the event after the chime, and it must be the morning alarm, under
		// its bracketed short label.
		assertTrue(second, second.startsWith("[" + ctx.getString(R.string.str_config_morning_short) + "]"));

		// the alarm fires at 11:00
		AppHost.atLocalTime(11, 0, 2);
		// Delivers the alarm's saved intent to the receiver as the system would at trigger time;
		// the receiver must answer by starting PClockService.
		new PClockAlarmBroadcastReceiver().onReceive(ctx, shadowOf(next.operation).getSavedIntent());
		Intent start = shadowOf((Application) ctx).getNextStartedService();
		assertEquals(PClockService.class.getName(), start.getComponent().getClassName());
		// The start intent goes to the service that already exists, as start id 2 after the first
		// start; idling 12 s lets the chime's posted work finish before its results are checked.
		service.withIntent(start).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

		// The fired chime's hour and minute are stored; the -1 defaults make a missing write fail.
		assertEquals(11, prefs.getInt("alarm_hour", -1));
		assertEquals(0, prefs.getInt("alarm_min", -1));
		// tts is a static field, so the shadow reads whichever engine the service last spoke
		// through.
		String spoken = shadowOf(PClockService.tts).getLastSpokenText();
		assertTrue(spoken, spoken.contains("11"));
		// next comes the interval chime, on by default at :30
		assertEquals(today(11, 30).getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void nextChimeMiddleAndMorningFollowTheirSettings() {
		SharedPreferences.Editor e = prefs.edit();
		for (String day : new String[] {"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
			// Bit h of each day's mask marks hour h, here 8 and 14: at 10:58:30 the next chime is
			// 14:00 today, and at 15:00 it is 08:00 tomorrow.
			e.putInt("chime_tod_" + day, (1 << 8) | (1 << 14));
		}
		// Morning times 06:45 (hour-1/min-1) and 09:30 (hour-2/min-2); the expectation below uses
		// the first on weekdays and the second when tomorrow is Saturday or Sunday.
		e.putInt("hour-1", 6).putInt("min-1", 45).putInt("hour-2", 9).putInt("min-2", 30).commit();
		AppHost.atLocalTime(10, 58, 30);
		// loadPreferences runs after each commit (again at 102) so the static helpers see the new
		// values.
		PClockService.loadPreferences(ctx);

		assertEquals(today(14, 0).getTimeInMillis(), PClockService.nextChimeTime().getTimeInMillis());
		// interval chimes ring only within chime hours: the :30 slot, or every 15 minutes
		assertEquals(today(14, 30).getTimeInMillis(), PClockService.nextMiddleTime(false).getTimeInMillis());
		// Interval setting "3" moves the first interval slot in the 14:00 hour from 14:30 to
		// 14:15.
		prefs.edit().putString("config_interval_setting", "3").commit();
		PClockService.loadPreferences(ctx);
		assertEquals(today(14, 15).getTimeInMillis(), PClockService.nextMiddleTime(false).getTimeInMillis());
		Calendar tomorrow = today(6, 45);
		tomorrow.add(Calendar.DATE, 1);
		int dow = tomorrow.get(Calendar.DAY_OF_WEEK);
		if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
			tomorrow.set(Calendar.HOUR_OF_DAY, 9);
			tomorrow.set(Calendar.MINUTE, 30);
		}
		assertEquals(tomorrow.getTimeInMillis(), PClockService.nextMorningTime().getTimeInMillis());

		AppHost.atLocalTime(15, 0, 0); // no chime hour left today: the first one tomorrow
		Calendar chime = today(8, 0);
		chime.add(Calendar.DATE, 1);
		assertEquals(chime.getTimeInMillis(), PClockService.nextChimeTime().getTimeInMillis());
	}
}
