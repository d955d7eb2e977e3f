/*
 * Robolectric tests that place clock widgets on a simulated home screen, then check the pixels
 * they draw, the preferences they change and the alarm the app schedules. The Host shadow passes
 * provider-wide updates to every placed widget id, so each widget's drawn view can be read back
 * with getViewFor. Before each test the running-task list is set so its top activity is a launcher
 * component. The add helper places an analog widget, checks that its provider started the expected
 * service and runs that service by hand, since that service is what draws the face.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * NATIVE graphics mode makes bitmaps really render, so pixel colours can be compared. The Config
 * line puts Host in place of the stock AppWidgetManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

	/** The home screen: an update sent for a provider reaches each of its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Passes on every id placed for this provider. If none is placed, the array is empty
			// and nothing is drawn.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ShadowAppWidgetManager host;

	@Before
	public void homeScreenInFront() {
		// A one-entry task list whose top activity is the launcher, so the code under test sees
		// the home screen in front.
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
		// Because of the Config line, this shadow is a Host instance.
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	private static Bitmap face(View widget, int id) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
	}

	private int boardColour(int board) {
		// Samples point (10,65) of the board image. On the 131-pixel face that point is at
		// mid-height near the left rim, where no hand is drawn, so it gives the board's own
		// colour.
		return BitmapFactory.decodeResource(app.getResources(), ClockResources.boardImageIds[board]).getPixel(10, 65);
	}

	/** The host adds the widget; the system then runs the service its provider started. */
	private ServiceController<?> add(Class<? extends android.appwidget.AppWidgetProvider> provider, Class<? extends android.app.Service> service, int[] id) {
		// The id is handed back through the one-slot array, because the method already returns the
		// controller.
		id[0] = host.createWidget(provider, R.layout.pclock_widget);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		// Cleared so that a later add sees only the intent its own provider starts.
		shadowOf(app).clearStartedServices();
		// Runs create and then startCommand with flags 0 and start id 1, using the provider's own
		// intent.
		return Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	@Test
	public void addingAnalogWidgetStartsItsServiceWhichDrawsTheClock() {
		// Both keys set to "0" hold the board fixed, so boardColour(0) is the expected rim colour.
		prefs.edit().putString("config_board", "0").putString("config_board_change", "0").commit();
		Class<?>[][] pairs = {{PClockWidget1x1.class, PClockWidgetService1x1.class},
				{PClockWidget2x1.class, PClockWidgetService2x1.class}, {PClockWidget2x2.class, PClockWidgetService2x2.class}};
		for (Class<?>[] pair : pairs) {
			int[] id = new int[1];
			@SuppressWarnings("unchecked")
			ServiceController<?> svc = add((Class) pair[0], (Class) pair[1], id);
			Bitmap face = face(host.getViewFor(id[0]), R.id.imageview);
			// The width is 131, so (65,65) is the centre of the face.
			assertEquals(131, face.getWidth());
			// board at the rim, hands over it at the centre
			assertEquals(pair[1].getSimpleName(), boardColour(0), face.getPixel(10, 65));
			assertNotEquals(pair[1].getSimpleName(), boardColour(0), face.getPixel(65, 65));
			// Each service is destroyed before the next pair is placed.
			svc.destroy();
		}
	}

	@Test
	public void controlWidgetToggleFlipsItsSettingRedrawsItsLabelAndMovesTheNextAlarm() {
		TimeZone savedZone = TimeZone.getDefault();
		// Allows exact alarms, so the service can schedule the alarm read below.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// At 10:30:00 the next full hour is 11:00.
		AppHost.atLocalTime(10, 30, 0);
		// All four toggles start off, so the click must turn the chime from false to true.
		prefs.edit().putBoolean("toggle_morning_on", false).putBoolean("toggle_schedule_on", false)
				.putBoolean("toggle_chime_on", false).putBoolean("toggle_middle_on", false).commit();
		ServiceController<PClockService> service = AppHost.startService();
		int id = host.createWidget(PClockWidgetControl.class, R.layout.pclock_widget_control);
		int other = host.createWidget(PClockWidgetControl3x2.class, R.layout.pclock_widget_control3x2);
		// Both control widgets are captured before the click, to show that the one not clicked is
		// redrawn too.
		Bitmap before = face(host.getViewFor(id), R.id.imageViewToggleChime);
		Bitmap otherBefore = face(host.getViewFor(other), R.id.imageViewToggleChime);

		host.getViewFor(id).findViewById(R.id.imageViewToggleChime).performClick();
		// Runs the work the click posted to the main looper before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(prefs.getBoolean("toggle_chime_on", false));
		assertTrue(PClockService.chimeOn);
		assertFalse(before.sameAs(face(host.getViewFor(id), R.id.imageViewToggleChime)));
		assertFalse(otherBefore.sameAs(face(host.getViewFor(other), R.id.imageViewToggleChime)));
		// the service's next exact alarm is now the 11:00 chime
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
		// 11 × 60 = 660 minutes, and the alarm's hour × 60 + minute must give the same 660.
		assertEquals(11 * 60, next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
		service.destroy();
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void settingsChangeReachesAnalogAndDigitalWidgets() {
		prefs.edit().putString("config_board", "0").putString("config_board_change", "0").commit();
		int[] analog = new int[1];
		ServiceController<?> svc = add(PClockWidget2x2.class, PClockWidgetService2x2.class, analog);
		int digital = host.createWidget(PClockWidgetDigital.class, R.layout.pclock_widget_digital);
		Bitmap digitalBefore = face(host.getViewFor(digital), R.id.imageViewDigital);

		// setup() takes the settings activity through create, start and resume, so its preferences
		// and listeners exist.
		PClockConfigWidget screen = Robolectric.buildActivity(PClockConfigWidget.class).setup().get();
		choose((ListPreference) screen.findPreference("config_board"), "5");
		choose((ListPreference) screen.findPreference("key_digital_clock_text_font"), "6");
		shadowOf(Looper.getMainLooper()).idle();

		// The rim pixel now has to match board 5's image instead of board 0's.
		assertEquals(boardColour(5), face(host.getViewFor(analog[0]), R.id.imageview).getPixel(10, 65));
		assertFalse(digitalBefore.sameAs(face(host.getViewFor(digital), R.id.imageViewDigital)));
		svc.destroy();
	}

	/** What the list dialog does when an entry is picked. */
	private static void choose(ListPreference pref, String value) {
		// If the listener returns false, the value is not stored.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value))
			pref.setValue(value);
	}
}
