package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Setup the tests share: the local clock, the service started as the app does, and its next exact alarm. */
final class AppHost {
	private AppHost() {
	}

	/** The code reads the wall clock through Calendar; a zone offset sets what it reads: hour:minute:second today. */
	static void atLocalTime(int hour, int minute, int second) {
		long now = System.currentTimeMillis();
		long target = (hour * 3600L + minute * 60L + second) * 1000L;
		long offset = ((target - now % 86400000L) % 86400000L + 86400000L) % 86400000L;
		if (offset > 43200000L) offset -= 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	/** Starts the service as the app does; the speech engine reports ready, which runs the first tick. */
	static ServiceController<PClockService> startService() {
		ServiceController<PClockService> service = Robolectric.buildService(PClockService.class).create().startCommand(0, 1);
		shadowOf(PClockService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return service;
	}

	/**
	 * Moves the clock lateMs past the next exact alarm the service set, fires it and runs the service start
	 * the receiver asks for: on the given service, or (null) on a new one. Returns the alarm's time.
	 */
	static long fireNextAlarm(ServiceController<PClockService> service, int startId, long lateMs) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("the service set no alarm", alarm);
		long now = System.currentTimeMillis();
		int offset = TimeZone.getDefault().getOffset(now) + (int) (alarm.getTriggerAtMs() + lateMs - now);
		TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver did not start the service", started);
		assertEquals(PClockService.class.getName(), started.getComponent().getClassName());
		if (service == null) service = Robolectric.buildService(PClockService.class, started).create();
		service.startCommand(0, startId);
		shadowOf(Looper.getMainLooper()).idle();
		return alarm.getTriggerAtMs();
	}
}
