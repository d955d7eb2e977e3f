/*
 * Runs the battery-alert settings screen. onCreate applies the stored language and theme, inflates
 * the preference XML, looks up each preference it manages, fills summaries from SharedPreferences
 * and string arrays, and registers this activity as click and change listener. Change and click
 * handlers update summaries, write values, and for several keys give an immediate preview through
 * static members of PClockService (speech, alert sound, vibration, volume). updateSection keeps
 * only the text or sound entry that matches the chosen full or low alert type. onCreate keeps the
 * value returned by PClockService.applyVolume in savedVolume and passes it back in onPause and
 * onDestroy, while onResume passes the stored battery volume; results for request codes 12 and 34
 * come back through onActivityResult.
 */
package wan.pclock;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class PClockConfigBattery extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	/**
	 * Default shared preferences of the application context, loaded at the very start of onCreate
	 * and read or written by every handler below.
	 */
	SharedPreferences prefs;
	/**
	 * Static and set to this activity in onCreate, so it refers to the most recently created
	 * instance; used as the context for the text dialogs and the storage permission check.
	 */
	public static Context appContext;
	/**
	 * Joins the spoken prefix, the progress format and the spoken suffix in the speech-message
	 * summary.
	 */
	String separator;

	Preference recommendedPref;
	PreferenceCategory fullCategory;
	PreferenceCategory lowCategory;
	ListPreference typePref;
	ListPreference fullPref;
	ListPreference lowPref;
	ListPreference intervalSettingPref;
	ListPreference intervalTimePref;
	CheckBoxPreference sayPref;
	CheckBoxPreference toastPref;
	ListPreference vibratePatternPref;
	ListPreference volumeTypePref;
	CheckBoxPreference vibratePref;
	Preference fullRepeatPref;
	Preference fullIntervalPref;
	Preference fullTextPref;
	Preference lowTextPref;
	Preference fullSoundPref;
	Preference lowSoundPref;
	Preference ttsMsgPref;
	PClockProgress volumePref;
	PClockProgress fullLevelPref;
	/**
	 * The three low-battery thresholds; entry i pairs with the flag "battery_already_low" + i that
	 * onPreferenceChange clears when that threshold changes.
	 */
	PClockProgress levelPrefs[] = new PClockProgress[3];

	/**
	 * Cached copies of stored values, shown as summaries and used as the starting text of the
	 * input dialogs.
	 */
	int fullRepeat;
	int fullInterval;
	String fullText;
	String lowText;
	String ttsPre;
	String ttsPost;
	String ttsContent;
	/**
	 * Value returned by applyVolume in onCreate; onPause and onDestroy pass it back to
	 * applyVolume.
	 */
	public int savedVolume;
	PClockRepeatTime weekdaysRepeatTime;
	PClockRepeatTime weekendRepeatTime;

	WanAds ads = null;
	private RingtonePicker soundPicker = null;

	/**
	 * Loaded in onCreate and indexed by the parsed ListPreference value, so each stored value must
	 * be a valid index into its array.
	 */
	static String batteryTypeOptions[];
	static String fullOptions[];
	static String lowOptions[];
	static String intervalSettingOptions[];
	static String intervalTimeOptions[];
	static String vibratePatternOptions[];
	static String volumeTypeOptions[];

	/**
	 * The separator is a plain space until onCreate replaces it with ClockUtils.getLanguageSpacer.
	 */
	public PClockConfigBattery() {
		separator = " ";
	}

	// Shows the text or sound preference that matches the selected alert type
	public void updateSection(boolean full, int status) {
		if(full == true) {
			// A status of -1 means read the list's current value. The change listener passes the
			// new index instead, because a ListPreference has not stored its new value yet when
			// onPreferenceChange runs.
			if(status == -1) status = Integer.parseInt(fullPref.getValue());
			// Without the pro version any type above 2 is treated as 1, e.g. status 4 becomes 1
			// and the text entry is shown.
			if(ClockUtils.isProVersion(this) == false && status > 2) status = 1;
			// Each call both adds or removes the text entry and the sound entry, so at most one of
			// them is in the category; status 0, or above 2 with pro, shows neither.
			if(status == 1) fullCategory.addPreference(fullTextPref);
			else fullCategory.removePreference(fullTextPref);
			if(status == 2) fullCategory.addPreference(fullSoundPref);
			else fullCategory.removePreference(fullSoundPref);
			// Type 0 greys out the threshold, repeat count and repeat interval, since no full
			// alert is chosen.
			if(status == 0) {
				fullLevelPref.setEnabled(false);
				fullRepeatPref.setEnabled(false);
				fullIntervalPref.setEnabled(false);
			} else {
				fullLevelPref.setEnabled(true);
				fullRepeatPref.setEnabled(true);
				fullIntervalPref.setEnabled(true);
			}
		} else {
			if(status == -1) status = Integer.parseInt(lowPref.getValue());
			if(ClockUtils.isProVersion(this) == false && status > 2) status = 1;
			if(status == 1) lowCategory.addPreference(lowTextPref);
			else lowCategory.removePreference(lowTextPref);
			if(status == 2) lowCategory.addPreference(lowSoundPref);
			else lowCategory.removePreference(lowSoundPref);
			if(status == 0) {
				// The low section has three thresholds instead of repeat settings, so all three
				// are enabled or disabled together.
				for(int i = 0; i < 3; i++) levelPrefs[i].setEnabled(false);
			} else {
				for(int i = 0; i < 3; i++) levelPrefs[i].setEnabled(true);
			}
		}
	}

	/**
	 * Volume types 4 and above disable the slider, e.g. type 3 keeps it enabled and type 5
	 * disables it; called with the stored type in onCreate and with the new index when the type
	 * changes.
	 */
	public void updateVolumeEnabled(int type) {
		if(type >= 4) volumePref.setEnabled(false);
		else volumePref.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request 12 returns a chosen sound URI, which is handed to the RingtonePicker with the
		// preferences.
		if(requestCode == 12) {
			if(resultCode == RESULT_OK) {
				Uri uri = intent.getData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android M, only the read-grant bit of the returned flags is kept and a
                    // persistable permission is taken, so the URI stays readable after this
                    // activity ends.
                    int takeFlags = intent.getFlags();
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    ContentResolver resolver = getContentResolver();
                    resolver.takePersistableUriPermission(uri, takeFlags);
                }

				soundPicker.saveSelectedUri(this, uri, prefs);
			}
		} else if(requestCode == 34) {
			if(resultCode == RESULT_OK) {
				// Request 34 returns the edited prefix and suffix; both are written before the
				// summary is rebuilt.
				Bundle ext = intent.getExtras();
				if(ext != null) {
					ttsPre = ext.getString("TTS_PRE");
					ttsPost = ext.getString("TTS_POST");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("config_battery_tts_pre_msg", ttsPre);
					editor.putString("config_battery_tts_post_msg", ttsPost);
					editor.commit();
				}
			}
			// Runs for any result of request 34, including cancel, so the summary is rebuilt from
			// the stored messages of type 7 either way.
			ttsPre = PClockService.getTtsPreMessage(this, prefs, 7);
			ttsPost = PClockService.getTtsPostMessage(this, prefs, 7);
			ttsMsgPref.setSummary(ttsPre + separator + ClockUtils.getProgressFormat() + separator + ttsPost);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate and setContentView, so the chosen language
		// and theme are in place when the views are inflated.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

		String defaultTheme = getString(R.string.str_menu_theme_dialog_default_value);
		int themeType = Integer.parseInt(prefs.getString("config_menu_theme_type", defaultTheme));
		// Theme numbers other than 0, 1 or 2 leave the activity's default theme.
		switch(themeType) {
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

		setContentView(R.layout.pclock_config);
		addPreferencesFromResource(R.xml.config_battery);

        ads = new WanAds(PClockConfigBattery.this);

		appContext = this;
		separator = ClockUtils.getLanguageSpacer(this.getApplicationContext());

		// Below Android M the recommended-settings entry is removed; from M its summary lists
		// numbered steps, with a third step added from Android Q.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			PreferenceCategory settingCategory = (PreferenceCategory)findPreference("config_battery_category");
			settingCategory.removePreference(findPreference("key_recommended_setting"));
		} else {
			recommendedPref = findPreference("key_recommended_setting");
			recommendedPref.setOnPreferenceClickListener(this);
			String summary = "1. " + getString(R.string.str_background_setting);
			summary = summary + "\n2. " + getString(R.string.str_battery_optimization_setting);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				summary = summary + "\n3. " + getString(R.string.str_overlay_setting);
			}
			recommendedPref.setSummary(summary);
		}

		fullCategory = (PreferenceCategory)findPreference("config_battery_full_category");
		lowCategory = (PreferenceCategory)findPreference("config_battery_low_category");
		typePref = (ListPreference)findPreference("config_battery_type");
		fullPref = (ListPreference)findPreference("config_battery_full");
		lowPref = (ListPreference)findPreference("config_battery_low");
		intervalSettingPref = (ListPreference)findPreference("config_battery_interval_setting");
		intervalTimePref = (ListPreference)findPreference("config_battery_interval_time");
		sayPref = (CheckBoxPreference)findPreference("config_battery_say");
		toastPref = (CheckBoxPreference)findPreference("config_battery_toast");
		fullRepeatPref = findPreference("config_battery_full_repeat");
		fullRepeatPref.setOnPreferenceClickListener(this);
		// Defaults are 1 repeat and a 5-minute interval when nothing is stored.
		fullRepeat = prefs.getInt("config_battery_full_repeat", 1);
		fullRepeatPref.setSummary(fullRepeat + " " + getString(R.string.str_times));
		fullIntervalPref = findPreference("config_battery_full_interval");
		fullIntervalPref.setOnPreferenceClickListener(this);
		fullInterval = prefs.getInt("config_battery_full_interval", 5);
		fullIntervalPref.setSummary(fullInterval + " " + getString(R.string.str_minutes));
		ttsMsgPref = findPreference("config_battery_edit_tts_msg");
		ttsMsgPref.setOnPreferenceClickListener(this);
		// Type 7 selects the battery messages from PClockService; the summary shows prefix,
		// progress format and suffix joined by separator.
		ttsPre = PClockService.getTtsPreMessage(this, prefs, 7);
		ttsPost = PClockService.getTtsPostMessage(this, prefs, 7);
		ttsMsgPref.setSummary(ttsPre + separator + ClockUtils.getProgressFormat() + separator + ttsPost);
		fullLevelPref = (PClockProgress)findPreference("config_battery_full_level_int");
		fullLevelPref.setOnPreferenceChangeListener(this);
		levelPrefs[0] = (PClockProgress)findPreference("config_battery_low_level_int");
		levelPrefs[1] = (PClockProgress)findPreference("config_battery_low_level_int2");
		levelPrefs[2] = (PClockProgress)findPreference("config_battery_low_level_int3");
		for(int i = 0; i < 3; i++) {
			levelPrefs[i].setOnPreferenceChangeListener(this);
		}
		vibratePatternPref = (ListPreference)findPreference("config_battery_vibrate_pattern");
		vibratePatternPref.setOnPreferenceChangeListener(this);
		volumeTypePref = (ListPreference)findPreference("config_battery_volume_type");
		volumeTypePref.setOnPreferenceChangeListener(this);
		volumePref = (PClockProgress)findPreference("config_battery_volume");
		volumePref.setOnPreferenceChangeListener(this);
		// A stored volume outside 0..100 is replaced by 50 before it is applied, e.g. 120 becomes
		// 50.
		int volume = prefs.getInt("config_battery_volume", 50);
		if(volume < 0 || volume > 100) {
			volume = 50;
		}
		vibratePref = (CheckBoxPreference)findPreference("config_battery_vibrate");
		vibratePref.setOnPreferenceChangeListener(this);
		// The return value is kept so it can be handed back to applyVolume when the screen pauses
		// or closes.
		savedVolume = PClockService.applyVolume("config_battery_volume_type", this, false, volume, false);

		weekdaysRepeatTime = (PClockRepeatTime)findPreference("config_battery_repeat_time_weekdays");
		weekendRepeatTime = (PClockRepeatTime)findPreference("config_battery_repeat_time_weekend");
		// Both repeat-time preferences are filled from static weekday and weekend values held by
		// PClockService.
		weekdaysRepeatTime.updateRepeat(PClockService.batteryTodWeekdays);
		weekendRepeatTime.updateRepeat(PClockService.batteryTodWeekend);

		batteryTypeOptions = getResources().getStringArray(R.array.str_battery_type_options);
		fullOptions = getResources().getStringArray(R.array.str_battery_full_options);
		lowOptions = getResources().getStringArray(R.array.str_battery_low_options);
		intervalSettingOptions = getResources().getStringArray(R.array.str_battery_interval_setting_options);
		intervalTimeOptions = getResources().getStringArray(R.array.str_interval_time_options);
		vibratePatternOptions = getResources().getStringArray(R.array.str_vibrate_pattern_options);
		volumeTypeOptions = getResources().getStringArray(R.array.str_volume_type_options);

		// If the stored battery type cannot be parsed or is out of range, the summary falls back
		// to option 1 and index 1 is stored.
		try {
			typePref.setSummary(batteryTypeOptions[Integer.parseInt(typePref.getValue())]);
		} catch(Exception e) {
			typePref.setSummary(batteryTypeOptions[1]);
			typePref.setValueIndex(1);
		}
		// A full alert type above 5, or above 2 without pro, is reset to 1 and written back so the
		// list and its summary agree, e.g. 4 without pro becomes 1.
		int type = Integer.parseInt(fullPref.getValue());
		if(type > 5 || (type > 2 && ClockUtils.isProVersion(this) == false)) {
			type = 1;
			fullPref.setValue(Integer.toString(type));
		}
		fullPref.setSummary(fullOptions[type]);
		// The low alert type goes through the same clamp as the full type.
		type = Integer.parseInt(lowPref.getValue());
		if(type > 5 || (type > 2 && ClockUtils.isProVersion(this) == false)) {
			type = 1;
			lowPref.setValue(Integer.toString(type));
		}
		lowPref.setSummary(lowOptions[type]);
		intervalSettingPref.setSummary(intervalSettingOptions[Integer.parseInt(intervalSettingPref.getValue())]);
		// Interval setting 0 disables the interval time list; any higher value enables it.
		if(Integer.parseInt(intervalSettingPref.getValue()) > 0) {
			intervalTimePref.setEnabled(true);
		} else {
			intervalTimePref.setEnabled(false);
		}
		intervalTimePref.setSummary(intervalTimeOptions[Integer.parseInt(intervalTimePref.getValue())]);
		vibratePatternPref.setSummary(vibratePatternOptions[Integer.parseInt(vibratePatternPref.getValue())]);
		volumeTypePref.setSummary(volumeTypeOptions[Integer.parseInt(volumeTypePref.getValue())]);

		fullTextPref = findPreference("config_battery_full_text");
		fullTextPref.setOnPreferenceClickListener(this);
		fullText = prefs.getString("config_battery_full_text", getString(R.string.str_tts_battery_full_text));
		fullTextPref.setSummary(fullText);
		lowTextPref = findPreference("config_battery_low_text");
		lowTextPref.setOnPreferenceClickListener(this);
		lowText = prefs.getString("config_battery_low_text", getString(R.string.str_tts_battery_low_text));
		lowTextPref.setSummary(lowText);

		fullSoundPref = findPreference("config_battery_full_sound");
		fullSoundPref.setOnPreferenceClickListener(this);
		soundPicker = new RingtonePicker(this);
		// The stored sound path, or the unset text when none is stored, is resolved by
		// RingtonePicker and reduced to a file name for the summary.
		String soundPath = RingtonePicker.resolveUnsetTitle(this, prefs.getString("config_battery_full_sound", getString(R.string.str_config_unset)), 0);
		fullSoundPref.setSummary(RingtonePicker.getFileName(soundPath));
		lowSoundPref = findPreference("config_battery_low_sound");
		lowSoundPref.setOnPreferenceClickListener(this);
		soundPath = RingtonePicker.resolveUnsetTitle(this, prefs.getString("config_battery_low_sound", getString(R.string.str_config_unset)), 0);
		lowSoundPref.setSummary(RingtonePicker.getFileName(soundPath));

		// These change listeners are registered only after all summaries and clamped values are
		// set.
		typePref.setOnPreferenceChangeListener(this);
		fullPref.setOnPreferenceChangeListener(this);
		lowPref.setOnPreferenceChangeListener(this);
		intervalSettingPref.setOnPreferenceChangeListener(this);
		intervalTimePref.setOnPreferenceChangeListener(this);
		sayPref.setOnPreferenceChangeListener(this);
		toastPref.setOnPreferenceChangeListener(this);

		// Volume type is read from preferences with "0" as default and decides whether the volume
		// slider is enabled.
		type = Integer.parseInt(prefs.getString("config_battery_volume_type", "0"));
		updateVolumeEnabled(type);

		// Passing -1 makes both sections read their current list values.
		updateSection(true, -1);
		updateSection(false, -1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hands savedVolume back to applyVolume; exceptions from tearing down the ad are swallowed
		// so onDestroy finishes.
		PClockService.applyVolume("config_battery_volume_type", this, false, savedVolume, false);
		try {
			if (ads != null) ads.destroyAd();
		} catch (Exception e) { }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same call as in onDestroy, so savedVolume is applied whenever the screen leaves the
		// foreground.
		PClockService.applyVolume("config_battery_volume_type", this, false, savedVolume, false);	
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the preference store the new value; an unknown key returns false and
		// the change is not stored.
		if (preference.getKey().equals("config_battery_volume")) {
			int level = Integer.parseInt(newValue.toString());
			// applyVolume is called only when the new level differs from
			// PClockService.batteryVolume; this call passes true as its last argument, unlike the
			// lifecycle calls.
			if(PClockService.batteryVolume != level) PClockService.applyVolume("config_battery_volume_type", this, false, level, true);
		} else if (preference.getKey().equals("config_battery_vibrate")) {
			boolean vibrate = (Boolean)newValue;
			if(vibrate == true) {
				// Turning vibration on plays the stored pattern once; the pattern index selects
				// the durations and -1 means no repeat.
				String defaultPattern = getString(R.string.str_battery_vibrate_pattern_dialog_default_value);
				int vibrateSelect = Integer.parseInt(prefs.getString("config_battery_vibrate_pattern", defaultPattern));
				Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(ChimePatterns.chimeDurations[vibrateSelect], -1);
			}
		} else if (preference.getKey().equals("config_battery_vibrate_pattern")) {
				// A new pattern index updates the summary and plays that pattern once as a
				// preview.
				int index = Integer.parseInt(newValue.toString());
				vibratePatternPref.setSummary(vibratePatternOptions[index]);
				Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(ChimePatterns.chimeDurations[index], -1);
		} else if (preference.getKey().equals("config_battery_volume_type")) {
			int index = Integer.parseInt(newValue.toString());
			volumeTypePref.setSummary(volumeTypeOptions[index]);
			updateVolumeEnabled(index);
		} else if (preference.getKey().equals("config_battery_type")) {
				// An out-of-range type shows option 1 in the summary, while the new index is still
				// passed to updateSnoozeState.
				int index = Integer.parseInt(newValue.toString());
				try {
					typePref.setSummary(batteryTypeOptions[index]);
				} catch(Exception e) {
					typePref.setSummary(batteryTypeOptions[1]);
				}
				PClockService.updateSnoozeState(this.getBaseContext(), index);
		} else if(preference.getKey().equals("config_battery_full")) {
			// Index 1 speaks the full-battery message at once, above 2 loads an alert sound with
			// index minus 3 (e.g. 4 loads 1), and 0 or 2 give no preview; the new index goes to
			// updateSection since the value is not stored yet.
			int index = Integer.parseInt(newValue.toString());
			fullPref.setSummary(fullOptions[index]);
			if(index == 1) {
				((PClockService)PClockService.appContext).speakBatteryLevel(true);
			} else if(index == 2) {
			} else if(index > 0) {
				PClockService.loadAlertSound(PClockService.appContext, 9, index-3, 3);
			}
			updateSection(true, index);
		} else if(preference.getKey().equals("config_battery_low")) {
		     int index = Integer.parseInt(newValue.toString());
			// Same rules as the full alert, with false for the low message and 10 instead of 9 for
			// the sound load.
			lowPref.setSummary(lowOptions[index]);
			if(index == 1) {
				((PClockService)PClockService.appContext).speakBatteryLevel(false);
			} else if(index == 2) {
			} else if(index > 0) {
				PClockService.loadAlertSound(PClockService.appContext, 10, index-3, 3);
			}
			updateSection(false, index);
		} else if(preference.getKey().equals("config_battery_interval_setting")) {
			int index = Integer.parseInt(newValue.toString());
			intervalSettingPref.setSummary(intervalSettingOptions[index]);
			// Enabling the interval setting also speaks the battery status once through the
			// service.
			if(index > 0) {
				intervalTimePref.setEnabled(true);
				((PClockService)PClockService.appContext).speakBatteryStatus(false, false);
			} else {
				intervalTimePref.setEnabled(false);
			}
		} else if(preference.getKey().equals("config_battery_interval_time")) {
			int index = Integer.parseInt(newValue.toString());
			intervalTimePref.setSummary(intervalTimeOptions[index]);
		} else if(preference.getKey().equals("config_battery_full_level_int")) {
			// Changing the full threshold clears the battery_already_full flag stored with it.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battery_already_full", false);
			editor.commit();
		} else if(preference.getKey().equals("config_battery_low_level_int")) {
			// Each low threshold clears only its own flag, low0 to low2, matching its index in
			// levelPrefs.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battery_already_low0", false);
			editor.commit();
		} else if(preference.getKey().equals("config_battery_low_level_int2")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battery_already_low1", false);
			editor.commit();
		} else if(preference.getKey().equals("config_battery_low_level_int3")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battery_already_low2", false);
			editor.commit();
		} else if (preference.getKey().equals("config_battery_say")) {
			// Switching speech or toast on runs one status preview, with (false, true) for speech
			// and (true, false) for toast.
			boolean say = (Boolean)newValue;
			if(say == true) {
				((PClockService)PClockService.appContext).speakBatteryStatus(false, true);
			}
		} else if (preference.getKey().equals("config_battery_toast")) {
			boolean toast = (Boolean)newValue;
			if(toast == true) {
				((PClockService)PClockService.appContext).speakBatteryStatus(true, false);
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every branch dispatches on the preference key.
		if (preference.getKey().equals("key_recommended_setting")) {
			ClockUtils.showRecommendIfNeeded(this, 0);
			return true;
		} else if (preference.getKey().equals("config_battery_full_sound")) {
			// The storage permission check runs before the picker opens for either sound.
			PClockService.checkStoragePermission(appContext);
			soundPicker.showPicker("config_battery_full_sound", fullSoundPref);
			return true;
		} else if (preference.getKey().equals("config_battery_low_sound")) {
			PClockService.checkStoragePermission(appContext);
			soundPicker.showPicker("config_battery_low_sound", lowSoundPref);
			return true;
		} else if(preference.getKey().equals("config_battery_full_text")) {
			InputDialogBuilder dialog = new InputDialogBuilder(appContext, getString(R.string.str_tts_battery_change_text), fullText) {
				@Override
				public boolean onInputEntered(String input) {
					// Empty input returns false and stores nothing; otherwise the text is stored,
					// shown as summary and spoken once as a preview.
					if(input.length() < 1) {
						return false;
					}
					fullText = input;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("config_battery_full_text", fullText);
					editor.commit();
					fullTextPref.setSummary(fullText);
					((PClockService)PClockService.appContext).speakBatteryLevel(true);
					return true;
				}
			};
			dialog.show();
		} else if(preference.getKey().equals("config_battery_low_text")) {
			InputDialogBuilder dialog = new InputDialogBuilder(appContext, getString(R.string.str_tts_battery_change_text), lowText) {
				@Override
				public boolean onInputEntered(String input) {
					// Same flow as the full text, speaking the low message instead.
					if(input.length() < 1) {
						return false;
					}
					lowText = input;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("config_battery_low_text", lowText);
					editor.commit();
					lowTextPref.setSummary(lowText);
					((PClockService)PClockService.appContext).speakBatteryLevel(false);
					return true;
				}
			};
			dialog.show();
		} else if (preference.getKey().equals("config_battery_edit_tts_msg")) {
			// Sends the current prefix and suffix, the current battery percent as sample content,
			// and message type 3; the edited texts come back as request 34.
			Intent intent = new Intent(PClockConfigBattery.this, PClockActivityTTSMsg.class);
			ttsPre = PClockService.getTtsPreMessage(this, prefs, 7);
			ttsPost = PClockService.getTtsPostMessage(this, prefs, 7);
			ttsContent = PClockService.batteryPercent + "%";
			intent.putExtra("TTS_MSG_TYPE", 3);
			intent.putExtra("TTS_PRE", ttsPre);
			intent.putExtra("TTS_POST", ttsPost);
			intent.putExtra("TTS_CONTENT", ttsContent);
			startActivityForResult(intent, 34);
			return true;
		} else if(preference.getKey().equals("config_battery_full_interval")) {
			InputDialogBuilder dialog = new InputDialogBuilder(PClockConfigBattery.this, R.string.str_interval, fullInterval) {
				@Override
				public boolean onInputEntered(String input) {
					try {
						// Input is clamped to 1..60 minutes and anything unparsable becomes 5,
						// e.g. "90" gives 60, "0" gives 1, "abc" gives 5.
						fullInterval = Integer.parseInt(input);
						if(fullInterval >= 60) fullInterval = 60;
						if(fullInterval < 1) fullInterval = 1;
					} catch(Exception e) {
						fullInterval = 5;
					}
					fullIntervalPref.setSummary(String.format("%d", fullInterval) + " " + getString(R.string.str_minutes));
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("config_battery_full_interval", fullInterval);
					editor.commit();
					return true;
				}
			};
			dialog.show();
		} else if(preference.getKey().equals("config_battery_full_repeat")) {
			InputDialogBuilder dialog = new InputDialogBuilder(PClockConfigBattery.this, R.string.str_repeat, fullRepeat) {
				@Override
				public boolean onInputEntered(String input) {
					try {
						// Input is clamped to 1..100 repeats and anything unparsable becomes 1,
						// e.g. "250" gives 100.
						fullRepeat = Integer.parseInt(input);
						if(fullRepeat >= 100) fullRepeat = 100;
						if(fullRepeat < 1) fullRepeat = 1;
					} catch(Exception e) {
						fullRepeat = 1;
					}
					fullRepeatPref.setSummary(String.format("%d", fullRepeat) + " " + getString(R.string.str_times));
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("config_battery_full_repeat", fullRepeat);
					editor.commit();
					return true;
				}
			};
			dialog.show();
		} else {
			return false;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// For request 1 with no results or a denial, a toast explains why and the app's details
		// screen opens in a new task, kept out of history and recents.
		if (requestCode == 1) {
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getString(R.string.str_permission_storage), Toast.LENGTH_LONG).show();

				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same 0..100 guard as onCreate is applied before the stored volume is passed to
		// applyVolume.
		int volume = prefs.getInt("config_battery_volume", 50);
		if(volume < 0 || volume > 100) {
			volume = 50;
		}
		PClockService.applyVolume("config_battery_volume_type", this, false, volume, false);
		// Any player left in PClockService.batteryPlayer is reset, released and cleared; errors
		// during release are ignored.
		if(PClockService.batteryPlayer != null) {
			try {
				PClockService.batteryPlayer.reset();
				PClockService.batteryPlayer.release();
				PClockService.batteryPlayer = null;
			} catch(Exception e) { }
		}
	}
}
