/*
 * Runs the Android settings screen for the "middle" chimes. The screen has eleven slots, each with
 * an on/off toggle, a minute value, a sound and a spoken text, plus an interval chime, a ready
 * sound, vibration and volume. onCreate loads the stored values, sets each summary and registers
 * this activity as the listener for every entry. It then calls updateIntervalType,
 * updateIntervalSetting and updateMiddleType, which add or remove entries in the two categories to
 * match the chosen modes. Custom speech text is edited in PClockActivityTTSMsg, and the result
 * comes back to onActivityResult under request codes 31 (interval) and 32 (middle). Volume is
 * applied on resume and restored from savedVolume on pause and destroy; destroy also reschedules
 * the service.
 */
package wan.pclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import java.util.Calendar;

/**
 * In onPreferenceChange, returning true lets the framework store the new value, and returning
 * false discards it. Keys that match no branch fall through to false.
 */
public class PClockConfigMiddle 
	extends PreferenceActivity 
	implements Preference.OnPreferenceClickListener,
			   Preference.OnPreferenceChangeListener
{
	/**
	 * Default shared preferences, the same store the XML preferences write to, so the keys read
	 * here are the preference keys.
	 */
	SharedPreferences prefs;
	
	/**
	 * Groups that the update methods add child entries to and remove them from, to show only what
	 * the current mode uses.
	 */
	PreferenceCategory intervalCategory;
	PreferenceCategory middleCategory;
	
	/**
	 * The static option arrays are filled from resources in onCreate and indexed by the parsed
	 * list value. Each list value must therefore be a decimal index into its array, e.g. "2"
	 * selects the third label.
	 */
	static String[] vibratePatternOptions;
	ListPreference vibratePatternPref;
	ListPreference intervalSettingPref;
	
	static String[] intervalTimeOptions;
	static String[] intervalTypeOptions;
	static String[] middleTypeOptions;
	/**
	 * The last entry of this array stands for a custom message: choosing it opens the message
	 * editor instead of previewing speech.
	 */
	static String[] ttsTypeOptions;
	static String[] volumeTypeOptions;
	static String[] readySoundOptions;
	
	ListPreference intervalTypePref;
	ListPreference readyPref;
	ListPreference middleTypePref;
	ListPreference volumeTypePref;
	Preference intervalSoundPref;
	PClockProgress volumePref;
	CheckBoxPreference vibratePref;
	
	Preference intervalTtsEditPref;
	ListPreference intervalTtsTypePref;
	/**
	 * Cached prefix and suffix text for interval speech, read with message type 6. The middle pair
	 * below uses type 2.
	 */
	String intervalTtsPre;
	String intervalTtsPost;
	
	Preference middleTtsEditPref;
	ListPreference middleTtsTypePref;
	String middleTtsPre;
	String middleTtsPost;

	/**
	 * Chime text passed to the editor as TTS_CONTENT, so the editor can show it between the prefix
	 * and the suffix.
	 */
	String ttsContent;

	Calendar calendar = Calendar.getInstance();

	/**
	 * Volume types 4 and above grey out the slider, e.g. stored type "4" disables it and "3"
	 * enables it.
	 */
	public void setVolumeEnabled(int volIndex)
	{
		if(volIndex >= 4)
			volumePref.setEnabled(false);
		else
			volumePref.setEnabled(true);
	}
	
	/**
	 * Index 0 turns the interval chime off: the type list is disabled and its speech and sound
	 * entries are removed. Any other index re-applies the current type, so the entries that type
	 * needs come back.
	 */
	public void updateIntervalSetting(int index)
	{
		if(index == 0)
		{
			intervalTypePref.setEnabled(false);
			intervalCategory.removePreference(intervalTtsTypePref);
			intervalCategory.removePreference(intervalTtsEditPref);
			intervalCategory.removePreference(intervalSoundPref);
		}
		else
		{
			intervalTypePref.setEnabled(true);
			
			// Uses the stored list value rather than a passed index, so turning the interval back
			// on restores whichever type was last saved.
			int intervalType = Integer.parseInt(intervalTypePref.getValue());
			updateIntervalType(intervalType);
		}
	}
	
	/**
	 * Shows the edit entry only for the last option (custom). Any exception is swallowed, leaving
	 * the category as it was.
	 */
	public void updateIntervalTts(int ttsIndex)
	{
		try
		{
			if(ttsIndex == ttsTypeOptions.length - 1)
				intervalCategory.addPreference(intervalTtsEditPref);
			else
				intervalCategory.removePreference(intervalTtsEditPref);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Type 0 is speech. On a Korean locale it shows the speech-type list, and the edit entry
	 * follows that list's value. On other locales the list is hidden and the edit entry is always
	 * shown. Type 1 shows only the sound picker; any other type shows none of these.
	 */
	public void updateIntervalType(int index)
	{
		if(index == 0)
		{
			if(ClockUtils.isKoreanLocale(this) == true)
			{
				intervalCategory.addPreference(intervalTtsTypePref);
				// A missing or non-numeric stored value makes parseInt throw, so the edit entry
				// stays as it was.
				try
				{
					updateIntervalTts(Integer.parseInt(intervalTtsTypePref.getValue()));
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				intervalCategory.removePreference(intervalTtsTypePref);
				intervalCategory.addPreference(intervalTtsEditPref);
			}
		}
		else
		{
			intervalCategory.removePreference(intervalTtsTypePref);
			intervalCategory.removePreference(intervalTtsEditPref);
		}

		if(index == 1)
			intervalCategory.addPreference(intervalSoundPref);
		else
			intervalCategory.removePreference(intervalSoundPref);

		
	}	
	/**
	 * Same rule as updateIntervalTts, applied to the middle category.
	 */
	public void updateMiddleTts(int index)
	{
		try
		{
			if(index == ttsTypeOptions.length - 1)
				middleCategory.addPreference(middleTtsEditPref);
			else
				middleCategory.removePreference(middleTtsEditPref);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Type 0 is speech, as for the interval chime, type 1 shows the eleven per-slot sound entries,
	 * and type 2 shows the eleven per-slot text entries. For example, index 2 removes the
	 * speech-type list, the edit entry and all sound entries, then adds all text entries.
	 */
	public void updateMiddleType(int index)
	{
		int i;
		if(index == 0)
		{
			if(ClockUtils.isKoreanLocale(this) == true)
			{
				middleCategory.addPreference(middleTtsTypePref);
				try
				{
					updateMiddleTts(Integer.parseInt(middleTtsTypePref.getValue()));
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				middleCategory.removePreference(middleTtsTypePref);
				middleCategory.addPreference(middleTtsEditPref);
			}
		}
		else
		{
			middleCategory.removePreference(middleTtsTypePref);
			middleCategory.removePreference(middleTtsEditPref);
			
			for(i=0;i<11;i++)
			{
				middleCategory.removePreference(soundPrefs[i]);
				middleCategory.removePreference(ttsPrefs[i]);
			}
		}

		// The add/remove pairs below run for every index, so each call leaves the slot entries in
		// a state set only by this index, whatever was shown before.
		if(index == 1)
		{
			for(i=0;i<11;i++)
				middleCategory.addPreference(soundPrefs[i]);
		}	
		else
		{
			for(i=0;i<11;i++)
				middleCategory.removePreference(soundPrefs[i]);
		}

		if(index == 2)
		{
			for(i=0;i<11;i++)
				middleCategory.addPreference(ttsPrefs[i]);
		}	
		else
		{
			for(i=0;i<11;i++)
				middleCategory.removePreference(ttsPrefs[i]);
		}
	}	
	
	/**
	 * Indexed by slot 0..10, parallel to onKeys, minuteKeys, soundKeys and ttsKeys. All three
	 * arrays are filled in onCreate before any listener can fire.
	 */
	CheckBoxPreference[] onTogglePrefs = new CheckBoxPreference[11];
	Preference[] soundPrefs = new Preference[11];
	Preference[] ttsPrefs = new Preference[11];
	
	/**
	 * Created in onCreate and released in onDestroy.
	 */
	WanAds ads = null;

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 12 carries a picked sound. On Android M and later the read grant is made
		// persistable, keeping only the read bit of the returned flags, so the URI stays readable
		// after the app restarts.
		if(requestCode == 12)
		{
			if(resultCode == RESULT_OK)
			{
				Uri selectedUri = data.getData();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
					getContentResolver().takePersistableUriPermission(selectedUri, takeFlags);
				}
				soundPicker.saveSelectedUri(this, selectedUri, prefs);
			}
		}
		else if(requestCode == 31)
		{
			// The list value has already switched to the custom option before the editor opened,
			// so its summary shows that label whatever the editor returns.
			intervalTtsTypePref.setSummary(ttsTypeOptions[ttsTypeOptions.length - 1]);
			
			if(resultCode == RESULT_OK)
			{
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					intervalTtsPre = extras.getString("TTS_PRE");
					intervalTtsPost = extras.getString("TTS_POST");
					
					Editor editor = prefs.edit();
					editor.putString("config_interval_tts_pre_msg", intervalTtsPre);
					editor.putString("config_interval_tts_post_msg", intervalTtsPost);
					editor.commit();
				}
			}
			// Re-read from prefs even on cancel, so the summary always shows the stored text. With
			// separator " ", prefix "It is" and suffix "now", the summary becomes "It is <chime
			// text> now".
			intervalTtsPre = PClockService.getTtsPreMessage(this, prefs, 6);
			intervalTtsPost = PClockService.getTtsPostMessage(this, prefs, 6);
			
			intervalTtsEditPref.setSummary(intervalTtsPre + separator + ClockUtils.getChimeText(this, 6) + separator + intervalTtsPost);
		}
		else if(requestCode == 32)
		{
			middleTtsTypePref.setSummary(ttsTypeOptions[ttsTypeOptions.length - 1]);
			
			if(resultCode == RESULT_OK)
			{
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					middleTtsPre = extras.getString("TTS_PRE");
					middleTtsPost = extras.getString("TTS_POST");
					
					Editor editor = prefs.edit();
					editor.putString("config_middle_tts_pre_msg", middleTtsPre);
					editor.putString("config_middle_tts_post_msg", middleTtsPost);
					editor.commit();
				}
			}
			middleTtsPre = PClockService.getTtsPreMessage(this, prefs, 2);
			middleTtsPost = PClockService.getTtsPostMessage(this, prefs, 2);
			
			middleTtsEditPref.setSummary(middleTtsPre + separator + ClockUtils.getChimeText(this, 2) + separator + middleTtsPost);
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Language and theme are applied before super.onCreate, because a theme set after the
		// window is created does not take effect.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		
		int theme = 0;
		String defStr = getString(R.string.str_menu_theme_dialog_default_value);
		int menuTheme = Integer.parseInt(prefs.getString("config_menu_theme_type", defStr));
		// A stored value outside 0..2 leaves the activity's default theme.
		switch(menuTheme)
		{
		case 0:
			theme = R.style.MyPreferencesTheme;
			this.setTheme(theme);
			break;
		case 1:
			theme = R.style.MyWhiteTheme;
			this.setTheme(theme);
			break;
		case 2:
			theme = R.style.MyBlackTheme;
			this.setTheme(theme);
			break;
		}
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pclock_config);
		addPreferencesFromResource(R.xml.config_middle);
		
		ads = new WanAds(PClockConfigMiddle.this);
        // Static reference used by the dialogs and the ringtone helpers as their context.
        activeContext = this;
        
        separator = ClockUtils.getLanguageSpacer(getApplicationContext());

		readyPref = (ListPreference)findPreference("config_middle_ready");

		intervalCategory = (PreferenceCategory)findPreference("config_interval_setting_category");
		middleCategory = (PreferenceCategory)findPreference("config_middle_setting_category");

		int i;
		// Per slot, the checkbox summary shows the minute value (slot 3 defaults to 20) and the
		// sound summary shows just the file name of the stored path. An unset path is replaced by
		// the resolved "unset" title.
		for(i=0;i<11;i++)
		{
			onTogglePrefs[i] = (CheckBoxPreference)findPreference(onKeys[i]);
			onTogglePrefs[i].setOnPreferenceChangeListener(this);
			
			int minutes = prefs.getInt(minuteKeys[i], defaultMinutes[i]);
			onTogglePrefs[i].setSummary("" + minutes);
		
			soundPrefs[i] = findPreference(soundKeys[i]);
			soundPrefs[i].setOnPreferenceClickListener(this);
			
			String fullPath = prefs.getString(soundKeys[i], getString(R.string.str_config_unset));
			fullPath = RingtonePicker.resolveUnsetTitle(activeContext, fullPath, 2);
			String fileName = RingtonePicker.getFileName(fullPath);
			soundPrefs[i].setSummary(fileName);
			
			ttsPrefs[i] = findPreference(ttsKeys[i]);
			ttsPrefs[i].setOnPreferenceClickListener(this);
		}
		
		intervalTimeOptions = getResources().getStringArray(R.array.str_interval_time_options);
		intervalTypeOptions = getResources().getStringArray(R.array.str_interval_type_options);
		middleTypeOptions = getResources().getStringArray(R.array.str_middle_type_options);
		readySoundOptions = getResources().getStringArray(R.array.str_ready_sound_options);
		
		readyPref.setOnPreferenceChangeListener(this);
		readyPref.setSummary(readySoundOptions[Integer.parseInt(readyPref.getValue())]);

		intervalSettingPref = (ListPreference)findPreference("config_interval_setting");
		intervalSettingPref.setOnPreferenceChangeListener(this);
		intervalSettingPref.setSummary(intervalTimeOptions[Integer.parseInt(intervalSettingPref.getValue())]);

		intervalTypePref = (ListPreference)findPreference("config_interval_type");
		intervalTypePref.setOnPreferenceChangeListener(this);
		intervalTypePref.setSummary(intervalTypeOptions[Integer.parseInt(intervalTypePref.getValue())]);

		middleTypePref = (ListPreference)findPreference("config_middle_type");
		middleTypePref.setOnPreferenceChangeListener(this);
		middleTypePref.setSummary(middleTypeOptions[Integer.parseInt(middleTypePref.getValue())]);
		
		intervalSoundPref = findPreference("config_interval_sound");
		intervalSoundPref.setOnPreferenceClickListener(this);
		// Must exist before any sound entry can be clicked, since onPreferenceClick and
		// onActivityResult both use it.
		soundPicker = new RingtonePicker(this);
		String fullPath = prefs.getString("config_interval_sound", getString(R.string.str_config_unset));
		fullPath = RingtonePicker.resolveUnsetTitle(activeContext, fullPath, 2);
		String fileName = RingtonePicker.getFileName(fullPath);
		intervalSoundPref.setSummary(fileName);
				
		vibratePref = (CheckBoxPreference)findPreference("config_middle_vibrate");
		vibratePref.setOnPreferenceChangeListener(this);
		
		// Loaded here, before the update calls below, because updateIntervalTts and
		// updateMiddleTts compare indexes against its length.
		ttsTypeOptions = getResources().getStringArray(R.array.str_middle_tts_type_options);

		intervalTtsTypePref = (ListPreference)findPreference("config_interval_tts_type");
		intervalTtsTypePref.setOnPreferenceChangeListener(this);
		intervalTtsTypePref.setSummary(ttsTypeOptions[Integer.parseInt(intervalTtsTypePref.getValue())]);

		intervalTtsEditPref = findPreference("config_interval_edit_tts_msg");
		intervalTtsEditPref.setOnPreferenceClickListener(this);
		intervalTtsPre = PClockService.getTtsPreMessage(this, prefs, 6);
		intervalTtsPost = PClockService.getTtsPostMessage(this, prefs, 6);
		intervalTtsEditPref.setSummary(intervalTtsPre + separator + ClockUtils.getChimeText(this, 6) + separator + intervalTtsPost);
				
		middleTtsTypePref = (ListPreference)findPreference("config_middle_tts_type");
		middleTtsTypePref.setOnPreferenceChangeListener(this);
		middleTtsTypePref.setSummary(ttsTypeOptions[Integer.parseInt(middleTtsTypePref.getValue())]);
		
		middleTtsEditPref = findPreference("config_middle_edit_tts_msg");
		middleTtsEditPref.setOnPreferenceClickListener(this);
		middleTtsPre = PClockService.getTtsPreMessage(this, prefs, 2);
		middleTtsPost = PClockService.getTtsPostMessage(this, prefs, 2);
		middleTtsEditPref.setSummary(middleTtsPre + separator + ClockUtils.getChimeText(this, 2) + separator + middleTtsPost);
		
		volumePref = (PClockProgress)findPreference("config_middle_volume");
		volumePref.setOnPreferenceChangeListener(this);
		
		vibratePatternOptions = getResources().getStringArray(R.array.str_vibrate_pattern_options);
		vibratePatternPref = (ListPreference)findPreference("config_middle_vibrate_pattern");
		vibratePatternPref.setOnPreferenceChangeListener(this);
		vibratePatternPref.setSummary(vibratePatternOptions[Integer.parseInt(vibratePatternPref.getValue())]);
		
		volumeTypeOptions = getResources().getStringArray(R.array.str_volume_type_options);

		volumeTypePref = (ListPreference)findPreference("config_middle_volume_type");
		volumeTypePref.setOnPreferenceChangeListener(this);
		volumeTypePref.setSummary(volumeTypeOptions[Integer.parseInt(volumeTypePref.getValue())]);
		
		// update Preferences
		defStr = getString(R.string.str_interval_type_dialog_default_value);
		// Interval type runs first, so that the interval setting call after it can remove
		// everything again when the interval is off (index 0).
		updateIntervalType(Integer.parseInt(prefs.getString("config_interval_type", defStr)));
		
		defStr = getString(R.string.str_interval_time_dialog_default_value);
		updateIntervalSetting(Integer.parseInt(prefs.getString("config_interval_setting", defStr)));
		
		defStr = getString(R.string.str_middle_type_dialog_default_value);
		updateMiddleType(Integer.parseInt(prefs.getString("config_middle_type", defStr)));
		
		// minuteSummaries keeps each slot's text, defaulting to its minutes plus the localized
		// unit, e.g. "5" followed by the minutes string. It is also the prefill of the text
		// dialog.
		for(i=0;i<11;i++)
		{
			minuteSummaries[i] = prefs.getString(ttsKeys[i], defaultMinutes[i] + getString(R.string.str_minutes));
			ttsPrefs[i].setSummary(minuteSummaries[i]);
		}
		
		// An out-of-range stored volume falls back to 50. The value applyVolume returns is kept in
		// savedVolume and handed back to applyVolume in onPause and onDestroy.
		int volume = prefs.getInt("config_middle_volume", 50);
		if(volume < 0 || volume > 100) volume = 50;
		
		setVolumeEnabled(Integer.parseInt(prefs.getString("config_middle_volume_type", "0")));
		
		savedVolume = PClockService.applyVolume("config_middle_volume_type", this, false, volume, false);
	}
	
	@Override
	public void onDestroy()
	{
		// Order here: hand savedVolume back to applyVolume, release the ad, then ask the service
		// to schedule the next chime once the screen closes.
		super.onDestroy();
		
		PClockService.applyVolume("config_middle_volume_type", this, false, savedVolume, false);
		
		try
		{
			if(ads != null)
				ads.destroyAd();
		}
		catch(Exception e)
		{
			
		}
		
		PClockService.scheduleNext(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PClockService.applyVolume("config_middle_volume_type", this, false, savedVolume, false);
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object o)
	{
		// A sample vibration plays only when the box is being checked. It uses the stored pattern,
		// and -1 means the pattern plays once without repeating.
		if(p.getKey().equals("config_middle_vibrate"))
		{
			if((Boolean)o == true)
			{
				String defStr = getString(R.string.str_middle_vibrate_pattern_dialog_default_value);
				int vibrateType = Integer.parseInt(prefs.getString("config_middle_vibrate_pattern", defStr));
				Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(ChimePatterns.chimeDurations[vibrateType], -1);
			}
			return true;
		}
		if(p.getKey().equals("config_interval_type"))
		{
			int index = Integer.parseInt(o.toString());
			
			intervalTypePref.setSummary(intervalTypeOptions[index]);
			
			updateIntervalType(index);
			
			return true;
		}
		else if(p.getKey().equals("config_middle_ready"))
		{
			int index = Integer.parseInt(o.toString());
			readyPref.setSummary(readySoundOptions[index]);
			
			// Options 1 to 4 preview alert sounds 0 to 3, i.e. index minus one; option 0 previews
			// nothing.
			switch(index)
			{
			case 1:
				PClockService.loadAlertSound(this, 7, 0, 2);
				break;
			case 2:
				PClockService.loadAlertSound(this, 7, 1, 2);
				break;
			case 3:
				PClockService.loadAlertSound(this, 7, 2, 2);
				break;
			case 4:
				PClockService.loadAlertSound(this, 7, 3, 2);
				break;
			}
			return true;
		}
		if(p.getKey().equals("config_middle_type"))
		{
			int index = Integer.parseInt(o.toString());
			
			middleTypePref.setSummary(middleTypeOptions[index]);
			
			updateMiddleType(index);
			
			return true;
		}
		if(p.getKey().equals("config_interval_tts_type"))
		{
			int index = Integer.parseInt(o.toString());
			// The custom option opens the editor with the stored prefix and suffix under request
			// 31. Any other option updates the summary and speaks a sample right away. Both paths
			// then show or hide the edit entry.
			if(index == ttsTypeOptions.length - 1)
			{
				Intent ttsIntent = new Intent(this, PClockActivityTTSMsg.class);
				
				intervalTtsPre = prefs.getString("config_interval_tts_pre_msg", "");
				intervalTtsPost = prefs.getString("config_interval_tts_post_msg", "");
				ttsContent = ClockUtils.getChimeText(this, 6);

				ttsIntent.putExtra("TTS_MSG_TYPE", 6);
				ttsIntent.putExtra("TTS_PRE", intervalTtsPre);
				ttsIntent.putExtra("TTS_POST", intervalTtsPost);
				ttsIntent.putExtra("TTS_CONTENT", ttsContent);
				
				startActivityForResult(ttsIntent, 31);
			}
			else
			{
				intervalTtsTypePref.setSummary(ttsTypeOptions[index]);
				PClockService.speakTime(this, 6, index);
			}
			
			updateIntervalTts(index);
			
			return true;
		}
		if(p.getKey().equals("config_middle_tts_type"))
		{
			int index = Integer.parseInt(o.toString());
			if(index == ttsTypeOptions.length - 1)
			{
				Intent ttsIntent = new Intent(this, PClockActivityTTSMsg.class);
				
				middleTtsPre = prefs.getString("config_middle_tts_pre_msg", "");
				middleTtsPost = prefs.getString("config_middle_tts_post_msg", "");
				ttsContent = ClockUtils.getChimeText(this, 2);

				ttsIntent.putExtra("TTS_MSG_TYPE", 2);
				ttsIntent.putExtra("TTS_PRE", middleTtsPre);
				ttsIntent.putExtra("TTS_POST", middleTtsPost);
				ttsIntent.putExtra("TTS_CONTENT", ttsContent);
				
				startActivityForResult(ttsIntent, 32);
			}
			else
			{
				middleTtsTypePref.setSummary(ttsTypeOptions[index]);
				PClockService.speakTime(this, 2, index);
			}
			
			updateMiddleTts(index);
			
			return true;
		}
		else if(p.getKey().equals("config_interval_setting"))
		{
			int index = Integer.parseInt(o.toString());
			
			intervalSettingPref.setSummary(intervalTimeOptions[index]);
			
			updateIntervalSetting(index);
			
			return true;
		}
		else if(p.getKey().equals("config_middle_vibrate_pattern"))
		{
			// The new pattern is previewed at once, using the pending index rather than the stored
			// one.
			int vibratePatternType = Integer.parseInt(o.toString());
			vibratePatternPref.setSummary(vibratePatternOptions[vibratePatternType]);

			Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(ChimePatterns.chimeDurations[vibratePatternType], -1);
		
			return true;
		}
		else if(p.getKey().equals("config_middle_volume_type"))
		{
			int volumeType = Integer.parseInt(o.toString());
			
			volumeTypePref.setSummary(volumeTypeOptions[volumeType]);
			setVolumeEnabled(volumeType);
			
			return true;
		}
		else if(p.getKey().equals("config_middle_volume"))
		{
			int vol = Integer.parseInt(o.toString());
			
			// Volume is only re-applied when it differs from the service's current middle value;
			// true in the last argument marks this as a live change.
			if(PClockService.middleVolume != vol)
				PClockService.applyVolume("config_middle_volume_type", this, false, vol, true);
			
			return true;
		}
		// Each slot toggle is matched by key. Inside this callback isChecked() still holds the old
		// state, so false means the box is being turned on.
		for(int i=0;i<11;i++)
		{
			if(p.getKey().equals(onKeys[i]))
			{
				selectedIndex = i;
				if(((CheckBoxPreference)p).isChecked() == false)
				{
					int minutes = prefs.getInt(minuteKeys[selectedIndex], defaultMinutes[selectedIndex]);
					// Returning true below checks the box before any minute is entered. The dialog
					// then writes both the minute value and the on-flag itself.
					new InputDialogBuilder(activeContext, R.string.str_config_interval_time_input_help, minutes) {
						@Override
						public boolean onInputEntered(String result)
						{
							if(result.length() < 1)
								return false;
							// Text that is not an int (too long, or not a whole number) counts as 0 and gets the toast.
							int minutes = 0;
							try
							{
								minutes = Integer.parseInt(result);
							}
							catch(NumberFormatException e)
							{
							}
							// Only 1 to 59 is accepted: "15" is stored, while "60" or "0" shows
							// the help toast and returns false.
							if(minutes > 0 && minutes <= 59)
							{
								Editor editor = prefs.edit();
								// This text already parsed above without error, so parsing it
								// again yields the same number.
								editor.putInt(minuteKeys[selectedIndex], Integer.parseInt(result));
								editor.putBoolean(onKeys[selectedIndex], true);
								editor.commit();
								
								onTogglePrefs[selectedIndex].setSummary("" + Integer.parseInt(result));
								return true;
							}
							String str = PClockConfigMiddle.this.getString(R.string.str_config_interval_time_input_help);
							Toast.makeText(activeContext, str, Toast.LENGTH_SHORT).show();
							return false;
						}
					}.show();
				}
				else
				{
					// Turning a slot off keeps its minute value, so turning it back on prefills
					// the dialog with it.
					Editor editor = prefs.edit();
					editor.putBoolean(onKeys[selectedIndex], false);
					editor.commit();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference p)
	{
		// The storage permission check comes before the picker opens. The picked file returns
		// through onActivityResult under request 12.
		if(p.getKey().equals("config_interval_sound"))
		{
			PClockService.checkStoragePermission(activeContext);
			
			soundPicker.showPicker("config_interval_sound", intervalSoundPref);
			return true;
		}
		// Mirrors the custom-option branch of onPreferenceChange, but opens the editor without
		// changing the list value.
		if(p.getKey().equals("config_interval_edit_tts_msg"))
		{
			Intent ttsIntent = new Intent(this, PClockActivityTTSMsg.class);
			
			intervalTtsPre = prefs.getString("config_interval_tts_pre_msg", "");
			intervalTtsPost = prefs.getString("config_interval_tts_post_msg", "");
			ttsContent = ClockUtils.getChimeText(this, 6);

			ttsIntent.putExtra("TTS_MSG_TYPE", 6);
			ttsIntent.putExtra("TTS_PRE", intervalTtsPre);
			ttsIntent.putExtra("TTS_POST", intervalTtsPost);
			ttsIntent.putExtra("TTS_CONTENT", ttsContent);
			
			startActivityForResult(ttsIntent, 31);
			return true;
		}
		if(p.getKey().equals("config_middle_edit_tts_msg"))
		{
			Intent ttsIntent = new Intent(this, PClockActivityTTSMsg.class);
			
			middleTtsPre = prefs.getString("config_middle_tts_pre_msg", "");
			middleTtsPost = prefs.getString("config_middle_tts_post_msg", "");
			ttsContent = ClockUtils.getChimeText(this, 2);

			ttsIntent.putExtra("TTS_MSG_TYPE", 2);
			ttsIntent.putExtra("TTS_PRE", middleTtsPre);
			ttsIntent.putExtra("TTS_POST", middleTtsPost);
			ttsIntent.putExtra("TTS_CONTENT", ttsContent);
			
			startActivityForResult(ttsIntent, 32);
			return true;
		}
		for(int i=0;i<11;i++)
		{
			if(p.getKey().equals(soundKeys[i]))
			{
				PClockService.checkStoragePermission(activeContext);
				soundPicker.showPicker(soundKeys[i], soundPrefs[i]);
				return true;
			}
			if(p.getKey().equals(ttsKeys[i]))
			{
				final int idx = i;
				// The dialog is titled with the entry's title and prefilled with the stored text,
				// or with that slot's default summary. The index is copied to a final local so the
				// anonymous class can use it.
				new InputDialogBuilder(activeContext, ttsPrefs[idx].getTitle().toString(), prefs.getString(ttsKeys[idx], minuteSummaries[idx])) {
					@Override
					public boolean onInputEntered(String result)
					{
						// Empty input is rejected. Other text is stored as-is, shown as the
						// summary and spoken with message type 2.
						if(result.length() < 1)
							return false;
						Editor editor = prefs.edit();
						editor.putString(ttsKeys[idx], result);
						editor.commit();

						ttsPrefs[idx].setSummary(result);
						((PClockService)PClockService.appContext).speakMessage(result, 2);
						return true;
					}
				}.show();
				return true;
			}
		}
		return false;
	}

	/**
	 * Request code matched in onRequestPermissionsResult below.
	 */
	private final static int RINGTONE_PERMISSIONS_REQUEST = 1;
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == RINGTONE_PERMISSIONS_REQUEST)
		{
			// On denial, or on an empty result, a toast explains why and the app's system details
			// page opens as a new task, kept out of history and recents.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// granted
			}
			else
			{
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
	
	/**
	 * Re-applies the stored volume with the same 0..100 fallback to 50 as onCreate, without
	 * changing savedVolume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		int vol = prefs.getInt("config_middle_volume", 50);
		
		if(vol < 0 || vol > 100) vol = 50;
		PClockService.applyVolume("config_middle_volume_type", this, false, vol, false);
	}

	private RingtonePicker soundPicker = null;
	
	static public Context activeContext;

	/**
	 * Slot i defaults to 5*(i+1) minutes, e.g. slot 0 is 5 and slot 10 is 55.
	 */
	static int[] defaultMinutes = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
	/**
	 * Filled in onCreate and read by the per-slot text dialog as its prefill.
	 */
	static String[] minuteSummaries = new String[11];
	/**
	 * The same index in onKeys, minuteKeys, soundKeys and ttsKeys refers to the same slot, and
	 * each key must match a key in the preference XML.
	 */
	static String[] onKeys = {"config_middle_on0", "config_middle_on1", "config_middle_on2", "config_middle_on3", "config_middle_on4", "config_middle_on5", "config_middle_on6", "config_middle_on7", "config_middle_on8", "config_middle_on9", "config_middle_on10"};
	static String[] minuteKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2", "config_middle_min3", "config_middle_min4", "config_middle_min5", "config_middle_min6", "config_middle_min7", "config_middle_min8", "config_middle_min9", "config_middle_min10"};
	static String[] soundKeys = {"config_middle_sound0", "config_middle_sound1", "config_middle_sound2", "config_middle_sound3", "config_middle_sound4", "config_middle_sound5", "config_middle_sound6", "config_middle_sound7", "config_middle_sound8", "config_middle_sound9", "config_middle_sound10"};
	static String[] ttsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2", "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6", "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
	
	/**
	 * Static slot index set before the minute dialog opens, and read by that dialog's callback
	 * when input arrives.
	 */
	public static int selectedIndex; // index
	public int savedVolume; // saved volume
	
	/**
	 * Overwritten in onCreate with the locale's spacer, and used between the parts of the speech
	 * summaries.
	 */
	String separator = " ";
}
