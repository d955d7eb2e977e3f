/*
 * Gives the tests one way to drive the app in Robolectric: the wall clock is moved by swapping the
 * default time zone, never the system time, so code that reads Calendar sees the wanted hour.
 * startService builds the service and completes the speech engine's start. fireNextAlarm takes the
 * exact alarm the service left, moves the zone past it, fires it and runs the service start that
 * the receiver asks for. A fake media provider and a helper that answers the photo chooser serve
 * the photo settings. The default zone is global, so the test classes save it and put it back
 * after each test.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Setup the tests share: the local clock, the service started as the app does, and its next exact alarm. */
final class AppHost {
	private AppHost() {
	}

	/** The code reads the wall clock through Calendar; a zone offset sets what it reads: hour:minute:second today. */
	static void atLocalTime(int hour, int minute, int second) {
		long now = System.currentTimeMillis();
		long target = (hour * 3600L + minute * 60L + second) * 1000L;
		// Works the offset out in milliseconds: target is the wanted time of day and now %
		// 86400000 the UTC time of day. The double modulo keeps their difference between 0 and one
		// day even when it is negative. Above 12 hours a day is taken off, so the offset stays
		// within ±12 hours and the local date is the UTC date or a day next to it. Example: at
		// 20:00 UTC, 12:10:30 gives 58230000, then -28170000 ms (−7:49:30).
		long offset = ((target - now % 86400000L) % 86400000L + 86400000L) % 86400000L;
		if (offset > 43200000L) offset -= 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	/** Starts the service as the app does; the speech engine reports ready, which runs the first tick. */
	static ServiceController<PClockService> startService() {
		ServiceController<PClockService> service = Robolectric.buildService(PClockService.class).create().startCommand(0, 1);
		// Robolectric's engine does not call back by itself; reporting SUCCESS is what lets the
		// service begin, and one second of looper time runs what that posts.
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
		// Adds the distance to the alarm plus lateMs to the zone offset, so Calendar reads the
		// alarm time plus lateMs while the absolute clock stays put; the int cast limits this to
		// gaps under about 24 days.
		int offset = TimeZone.getDefault().getOffset(now) + (int) (alarm.getTriggerAtMs() + lateMs - now);
		TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
		// Firing delivers the alarm's broadcast; the idle lets the receiver run and request the
		// service start that is checked below.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver did not start the service", started);
		assertEquals(PClockService.class.getName(), started.getComponent().getClassName());
		// With null a new service is built from the receiver's own intent; otherwise the given
		// instance takes one more start.
		if (service == null) service = Robolectric.buildService(PClockService.class, started).create();
		// startId must rise from call to call as Android's does; callers pass 2 and up, after the
		// first start's 1.
		service.startCommand(0, startId);
		shadowOf(Looper.getMainLooper()).idle();
		return alarm.getTriggerAtMs();
	}

	/** Serves the media store ("content://media/..."): a gallery image or a sound list, as Media answers. */
	static void mediaStore() {
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	/**
	 * Rows 1 to 3 for a list, or the one row of an item's Uri. Its _data is /sdcard/ID.jpg, every other
	 * column reads its name and the ID.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(columns);
			int first = 1, last = 3;
			// A numeric last segment selects one item: ".../media/7" gives the single row 7, and
			// any other Uri gives rows 1 to 3.
			if (uri.getLastPathSegment().matches("[0-9]+")) first = last = Integer.parseInt(uri.getLastPathSegment());
			for (int id = first; id <= last; id++) {
				Object[] row = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) {
					// Example for row 7: _id is 7, _data is "/sdcard/7.jpg", and a column named
					// "title" reads "title7".
					row[c] = columns[c].equals("_id") ? id : columns[c].equals("_data") ? "/sdcard/" + id + ".jpg" : columns[c] + id;
				}
				rows.addRow(row);
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Presses a button of the photo chooser that shows (gallery: BUTTON_POSITIVE, camera: BUTTON_NEGATIVE);
	 * the app it opens answers with result and data. Returns the intent that opened it.
	 */
	static Intent answerPhotoChooser(Activity screen, int button, int result, Intent data) {
		// Clicks the chooser's button and lets the click run, then takes the activity request it
		// made and hands result and data back to the screen as that request's result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, result, data);
		return request.intent;
	}
}
