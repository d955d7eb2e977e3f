/*
 * Drives the launcher activity PClockLite under Robolectric: the clock, date and next-event lines,
 * the menu buttons and toggles that start screens or write preferences, the quit, first-run
 * recommendation and rating dialogs, the menu editor and the calendar. Each test builds the
 * activity through start(), which drains every activity its first resume launched. After that,
 * nextStarted() returns only what the test's own clicks started. All tests share the default
 * SharedPreferences and the JVM-wide time zone and locale, and restore() puts the zone and locale
 * back after each test.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics and a fixed 400x720 dp screen give views real positions and sizes, which the
 * drag gesture's row coordinates and the calendar grid's children depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Captured when the test instance is created, before AppHost.atLocalTime can change the
	 * default zone, so restore() can undo that change.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();
	private final Locale savedLocale = Locale.getDefault();

	@After
	public void restore() {
		TimeZone.setDefault(savedZone);
		Locale.setDefault(savedLocale);
	}

	/** Starts the launcher screen and drops what its first resume started (service, recommendations). */
	private PClockLite start() {
		// setup() runs create, start and resume. Idling the main looper afterwards runs the work
		// those callbacks posted.
		PClockLite lite = Robolectric.buildActivity(PClockLite.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The loop body is empty because getNextStartedActivity removes each intent as it returns
		// it, so the loop stops once the queue is empty.
		while (shadowOf(app).getNextStartedActivity() != null) { }
		return lite;
	}

	/**
	 * Returns and removes the oldest activity intent started from the application, or null when
	 * none is left.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void mainScreenShowsClockDateNextEventsAndTicks() throws Exception {
		// Fixes the local clock at 10:58:30 so that the hour and minute text is predictable; the
		// seconds still advance.
		AppHost.atLocalTime(10, 58, 30);
		// Time format "2" is checked below to render "10:58" with the AM/PM label hidden.
		// Switching the morning alarm on makes the morning line show a time.
		prefs.edit().putString("config_timeformat_type", "2").putBoolean("toggle_morning_on", true).commit();
		PClockLite lite = start();
		// The date line uses the default locale's full date format.
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()),
				((TextView) lite.findViewById(R.id.textViewTodayInfo)).getText().toString());
		// The morning line must match exactly what PClockService.formatTime produces for the next
		// morning alarm time.
		assertEquals(PClockService.formatTime(lite, PClockService.nextMorningTime(), 0),
				((TextView) lite.findViewById(R.id.textViewMorning)).getText().toString());
		assertTrue(((TextView) lite.findViewById(R.id.textViewChime)).getText().length() > 0);
		// a tap on the remaining time shows the memo instead
		TextView name = (TextView) lite.findViewById(R.id.textViewMorningName);
		// The "»" marker is present while the name line shows the remaining time; a click swaps it
		// for the memo text.
		assertTrue(name.getText().toString().contains("»"));
		name.performClick();
		assertEquals(app.getString(R.string.str_memo), name.getText().toString());

		// refreshTime is static and takes the activity, so calling it directly updates the hour
		// and minute text without waiting for a tick.
		PClockLite.refreshTime(lite);
		assertEquals("10:58", ((TextView) lite.findViewById(R.id.textViewHourMin)).getText().toString());
		assertEquals(View.INVISIBLE, lite.findViewById(R.id.textViewAmPm).getVisibility());

		// the ticker refreshes the seconds through UpdateHandler
		TextView sec = (TextView) lite.findViewById(R.id.textViewSec);
		// Blanking the seconds means a two-digit value afterwards can only come from the ticker.
		// Sleeping 1.2 s in real time lets more than a second pass before idling runs the posted
		// update.
		sec.setText("--");
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sec.getText().toString().matches("\\d\\d"));

		// Korean UI: the date line carries the lunar date
		prefs.edit().putString("config_language_type", "2").commit();
		// refreshDate rebuilds the date line at once with the new language.
		PClockLite.refreshDate(lite);
		String date = ((TextView) lite.findViewById(R.id.textViewTodayInfo)).getText().toString();
		Calendar now = Calendar.getInstance();
		// Computes today's lunar date, with the month converted to 1-based, so the test can
		// compare it with the end of the date line; the first assert argument shows the whole line
		// on failure.
		LunarCalendar.convertFromSolar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
		assertTrue(date, date.endsWith((LunarCalendar.isLeapMonth ? "음력(윤달) " : "음력 ")
				+ LunarCalendar.lunarMonth + "월 " + LunarCalendar.lunarDay + "일"));
	}

	@Test
	public void menuButtonsOpenTheirScreensTogglesWritePrefsLongPressRecolours() {
		PClockLite lite = start();
		// ids and screens are parallel arrays. The Stopwatch and Timer buttons both open
		// PClockActivityStopwatch; they are told apart by the "key_timer_type" value "1" that the
		// Timer button writes.
		int[] ids = { R.id.EditConfigButton, R.id.TableClockConfigButton, R.id.StopwatchConfigButton,
				R.id.TimerConfigButton, R.id.MorningConfigButton, R.id.ChimeConfigButton, R.id.ScheduleConfigButton,
				R.id.BatteryConfigButton, R.id.SayTimeConfigButton, R.id.WidgetConfigButton, R.id.EtcConfigButton };
		Class<?>[] screens = { PClockDragListActivity.class, PClockActivityTableClockActivity.class,
				PClockActivityStopwatch.class, PClockActivityStopwatch.class, PClockConfigMorning.class,
				PClockConfigChimeMiddle.class, PClockScheduleListActivity.class, PClockConfigBattery.class,
				PClockConfigSayTime.class, PClockConfigWidget.class, PClockConfigETC.class };
		for (int i = 0; i < ids.length; i++) {
			// performClick returns true only when a click listener is attached, so this also
			// checks each button is wired.
			assertTrue(lite.findViewById(ids[i]).performClick());
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
			if (ids[i] == R.id.TimerConfigButton) assertEquals("1", prefs.getString("key_timer_type", ""));
		}

		// keys and toggles are parallel arrays: each toggle writes the preference at the same
		// index.
		String[] keys = { "toggle_morning_on", "toggle_chime_on", "toggle_middle_on", "toggle_schedule_on" };
		int[] toggles = { R.id.toggleMorning, R.id.toggleChime, R.id.toggleMiddle, R.id.toggleSchedule };
		for (int i = 0; i < toggles.length; i++) {
			ToggleButton t = (ToggleButton) lite.findViewById(toggles[i]);
			boolean was = t.isChecked();
			t.performClick();
			// The default passed to getBoolean is the old state, so the assert fails both when the
			// key was written with the old value and when it was not written at all.
			assertEquals(!was, prefs.getBoolean(keys[i], was));
		}
		// with the service running as the app runs it, switching the morning alarm on shows the time left
		ServiceController<PClockService> service = AppHost.startService();
		ToggleButton morning = (ToggleButton) lite.findViewById(R.id.toggleMorning);
		// Switches the toggle off first, so the next click always turns it on whatever the loop
		// above left.
		if (morning.isChecked()) morning.performClick();
		// Resetting first means getTextOfLatestToast can only return a toast from this click.
		ShadowToast.reset();
		morning.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("»"));
		service.destroy();

		// long-press opens the colour picker; OK saves and recolours
		TextView date = (TextView) lite.findViewById(R.id.textViewTodayInfo);
		assertTrue(date.performLongClick());
		// The long-press leaves the picker as the latest dialog. OK with the picker's initial
		// colour is enough to check that the colour is both stored under "color_main_date" and
		// applied to the text.
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.buttonOK).performClick();
		assertEquals(picker.getColor(), prefs.getInt("color_main_date", 0));
		assertEquals(picker.getColor(), date.getCurrentTextColor());
		assertFalse(picker.isShowing());
	}

	@Test
	public void stopwatchOpenedFromItsButtonStartsNoOtherScreen() {
		PClockLite lite = start();
		lite.findViewById(R.id.StopwatchConfigButton).performClick();
		// Builds the stopwatch from the exact intent the button sent, so it gets the same extras
		// as in the app.
		Robolectric.buildActivity(PClockActivityStopwatch.class, nextStarted()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// null means that creating the stopwatch started no further activity.
		assertNull(nextStarted());
		// The ticker is static, so it is stopped here so it does not keep running into later
		// tests.
		PClockActivityStopwatch.ticker.stopTicking();
	}

	@Test
	public void backOpensQuitWhoseOkClosesTheMainScreen() {
		PClockLite lite = start();
		// Back does not finish the main screen itself; it starts PClockQuitActivity.
		lite.onBackPressed();
		Intent quit = nextStarted();
		assertEquals(PClockQuitActivity.class.getName(), quit.getComponent().getClassName());

		// Two quit screens are built from the same intent: Cancel finishes only its own screen,
		// while OK also finishes the main screen.
		PClockQuitActivity cancel = Robolectric.buildActivity(PClockQuitActivity.class, quit).setup().get();
		cancel.findViewById(R.id.buttonCancel).performClick();
		assertTrue(cancel.isFinishing());
		assertFalse(lite.isFinishing());

		PClockQuitActivity ok = Robolectric.buildActivity(PClockQuitActivity.class, quit).setup().get();
		ok.findViewById(R.id.buttonOK).performClick();
		assertTrue(ok.isFinishing());
		assertTrue(lite.isFinishing());
	}

	@Test
	public void firstRunShowsRecommendedSettingsWhoseRowsAct() {
		// On a fresh preference store, the first resume starts the recommendation screen among
		// other activities. The loop skips the others, and fails with a NullPointerException if
		// the queue runs out first.
		Robolectric.buildActivity(PClockLite.class).setup();
		Intent intent;
		do {
			intent = nextStarted();
		} while (!PClockRecommendActivity.class.getName().equals(intent.getComponent().getClassName()));

		PClockRecommendActivity rec = Robolectric.buildActivity(PClockRecommendActivity.class, intent).setup().get();
		rec.findViewById(R.id.textViewBackground).performClick();	// wired by android:onClick
		assertTrue(prefs.getBoolean("key_background_setting", false));
		// getCreatedFromResId tells which drawable resource the button's image was loaded from,
		// here the check mark.
		assertEquals(R.drawable.icon_check, shadowOf(((android.widget.ImageButton)
				rec.findViewById(R.id.imageButtonBackground)).getDrawable()).getCreatedFromResId());
		rec.findViewById(R.id.buttonOK).performClick();
		assertTrue(rec.isFinishing());

		// the second resume does not ask again
		Robolectric.buildActivity(PClockLite.class).setup();
		while ((intent = nextStarted()) != null) {
			assertNotEquals(PClockRecommendActivity.class.getName(), intent.getComponent().getClassName());
		}
	}

	@Test
	public void rateDialogEveryRatingIntervalResumesUntilDone() {
		// With "run" one short of ratingInterval, the resume inside start() reaches the interval
		// and the rate dialog shows.
		prefs.edit().putInt("run", PClockLite.ratingInterval - 1).commit();
		start();
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// stars: store link
		shadowOf(Looper.getMainLooper()).idle();
		// The store link is a VIEW intent whose data is the market URL string resource.
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.str_config_etc_market_url), store.getDataString());

		// One short of twice the interval, the dialog shows again; its neutral button records
		// "rating_done".
		prefs.edit().putInt("run", 2 * PClockLite.ratingInterval - 1).commit();
		start();
		rate = (AlertDialog) ShadowDialog.getLatestDialog();
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();	// done
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("rating_done", false));

		// Clearing the latest dialog makes the null check below prove that, once "rating_done" is
		// set, no dialog appears even at three times the interval.
		ShadowDialog.reset();
		prefs.edit().putInt("run", 3 * PClockLite.ratingInterval - 1).commit();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuEditorDragAndToggleRebuildTheMainMenu() {
		PClockLite lite = start();
		lite.findViewById(R.id.EditConfigButton).performClick();
		PClockDragListActivity editor = Robolectric.buildActivity(PClockDragListActivity.class, nextStarted()).setup().get();
		ListView list = editor.getListView();

		// drag row 0 (Edit menu) by its left edge down to row 3
		float x = 10, y0 = rowCenter(list, 0), y3 = rowCenter(list, 3);
		// One time base is used for the whole gesture. DOWN, MOVE and UP at 0, 50 and 100 ms form
		// a single drag; x = 10 keeps it at the rows' left edge.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y3, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y3, 0));
		// Idling lets the list apply the drop and save the new order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.str_edit_menu), list.getAdapter().getItem(3));
		// Each "key_order_item<position>" holds an item index. After moving item 0 to position 3,
		// position 3 holds 0 and position 0 holds 1, because rows 1 to 3 moved up by one.
		assertEquals(0, prefs.getInt("key_order_item3", -1));
		assertEquals(1, prefs.getInt("key_order_item0", -1));

		// switch off the row now on top (Table clock)
		list.getChildAt(0).findViewById(R.id.ToggleButton01).performClick();
		// The row on top after the drag is Table clock; its switch writes false.
		assertFalse(prefs.getBoolean("key_pclock_table_clock_on", true));

		// applyColors rebuilds the menu from the saved order and switches. With Table clock off,
		// 11 buttons become 10, and the Edit button comes third, after Stopwatch and Timer.
		lite.applyColors();
		LinearLayout menu = (LinearLayout) lite.findViewById(R.id.LinearLayoutMenu);
		assertEquals(10, menu.getChildCount());
		assertEquals(R.id.StopwatchConfigButton, menu.getChildAt(0).getId());
		assertEquals(R.id.TimerConfigButton, menu.getChildAt(1).getId());
		assertEquals(R.id.EditConfigButton, menu.getChildAt(2).getId());
	}

	/**
	 * Returns the vertical centre of a row in list coordinates. Only rows already laid out have
	 * child views, so the row must be on screen.
	 */
	private static float rowCenter(ListView list, int row) {
		View v = list.getChildAt(row);
		return (v.getTop() + v.getBottom()) / 2f;
	}

	@Test
	public void calendarShowsTheMonthFromTheDateLineAndReturnsASelectedDay() {
		PClockLite lite = start();
		lite.findViewById(R.id.textViewTodayInfo).performClick();
		Intent intent = nextStarted();
		Calendar now = Calendar.getInstance();
		// CALENDAR_DOW packs year * 10000 + month * 100 + day with Calendar's 0-based month; for
		// example, 14 January 2026 is 20260014.
		assertEquals(now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + now.get(Calendar.DATE),
				intent.getIntExtra("CALENDAR_DOW", -1));
		Activity view = Robolectric.buildActivity(PClockCalendarActivity.class, intent).setup().get();
		GridView grid = (GridView) view.findViewById(R.id.gridViewCalendar);
		Calendar first = (Calendar) now.clone();
		first.set(Calendar.DATE, 1);
		// The grid has one blank cell per weekday before the 1st, then one cell per day. A 30-day
		// month starting on a Wednesday (DAY_OF_WEEK 4) gives 3 + 30 = 33 cells.
		assertEquals(first.get(Calendar.DAY_OF_WEEK) - 1 + now.getActualMaximum(Calendar.DATE), grid.getCount());

		// picking a day for a lunar schedule, Korean UI: February 2026 starts on a Sunday
		prefs.edit().putString("config_language_type", "2").commit();
		// With the 0-based month, 20260114 means 14 February 2026. CALENDAR_LUNAR shows lunar
		// days, and CALENDAR_SELECT makes a tapped day the activity's result.
		Intent pick = new Intent(app, PClockCalendarActivity.class).putExtra("CALENDAR_LUNAR", true)
				.putExtra("CALENDAR_DOW", 20260114).putExtra("CALENDAR_SELECT", true);
		Activity cal = Robolectric.buildActivity(PClockCalendarActivity.class, pick).setup().get();
		grid = (GridView) cal.findViewById(R.id.gridViewCalendar);
		// February 2026 has no leading blanks, so position 16 is the 17th, the lunar new year.
		View feb17 = grid.getAdapter().getView(16, null, grid);
		assertEquals("1.1", ((TextView) feb17.findViewById(R.id.day_lunar)).getText().toString());	// lunar new year
		// January 2026 starts on a Thursday: its first cell stays empty in a recycled cell that showed Feb 14
		View feb14 = grid.getAdapter().getView(13, null, grid);
		// January 2026 starts on a Thursday, so positions 0 to 3 are blank. Passing the Feb 14
		// cell as convertView checks that a recycled cell's texts and selection mark are cleared.
		cal.findViewById(R.id.buttonPrevMonth).performClick();
		View empty = grid.getAdapter().getView(0, feb14, grid);
		assertEquals("", ((TextView) empty.findViewById(R.id.day_solar)).getText().toString());
		assertEquals("", ((TextView) empty.findViewById(R.id.day_lunar)).getText().toString());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.iv_selected).getVisibility());
		// Goes back to February; idling lets the grid lay out the children that getChildAt needs.
		cal.findViewById(R.id.buttonNextMonth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Position 19 is 20 February, which the result packs with the 0-based month as 20260120.
		grid.performItemClick(grid.getChildAt(19), 19, 0);
		assertTrue(cal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
		assertEquals(20260120, shadowOf(cal).getResultIntent().getIntExtra("CALENDAR_DOW", -1));
	}
}
