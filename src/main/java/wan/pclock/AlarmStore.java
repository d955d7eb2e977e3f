/*
 * Holds every schedule alarm as parallel lists, where position i of each list is one field of
 * alarm i, and mirrors them to the default SharedPreferences. load rebuilds the lists from
 * ALARM_COUNT and the indexed keys, and save writes them all back in a single commit. getAlarm and
 * setAlarm convert between a position and an AlarmSettings, while the per-field getters read one
 * list each. setEnabled and setDate commit their single key at once, so one field can change
 * without a full save. The lists must always stay the same length, because getCount looks only at
 * timeList.
 */
package wan.pclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * The schedule alarms as parallel lists, one position per alarm. Each field of alarm i is kept in
 * the default SharedPreferences under "ALARM_<FIELD>" + i (the same names as the editor's extras),
 * and the number of alarms under ALARM_COUNT.
 */
public class AlarmStore {
	/**
	 * Set to the application context in the constructor, so the store does not keep the creating
	 * activity alive.
	 */
	Context context;
	/**
	 * True only after load has run; clear sets it back to false.
	 */
	boolean loaded = false;

	/**
	 * Every list below holds one entry per alarm, in the same order. Appending to one list without
	 * the others breaks getAlarm, save and removeAlarm, which all index every list by the same
	 * position.
	 */
	public ArrayList<Boolean> enabledList = new ArrayList<Boolean>();
	public ArrayList<Integer> timeList = new ArrayList<Integer>();
	public ArrayList<Integer> typeList = new ArrayList<Integer>();
	public ArrayList<Integer> dowList = new ArrayList<Integer>();
	public ArrayList<Integer> intervalDayList = new ArrayList<Integer>();
	public ArrayList<String> memoList = new ArrayList<String>();
	public ArrayList<String> soundList = new ArrayList<String>();
	public ArrayList<Integer> volumeList = new ArrayList<Integer>();
	public ArrayList<Boolean> vibrationList = new ArrayList<Boolean>();
	public ArrayList<Boolean> soundOnList = new ArrayList<Boolean>();
	public ArrayList<Boolean> ttsList = new ArrayList<Boolean>();
	public ArrayList<Integer> repeatList = new ArrayList<Integer>();
	public ArrayList<Integer> repeatIntervalList = new ArrayList<Integer>();
	public ArrayList<Boolean> snoozeList = new ArrayList<Boolean>();
	public ArrayList<Integer> snoozeIntervalList = new ArrayList<Integer>();
	public ArrayList<Integer> snoozeRepeatList = new ArrayList<Integer>();
	public ArrayList<Integer> lenList = new ArrayList<Integer>();
	public ArrayList<Integer> lenSecList = new ArrayList<Integer>();
	public ArrayList<Integer> mathList = new ArrayList<Integer>();
	public ArrayList<Integer> shakingList = new ArrayList<Integer>();
	public ArrayList<String> photoList = new ArrayList<String>();

	public AlarmStore(Context context) {
		this.context = context.getApplicationContext();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Replaces the lists with what is saved. */
	public void load() {
		clear();
		SharedPreferences p = prefs();
		// A fresh AlarmSettings supplies the value for any indexed key that is absent from the
		// preferences.
		AlarmSettings d = new AlarmSettings();
		// With nothing saved the count is 0, and load leaves every list empty but still marks the
		// store as loaded.
		int count = p.getInt("ALARM_COUNT", 0);
		for (int i = 0; i < count; i++) {
			enabledList.add(p.getBoolean("ALARM_ON" + i, d.enabled));
			timeList.add(p.getInt("ALARM_TIME" + i, d.time));
			typeList.add(p.getInt("ALARM_TYPE" + i, d.type));
			dowList.add(p.getInt("ALARM_DOW" + i, d.dow));
			intervalDayList.add(p.getInt("ALARM_INTERVAL_DAY" + i, d.intervalDay));
			memoList.add(p.getString("ALARM_MEMO" + i, d.memo));
			soundList.add(p.getString("ALARM_SOUND" + i, d.sound));
			volumeList.add(p.getInt("ALARM_VOLUME" + i, d.volume));
			vibrationList.add(p.getBoolean("ALARM_VIB" + i, d.vibration));
			soundOnList.add(p.getBoolean("ALARM_SOUND_ON" + i, d.soundOn));
			ttsList.add(p.getBoolean("ALARM_TTS" + i, d.tts));
			repeatList.add(p.getInt("ALARM_REPEAT" + i, d.repeat));
			repeatIntervalList.add(p.getInt("ALARM_INTERVAL" + i, d.repeatInterval));
			snoozeList.add(p.getBoolean("ALARM_SNOOZE" + i, d.snooze));
			snoozeIntervalList.add(p.getInt("ALARM_SNOOZE_INTERVAL" + i, d.snoozeInterval));
			snoozeRepeatList.add(p.getInt("ALARM_SNOOZE_REPEAT" + i, d.snoozeRepeat));
			lenList.add(p.getInt("ALARM_LEN" + i, d.len));
			lenSecList.add(p.getInt("ALARM_LENSEC" + i, d.lenSec));
			mathList.add(p.getInt("ALARM_MATH" + i, d.math));
			shakingList.add(p.getInt("ALARM_SHAKING" + i, d.shaking));
			photoList.add(p.getString("ALARM_PHOTO" + i, d.photo));
		}
		loaded = true;
	}

	/** Writes every alarm at its position and drops the keys of positions no longer used. */
	public void save() {
		SharedPreferences p = prefs();
		SharedPreferences.Editor ed = p.edit();
		// Read before anything is overwritten, so that the loop further down knows which old
		// positions to drop.
		int oldCount = p.getInt("ALARM_COUNT", 0);
		// Taken from timeList alone. If any other list is shorter, its get(i) throws
		// IndexOutOfBoundsException before anything is committed.
		int count = getCount();
		for (int i = 0; i < count; i++) {
			ed.putBoolean("ALARM_ON" + i, enabledList.get(i));
			ed.putInt("ALARM_TIME" + i, timeList.get(i));
			ed.putInt("ALARM_TYPE" + i, typeList.get(i));
			ed.putInt("ALARM_DOW" + i, dowList.get(i));
			ed.putInt("ALARM_INTERVAL_DAY" + i, intervalDayList.get(i));
			ed.putString("ALARM_MEMO" + i, memoList.get(i));
			ed.putString("ALARM_SOUND" + i, soundList.get(i));
			ed.putInt("ALARM_VOLUME" + i, volumeList.get(i));
			ed.putBoolean("ALARM_VIB" + i, vibrationList.get(i));
			ed.putBoolean("ALARM_SOUND_ON" + i, soundOnList.get(i));
			ed.putBoolean("ALARM_TTS" + i, ttsList.get(i));
			ed.putInt("ALARM_REPEAT" + i, repeatList.get(i));
			ed.putInt("ALARM_INTERVAL" + i, repeatIntervalList.get(i));
			ed.putBoolean("ALARM_SNOOZE" + i, snoozeList.get(i));
			ed.putInt("ALARM_SNOOZE_INTERVAL" + i, snoozeIntervalList.get(i));
			ed.putInt("ALARM_SNOOZE_REPEAT" + i, snoozeRepeatList.get(i));
			ed.putInt("ALARM_LEN" + i, lenList.get(i));
			ed.putInt("ALARM_LENSEC" + i, lenSecList.get(i));
			ed.putInt("ALARM_MATH" + i, mathList.get(i));
			ed.putInt("ALARM_SHAKING" + i, shakingList.get(i));
			ed.putString("ALARM_PHOTO" + i, photoList.get(i));
		}
		String[] keys = {"ALARM_ON", "ALARM_TIME", "ALARM_TYPE", "ALARM_DOW", "ALARM_INTERVAL_DAY", "ALARM_MEMO",
				"ALARM_SOUND", "ALARM_VOLUME", "ALARM_VIB", "ALARM_SOUND_ON", "ALARM_TTS", "ALARM_REPEAT",
				"ALARM_INTERVAL", "ALARM_SNOOZE", "ALARM_SNOOZE_INTERVAL", "ALARM_SNOOZE_REPEAT", "ALARM_LEN",
				"ALARM_LENSEC", "ALARM_MATH", "ALARM_SHAKING", "ALARM_PHOTO"};
		// Example: with 5 alarms saved before and 3 now, positions 3 and 4 lose all 21 of their
		// keys, so a later load cannot read stale entries.
		for (int i = count; i < oldCount; i++)
			for (String k : keys)
				ed.remove(k + i);
		// The new count goes into the same commit as the fields, so the stored count and the
		// indexed keys change together.
		ed.putInt("ALARM_COUNT", count);
		ed.commit();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Empties every list and marks the store as unloaded, so isLoaded tells callers to load again.
	 */
	public void clear() {
		for (ArrayList<?> l : lists())
			l.clear();
		loaded = false;
	}

	/** Removes every alarm; the caller saves. */
	public void resetAll() {
		// Unlike clear, this leaves loaded unchanged. A following save writes ALARM_COUNT 0 and
		// removes every old position's keys.
		for (ArrayList<?> l : lists())
			l.clear();
	}

	/**
	 * Builds a new array on each call. clear, resetAll and removeAlarm go through it, so a new
	 * per-alarm list has to be added here as well as in load, save, getAlarm and setAlarm.
	 */
	ArrayList<?>[] lists() {
		return new ArrayList<?>[] {enabledList, timeList, typeList, dowList, intervalDayList, memoList, soundList,
				volumeList, vibrationList, soundOnList, ttsList, repeatList, repeatIntervalList, snoozeList,
				snoozeIntervalList, snoozeRepeatList, lenList, lenSecList, mathList, shakingList, photoList};
	}

	/** Lets the service set the next alarm from the loaded list. */
	public void scheduleAlarms() {
		// Only the context is passed. The store's in-memory lists are not handed to the service.
		PClockService.scheduleNext(context);
	}

	public int getCount() {
		return timeList.size();
	}

	/**
	 * Builds a new AlarmSettings from position i. Editing it leaves the lists unchanged until it
	 * is passed back through setAlarm.
	 */
	public AlarmSettings getAlarm(int i) {
		return new AlarmSettings(enabledList.get(i), timeList.get(i), typeList.get(i), dowList.get(i),
				intervalDayList.get(i), memoList.get(i), soundList.get(i), volumeList.get(i), vibrationList.get(i),
				soundOnList.get(i), ttsList.get(i), repeatList.get(i), repeatIntervalList.get(i), snoozeList.get(i),
				snoozeIntervalList.get(i), snoozeRepeatList.get(i), lenList.get(i), lenSecList.get(i), mathList.get(i),
				shakingList.get(i), photoList.get(i));
	}

	/**
	 * ArrayList.set needs an existing position (0 to getCount-1), so this replaces an alarm but
	 * cannot append one. Nothing reaches the preferences until save.
	 */
	public void setAlarm(int i, AlarmSettings a) {
		enabledList.set(i, a.enabled);
		timeList.set(i, a.time);
		typeList.set(i, a.type);
		dowList.set(i, a.dow);
		intervalDayList.set(i, a.intervalDay);
		memoList.set(i, a.memo);
		soundList.set(i, a.sound);
		volumeList.set(i, a.volume);
		vibrationList.set(i, a.vibration);
		soundOnList.set(i, a.soundOn);
		ttsList.set(i, a.tts);
		repeatList.set(i, a.repeat);
		repeatIntervalList.set(i, a.repeatInterval);
		snoozeList.set(i, a.snooze);
		snoozeIntervalList.set(i, a.snoozeInterval);
		snoozeRepeatList.set(i, a.snoozeRepeat);
		lenList.set(i, a.len);
		lenSecList.set(i, a.lenSec);
		mathList.set(i, a.math);
		shakingList.set(i, a.shaking);
		photoList.set(i, a.photo);
	}

	/**
	 * i is an int, so remove(int) deletes by position, not by value. Later alarms shift down one
	 * place in memory, and their stored keys move only on the next save.
	 */
	public void removeAlarm(int i) {
		for (ArrayList<?> l : lists())
			l.remove(i);
	}

	public boolean isEnabled(int i) {
		return enabledList.get(i);
	}

	/** Also saved at once, as the service turns a one-shot alarm off when it has rung. */
	public void setEnabled(int i, boolean on) {
		enabledList.set(i, on);
		// commit writes synchronously and touches only this alarm's ALARM_ON key.
		prefs().edit().putBoolean("ALARM_ON" + i, on).commit();
	}

	/** HHMM, e.g. 705 for 7:05. */
	public int getTime(int i) {
		return timeList.get(i);
	}

	public int getHour(int i) {
		// Integer division of the HHMM value. For example, 705 / 100 gives hour 7.
		return timeList.get(i) / 100;
	}

	public int getMinute(int i) {
		// The remainder gives the minutes. For example, 705 % 100 gives 5.
		return timeList.get(i) % 100;
	}

	/** 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly, 5 last day of month, 6 every n days, 7 lunar yearly. */
	public int getRepeatType(int i) {
		return typeList.get(i);
	}

	/** A weekday mask (types 1, 2) or a date packed as y*10000 + month0*100 + d. */
	public int getDate(int i) {
		return dowList.get(i);
	}

	/** Also saved at once, as the service moves a repeating alarm to its next date when it has rung. */
	public void setDate(int i, int date) {
		dowList.set(i, date);
		// Commits only this alarm's ALARM_DOW key, synchronously.
		prefs().edit().putInt("ALARM_DOW" + i, date).commit();
	}

	/** Type 6 repeats every getRepeatValue + 2 days. */
	public int getRepeatValue(int i) {
		return intervalDayList.get(i);
	}

	public String getMemo(int i) {
		return memoList.get(i);
	}

	/** The memo when the alarm speaks it, else "". */
	public String getTtsText(int i) {
		// When tts is off this returns "" whatever the memo holds.
		return ttsList.get(i) ? memoList.get(i) : "";
	}

	public String getSoundPath(int i) {
		return soundList.get(i);
	}

	public int getVolume(int i) {
		return volumeList.get(i);
	}

	public boolean isVibrate(int i) {
		return vibrationList.get(i);
	}

	public boolean hasSound(int i) {
		return soundOnList.get(i);
	}

	/** Speaks the memo, repeated str_schedule_repeat_options_times[getRepeatTimes] times. */
	public boolean getTts(int i) {
		return ttsList.get(i);
	}

	/** Index into str_schedule_repeat_options_times. */
	public int getRepeatTimes(int i) {
		return repeatList.get(i);
	}

	/** Seconds between repetitions. */
	public int getRepeatInterval(int i) {
		return repeatIntervalList.get(i);
	}

	public boolean getSnooze(int i) {
		return snoozeList.get(i);
	}

	public int getSnoozeInterval(int i) {
		return snoozeIntervalList.get(i);
	}

	public int getSnoozeRepeat(int i) {
		return snoozeRepeatList.get(i);
	}

	/** Index into str_schedule_auto_stop_options. */
	public int getLength(int i) {
		return lenList.get(i);
	}

	public int getLengthSeconds(int i) {
		return lenSecList.get(i);
	}

	public int getMath(int i) {
		return mathList.get(i);
	}

	public int getShaking(int i) {
		return shakingList.get(i);
	}

	public String getPhoto(int i) {
		return photoList.get(i);
	}
}
