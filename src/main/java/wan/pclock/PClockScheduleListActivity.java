/*
 * Shows the alarm list and handles adding, editing, deleting, resetting and sorting alarms. It
 * works on two lists that must stay in the same order: an AlarmStore of parallel per-field lists,
 * and alarmItems, the AlarmSettings list that the ScheduleAdapter renders. Adding and editing open
 * PClockConfigSchedule for a result, and deleting opens PClockDelActivity for a result.
 * onActivityResult applies the returned extras by request code 0, 1 or 2, then saves the store,
 * reschedules through PClockService and keeps the chosen settings as defaults for the next new
 * alarm. onResume reloads the store, rebuilds the list and reapplies the sort order saved in
 * shared preferences, so a change lasts only if it has been saved to the store.
 */
package wan.pclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class PClockScheduleListActivity extends Activity {
	ListView alarmListView;
	/**
	 * Holds one AlarmSettings per alarm, in the same order as the store's lists; every insert,
	 * remove and swap changes both, so a position means the same alarm in each.
	 */
	ArrayList<AlarmSettings> alarmItems;
	ScheduleAdapter alarmAdapter;
	/**
	 * Store of parallel per-field lists indexed by position; this class writes into its public
	 * lists directly, so every list must be changed at the same index together.
	 */
	AlarmStore alarmDatabase;
	/**
	 * Static reference to this activity, set in onCreate and used as the context for intents,
	 * dialogs, popups and toasts.
	 */
	public static Context appContext;
	ImageView optionsDotButton;
	ImageView sortButton;
	RelativeLayout titleAddBar;
	WanAds ads = null;
	/**
	 * Default shared preferences holding the language and theme choices, the saved sort type and
	 * the PREV_ settings offered to new alarms.
	 */
	SharedPreferences prefs;

	/**
	 * Adds one alarm at the position that keeps the list ordered by its hour*100+minute time. It
	 * writes every field into each store list at that index and into alarmItems, then refreshes
	 * the adapter. It does not save; onActivityResult saves after calling it.
	 */
	void insertAlarm(boolean enabled, int settime, int type, int DOW, int intervalday, String memo, String audiofile,
			int alarmvolume, boolean vibration, boolean soundenabled, boolean tts, int repeat, int repeatinterval,
			boolean snooze, int snoozeinterval, int snoozerepeat, int len, int lensec, int math, int shaking,
			String photojson) {

		AlarmSettings alarm = new AlarmSettings();

		alarm.enabled = enabled;
		alarm.time = settime;
		alarm.type = type;
		alarm.dow = DOW;
		alarm.intervalDay = intervalday;
		alarm.memo = memo;
		alarm.sound = audiofile;
		alarm.volume = alarmvolume;
		alarm.vibration = vibration;
		alarm.soundOn = soundenabled;
		alarm.tts = tts;
		alarm.repeat = repeat;
		alarm.repeatInterval = repeatinterval;
		alarm.snooze = snooze;
		alarm.snoozeInterval = snoozeinterval;
		alarm.snoozeRepeat = snoozerepeat;
		alarm.len = len;
		alarm.lenSec = lensec;
		alarm.math = math;
		alarm.shaking = shaking;
		alarm.photo = photojson;

		// Starting at the count puts the alarm at the end when no later time exists, and the
		// strict test puts an equal time after the existing one. Example: with stored times 700
		// and 900, a new 800 gives i = 1 and a new 900 gives i = 2.
		int i = alarmDatabase.getCount();

		// insert before the first alarm with a later time
		for (int j = 0; j < alarmDatabase.getCount(); j++) {
			if (alarm.time < alarmDatabase.getTime(j)) {
				i = j;
				break;
			}
		}

		// Each list receives its value at the same index; leaving one out would shift that field
		// for every later alarm.
		alarmDatabase.enabledList.add(i, enabled);
		alarmDatabase.timeList.add(i, settime);
		alarmDatabase.typeList.add(i, type);
		alarmDatabase.dowList.add(i, DOW);
		alarmDatabase.intervalDayList.add(i, intervalday);
		alarmDatabase.memoList.add(i, memo);
		alarmDatabase.soundList.add(i, audiofile);
		alarmDatabase.volumeList.add(i, alarmvolume);
		alarmDatabase.vibrationList.add(i, vibration);
		alarmDatabase.soundOnList.add(i, soundenabled);
		alarmDatabase.ttsList.add(i, tts);
		alarmDatabase.repeatList.add(i, repeat);
		alarmDatabase.repeatIntervalList.add(i, repeatinterval);
		alarmDatabase.snoozeList.add(i, snooze);
		alarmDatabase.snoozeIntervalList.add(i, snoozeinterval);
		alarmDatabase.snoozeRepeatList.add(i, snoozerepeat);
		alarmDatabase.lenList.add(i, len);
		alarmDatabase.lenSecList.add(i, lensec);
		alarmDatabase.mathList.add(i, math);
		alarmDatabase.shakingList.add(i, shaking);
		alarmDatabase.photoList.add(i, photojson);

		alarmItems.add(i, alarm);

		alarmAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the editor for a new alarm with request code 0 and ALARM_INDEX -1. The time is the
	 * current time, and the other settings come from the PREV_ values saved after the last add or
	 * edit, or from the defaults below if none have been saved yet.
	 */
	public void openAddAlarm() {
		Intent intent = new Intent(appContext, PClockConfigSchedule.class);
		Calendar now = Calendar.getInstance();
		// Time is encoded as hour*100+minute, so 07:05 becomes 705 and 13:30 becomes 1330;
		// insertion and sorting compare these integers directly.
		int time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
		// New alarms start with type, day-of-week and interval day set to 0, whatever PREV_TYPE,
		// PREV_DOW and PREV_INTERVAL_DAY hold.
		int type = 0;
		int dow = 0;
		int intervalday = 0;

		String prev_audiofile = prefs.getString("PREV_SOUND", getString(R.string.str_config_unset));
		int prev_alarmvolume = prefs.getInt("PREV_VOLUME", 50);
		boolean prev_vibration = prefs.getBoolean("PREV_VIB", true);
		boolean prev_soundenabled = prefs.getBoolean("PREV_SOUND_ON", true);
		boolean prev_tts = prefs.getBoolean("PREV_TTS", true);
		int prev_repeat = prefs.getInt("PREV_REPEAT", 0);
		int prev_repeatinterval = prefs.getInt("PREV_INTERVAL", 0);
		boolean prev_snooze = prefs.getBoolean("PREV_SNOOZE", false);
		int prev_snoozeinterval = prefs.getInt("PREV_SNOOZE_INTERVAL", 10);
		int prev_snoozerepeat = prefs.getInt("PREV_SNOOZE_REPEAT", 3);
		int prev_len = prefs.getInt("PREV_LEN", 6);
		int prev_lensec = prefs.getInt("PREV_LENSEC", 10);
		int prev_math = prefs.getInt("PREV_MATH", 0);
		int prev_shaking = prefs.getInt("PREV_SHAKING", 0);
		String prev_photojson = prefs.getString("PREV_PHOTO", getString(R.string.str_config_unset));

		intent.putExtra("ALARM_INDEX", -1);
		intent.putExtra("ALARM_ON", true);
		intent.putExtra("ALARM_TIME", time);
		intent.putExtra("ALARM_TYPE", type);
		intent.putExtra("ALARM_DOW", dow);
		intent.putExtra("ALARM_INTERVAL_DAY", intervalday);
		intent.putExtra("ALARM_MEMO", "");
		intent.putExtra("ALARM_SOUND", prev_audiofile);
		intent.putExtra("ALARM_VOLUME", prev_alarmvolume);
		intent.putExtra("ALARM_VIB", prev_vibration);
		intent.putExtra("ALARM_SOUND_ON", prev_soundenabled);
		intent.putExtra("ALARM_TTS", prev_tts);
		intent.putExtra("ALARM_REPEAT", prev_repeat);
		intent.putExtra("ALARM_INTERVAL", prev_repeatinterval);
		intent.putExtra("ALARM_SNOOZE", prev_snooze);
		intent.putExtra("ALARM_SNOOZE_INTERVAL", prev_snoozeinterval);
		intent.putExtra("ALARM_SNOOZE_REPEAT", prev_snoozerepeat);
		intent.putExtra("ALARM_LEN", prev_len);
		intent.putExtra("ALARM_LENSEC", prev_lensec);
		intent.putExtra("ALARM_MATH", prev_math);
		intent.putExtra("ALARM_SHAKING", prev_shaking);
		intent.putExtra("ALARM_PHOTO", prev_photojson);

		// If the editor cannot be started, the exception is dropped and the list stays as it was.
		try {
			startActivityForResult(intent, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Reapplies the last chosen sort: 0 sorts by clock time, 1 by minutes remaining, and any other
	 * value keeps the store's loaded order. Either sort writes SORT_TYPE again and saves the
	 * store.
	 */
	public void applySavedSortOrder() {
		int sortType = prefs.getInt("SORT_TYPE", 0);

		if (sortType == 0)
			sortByTime();
		else if (sortType == 1)
			sortByRemainingTime();
	}

	/**
	 * Opens the multi-select delete screen with request code 1; its DEL_LIST result is applied in
	 * onActivityResult.
	 */
	public void openDeleteAlarms() {
		Intent intent = new Intent(appContext, PClockDelActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Rebuilds alarmItems from the store's current contents and replaces the adapter, so it must
	 * run after the store has been loaded or reset. Each call looks up the list view again and
	 * registers it for the context menu.
	 */
	public void reloadAlarmList() {
		alarmItems = new ArrayList<AlarmSettings>();

		for (int i = 0; i < alarmDatabase.getCount(); i++) {
			// Each row gets a newly constructed AlarmSettings built from the stored alarm at the
			// same position.
			AlarmSettings alarm = new AlarmSettings(alarmDatabase.getAlarm(i));
			alarmItems.add(alarm);
		}

		alarmAdapter = new ScheduleAdapter(appContext, R.layout.schedule_item, alarmItems, alarmDatabase);

		alarmListView = (ListView) findViewById(R.id.list);
		alarmListView.setSelector(R.drawable.item_selector);
		alarmListView.setAdapter(alarmAdapter);

		registerForContextMenu(alarmListView);
	}

	/**
	 * Exchange sort over the store and alarmItems together, O(n^2) with no stable order for ties.
	 * Remaining time is recomputed on every comparison because swaps move alarms between
	 * positions. The new order is saved, so the positions the list writes are those of the store.
	 */
	public void sortByRemainingTime() {

		// Saving SORT_TYPE first makes applySavedSortOrder repeat this sort the next time onResume
		// rebuilds the list.
		prefs.edit().putInt("SORT_TYPE", 1).commit();
		int size = alarmDatabase.getCount();
		for (int i = 0; i < size; i++)
			for (int j = i + 1; j < size; j++) {
				// minutesUntilTime receives the time, repeat type, day-of-week and interval day.
				// The pair is swapped when the earlier position fires later, so after the inner
				// loop for i, the alarm due soonest among positions i onward sits at i.
				int remaining1 = ClockUtils.minutesUntilTime(this, alarmDatabase.getTime(i),
						alarmDatabase.getRepeatType(i), alarmDatabase.getDate(i), alarmDatabase.getRepeatValue(i));
				int remaining2 = ClockUtils.minutesUntilTime(this, alarmDatabase.getTime(j),
						alarmDatabase.getRepeatType(j), alarmDatabase.getDate(j), alarmDatabase.getRepeatValue(j));
				if (remaining1 > remaining2) {
					swapAlarms(i, j);
				}
			}
		// The save is needed because the swaps changed the stored order. The adapter is notified
		// because alarmItems was swapped in the same steps.
		alarmDatabase.save();
		alarmAdapter.notifyDataSetChanged();

	}

	/**
	 * Uses the same exchange sort as sortByRemainingTime but compares the hour*100+minute times,
	 * so 1330 moves after 705. It records SORT_TYPE 0 and saves the new order.
	 */
	public void sortByTime() {
		prefs.edit().putInt("SORT_TYPE", 0).commit();
		int size = alarmDatabase.getCount();
		for (int i = 0; i < size; i++)
			for (int j = i + 1; j < size; j++) {
				if (alarmDatabase.getTime(i) > alarmDatabase.getTime(j)) {
					swapAlarms(i, j);
				}
			}
		alarmDatabase.save();
		alarmAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the editor with request code 2, prefilled from the store's values at index. The index
	 * goes out as ALARM_INDEX and returns in the result, which tells onActivityResult which alarm
	 * to replace.
	 */
	public void openEditAlarm(int index) {
		Intent intent = new Intent(appContext, PClockConfigSchedule.class);
		intent.putExtra("ALARM_INDEX", index);
		intent.putExtra("ALARM_ON", alarmDatabase.isEnabled(index));
		intent.putExtra("ALARM_TIME", alarmDatabase.getTime(index));
		intent.putExtra("ALARM_TYPE", alarmDatabase.getRepeatType(index));
		intent.putExtra("ALARM_DOW", alarmDatabase.getDate(index));
		intent.putExtra("ALARM_INTERVAL_DAY", alarmDatabase.getRepeatValue(index));
		intent.putExtra("ALARM_MEMO", alarmDatabase.getMemo(index));
		intent.putExtra("ALARM_SOUND", alarmDatabase.getSoundPath(index));
		intent.putExtra("ALARM_VOLUME", alarmDatabase.getVolume(index));
		intent.putExtra("ALARM_VIB", alarmDatabase.isVibrate(index));
		intent.putExtra("ALARM_SOUND_ON", alarmDatabase.hasSound(index));
		intent.putExtra("ALARM_TTS", alarmDatabase.getTts(index));
		intent.putExtra("ALARM_REPEAT", alarmDatabase.getRepeatTimes(index));
		intent.putExtra("ALARM_INTERVAL", alarmDatabase.getRepeatInterval(index));
		intent.putExtra("ALARM_SNOOZE", alarmDatabase.getSnooze(index));
		intent.putExtra("ALARM_SNOOZE_INTERVAL", alarmDatabase.getSnoozeInterval(index));
		intent.putExtra("ALARM_SNOOZE_REPEAT", alarmDatabase.getSnoozeRepeat(index));
		intent.putExtra("ALARM_LEN", alarmDatabase.getLength(index));
		intent.putExtra("ALARM_LENSEC", alarmDatabase.getLengthSeconds(index));
		intent.putExtra("ALARM_MATH", alarmDatabase.getMath(index));
		intent.putExtra("ALARM_SHAKING", alarmDatabase.getShaking(index));
		intent.putExtra("ALARM_PHOTO", alarmDatabase.getPhoto(index));

		try {
			startActivityForResult(intent, 2);
		} catch (Exception e) {
		}
	}

	/**
	 * Exchanges two positions in both the store and alarmItems so they keep the same order. It
	 * neither saves nor notifies the adapter; the sort methods do both after their loops.
	 */
	public void swapAlarms(int indexA, int indexB) {
		AlarmSettings alarmA = alarmDatabase.getAlarm(indexA);
		AlarmSettings alarmB = alarmDatabase.getAlarm(indexB);
		alarmDatabase.setAlarm(indexA, alarmB);
		alarmDatabase.setAlarm(indexB, alarmA);
		alarmItems.set(indexA, alarmB);
		alarmItems.set(indexB, alarmA);
	}

	/**
	 * Applies a result only when it is RESULT_OK and carries extras; a cancelled screen or a
	 * missing bundle changes nothing. Request code 0 inserts, 1 deletes and 2 edits, and each path
	 * ends with a save, rescheduling and a notification update.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		int index;
		int time;
		int type;
		int dow;
		int intervalday;
		String memo;
		String sound;
		int volume;
		boolean vibration;
		boolean soundenabled;
		boolean tts;
		int repeat;
		int repeatinterval;
		boolean snooze;
		int snoozeinterval;
		int snoozerepeat;
		int len;
		int lensec;
		int math;
		int shaking;
		String photojson;
		getString(R.string.str_config_unset);
		getString(R.string.str_config_unset);

		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle == null)
				return;

			// Keys missing from the bundle read as 0, false or null; for request code 1, only
			// DEL_LIST is used and the other values are ignored.
			index = bundle.getInt("ALARM_INDEX");
			time = bundle.getInt("ALARM_TIME");
			type = bundle.getInt("ALARM_TYPE");
			dow = bundle.getInt("ALARM_DOW");
			intervalday = bundle.getInt("ALARM_INTERVAL_DAY");
			memo = bundle.getString("ALARM_MEMO");
			sound = bundle.getString("ALARM_SOUND");
			volume = bundle.getInt("ALARM_VOLUME");
			vibration = bundle.getBoolean("ALARM_VIB");
			soundenabled = bundle.getBoolean("ALARM_SOUND_ON");
			tts = bundle.getBoolean("ALARM_TTS");
			repeat = bundle.getInt("ALARM_REPEAT");
			repeatinterval = bundle.getInt("ALARM_INTERVAL");
			snooze = bundle.getBoolean("ALARM_SNOOZE");
			snoozeinterval = bundle.getInt("ALARM_SNOOZE_INTERVAL");
			snoozerepeat = bundle.getInt("ALARM_SNOOZE_REPEAT");
			len = bundle.getInt("ALARM_LEN");
			lensec = bundle.getInt("ALARM_LENSEC");
			math = bundle.getInt("ALARM_MATH");
			shaking = bundle.getInt("ALARM_SHAKING");
			photojson = bundle.getString("ALARM_PHOTO");

			switch (requestCode) {

				case 0:

					// An added alarm is always enabled and placed in time order, whatever the
					// current sort type; the next onResume reapplies the saved sort.
					insertAlarm(true, time, type, dow, intervalday, memo, sound, volume, vibration, soundenabled, tts, repeat,
							repeatinterval, snooze, snoozeinterval, snoozerepeat, len, lensec, math, shaking, photojson);
					break;

				case 1:
					// Removing from the last selected entry backwards keeps lower positions valid
					// when DEL_LIST is ascending. For [1, 3], removing 3 first leaves position 1
					// unchanged, whereas removing 1 first would shift the old 3 to position 2.
					ArrayList<Integer> selected = bundle.getIntegerArrayList("DEL_LIST");
					for (int i = selected.size() - 1; i >= 0; i--) {
						index = selected.get(i);
						// index is an int here, so remove treats it as a position rather than as
						// an object to look up.
						alarmItems.remove(index);
						alarmDatabase.removeAlarm(index);
					}
					alarmAdapter.notifyDataSetChanged();
					break;

				case 2:
					// The stored schedule fields are read before anything changes, so they can be
					// compared with the edited ones.
					int settime = alarmDatabase.getTime(index);
					int settype = alarmDatabase.getRepeatType(index);
					int setDOW = alarmDatabase.getDate(index);
					int setintervalday = alarmDatabase.getRepeatValue(index);
					// a changed schedule moves the alarm to its sorted position
					if (settime != time || settype != type || setDOW != dow
							|| setintervalday != intervalday) {
						// The old entry is removed from both lists before insertAlarm adds the
						// edited alarm back at its time-ordered position, so the count is
						// unchanged.
						alarmItems.remove(index);
						alarmDatabase.removeAlarm(index);

						insertAlarm(true, time, type, dow, intervalday, memo, sound, volume, vibration,
								soundenabled, tts, repeat, repeatinterval, snooze, snoozeinterval, snoozerepeat,
								len, lensec, math, shaking, photojson);
					} else {
						// With an unchanged schedule, the alarm keeps its position and every field
						// is overwritten in place; an edited alarm is always stored as enabled.
						alarmDatabase.enabledList.set(index, true);
						alarmDatabase.timeList.set(index, time);
						alarmDatabase.typeList.set(index, type);
						alarmDatabase.dowList.set(index, dow);
						alarmDatabase.intervalDayList.set(index, intervalday);
						alarmDatabase.memoList.set(index, memo);
						alarmDatabase.soundList.set(index, sound);
						alarmDatabase.volumeList.set(index, volume);
						alarmDatabase.vibrationList.set(index, vibration);
						alarmDatabase.soundOnList.set(index, soundenabled);
						alarmDatabase.ttsList.set(index, tts);
						alarmDatabase.repeatList.set(index, repeat);
						alarmDatabase.repeatIntervalList.set(index, repeatinterval);
						alarmDatabase.snoozeList.set(index, snooze);
						alarmDatabase.snoozeIntervalList.set(index, snoozeinterval);
						alarmDatabase.snoozeRepeatList.set(index, snoozerepeat);
						alarmDatabase.lenList.set(index, len);
						alarmDatabase.lenSecList.set(index, lensec);
						alarmDatabase.mathList.set(index, math);
						alarmDatabase.shakingList.set(index, shaking);
						alarmDatabase.photoList.set(index, photojson);

						// Each field is also passed to the adapter for the same position,
						// mirroring the store writes above.
						alarmAdapter.setEnabled(index, true);
						alarmAdapter.setTime(index, time);
						alarmAdapter.setType(index, type);
						alarmAdapter.setDow(index, dow);
						alarmAdapter.setIntervalDay(index, intervalday);
						alarmAdapter.setMemo(index, memo);
						alarmAdapter.setSound(index, sound);
						alarmAdapter.setVolume(index, volume);
						alarmAdapter.setVibration(index, vibration);
						alarmAdapter.setSoundOn(index, soundenabled);
						alarmAdapter.setTts(index, tts);
						alarmAdapter.setRepeat(index, repeat);
						alarmAdapter.setRepeatInterval(index, repeatinterval);
						alarmAdapter.setSnooze(index, snooze);
						alarmAdapter.setSnoozeInterval(index, snoozeinterval);
						alarmAdapter.setSnoozeRepeat(index, snoozerepeat);
						alarmAdapter.setLen(index, len);
						alarmAdapter.setLenSec(index, lensec);
						alarmAdapter.setMath(index, math);
						alarmAdapter.setShaking(index, shaking);
						alarmAdapter.setPhoto(index, photojson);

						alarmAdapter.notifyDataSetChanged();
					}
					break;

			}
			// The save comes before PClockService.scheduleNext and updateNotification, and all
			// three run after every OK result, including deletes.
			alarmDatabase.save();
			PClockService.scheduleNext(this);
			PClockService.updateNotification(this, true);
			// Only add and edit results become the PREV_ defaults that openAddAlarm reads; a
			// delete leaves them untouched.
			if (requestCode == 0 || requestCode == 2) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("PREV_TYPE", type);
				editor.putInt("PREV_DOW", dow);
				editor.putInt("PREV_INTERVAL_DAY", intervalday);
				editor.putString("PREV_SOUND", sound);
				editor.putInt("PREV_VOLUME", volume);
				editor.putBoolean("PREV_VIB", vibration);
				editor.putBoolean("PREV_SOUND_ON", soundenabled);
				editor.putBoolean("PREV_TTS", tts);
				editor.putInt("PREV_REPEAT", repeat);
				editor.putInt("PREV_INTERVAL", repeatinterval);
				editor.putBoolean("PREV_SNOOZE", snooze);
				editor.putInt("PREV_SNOOZE_INTERVAL", snoozeinterval);
				editor.putInt("PREV_SNOOZE_REPEAT", snoozerepeat);
				editor.putInt("PREV_LEN", len);
				editor.putInt("PREV_LENSEC", lensec);
				editor.putInt("PREV_MATH", math);
				editor.putInt("PREV_SHAKING", shaking);
				editor.putString("PREV_PHOTO", photojson);
				editor.commit();
			}
		}
	}

	/**
	 * Handles the long-press menu for one row; info.position indexes both the store and
	 * alarmItems. Edit opens the editor directly, and delete asks for confirmation first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.context_edit:
				openEditAlarm(info.position);

				return true;
			case R.id.context_delete:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						appContext);
				alertDialog.setTitle(getString(R.string.str_delete));
				alertDialog.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A confirmed delete removes the same position from both lists,
								// then saves and reschedules at once, because no activity result
								// follows this path.
								alarmItems.remove(info.position);
								alarmDatabase.removeAlarm(info.position);
								alarmDatabase.save();
								alarmAdapter.notifyDataSetChanged();
								PClockService.scheduleNext(PClockScheduleListActivity.this);
								PClockService.updateNotification(PClockScheduleListActivity.this, true);
								dialog.dismiss();
							}
						});
				alertDialog.setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialog.create().show();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Language and theme are applied before super.onCreate and setContentView so that the inflated
	 * layout uses them. A theme value outside 0 to 2 keeps the activity's default theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Both the language and theme preferences are stored as strings and parsed to ints; the
		// language defaults to "0" when unset.
		int selectLanguage = Integer.parseInt(prefs.getString("config_language_type", "0"));
		PClockLanguage.applyLanguage(this, selectLanguage);

		String defaultTheme = getString(R.string.str_menu_theme_dialog_default_value);
		String themeStr = prefs.getString("config_menu_theme_type", defaultTheme);
		int menuTheme = Integer.parseInt(themeStr);

		switch (menuTheme) {
			case 0:
				setTheme(R.style.MyPreferencesTheme);
				break;
			case 1:
				setTheme(R.style.MyWhiteTheme);
				break;
			case 2:
				setTheme(R.style.MyBlackTheme);
				break;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_list);

		appContext = this;
		ads = new WanAds(this);

		titleAddBar = (RelativeLayout) findViewById(R.id.titleAddBar);

		titleAddBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddAlarm();
			}
		});

		optionsDotButton = (ImageView) findViewById(R.id.ImageViewDot);

		optionsDotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Offers add, delete, reset and the common schedule settings screen; an unmatched
				// item returns false, so the click is not consumed.
				PopupMenu listOptionDotPopup = new PopupMenu(appContext, view);
				listOptionDotPopup.getMenuInflater().inflate(R.menu.list_option,
						listOptionDotPopup.getMenu());

				listOptionDotPopup
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
									case R.id.listOptionAdd:
										openAddAlarm();

										return true;

									case R.id.listOptionDelete:
										openDeleteAlarms();

										return true;

									case R.id.listOptionReset:

										AlertDialog.Builder alert = new AlertDialog.Builder(
												appContext);
										alert.setTitle(getString(R.string.str_reset));
										alert.setPositiveButton(getString(android.R.string.yes),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														Toast.makeText(PClockScheduleListActivity.this, getString(R.string.str_reset),
																Toast.LENGTH_LONG).show();
														// resetAll changes the store, so reloadAlarmList
														// rebuilds alarmItems and the adapter from it before
														// the result is saved and rescheduled.
														alarmDatabase.resetAll();
														reloadAlarmList();

														alarmDatabase.save();
														alarmAdapter.notifyDataSetChanged();
														PClockService.scheduleNext(PClockScheduleListActivity.this);
														PClockService.updateNotification(PClockScheduleListActivity.this, true);
													}
												});

										alert.setNegativeButton(getString(android.R.string.no),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}
												});
										alert.create().show();

										return true;

									case R.id.listOptionSetting:

										try {
											// The common settings screen is started without a
											// result, and a failure to start it is ignored.
											Intent intent = new Intent(appContext, PClockConfigScheduleCommon.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										} catch (Exception e) {
										}

										return true;

									default:
										break;

								}

								return false;
							}
						});

				listOptionDotPopup.show();

			}
		});

		sortButton = (ImageView) findViewById(R.id.ImageViewSort);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each sort choice sorts, saves and remembers the order, then shows a short toast
				// naming it.
				PopupMenu sortPopup = new PopupMenu(appContext, v);

				sortPopup.getMenuInflater().inflate(R.menu.sort_popup, sortPopup.getMenu());

				sortPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {

							case R.id.popup_sort_by_remainging_time:

								sortByRemainingTime();
								Toast.makeText(
										appContext,
										getString(R.string.str_sort_by_remainging_time),
										Toast.LENGTH_SHORT).show();
								return true;

							case R.id.popup_sort_by_time:

								sortByTime();
								Toast.makeText(appContext, getString(R.string.str_sort_by_time),
										Toast.LENGTH_SHORT).show();
								return true;

							default:
								break;
						}
						return false;
					}
				});
				sortPopup.show();

			}
		});

		// The store is loaded and the list built here, and onResume clears, reloads and rebuilds
		// them again before the activity is shown.
		alarmDatabase = new AlarmStore(this);
		alarmDatabase.load();
		reloadAlarmList();
		applySavedSortOrder();

		// The notification permission check runs on every creation; the alarm permission check
		// runs only from Android 12 (API level S) up.
		ClockUtils.checkNotificationPermission(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			ClockUtils.checkAlarmPermission(this);
	}

	/**
	 * Titles the long-press menu with the pressed alarm's time as formatted by PClockService, adds
	 * the AM/PM label in 12-hour mode, and inflates list_context only for the list view. A
	 * menuInfo that is not an AdapterContextMenuInfo ends the method with no title or items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		String timeStr = PClockService.formatTime(appContext, alarmDatabase.getHour(info.position),
				alarmDatabase.getMinute(info.position), false);
		if (!ClockUtils.is24HourFormat(this)) {
			timeStr = timeStr + " " + PClockService.getAmPmLabel(alarmDatabase.getHour(info.position));
		}
		menu.setHeaderTitle(timeStr);

		switch (v.getId()) {
			case R.id.list:
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.list_context, menu);
				break;
		}
	}

	/**
	 * Releases the ads object, and any exception during teardown is dropped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (ads != null)
				ads.destroyAd();

		} catch (Exception e) {
		}

	}

	/**
	 * Saves the store whenever the activity leaves the foreground; a save failure is swallowed, so
	 * pausing never throws.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			alarmDatabase.save();
		} catch (Exception e) {
		}
	}

	/**
	 * For request codes 1 and 2, an empty or denied result shows the storage-permission toast and
	 * opens this app's system details page. That page opens in a new task, kept out of history and
	 * recents, where the user can grant the permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
			case 2:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, getString(R.string.str_permission_storage),
							Toast.LENGTH_LONG).show();

					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				}
				return;
		}
	}

	/**
	 * Rebuilds the list from what is stored on every resume, so changes held only in memory would
	 * be lost here; Android delivers onActivityResult before onResume, and it saves first. clear
	 * runs first only when isLoaded reports an earlier load.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (alarmDatabase.isLoaded())
			alarmDatabase.clear();
		alarmDatabase.load();

		reloadAlarmList();
		applySavedSortOrder();
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// show the options menu on large-layout screens by faking a smaller size
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// The real screenLayout is restored right after the call, so the smaller size applies
			// only while super.openOptionsMenu runs.
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
}
