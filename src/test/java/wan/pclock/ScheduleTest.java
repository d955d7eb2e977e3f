/*
 * Robolectric tests of schedule alarms that drive the schedule list, the alarm editor, the
 * multi-delete screen, the common options, the ringing screen and the memo inputs much as a user
 * would, then check what lands in AlarmStore and SharedPreferences. Alarms are seeded straight
 * into AlarmStore's parallel lists. Dates are packed as year*10000 + zero-based month*100 + day,
 * the form pack() builds. Robolectric starts no activity by itself, so each test builds the
 * started screen from the captured intent and hands its result back with receiveResult. Tests that
 * need a given day move the default time zone, which tearDown restores along with the locale.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

/** Schedule alarms: the list, the editor, multi-delete, common options, ringing, memo input, next dates. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	Context context;
	SharedPreferences prefs;
	/**
	 * Zone and locale are saved per test because some tests replace these JVM-wide defaults:
	 * atNearestDay the zone, the lunar case the locale.
	 */
	TimeZone zone;
	Locale locale;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		// These service statics survive between tests and are cleared so nothing left by an
		// earlier test is reused.
		PClockService.alarmStore = null;
		PClockService.tts = null;
		PClockService.receiversRegistered = false;
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	/** Saves alarms as the list would: time, type, dow and memo; the rest stays at the editor's defaults. */
	void seed(int[] times, String[] memos) {
		// Loading first makes the new alarms append to whatever is already stored. Every parallel
		// list gets exactly one entry per alarm, so index i names the same alarm in all of them.
		AlarmStore store = new AlarmStore(context);
		store.load();
		for (int i = 0; i < times.length; i++) {
			AlarmSettings a = new AlarmSettings();
			store.enabledList.add(true);
			store.timeList.add(times[i]);
			store.typeList.add(1);
			store.dowList.add(127);
			store.intervalDayList.add(0);
			store.memoList.add(memos[i]);
			store.soundList.add(context.getString(R.string.str_config_unset));
			store.volumeList.add(a.volume);
			store.vibrationList.add(false);
			store.soundOnList.add(false);
			store.ttsList.add(false);
			store.repeatList.add(0);
			store.repeatIntervalList.add(0);
			store.snoozeList.add(true);
			store.snoozeIntervalList.add(a.snoozeInterval);
			store.snoozeRepeatList.add(a.snoozeRepeat);
			store.lenList.add(5);
			store.lenSecList.add(a.lenSec);
			store.mathList.add(0);
			store.shakingList.add(0);
			store.photoList.add(context.getString(R.string.str_config_unset));
		}
		store.save();
	}

	PClockScheduleListActivity openList() {
		return Robolectric.buildActivity(PClockScheduleListActivity.class).setup().get();
	}

	ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list);
	}

	String rowText(Activity list, int position, int id) {
		ListView lv = rows(list);
		// The row is built straight from the adapter, so its text follows the adapter's current
		// order even for rows the ListView has not laid out.
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void clickPopupItem(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The listener is called with the item found in the latest popup's menu, bypassing the
		// popup's display.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	void clickYes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void clickPref(PreferenceActivity screen, String key) {
		Preference p = screen.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** The editor's time picker, answered with h:m. */
	void pickTime(int h, int m) {
		// The cast assumes the most recent dialog is the time picker; any other dialog fails here.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(h, m);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Runs the editor on the list's request, and hands its result back to the list. */
	void returnEditorResult(PClockScheduleListActivity list, ShadowActivity.IntentForResult request,
			PClockConfigSchedule editor) {
		ShadowActivity se = shadowOf(editor);
		assertEquals(Activity.RESULT_OK, se.getResultCode());
		// Robolectric does not pass results between activities, so the editor's RESULT_OK reply is
		// delivered to the list by hand.
		shadowOf(list).receiveResult(request.intent, se.getResultCode(), se.getResultIntent());
	}

	@Test
	public void addedScheduleIsListedAndSurvivesRestart() {
		PClockScheduleListActivity list = openList();
		list.findViewById(R.id.titleAddBar).performClick();
		ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(PClockConfigSchedule.class.getName(), add.intent.getComponent().getClassName());
		// -1 as the index marks a new alarm; the default 0 would make a missing extra read as the
		// first alarm.
		assertEquals(-1, add.intent.getIntExtra("ALARM_INDEX", 0));

		PClockConfigSchedule editor = Robolectric.buildActivity(PClockConfigSchedule.class, add.intent).setup().get();
		// The editor for a new alarm opens its time picker during setup, so it is answered without
		// clicking the time preference first.
		pickTime(7, 30);
		clickPref(editor, "config_schedule_memo");
		ShadowActivity.IntentForResult memoRequest = shadowOf(editor).getNextStartedActivityForResult();
		// Request codes 13 and 14 tell the editor which reply is the memo and which is the picked
		// calendar day.
		assertEquals(13, memoRequest.requestCode);
		PClockVoiceInputActivity memo = Robolectric.buildActivity(PClockVoiceInputActivity.class, memoRequest.intent)
				.setup().get();
		((EditText) memo.findViewById(R.id.editText)).setText("Dentist");
		memo.findViewById(R.id.buttonOK).performClick();
		shadowOf(editor).receiveResult(memoRequest.intent, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
		// Monthly, from a day picked in the calendar: the 15th of next January.
		ListPreference repeat = (ListPreference) editor.findPreference("key_schedule_repeat_setting");
		repeat.getOnPreferenceChangeListener().onPreferenceChange(repeat, "3");
		ShadowActivity.IntentForResult calendar = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(14, calendar.requestCode);
		// Packed with a zero-based month, for year Y this is (Y+1)*10000 + 0*100 + 15, which is
		// always in the future.
		int day = (Calendar.getInstance().get(Calendar.YEAR) + 1) * 10000 + 15;
		shadowOf(editor).receiveResult(calendar.intent, Activity.RESULT_OK, new Intent().putExtra("CALENDAR_DOW", day));
		editor.findViewById(R.id.buttonOK).performClick();
		returnEditorResult(list, add, editor);

		assertEquals(1, rows(list).getAdapter().getCount());
		assertEquals("Dentist", rowText(list, 0, R.id.textMemo));

		// A second list reads the alarm back from storage, not from the first list's memory.
		PClockScheduleListActivity again = openList();
		assertEquals(1, rows(again).getAdapter().getCount());
		assertEquals("Dentist", rowText(again, 0, R.id.textMemo));
		AlarmStore saved = new AlarmStore(context);
		saved.load();
		// Time is stored as HHMM, so 7:30 reads 730.
		assertEquals(730, saved.getTime(0));
		assertEquals(3, saved.getRepeatType(0));
		assertEquals(day, saved.getDate(0));
	}

	@Test
	public void editSortAndSwitchFromTheList() {
		// local time 9:30:30 today: 10:00 comes round before 9:00
		AppHost.atLocalTime(9, 30, 30);
		seed(new int[] {800, 900}, new String[] {"a", "b"});
		PClockScheduleListActivity list = openList();

		// Edit by tapping the first row: 8:00 becomes 10:00 and moves behind 9:00.
		ListView lv = rows(list);
		// Clicking a freshly built row runs the row's own handler, which opens the editor with
		// request code 2 and the row's time.
		lv.getAdapter().getView(0, null, lv).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(2, edit.requestCode);
		assertEquals(800, edit.intent.getIntExtra("ALARM_TIME", 0));
		PClockConfigSchedule editor = Robolectric.buildActivity(PClockConfigSchedule.class, edit.intent).setup().get();
		clickPref(editor, "config_schedule_time");
		pickTime(10, 0);
		editor.findViewById(R.id.buttonOK).performClick();
		returnEditorResult(list, edit, editor);
		// Storage is kept in time order, so after the edit 9:00 is index 0 and the edited alarm,
		// still memo a, is index 1.
		AlarmStore store = new AlarmStore(context);
		store.load();
		assertEquals(900, store.getTime(0));
		assertEquals(1000, store.getTime(1));
		assertEquals("a", store.getMemo(1));

		// Switch the 9:00 row off from its toggle.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.toggleSchedule1).performClick();
		// The default true means the assertion fails unless a false was actually written for index
		// 0.
		assertFalse(prefs.getBoolean("ALARM_ON0", true));

		// Sort by remaining time: the daily alarm that comes round first (10:00) leads; by time, 9:00 leads.
		list.findViewById(R.id.ImageViewSort).performClick();
		// At 9:30:30 the 10:00 alarm is 29.5 minutes away and 9:00 about 23.5 hours away, so
		// remaining-time order puts memo a first; the choice is saved as SORT_TYPE 1.
		clickPopupItem(R.id.popup_sort_by_remainging_time);
		assertEquals(1, prefs.getInt("SORT_TYPE", 0));
		assertEquals("a", rowText(list, 0, R.id.textMemo));
		list.findViewById(R.id.ImageViewSort).performClick();
		clickPopupItem(R.id.popup_sort_by_time);
		assertEquals("b", rowText(list, 0, R.id.textMemo));
	}

	@Test
	public void afterASortTheSwitchActsOnItsOwnAlarmAndTheServiceFollows() {
		AppHost.atLocalTime(12, 10, 30);
		// Only the schedule feature is on, so the next alarm the service sets can only be a
		// schedule.
		prefs.edit().putBoolean("toggle_morning_on", false).putBoolean("toggle_chime_on", false)
				.putBoolean("toggle_middle_on", false).putBoolean("toggle_schedule_on", true).commit();
		seed(new int[] {900, 1220}, new String[] {"Take vitamins", "Call mom"});
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		AppHost.startService();
		PClockScheduleListActivity list = openList();
		// At 12:10:30 the 12:20 alarm is under ten minutes away and 9:00 is tomorrow, so the
		// remaining-time sort moves Take vitamins to row 1.
		list.findViewById(R.id.ImageViewSort).performClick();
		clickPopupItem(R.id.popup_sort_by_remainging_time);
		assertEquals("Take vitamins", rowText(list, 1, R.id.textMemo));
		ListView lv = rows(list);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.toggleSchedule1).performClick();

		// Storage now follows the displayed order: Call mom is index 0 and still on. The switch in
		// row 1 turned off its own alarm, Take vitamins, not whatever was stored at index 1 before
		// the sort.
		AlarmStore saved = new AlarmStore(context);
		saved.load();
		assertEquals("Call mom", saved.getMemo(0));
		assertTrue(saved.isEnabled(0));
		assertFalse(saved.isEnabled(1));
		Calendar next = Calendar.getInstance();
		// The service's pending exact alarm, read back as HH*100+MM, is the enabled 12:20 alarm.
		next.setTimeInMillis(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(1220, next.get(Calendar.HOUR_OF_DAY) * 100 + next.get(Calendar.MINUTE));
	}

	@Test
	public void switchingAPastOneShotOnMovesItToItsNextDate() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		seed(new int[] {1200}, new String[] {"a"});
		AlarmStore store = new AlarmStore(context);
		store.load();
		// The alarm becomes a switched-off one-shot (type 0) dated yesterday, so its stored date
		// is already past.
		store.enabledList.set(0, false);
		store.typeList.set(0, 0);
		store.dowList.set(0, pack(yesterday));
		store.save();
		PClockScheduleListActivity list = openList();
		ListView lv = rows(list);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.toggleSchedule1).performClick();
		// Switching it on stores a date later than yesterday under ALARM_DOW0, and the toast shows
		// the remaining time to that date at 12:00.
		assertTrue(prefs.getBoolean("ALARM_ON0", false));
		int next = prefs.getInt("ALARM_DOW0", 0);
		assertTrue(next > pack(yesterday));
		assertEquals(ClockUtils.formatRemainingForTime(context, 1200, 0, next, 0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteOneThenResetFromTheList() {
		seed(new int[] {800, 900}, new String[] {"a", "b"});
		final PClockScheduleListActivity list = openList();
		final View row = rows(list).getAdapter().getView(0, null, rows(list));
		// RoboMenuItem gives no menu info by itself, so the override supplies one pointing at
		// position 0, the row to delete.
		list.onContextItemSelected(new RoboMenuItem(R.id.context_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		clickYes();
		assertEquals(1, rows(list).getAdapter().getCount());
		assertEquals("b", rowText(list, 0, R.id.textMemo));
		// The stored count drops with the row, and only after the confirmation dialog is answered.
		assertEquals(1, prefs.getInt("ALARM_COUNT", 0));

		list.findViewById(R.id.ImageViewDot).performClick();
		clickPopupItem(R.id.listOptionReset);
		clickYes();
		assertEquals(0, rows(list).getAdapter().getCount());
		// The default -1 tells a stored 0 apart from a missing key after the reset.
		assertEquals(0, prefs.getInt("ALARM_COUNT", -1));
	}

	@Test
	public void multiDeleteRemovesTheTickedRows() {
		seed(new int[] {700, 800, 900}, new String[] {"a", "b", "c"});
		PClockScheduleListActivity list = openList();
		list.findViewById(R.id.ImageViewDot).performClick();
		clickPopupItem(R.id.listOptionDelete);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);

		PClockDelActivity del = Robolectric.buildActivity(PClockDelActivity.class, request.intent).setup().get();
		ListView lv = (ListView) del.findViewById(R.id.list);
		// Rows 0 and 2 are ticked, so a and c go and b is left.
		shadowOf(lv).performItemClick(0);
		shadowOf(lv).performItemClick(2);
		del.findViewById(R.id.imageDel).performClick();
		clickYes();
		ArrayList<Integer> ticked = shadowOf(del).getResultIntent().getIntegerArrayListExtra("DEL_LIST");
		assertEquals(2, ticked.size());

		// The delete screen only returns the ticked indices; the list removes them once the result
		// is handed back.
		shadowOf(list).receiveResult(request.intent, shadowOf(del).getResultCode(), shadowOf(del).getResultIntent());
		assertEquals(1, rows(list).getAdapter().getCount());
		assertEquals("b", rowText(list, 0, R.id.textMemo));
		assertEquals(1, prefs.getInt("ALARM_COUNT", 0));
	}

	@Test
	public void commonOptionsShowTheMessageRowsWhenSpeaking() {
		PClockScheduleListActivity list = openList();
		list.findViewById(R.id.ImageViewDot).performClick();
		clickPopupItem(R.id.listOptionSetting);
		Intent started = shadowOf(list).getNextStartedActivity();
		PClockConfigScheduleCommon common = Robolectric.buildActivity(PClockConfigScheduleCommon.class, started)
				.setup().get();
		assertNull(common.findPreference("config_schedule_edit_tts_msg"));
		CheckBoxPreference speak = (CheckBoxPreference) common.findPreference("config_schedule_type");
		// The change listener is called with true as if the box were ticked; the message-edit
		// preference is absent before and present after.
		speak.getOnPreferenceChangeListener().onPreferenceChange(speak, true);
		assertNotNull(common.findPreference("config_schedule_edit_tts_msg"));
	}

	/** Fires the exact alarm the service set, half a second late, on a new service; returns its HHMM as set. */
	int fireServiceAlarm() {
		Calendar at = Calendar.getInstance(); // the zone before the clock moves
		// The returned trigger time is turned into HH*100+MM, e.g. 12:11 gives 1211.
		at.setTimeInMillis(AppHost.fireNextAlarm(null, 1, 500));
		return at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
	}

	/** Opens the ringing screen from the alarm notification's full-screen intent. */
	ActivityController<PClockActivitySchedule> ringingScreen() throws Exception {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alert = null;
		// The last notification carrying a full-screen intent is taken as the alarm; finding none
		// fails the assertion.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (n.fullScreenIntent != null)
				alert = n;
		assertNotNull(alert);
		// Sending the intent and idling lets the application start the ringing activity, which is
		// then read from the application's started-activity queue.
		alert.fullScreenIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent ring = shadowOf((android.app.Application) context).getNextStartedActivity();
		assertEquals(PClockActivitySchedule.class.getName(), ring.getComponent().getClassName());
		assertEquals("Call mom", ring.getStringExtra("ALARM_MEMO"));
		// A controller is returned rather than the activity, so a caller can walk it through
		// pause, stop and destroy.
		return Robolectric.buildActivity(PClockActivitySchedule.class, ring).setup();
	}

	@Test
	public void ringsAtItsTimeSnoozesAndCloses() throws Exception {
		// local time 12:10:30 today, so that no chime or morning alarm is due at the alarm (12:11)
		// or its snooze (12:22), and no minute's end or midnight is crossed
		AppHost.atLocalTime(12, 10, 30);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MINUTE, 1);
		// Time and date are both taken from one calendar one minute ahead: at 12:11 time is 1211,
		// and today uses the zero-based month that the one-shot type 0 set below expects.
		int time = next.get(Calendar.HOUR_OF_DAY) * 100 + next.get(Calendar.MINUTE);
		int today = next.get(Calendar.YEAR) * 10000 + next.get(Calendar.MONTH) * 100 + next.get(Calendar.DATE);
		seed(new int[] {time}, new String[] {"Call mom"});
		AlarmStore seeded = new AlarmStore(context);
		seeded.load();
		seeded.typeList.set(0, 0);
		seeded.dowList.set(0, today);
		seeded.save();

		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// The keyguard is locked before the alarm fires; the ringing screen is then reached
		// through the notification's full-screen intent.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		AppHost.startService();
		assertEquals(time, fireServiceAlarm());

		ActivityController<PClockActivitySchedule> ringing = ringingScreen();
		PClockActivitySchedule screen = ringing.get();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// The listener the ringing screen registered is kept, so after destroy it can be checked
		// as the same object now listening to nothing.
		PhoneStateListener screenHearsCalls = phone.getListener();
		screen.findViewById(R.id.buttonSnoozeLeft).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(10, PClockService.chimePending);
		ringing.pause().stop().destroy();
		// the closed screen hears calls no more
		assertSame(screenHearsCalls, phone.getListener());
		assertEquals(PhoneStateListener.LISTEN_NONE, phone.getEventFlags());

		// The second fire is the snooze; Close then ends the alert, clears the pending count and
		// switches the one-shot off.
		fireServiceAlarm();
		screen = ringingScreen().get();
		screen.findViewById(R.id.buttonClose).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(0, PClockService.chimePending);
		assertFalse(PClockService.alertMode);
		assertFalse(prefs.getBoolean("ALARM_ON0", true));
	}

	@Test
	public void anAlarmWithSpeakOnSpeaksItsMemoAfterAnotherWithSpeakOffWasEdited() {
		AppHost.atLocalTime(12, 10, 30);
		seed(new int[] {1211, 1300}, new String[] {"Call mom", "Lunch"});
		AlarmStore seeded = new AlarmStore(context);
		seeded.load();
		seeded.ttsList.set(0, true);
		seeded.save();
		prefs.edit().putString("config_schedule_ready", "0").commit();
		// "Lunch", whose Speak is off, was the last one opened in the editor
		PClockScheduleListActivity list = openList();
		ListView lv = rows(list);
		// Lunch's editor is only opened, never confirmed, so only what the editor does on setup
		// can affect the later ring.
		lv.getAdapter().getView(1, null, lv).performClick();
		Robolectric.buildActivity(PClockConfigSchedule.class, shadowOf(list).getNextStartedActivityForResult().intent).setup();

		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		ServiceController<PClockService> service = AppHost.startService();
		AppHost.fireNextAlarm(service, 2, 500);
		// The spoken memo belongs to the 12:11 alarm with Speak on, so that alarm's own setting
		// decides the speech, not the last one the editor showed.
		assertEquals("Call mom", shadowOf(PClockService.tts).getLastSpokenText());
		service.destroy();
	}

	@Test
	public void memoInputRecognisesSpeechAndReturnsTheText() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "recognizer";
		recognizer.activityInfo.name = "Recognizer";
		// Registering a handler that resolves for speech recognition makes the voice button start
		// recognition; the handler itself never runs.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		Intent start = new Intent(context, PClockVoiceInputActivity.class);
		start.putExtra("MEMO_TEXT", "Memo");
		start.putExtra("MEMO_EDIT", "old");
		PClockVoiceInputActivity input = Robolectric.buildActivity(PClockVoiceInputActivity.class, start).setup().get();
		input.findViewById(R.id.imageButtonTextVoice).performClick();
		ShadowActivity.IntentForResult speech = shadowOf(input).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		Intent heard = new Intent();
		ArrayList<String> results = new ArrayList<String>();
		results.add("buy milk");
		heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results);
		// The recognised result replaces the old text as the memo returned by OK.
		shadowOf(input).receiveResult(speech.intent, Activity.RESULT_OK, heard);
		input.findViewById(R.id.buttonOK).performClick();
		assertEquals("buy milk", shadowOf(input).getResultIntent().getStringExtra("MEMO_TEXT"));
	}

	@Test
	public void memoInputScreenReturnsTypedText() {
		Intent start = new Intent(context, PClockMemoInputActivity.class);
		start.putExtra("MEMO_TEXT", "Memo");
		start.putExtra("MEMO_EDIT", "old");
		PClockMemoInputActivity input = Robolectric.buildActivity(PClockMemoInputActivity.class, start).setup().get();
		EditText text = (EditText) input.findViewById(R.id.editText);
		// MEMO_EDIT seeds the text box; MEMO_TEXT carries the typed text back.
		assertEquals("old", text.getText().toString());
		text.setText("new");
		input.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertEquals("new", shadowOf(input).getResultIntent().getStringExtra("MEMO_TEXT"));
	}

	/**
	 * For 15 March of year Y this gives Y*10000 + 215; packed values sort in the same order as the
	 * days they stand for.
	 */
	static int pack(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE);
	}

	@Test
	public void nextDatesOfTheRepeatTypes() {
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR);

		// Monthly on the 31st skips the months that have no 31st.
		int monthly = ClockUtils.computeNextDate(context, 3, (y - 1) * 10000 + 31, 1200, 0, false);
		assertEquals(31, monthly % 100);
		Calendar m = Calendar.getInstance();
		m.set((monthly / 10000), (monthly % 10000) / 100, 1);
		assertEquals(31, m.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertTrue(monthly > pack(now) || monthly == pack(now));

		// Yearly on 29 February lands on the next leap year.
		int yearly = ClockUtils.computeNextDate(context, 4, 2000 * 10000 + 100 + 29, 1200, 0, false);
		assertEquals(129, yearly % 10000);
		assertEquals(0, (yearly / 10000) % 4);
		assertTrue(yearly / 10000 - y <= 4);

		// Last day of the month.
		int last = ClockUtils.computeNextDate(context, 5, (y - 1) * 10000 + 15, 0, 0, false);
		Calendar l = Calendar.getInstance();
		l.set(last / 10000, (last % 10000) / 100, 1);
		assertEquals(l.getActualMaximum(Calendar.DAY_OF_MONTH), last % 100);

		// Every 3 days (interval value 1) from a date 30 days ago: a multiple of 3 days later.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -30);
		// Both ends are set to 12:00 and the difference is rounded, so a daylight-saving hour
		// cannot tip the day count. A result of 30 to 33 days means the next date falls today or
		// within the next 3 days.
		int every = ClockUtils.computeNextDate(context, 6, pack(start), 0, 1, false);
		Calendar e = Calendar.getInstance();
		e.set(every / 10000, (every % 10000) / 100, every % 100, 12, 0, 0);
		start.set(Calendar.HOUR_OF_DAY, 12);
		long days = Math.round((e.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
		assertEquals(0, days % 3);
		assertTrue(days >= 30 && days <= 33);

		// Lunar yearly (Korean): lunar 8/15 (solar 2024-09-17) comes back on the next Chuseok.
		Locale.setDefault(Locale.KOREA);
		int[] chuseok = {20250906, 20260825, 20270815, 20280903, 20290822, 20300812, 20310901, 20320819,
				20330808, 20340827, 20350816};
		// 20240817 has month field 8, the solar date noted above. The table holds later returns in
		// the same packed form. expected is the first entry strictly after today, and it stays 0,
		// failing the test, once the table runs out.
		int lunar = ClockUtils.computeNextDate(context, 7, 20240817, 0, 0, false);
		int expected = 0;
		for (int d : chuseok) {
			if (d > pack(now)) {
				expected = d;
				break;
			}
		}
		assertEquals(expected, lunar);
	}

	/**
	 * Moves the clock whole days, keeping the time of day, to the nearest day that fits. A zone offset
	 * reaches about 24 days, so the case is skipped when no such day lies within reach.
	 */
	static void atNearestDay(Predicate<Calendar> fits) {
		// Days are tried at growing distance, +d before -d, so the nearest fitting day wins and
		// the later one wins a tie; d=0 is simply tested twice.
		for (int d = 0; d <= 24; d++)
			for (int days : new int[] {d, -d}) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, days);
				if (fits.test(c)) {
					long now = System.currentTimeMillis();
					// A SimpleTimeZone offset by whole extra days shifts the local date, keeps the
					// time of day and has no daylight saving. The offset is an int of
					// milliseconds: 24 days is 2,073,600,000, while 25 would pass
					// Integer.MAX_VALUE (2,147,483,647).
					TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getOffset(now) + days * 86400000, "test"));
					return;
				}
			}
		// This is an assumption, not an assertion, so with no such day in reach the test is
		// skipped rather than failed.
		Assume.assumeTrue("no such day within the zone offset's reach", false);
	}

	/** Seeds one alarm on the last day of the month (type 5) at the given time, with its stored date. */
	void seedLastDayOfMonth(int time, int storedDate, boolean on) {
		seed(new int[] {time}, new String[] {"Rent"});
		AlarmStore store = new AlarmStore(context);
		store.load();
		store.typeList.set(0, 5);
		store.dowList.set(0, storedDate);
		store.enabledList.set(0, on);
		store.save();
	}

	@Test
	public void lastDayOfMonthStoredOnThe31stRingsOnTheLastDayOfAShorterMonth() {
		AppHost.atLocalTime(12, 10, 30);
		// A month shorter than 31 days is chosen, so an alarm stored on a 31st must move to an
		// earlier last day.
		atNearestDay(c -> c.getActualMaximum(Calendar.DAY_OF_MONTH) < 31);
		prefs.edit().putBoolean("toggle_morning_on", false).putBoolean("toggle_chime_on", false)
				.putBoolean("toggle_middle_on", false).putBoolean("toggle_schedule_on", true).commit();
		// set on 31 January of last year, at 23:00
		seedLastDayOfMonth(2300, (Calendar.getInstance().get(Calendar.YEAR) - 1) * 10000 + 31, true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		AppHost.startService();

		// Today is not past the month's last day and 23:00 is later than 12:10:30, so the next
		// event is this month's last day at 23:00, to the millisecond.
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.DATE, expected.getActualMaximum(Calendar.DAY_OF_MONTH));
		expected.set(Calendar.HOUR_OF_DAY, 23);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		assertEquals(3, PClockService.nextEventType);
		assertEquals(expected.getTimeInMillis(), PClockService.nextEventTime.getTimeInMillis());
	}

	@Test
	public void lastDayOfMonthSetInFebruaryShowsThisMonthsLastDayWhenSwitchedOn() {
		// 12:10:30 on a day from the 28th to the day before the month's last, so 9:00 has passed today
		AppHost.atLocalTime(12, 10, 30);
		// A day from the 28th to the day before the last leaves the month's last day still ahead.
		atNearestDay(c -> c.get(Calendar.DATE) >= 28 && c.get(Calendar.DATE) < c.getActualMaximum(Calendar.DAY_OF_MONTH));
		// set on 28 February 2023, at 9:00, and switched off since
		seedLastDayOfMonth(900, 20230128, false);
		PClockScheduleListActivity list = openList();
		ListView lv = rows(list);
		// Switching the stored February alarm on dates it to this month's last day, not to a 28th.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.toggleSchedule1).performClick();

		Calendar now = Calendar.getInstance();
		Calendar last = (Calendar) now.clone();
		last.set(Calendar.DATE, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		last.set(Calendar.HOUR_OF_DAY, 9);
		last.set(Calendar.MINUTE, 0);
		last.set(Calendar.SECOND, 0);
		last.set(Calendar.MILLISECOND, 0);
		// Whole minutes, truncated: on the day before the last, 9:00 tomorrow minus 12:10:30 is 20
		// h 49 min 30 s, i.e. 1249 minutes.
		int minutes = (int) ((last.getTimeInMillis() - now.getTimeInMillis()) / 60000);
		assertEquals(ClockUtils.formatRemainingTime(context, minutes), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editorPhotoFromTheGalleryAfterACancelledCameraIsKept() {
		AppHost.mediaStore();
		PClockScheduleListActivity list = openList();
		list.findViewById(R.id.titleAddBar).performClick();
		PClockConfigSchedule editor = Robolectric.buildActivity(PClockConfigSchedule.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		pickTime(7, 30);
		clickPref(editor, "key_alarm_photo");
		// The chooser is answered first with the negative button and a cancelled result, then with
		// the positive button and a gallery uri; the second answer's photo is the one returned.
		AppHost.answerPhotoChooser(editor, DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_CANCELED, null);
		clickPref(editor, "key_alarm_photo");
		AppHost.answerPhotoChooser(editor, DialogInterface.BUTTON_POSITIVE, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		editor.findViewById(R.id.buttonOK).performClick();
		// The returned path ends in the media id 7 taken from the uri.
		assertEquals("/sdcard/7.jpg", shadowOf(editor).getResultIntent().getStringExtra("ALARM_PHOTO"));
	}
}
