/*
 * Checks the airplane window end to end under Robolectric. Screen setup must write the 23:00 and
 * 07:00 defaults and their summaries, and turning the window on must arm both alarms. Picking a
 * new start time through the dialog must move the start alarm without adding one. Firing the
 * alarms must switch the global airplane setting on and then off, and turning the window off must
 * cancel everything.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AirplaneTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	/**
	 * Mirrors a user tap: the listener may refuse, and the box changes only when it accepts.
	 */
	private static void toggle(CheckBoxPreference p, boolean on) {
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, on)) {
			p.setChecked(on);
		}
	}

	/** The one scheduled alarm that goes off at hhmm, within the next day. */
	private static ScheduledAlarm alarmAt(ShadowAlarmManager alarms, int hhmm) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.getTriggerAtMs());
			// Times are compared as hour*100 + minute, so 22:30 is 2230 and 07:00 is 700; the
			// trigger must also lie in the future and within the next 24 hours.
			if (c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE) == hhmm
					&& a.getTriggerAtMs() > System.currentTimeMillis()
					&& a.getTriggerAtMs() <= System.currentTimeMillis() + 86400000L) {
				// A second match fails the test here, and no match at all fails it below.
				assertNull(found);
				found = a;
			}
		}
		assertNotNull(found);
		return found;
	}

	private int airplaneMode() {
		// The -1 fallback tells an unset setting apart from 0, which means off.
		return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
	}

	@Test
	public void nightWindowIsSavedArmedFiredAndCancelled() {
		ShadowAlarmManager.setCanScheduleExactAlarms(true); // USE_EXACT_ALARM, as the manifest asks
		PClockConfigAirplane screen = Robolectric.buildActivity(PClockConfigAirplane.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		assertEquals(23, prefs.getInt("air_start_hour", -1));
		assertEquals(7, prefs.getInt("air_end_hour", -1));
		assertEquals(PClockService.formatTime(ctx, 23, 0, true), screen.findPreference("config_air_start").getSummary().toString());

		CheckBoxPreference on = (CheckBoxPreference) screen.findPreference("config_air_on");
		toggle(on, true);
		assertEquals(2, alarms.getScheduledAlarms().size());
		alarmAt(alarms, 2300);
		alarmAt(alarms, 700);

		// a new start time re-arms the window
		Preference start = screen.findPreference("config_air_start");
		start.getOnPreferenceClickListener().onPreferenceClick(start);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(22, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click handling is delivered through the main looper; idling runs it, and
		// the preference update, before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22, prefs.getInt("air_start_hour", -1));
		assertEquals(30, prefs.getInt("air_start_min", -1));
		assertEquals(PClockService.formatTime(ctx, 22, 30, true), start.getSummary().toString());
		// Still two alarms, so the new start time replaced the old start alarm instead of adding a
		// third.
		assertEquals(2, alarms.getScheduledAlarms().size());

		// fireAlarm sends the alarm's PendingIntent, and idling the looper delivers that broadcast
		// before the setting is read.
		alarms.fireAlarm(alarmAt(alarms, 2230));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, airplaneMode());
		alarms.fireAlarm(alarmAt(alarms, 700));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, airplaneMode());
		assertEquals(2, alarms.getScheduledAlarms().size()); // armed again for the next night

		// Turning off goes through the same toggle helper as turning on, so the listener's
		// cancelling must remove both alarms.
		toggle(on, false);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
