/*
 * Tests that the service speaks the time on a screen-on broadcast or a shake of the registered
 * accelerometer, unless the current hour is excluded in both day masks. setUp clears the service's
 * static state and writes preferences so that only these two triggers are live. spoken() runs one
 * trigger and reads back what was said. A second test walks the message editor from the settings
 * screen back into preferences, then checks that the spoken text carries the new prefix and
 * suffix.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SayTimeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Captured when the test instance is built, before setUp runs, so tearDown can restore it.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();
	private ServiceController<PClockService> service;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		// local time 12:10:30 today, so that no test crosses into another hour
		AppHost.atLocalTime(12, 10, 30);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// The service keeps these in static fields, which outlive a single test, so each is
		// cleared and nothing from an earlier test is reused.
		PClockService.tts = null;
		PClockService.receiversRegistered = false;
		PClockService.sensorManager = null;
		PClockService.screenSpeaking = false;
		// A fake accelerometer is added to the sensor manager so the service has one to listen to;
		// the first test checks that it does.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// Every alarm feature is switched off, so only screen-on and shake can make the service
		// speak during a test.
		prefs.edit().putBoolean("toggle_morning_on", false).putBoolean("toggle_schedule_on", false)
				.putBoolean("toggle_chime_on", false).putBoolean("toggle_middle_on", false)
				.putBoolean("config_tts_screen_on", true).putBoolean("config_tts_shake", true)
				.putString("config_tts_level", "2").commit(); // shake level 1500
	}

	@After
	public void tearDown() {
		// Stopping the service releases whatever it registered; a test that never started it
		// leaves the field null.
		if (service != null) service.destroy();
		TimeZone.setDefault(savedZone);
	}

	/** What the service says within a second of the event; the 10 s speaking window is then let pass. */
	private String spoken(Runnable event) {
		// Clearing first means a null result shows that nothing was spoken for this event, not
		// merely that nothing was spoken earlier.
		shadowOf(PClockService.tts).clearLastSpokenText();
		event.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String text = shadowOf(PClockService.tts).getLastSpokenText();
		// Idling past the window keeps the next event from landing while the service is still in
		// its speaking state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		return text;
	}

	private final Runnable screenOn = () -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

	/** Two accelerometer samples 150 ms apart whose axes sum changes by the given amount. */
	private Runnable shake(float change) {
		return () -> {
			org.robolectric.shadows.ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 0}).build());
			try {
				// The real pause sets the interval between the two samples; the interrupt is
				// rethrown unchecked because Runnable.run cannot throw it.
				Thread.sleep(150);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {change, 0, 0}).build());
		};
	}

	@Test
	public void screenOnAndShakeSpeakTheTimeOutsideExcludedHours() {
		service = AppHost.startService();
		assertTrue("the shake listener is registered",
				shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(service.get(), accelerometer));
		assertNotNull(spoken(screenOn));
		// 150 ms apart: a change of 10 is 667 per the service's scale, under level 1500; 60 is 4000
		assertNull(spoken(shake(10)));
		assertNotNull(spoken(shake(60)));

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Clearing only the current hour's bit, e.g. 0xFFEFFF at hour 12, excludes just this hour;
		// writing both masks keeps the test independent of the weekday.
		prefs.edit().putInt("tts_tod_weekdays", 0xFFFFFF & ~(1 << hour)).putInt("tts_tod_weekend", 0xFFFFFF & ~(1 << hour)).commit();
		assertNull(spoken(screenOn));
		assertNull(spoken(shake(60)));
	}

	@Test
	public void messageEditorResultReachesTheSettingsAndTheSpeech() {
		service = AppHost.startService();
		PClockConfigSayTime screen = Robolectric.buildActivity(PClockConfigSayTime.class).setup().get();
		Preference edit = screen.findPreference("config_tts_time_edit_tts_msg");
		// The click listener is invoked directly, and the editor launch is then read back from the
		// shadow rather than actually opened.
		edit.getOnPreferenceClickListener().onPreferenceClick(edit);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PClockActivityTTSMsg.class.getName(), request.intent.getComponent().getClassName());

		// Robolectric does not run the started activity itself, so the editor is built from the
		// captured request intent.
		PClockActivityTTSMsg editor = Robolectric.buildActivity(PClockActivityTTSMsg.class, request.intent).setup().get();
		((EditText) editor.findViewById(R.id.editTextTTSPreMsg)).setText("Now it is");
		((EditText) editor.findViewById(R.id.editTextTTSPostMsg)).setText("sharp");
		editor.findViewById(R.id.buttonOK).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		// The editor's result is delivered by hand; the settings screen then stores the two texts
		// in preferences.
		shadowOf(screen).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("Now it is", prefs.getString("config_tts_time_tts_pre_msg", null));
		assertEquals("sharp", prefs.getString("config_tts_time_tts_post_msg", null));
		String said = spoken(screenOn);
		// Only the prefix and suffix are checked; the time spoken between them is not.
		assertTrue(said, said.startsWith("Now it is") && said.endsWith("sharp"));
	}
}
