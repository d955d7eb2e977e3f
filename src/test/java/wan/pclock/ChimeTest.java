package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ChimeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final TimeZone savedZone = TimeZone.getDefault();
	private ServiceController<PClockService> service;
	private int startId = 1;

	@Before
	public void setUp() {
		ShadowSettings.setCanDrawOverlays(true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		PClockService.tts = null;
		PClockService.receiversRegistered = false;
		PClockService.chimeBusy = false;
		PClockService.chimeStep = 0;
		// chimes only: no morning alarm or schedules in between
		prefs.edit().putBoolean("toggle_morning_on", false).putBoolean("toggle_schedule_on", false)
				.putBoolean("toggle_chime_on", true).putBoolean("toggle_middle_on", false)
				.putString("config_middle_ready", "0").putString("config_chime_ready", "0").commit();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		TimeZone.setDefault(savedZone);
	}

	/** The code reads the wall clock through Calendar; a zone offset sets what it reads. */
	static void setClock(long localMillisOfDay) {
		long now = System.currentTimeMillis();
		long offset = ((localMillisOfDay - now % 86400000L) % 86400000L + 86400000L) % 86400000L;
		if (offset > 43200000L) offset -= 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	static void setClock(int hour, int minute, int second) {
		setClock((hour * 3600L + minute * 60L + second) * 1000L);
	}

	/** Starts the service as the app does; the TTS engine reports ready, which runs the first tick. */
	private PClockService startService() {
		service = Robolectric.buildService(PClockService.class).create().startCommand(0, startId++);
		if (PClockService.tts != null)
			shadowOf(PClockService.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Calendar nextAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("the service set no alarm", alarm);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarm.triggerAtTime);
		return c;
	}

	/** Moves the clock to the exact alarm the service set, fires it and lets the receiver start the service. */
	private Calendar fireNextAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("the service set no alarm", alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		setClock((at.get(Calendar.HOUR_OF_DAY) * 3600L + at.get(Calendar.MINUTE) * 60L + at.get(Calendar.SECOND)) * 1000L + 300);
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver did not start the service", started);
		service.startCommand(0, startId++);
		shadowOf(Looper.getMainLooper()).idle();
		return at;
	}

	private static String hm(Calendar c) {
		return String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** Finds the next started activity of that class (permission screens may come first). */
	private Intent nextStarted(Class<?> activity) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}

	@Test
	public void hourlyCuckooStrikesTheHourOpensThePopupAndReschedules() {
		prefs.edit().putString("config_chime_type", "0").putString("config_chime_cuckoo", "2")
				.putString("config_chime_popup", "2").commit();
		setClock(14, 58, 30);
		startService();
		System.err.println("DBG0 alarms=" + alarms().getScheduledAlarms().size() + " step=" + PClockService.chimeStep + " exact=" + ClockUtils.canScheduleExactAlarm(app) + " ah=" + PClockService.alarmHour + ":" + PClockService.alarmMinute + " type=" + PClockService.nextEventType + " now=" + hm(Calendar.getInstance()) + " tts=" + PClockService.tts + " recv=" + PClockService.receiversRegistered);
		assertEquals("15:00:00", hm(nextAlarm()));

		fireNextAlarm();
		System.err.println("DBG step=" + PClockService.chimeStep + " busy=" + PClockService.chimeBusy + " should=" + PClockService.shouldChime(app) + " vol2=" + PClockService.chimeVolume2 + " music=" + PClockService.chimeMusicActive + " stopped=" + PClockService.isMusicStopped(app) + " rep=" + PClockService.chimeRepeat + " alarms=" + alarms().getScheduledAlarms().size() + " exact=" + ClockUtils.canScheduleExactAlarm(app));
		Intent popup = nextStarted(PClockActivityChime.class);
		assertNotNull("the chime popup did not open", popup);
		// 3 o'clock: three cuckoo strikes, one per second, then the next hour
		int strikes = 0;
		while (strikes < 10 && nextAlarm().get(Calendar.MINUTE) == 0 && nextAlarm().get(Calendar.HOUR_OF_DAY) == 15) {
			fireNextAlarm();
			shadowOf(PClockService.shortSoundPool).notifyResourceLoaded(R.raw.c_cuckoo, true);
			assertTrue(shadowOf(PClockService.shortSoundPool).wasResourcePlayed(R.raw.c_cuckoo));
			strikes++;
		}
		assertEquals(3, strikes);
		assertEquals("16:00:00", hm(nextAlarm()));

		// a tap closes the popup and ends the chime
		PClockActivityChime shown = Robolectric.buildActivity(PClockActivityChime.class, popup).setup().get();
		shown.findViewById(R.id.alarmBackground).performClick();
		assertTrue(shown.isFinishing());
		assertFalse(PClockService.chimeBusy);
	}

	/** A tick of the service at that time, as the receiver starts it when the exact alarm fires. */
	private void tickAt(int hour, int minute) {
		setClock(hour, minute, 0);
		service.startCommand(0, startId++);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hubDaysAndHoursStopTheChime() {
		prefs.edit().putString("config_chime_type", "3").commit();
		setClock(9, 59, 30);
		startService();
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0

		// the hub: untick today in the chime days
		PClockConfigChimeMiddle hub = Robolectric.buildActivity(PClockConfigChimeMiddle.class).setup().get();
		((PClockRepeatDay) hub.findPreference("config_chime_repeat_day")).openPicker();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(days).clickOnItem(today);
		System.err.println("DBG dialog=" + days + " checked=" + days.getListView().isItemChecked(today) + " pending=" + ((PClockRepeatDay) hub.findPreference("config_chime_repeat_day")).pending.mask);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(127 & ~(1 << today), prefs.getInt("chime_dow", 127));
		tickAt(10, 0);
		assertNull(shadowOf(PClockService.tts).getLastSpokenText());

		// every day again, but 11 o'clock unticked for today
		prefs.edit().putInt("chime_dow", 127).putInt(PClockService.chimeTodKeys[today], 0xFFFFFF & ~(1 << 11)).commit();
		tickAt(11, 0);
		assertNull(shadowOf(PClockService.tts).getLastSpokenText());
		assertEquals("12:00:00", hm(nextAlarm()));
		tickAt(12, 0);
		assertNotNull("an allowed hour chimes", shadowOf(PClockService.tts).getLastSpokenText());
	}
}
