/*
 * Drives PClockConfigAirplane and PClockAlarmBroadcastReceiver under Robolectric. Turning the
 * window on must schedule one start alarm and one end alarm at the next 23:00 and 07:00.
 * Delivering each alarm's saved intent must switch the global airplane setting while keeping two
 * alarms scheduled, and turning the window off must leave none.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AirplaneServiceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Today at hour:00:00.000, moved one day on unless strictly after now; at 23:30 both next(23)
	 * and next(7) fall on the following day.
	 */
	private static long next(int hour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (!c.after(Calendar.getInstance())) {
			c.add(Calendar.DATE, 1);
		}
		return c.getTimeInMillis();
	}

	/**
	 * Matches on the action of the intent saved in each alarm's PendingIntent, and fails the test
	 * if none matches.
	 */
	private ShadowAlarmManager.ScheduledAlarm find(List<ShadowAlarmManager.ScheduledAlarm> alarms, String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		throw new AssertionError("no alarm for " + action);
	}

	@Test
	public void windowAlarmsTurnAirplaneModeOnAndOff() throws Exception {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		PClockConfigAirplane screen = Robolectric.buildActivity(PClockConfigAirplane.class).setup().get();
		CheckBoxPreference on = (CheckBoxPreference) screen.findPreference("config_air_on");
		// The change listener is called first, and the box is checked only after the listener has
		// accepted the change.
		assertTrue(screen.onPreferenceChange(on, true));
		on.setChecked(true);

		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm start = find(alarms.getScheduledAlarms(), PClockService.ACTION_AIRPLANE_START);
		ShadowAlarmManager.ScheduledAlarm end = find(alarms.getScheduledAlarms(), PClockService.ACTION_AIRPLANE_END);
		assertEquals(next(23), start.getTriggerAtMs()); // defaults 23:00-07:00
		assertEquals(next(7), end.getTriggerAtMs());

		// The receiver is called directly with the alarm's intent instead of letting the alarm
		// fire.
		new PClockAlarmBroadcastReceiver().onReceive(ctx, shadowOf(start.operation).getSavedIntent());
		assertEquals(1, Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
		assertEquals(2, alarms.getScheduledAlarms().size()); // armed again for the next night
		new PClockAlarmBroadcastReceiver().onReceive(ctx, shadowOf(end.operation).getSavedIntent());
		assertEquals(0, Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));

		// Turning off goes through the listener only; its cancelling alone must empty the
		// schedule.
		screen.onPreferenceChange(on, false);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
