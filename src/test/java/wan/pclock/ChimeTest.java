/*
 * Checks the hourly chime and the interval and extra-minute chimes of PClockService, from the
 * settings screens through the exact alarms to what is played, spoken and shown. The clock is
 * moved by time zone: setClock picks a day once per test and after that changes only the time of
 * day, so the day masks stay aimed at the same day. Each alarm is fired through AppHost with a
 * rising start id, as the receiver's starts are. Some tests call the service's static scheduling
 * methods directly after loadPreferences. Static service state and the zone are reset around every
 * test.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChimeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final TimeZone savedZone = TimeZone.getDefault();
	private ServiceController<PClockService> service;
	private int startId = 2; // the first start is 1

	@Before
	public void setUp() {
		// Each test picks its own date on its first setClock.
		clockSet = false;
		// Grants the overlay and exact-alarm permissions as the shadows report them to the app.
		ShadowSettings.setCanDrawOverlays(true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Static service state outlives a test; clearing it starts each test with no speech
		// engine, no registered receivers and no chime in progress.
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

	/**
	 * Reset in setUp; static only because setClock is static.
	 */
	private static boolean clockSet;

	/** Sets the local time of day; after the first call the date stays where it is. */
	static void setClock(int hour, int minute, int second) {
		if (!clockSet) {
			AppHost.atLocalTime(hour, minute, second);
			clockSet = true;
			return;
		}
		// Keeps the local date and sets the time of day: the raw offset grows by the wanted time
		// of day less the current local one, and floorMod keeps the current one between 0 and a
		// day even for negative sums. Example: at 10:41:00 local, setClock(10, 39, 0) takes 120000
		// ms off the offset. A SimpleTimeZone built here has no daylight time, so its raw offset
		// is its whole offset.
		long now = System.currentTimeMillis();
		long offset = TimeZone.getDefault().getRawOffset();
		offset += (hour * 3600L + minute * 60L + second) * 1000L - Math.floorMod(now + offset, 86400000L);
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Calendar nextAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("the service set no alarm", alarm);
		Calendar c = Calendar.getInstance();
		// Read in the current default zone, like every expected time in these tests.
		c.setTimeInMillis(alarm.triggerAtTime);
		return c;
	}

	/**
	 * Fires 300 ms late and gives each start its own rising id.
	 */
	private void fireNextAlarm() {
		AppHost.fireNextAlarm(service, startId++, 300);
	}

	private static String hm(Calendar c) {
		// Formats as HH:mm:ss in 24-hour time, the form of every expected time here.
		return String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** Finds the next started activity of that class (permission screens may come first). */
	private Intent nextStarted(Class<?> activity) {
		Intent i;
		// Drains the queue of started activities: intents of other classes are consumed and lost
		// on the way, and null means no match was left.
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
		service = AppHost.startService();
		// Cuckoo chime with popup: from 14:58:30 the first alarm is the 15:00 hour.
		assertEquals("15:00:00", hm(nextAlarm()));

		fireNextAlarm();
		Intent popup = nextStarted(PClockActivityChime.class);
		assertNotNull("the chime popup did not open", popup);
		// 3 o'clock: three cuckoo strikes, one per second, then the next hour
		int strikes = 0;
		// Each strike is its own alarm still inside 15:00; the loop fires until the next alarm
		// leaves that minute, and the cap of 10 ends it if it never does.
		while (strikes < 10 && nextAlarm().get(Calendar.MINUTE) == 0 && nextAlarm().get(Calendar.HOUR_OF_DAY) == 15) {
			fireNextAlarm();
			// Robolectric's SoundPool never finishes loading by itself; reporting c_cuckoo as
			// loaded is what lets it be played.
			shadowOf(PClockService.shortSoundPool).notifyResourceLoaded(R.raw.c_cuckoo, true);
			assertTrue(shadowOf(PClockService.shortSoundPool).wasResourcePlayed(R.raw.c_cuckoo));
			strikes++;
		}
		assertEquals(3, strikes);
		// After the last strike the next alarm is the following hour.
		assertEquals("16:00:00", hm(nextAlarm()));

		// a tap closes the popup and ends the chime
		PClockActivityChime shown = Robolectric.buildActivity(PClockActivityChime.class, popup).setup().get();
		// The popup is built from the intent the service started; tapping its background must
		// finish it and clear the static chimeBusy flag.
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
		service = AppHost.startService();
		// Calendar counts Sunday 1 to Saturday 7; adding 5 modulo 7 turns Monday 2 into 0 and
		// Sunday 1 into 6, the index used by the day picker and by chimeTodKeys.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0

		// the hub: untick today in the chime days
		PClockConfigChimeMiddle hub = Robolectric.buildActivity(PClockConfigChimeMiddle.class).setup().get();
		((PClockRepeatDay) hub.findPreference("config_chime_repeat_day")).openPicker();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Clicking today's item toggles it off in the list; the OK button stores the days in
		// chime_dow as seven bits, 127 when all are set.
		shadowOf(days).clickOnItem(today);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(127 & ~(1 << today), prefs.getInt("chime_dow", 127));
		shadowOf(PClockService.tts).clearLastSpokenText();
		// 10:00 on an unticked day must stay silent.
		tickAt(10, 0);
		assertNull(shadowOf(PClockService.tts).getLastSpokenText());

		// every day again, but 11 o'clock unticked for today
		prefs.edit().putInt("chime_dow", 127).putInt(PClockService.chimeTodKeys[today], 0xFFFFFF & ~(1 << 11)).commit();
		// Every day again, but today's hour mask has bit 11 cleared, so 11:00 is the one silent
		// hour.
		tickAt(11, 0);
		assertNull(shadowOf(PClockService.tts).getLastSpokenText());
		// The alarm after the silent 11:00 tick is 12:00.
		assertEquals("12:00:00", hm(nextAlarm()));
		tickAt(12, 0);
		assertNotNull("an allowed hour chimes", shadowOf(PClockService.tts).getLastSpokenText());
	}

	@Test
	public void hubPhotoFromTheGalleryAfterACancelledCameraIsSaved() {
		// The fake media store answers the gallery Uri below with /sdcard/7.jpg.
		AppHost.mediaStore();
		PClockConfigChimeMiddle hub = Robolectric.buildActivity(PClockConfigChimeMiddle.class).setup().get();
		Preference photo = hub.findPreference("key_alarm_photo");
		photo.getOnPreferenceClickListener().onPreferenceClick(photo);
		// The camera is cancelled first; the chooser must still work afterwards, and gallery image
		// 7 is saved as CHIME_PHOTO through its _data path.
		AppHost.answerPhotoChooser(hub, DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_CANCELED, null);
		photo.getOnPreferenceClickListener().onPreferenceClick(photo);
		AppHost.answerPhotoChooser(hub, DialogInterface.BUTTON_POSITIVE, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("/sdcard/7.jpg", prefs.getString("CHIME_PHOTO", null));
	}

	private String lastSpoken() {
		return shadowOf(PClockService.tts).getLastSpokenText();
	}

	@Test
	public void intervalAndExtraMinuteChimesPlayAtTheirMinutes() {
		prefs.edit().putBoolean("toggle_chime_on", false).putBoolean("toggle_middle_on", true)
				.putString("config_interval_setting", "3") // every 15 minutes
				.putString("config_interval_type", "0").putString("config_interval_tts_pre_msg", "interval").commit();
		// From 10:07:30 the next quarter is 10:15.
		setClock(10, 7, 30);
		service = AppHost.startService();
		assertEquals("10:15:00", hm(nextAlarm()));
		shadowOf(PClockService.tts).clearLastSpokenText();
		fireNextAlarm();
		// String.valueOf turns a missing text into "null", so the check fails with that message
		// instead of throwing.
		assertTrue(String.valueOf(lastSpoken()), String.valueOf(lastSpoken()).contains("interval"));
		// Eleven seconds of looper time pass before the next alarm is read, which must then be the
		// following quarter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("10:30:00", hm(nextAlarm()));

		// interval off; extra minute slot 3 set to :40 with its own text
		prefs.edit().putString("config_interval_setting", "0").putBoolean("config_middle_on5", false)
				.putBoolean("config_middle_on3", true).putInt("config_middle_min3", 40)
				.putString("config_middle_type", "2").putString("config_middle_tts3", "forty").commit();
		// The idle lets preference listeners run; scheduleNext is then called directly so the new
		// settings pick the next alarm without a tick.
		shadowOf(Looper.getMainLooper()).idle();
		PClockService.scheduleNext(app);
		assertEquals("10:40:00", hm(nextAlarm()));
		fireNextAlarm();
		assertEquals("forty", lastSpoken());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// With the interval off only :40 remains, so after 10:40 comes 11:40.
		assertEquals("11:40:00", hm(nextAlarm()));
	}

	private static String at(Calendar c) {
		// A missing time stays null, so it compares as null.
		return c == null ? null : hm(c);
	}

	@Test
	public void nextIntervalAndNextChimeRules() {
		int today;
		setClock(10, 41, 0);
		today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		SharedPreferences.Editor e = prefs.edit().putBoolean("toggle_middle_on", true).putString("config_interval_setting", "4"); // 20 min
		// All 24 hour bits set for every day, so only the rules under test remove hours.
		for (String key : PClockService.chimeTodKeys) e.putInt(key, 0xFFFFFF);
		e.commit();
		// The next-time methods read the values loaded here, not the preferences, so each change
		// below is followed by loadPreferences.
		PClockService.loadPreferences(app);
		// no :60 and no :00 (that is the hourly chime); the step restarts in the next hour
		assertEquals("11:20:00", at(PClockService.nextMiddleTime(false)));
		setClock(10, 39, 0);
		// At 10:39 the step :40 is still ahead, and the next hourly chime is 11:00.
		assertEquals("10:40:00", at(PClockService.nextMiddleTime(false)));
		assertEquals("11:00:00", at(PClockService.nextChimeTime()));

		// 11 o'clock off today: both skip to 12
		prefs.edit().putInt(PClockService.chimeTodKeys[today], 0xFFFFFF & ~(1 << 11)).commit();
		PClockService.loadPreferences(app);
		setClock(10, 41, 0);
		// With 11 off, the 20-minute series resumes at 12:20 and the hourly chime comes at 12:00.
		assertEquals("12:20:00", at(PClockService.nextMiddleTime(false)));
		assertEquals("12:00:00", at(PClockService.nextChimeTime()));

		// extra minutes 15 and 45: the nearest one after this minute, then the next hour's first
		prefs.edit().putString("config_interval_setting", "0").putBoolean("config_middle_on5", false)
				.putBoolean("config_middle_on2", true).putBoolean("config_middle_on8", true).commit();
		PClockService.loadPreferences(app);
		setClock(10, 15, 0);
		// At 10:15 the slot :15 does not count again, so the next is :45: the search starts after
		// the current minute.
		assertEquals("10:45:00", at(PClockService.nextMiddleTime(false)));
		setClock(10, 46, 0);
		// After :45 the next would be 11:15, but hour 11 is still off, so it is 12:15.
		assertEquals("12:15:00", at(PClockService.nextMiddleTime(false)));

		// today not a chime day: the next chime is tomorrow's first hour
		prefs.edit().putInt("chime_dow", 127 & ~(1 << today)).commit();
		PClockService.loadPreferences(app);
		Calendar next = PClockService.nextChimeTime();
		// Tomorrow's first hour is midnight; the weekday index then checks that it falls on the
		// next day.
		assertEquals("00:00:00", at(next));
		assertEquals((today + 1) % 7, (next.get(Calendar.DAY_OF_WEEK) + 5) % 7);
	}

	@Test
	public void extraMinuteTooLongForAnIntShowsTheHelp() {
		service = AppHost.startService();
		PClockConfigChimeMiddle hub = Robolectric.buildActivity(PClockConfigChimeMiddle.class).setup().get();
		Preference link = hub.findPreference("config_middle_setting");
		link.getOnPreferenceClickListener().onPreferenceClick(link);
		PClockConfigMiddle middle = Robolectric.buildActivity(PClockConfigMiddle.class, nextStarted(PClockConfigMiddle.class)).setup().get();

		// switch slot 0 on and type a minute that does not fit in an int
		CheckBoxPreference slot = (CheckBoxPreference) middle.findPreference("config_middle_on0");
		// The listener is called by hand, and the box is ticked only when it accepts, as the
		// preference itself would do; the minute dialog it opens is filled in next.
		if (slot.getOnPreferenceChangeListener().onPreferenceChange(slot, true)) slot.setChecked(true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("99999999999");
		// 99999999999 is beyond Integer.MAX_VALUE, 2147483647, so reading it as an int must fail
		// and show the help toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(middle.getString(R.string.str_config_interval_time_input_help), ShadowToast.getTextOfLatestToast());
		// The stored minute stays absent or 5, so the bad input was not saved.
		assertEquals(5, prefs.getInt("config_middle_min0", 5));
	}
}
