/*
 * Hosts the hourly chime settings screen. Created views and listeners are set up in onCreate in a
 * fixed order: preferences are inflated, per-hour entries are bound and titled, option arrays are
 * loaded, and then summaries are filled by using each stored list value as an index into its
 * array. Later changes arrive through onPreferenceChange and onPreferenceClick, which update
 * summaries, preview the chosen sound, voice, speech or vibration, and show only the entries that
 * belong to the chosen chime type. The volume returned by PClockService.applyVolume in onCreate is
 * kept in volumeLevel and passed back to it on pause and destroy.
 */
package wan.pclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class PClockConfigChime extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
	WanAds ads = null;
	SharedPreferences prefs;
	private RingtonePicker soundPicker = null;
	/**
	 * Static and set in onCreate; onPreferenceClick passes it to the storage permission check and
	 * to the per-hour text dialog.
	 */
	public static Context context;
	/**
	 * One slot per hour of day, 0 to 23, filled by setSoundEachTitles and indexed by hour
	 * everywhere else.
	 */
	Preference soundEachPrefs[] = new Preference[24];
	Preference ttsEachPrefs[] = new Preference[24];
	/**
	 * Spoken text for each hour, set to the stored text or a formatted default in
	 * setTtsEachTitles; it is the fallback when a per-hour key has no stored value.
	 */
	static String ttsMessages[] = new String[24];
	/**
	 * The option arrays below are loaded from resources in onCreate and indexed by the decimal
	 * string stored in the matching ListPreference, so "2" selects entry 2.
	 */
	static String popupOptions[];
	static String voiceOptions[];
	static String cuckooOptions[];
	static String readyOptions[];
	static String chimeTypeOptions[];
	static String ttsTypeOptions[];
	static String vibratePatternOptions[];
	static String volumeTypeOptions[];
	/**
	 * Hour of day, 0 to 23, taken once in onCreate; it picks which per-hour summary the two
	 * per-hour parent screens show.
	 */
	static int currentHour;
	PreferenceScreen chimeScreen;
	PreferenceScreen soundEachScreen;
	Preference soundPref;
	PreferenceScreen ttsEachScreen;
	ListPreference popupPref;
	PreferenceCategory chimeTypeCategory;
	ListPreference voicePref;
	ListPreference cuckooPref;
	ListPreference readyPref;
	ListPreference chimeTypePref;
	CheckBoxPreference vibratePref;
	ListPreference vibratePatternPref;
	PClockProgress volumeLevelPref;
	ListPreference volumePref;
	ListPreference ttsTypePref;
	Preference editTtsPref;
	/**
	 * Replaced in onCreate by the language spacer and used to join the TTS prefix, time text and
	 * suffix.
	 */
	String separator = " ";
	String ttsPreMsg;
	String ttsPostMsg;
	String ttsContent;

	/**
	 * Value returned by applyVolume in onCreate and handed back to it in onPause and onDestroy.
	 */
	public int volumeLevel;

    /**
     * Each chime type from 0 to 5 owns certain entries in the category. Every branch either adds
     * or removes its entries, so only the chosen type's entries remain. For example, type 1 keeps
     * only the single sound picker, and a value outside 0 to 5 removes them all.
     */
    public void updateChimeTypeVisibility(int chimeType)
    {
		PreferenceGroup pg = chimeTypeCategory;

    	if (chimeType == 0)
    	{
			pg.addPreference(cuckooPref);
    	}
    	else
    	{
    		pg.removePreference(cuckooPref);
    	}
    	if (chimeType == 1)
    	{
			pg.addPreference(soundPref);
    	}
    	else
    	{
    		pg.removePreference(soundPref);
    	}
    	if (chimeType == 2)
    	{
			pg.addPreference(soundEachScreen);
    	}
    	else
    	{
    		pg.removePreference(soundEachScreen);
    	}
    	if (chimeType == 3)
    	{
			// On a Korean locale the TTS type list is shown and the edit entry depends on the
			// chosen type. Elsewhere the type list is hidden and the edit entry is always shown.
			if (ClockUtils.isKoreanLocale(this)) {
				pg.addPreference(ttsTypePref);
				updateTtsEditVisibility(Integer.parseInt(ttsTypePref.getValue()));
			} else {
				pg.removePreference(ttsTypePref);
				pg.addPreference(editTtsPref);
			}
    	}
    	else
    	{
    		pg.removePreference(ttsTypePref);
    		pg.removePreference(editTtsPref);
    	}
    	if (chimeType == 4)
    	{
    		pg.addPreference(ttsEachScreen);
    	}
    	else
    	{
    		pg.removePreference(ttsEachScreen);
    	}
    	if (chimeType == 5)
    	{
    		pg.addPreference(voicePref);
    	}
    	else
    	{
    		pg.removePreference(voicePref);
    	}
    }
    
    /**
     * Volume types 4 and above disable the level slider, and types 0 to 3 enable it. For example,
     * type 4 greys the slider out.
     */
    public void updateVolumeEnabled(int volumeType)
    {
    	if (volumeType >= 4)
    	{
        	volumeLevelPref.setEnabled(false);
    	}
    	else
    	{
        	volumeLevelPref.setEnabled(true);
    	}
    }

    /**
     * The last TTS type option means a custom message, so the edit entry is shown only then. With
     * four options, only type 3 shows it. Any exception here leaves the category unchanged.
     */
    public void updateTtsEditVisibility(int ttsType)
    {
		try
		{
			if (ttsType == ttsTypeOptions.length - 1)
			{
				chimeTypeCategory.addPreference(editTtsPref);
			}
			else
			{
				chimeTypeCategory.removePreference(editTtsPref);
			}
		}
		catch (Exception ex)
		{}
    }

    /**
     * Binds the 24 per-hour sound entries and titles them. A 24-hour setting gives "HH:00".
     * Otherwise, a Korean locale puts the AM/PM marker before the time and other locales put it
     * after. The index equals the hour of day. This must run before onCreate reads soundEachPrefs.
     */
    public void setSoundEachTitles()
    {
		DateFormatSymbols dfs = new DateFormatSymbols();
		String amPmStrings[] = dfs.getAmPmStrings();

		String titles[] = new String[] {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};

		// amPmStrings[0] is the AM marker and [1] is the PM marker. Entries 0 to 11 use AM and 12
		// to 23 use PM, so index 0 reads as 12:00 AM and index 13 as 1:00 PM.
		String titlesKo[] = new String[] {amPmStrings[0]+" 12:00", amPmStrings[0]+" 1:00", amPmStrings[0]+" 2:00", amPmStrings[0]+" 3:00", amPmStrings[0]+" 4:00", amPmStrings[0]+" 5:00", amPmStrings[0]+" 6:00", amPmStrings[0]+" 7:00", amPmStrings[0]+" 8:00", amPmStrings[0]+" 9:00", amPmStrings[0]+" 10:00", amPmStrings[0]+" 11:00", amPmStrings[1]+" 12:00", amPmStrings[1]+" 1:00", amPmStrings[1]+" 2:00", amPmStrings[1]+" 3:00", amPmStrings[1]+" 4:00", amPmStrings[1]+" 5:00", amPmStrings[1]+" 6:00", amPmStrings[1]+" 7:00", amPmStrings[1]+" 8:00", amPmStrings[1]+" 9:00", amPmStrings[1]+" 10:00", amPmStrings[1]+" 11:00"};

		String titles12[] = new String[] {"12:00 "+amPmStrings[0], "1:00 "+amPmStrings[0], "2:00 "+amPmStrings[0], "3:00 "+amPmStrings[0], "4:00 "+amPmStrings[0], "5:00 "+amPmStrings[0], "6:00 "+amPmStrings[0], "7:00 "+amPmStrings[0], "8:00 "+amPmStrings[0], "9:00 "+amPmStrings[0], "10:00 "+amPmStrings[0], "11:00 "+amPmStrings[0], "12:00 "+amPmStrings[1], "1:00 "+amPmStrings[1], "2:00 "+amPmStrings[1], "3:00 "+amPmStrings[1], "4:00 "+amPmStrings[1], "5:00 "+amPmStrings[1], "6:00 "+amPmStrings[1], "7:00 "+amPmStrings[1], "8:00 "+amPmStrings[1], "9:00 "+amPmStrings[1], "10:00 "+amPmStrings[1], "11:00 "+amPmStrings[1]};

    	for (int loop = 0; loop < 24; loop++)
    	{
        	soundEachPrefs[loop] = findPreference("chime_sound_each"+loop);
        	soundEachPrefs[loop].setOnPreferenceClickListener(this);
			if (ClockUtils.is24HourFormat(this)) {
	    		soundEachPrefs[loop].setTitle(titles[loop]);
			} else if (ClockUtils.isKoreanLocale(this)) {
				soundEachPrefs[loop].setTitle(titlesKo[loop]);
			} else {
				soundEachPrefs[loop].setTitle(titles12[loop]);
			}
    	}
    }

    /**
     * Does the same binding and titling for the 24 per-hour spoken-text entries, and also fills
     * ttsMessages with each hour's stored or default text.
     */
    public void setTtsEachTitles()
    {
		DateFormatSymbols dfs = new DateFormatSymbols();
		String amPmStrings[] = dfs.getAmPmStrings();

		String titles[] = new String[] {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};

		String titlesKo[] = new String[] {amPmStrings[0]+" 12:00", amPmStrings[0]+" 1:00", amPmStrings[0]+" 2:00", amPmStrings[0]+" 3:00", amPmStrings[0]+" 4:00", amPmStrings[0]+" 5:00", amPmStrings[0]+" 6:00", amPmStrings[0]+" 7:00", amPmStrings[0]+" 8:00", amPmStrings[0]+" 9:00", amPmStrings[0]+" 10:00", amPmStrings[0]+" 11:00", amPmStrings[1]+" 12:00", amPmStrings[1]+" 1:00", amPmStrings[1]+" 2:00", amPmStrings[1]+" 3:00", amPmStrings[1]+" 4:00", amPmStrings[1]+" 5:00", amPmStrings[1]+" 6:00", amPmStrings[1]+" 7:00", amPmStrings[1]+" 8:00", amPmStrings[1]+" 9:00", amPmStrings[1]+" 10:00", amPmStrings[1]+" 11:00"};

		String titles12[] = new String[] {"12:00 "+amPmStrings[0], "1:00 "+amPmStrings[0], "2:00 "+amPmStrings[0], "3:00 "+amPmStrings[0], "4:00 "+amPmStrings[0], "5:00 "+amPmStrings[0], "6:00 "+amPmStrings[0], "7:00 "+amPmStrings[0], "8:00 "+amPmStrings[0], "9:00 "+amPmStrings[0], "10:00 "+amPmStrings[0], "11:00 "+amPmStrings[0], "12:00 "+amPmStrings[1], "1:00 "+amPmStrings[1], "2:00 "+amPmStrings[1], "3:00 "+amPmStrings[1], "4:00 "+amPmStrings[1], "5:00 "+amPmStrings[1], "6:00 "+amPmStrings[1], "7:00 "+amPmStrings[1], "8:00 "+amPmStrings[1], "9:00 "+amPmStrings[1], "10:00 "+amPmStrings[1], "11:00 "+amPmStrings[1]};

    	for (int loop = 0; loop < 24; loop++)
    	{
        	ttsEachPrefs[loop] = findPreference("chime_tts_each"+loop);
        	ttsEachPrefs[loop].setOnPreferenceClickListener(this);
			if (ClockUtils.is24HourFormat(this)) {
	    		ttsEachPrefs[loop].setTitle(titles[loop]);
			} else if (ClockUtils.isKoreanLocale(this)) {
				ttsEachPrefs[loop].setTitle(titlesKo[loop]);
			} else {
				ttsEachPrefs[loop].setTitle(titles12[loop]);
			}
			// The default text formats the hour into str_chime_tts_each. In 24-hour mode the hour
			// is passed as is. Otherwise 0 and 12 become 12 and other hours wrap modulo 12, so 15
			// becomes 3 and 0 becomes 12.
			String defaultText = this.getString(R.string.str_chime_tts_each, ClockUtils.is24HourFormat(this) ? loop : (loop % 12 == 0 ? 12 : loop % 12));
			ttsMessages[loop] = prefs.getString("chime_tts_each"+loop, defaultText);
    	}
    }

    /**
     * Language and theme are applied before super.onCreate so that the views are built with them.
     * A theme value other than 0, 1 or 2 skips setTheme and keeps the activity's declared theme.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // set language
		PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

		// set theme
		int appTheme;
		String strDefaultTheme = getString(R.string.str_menu_theme_dialog_default_value);
		appTheme = Integer.parseInt(prefs.getString("config_menu_theme_type", strDefaultTheme));
	    switch (appTheme)
	    {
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
        // Every findPreference call below depends on this XML having been inflated first.
        addPreferencesFromResource(R.xml.config_chime);
        
        ads = new WanAds(this);

        context = this;
        separator = ClockUtils.getLanguageSpacer(getApplicationContext());
        
        chimeTypeCategory = (PreferenceCategory)findPreference("config_chime_type_category");
        
        popupPref = (ListPreference)findPreference("config_chime_popup");
        voicePref = (ListPreference)findPreference("config_chime_voice");
        cuckooPref = (ListPreference)findPreference("config_chime_cuckoo");
        readyPref = (ListPreference)findPreference("config_chime_ready");
        chimeTypePref = (ListPreference)findPreference("config_chime_type");

        popupPref.setOnPreferenceChangeListener(this);
        voicePref.setOnPreferenceChangeListener(this);
        cuckooPref.setOnPreferenceChangeListener(this);
        readyPref.setOnPreferenceChangeListener(this);
        chimeTypePref.setOnPreferenceChangeListener(this);
        
        soundPref = findPreference("config_chime_sound");
        soundPref.setOnPreferenceClickListener(this);

    	// init sound picker
        soundPicker = new RingtonePicker(this);

    	// get file name
        String defaultSound = prefs.getString("config_chime_sound", getString(R.string.str_config_unset));
        // Turns the unset placeholder into a displayable title before only the file name is taken
        // for the summary.
        defaultSound = RingtonePicker.resolveUnsetTitle(this, defaultSound, 0);
        String filename = RingtonePicker.getFileName(defaultSound);
        
    	// set summary
        soundPref.setSummary(filename);

        // sound each time
        setSoundEachTitles();

        // tts each time
        setTtsEachTitles();

    	// current hour
		Calendar dayCal = Calendar.getInstance();
        // Used below as an index into the 24-entry arrays, which is safe because HOUR_OF_DAY is 0
        // to 23.
        currentHour = dayCal.get(Calendar.HOUR_OF_DAY);

        // sound and tts summaries for each hour
    	for (int loop = 0; loop < 24; loop++)
    	{
            // Each hour's summary is its stored sound, resolved like the main sound. The
            // spoken-text summary falls back to the text set in setTtsEachTitles.
            String chimeSound = prefs.getString("chime_sound_each"+loop, getString(R.string.str_config_unset));
            chimeSound = RingtonePicker.resolveUnsetTitle(this, chimeSound, 0);
            String eachName = RingtonePicker.getFileName(chimeSound);
            soundEachPrefs[loop].setSummary(eachName);
            ttsEachPrefs[loop].setSummary(prefs.getString("chime_tts_each"+loop, ttsMessages[loop]));
    	}
        chimeScreen = (PreferenceScreen)findPreference("config_chime");

        vibratePref = (CheckBoxPreference)findPreference("config_chime_vibrate");
        vibratePref.setOnPreferenceChangeListener(this);
        ttsTypePref = (ListPreference)findPreference("config_chime_tts_type");
        ttsTypePref.setOnPreferenceChangeListener(this);

        editTtsPref = findPreference("config_chime_edit_tts_msg");
        editTtsPref.setOnPreferenceClickListener(this);
        ttsPreMsg = PClockService.getTtsPreMessage(this, prefs, 1);
        ttsPostMsg = PClockService.getTtsPostMessage(this, prefs, 1);
        // The summary previews the whole sentence: prefix, time text and suffix joined by the
        // language spacer.
        editTtsPref.setSummary(ttsPreMsg+separator+ClockUtils.getChimeTimeText(this)+separator+ttsPostMsg);

        soundEachScreen = (PreferenceScreen)findPreference("config_chime_sound_each_screen");
        // The parent screens mirror the current hour's entry, so at 14:xx they show hour 14's
        // sound and text.
        soundEachScreen.setSummary(soundEachPrefs[currentHour].getSummary());
        ttsEachScreen = (PreferenceScreen)findPreference("config_chime_tts_each_screen");
        ttsEachScreen.setSummary(ttsEachPrefs[currentHour].getSummary());
        
        volumeLevelPref = (PClockProgress)findPreference("config_chime_volume");
        volumeLevelPref.setOnPreferenceChangeListener(this);
        vibratePatternPref = (ListPreference)findPreference("config_chime_vibrate_pattern");
        vibratePatternPref.setOnPreferenceChangeListener(this);
        volumePref = (ListPreference)findPreference("config_chime_volume_type");
        volumePref.setOnPreferenceChangeListener(this);

    	// get options
    	popupOptions = getResources().getStringArray(R.array.str_config_chime_popup_options);
    	voiceOptions = getResources().getStringArray(R.array.str_chime_voice_options);
    	cuckooOptions = getResources().getStringArray(R.array.str_chime_cuckoo_options);
    	readyOptions = getResources().getStringArray(R.array.str_ready_sound_options);
    	chimeTypeOptions = getResources().getStringArray(R.array.str_chime_type_options);
    	ttsTypeOptions = getResources().getStringArray(R.array.str_chime_tts_type_options);
    	vibratePatternOptions = getResources().getStringArray(R.array.str_vibrate_pattern_options);
    	volumeTypeOptions = getResources().getStringArray(R.array.str_volume_type_options);

    	popupPref.setSummary(popupOptions[Integer.parseInt(popupPref.getValue())]);
    	
		// Voice and chime type are guarded. If the stored value fails to parse or is out of range,
		// the preference is reset to the default index from resources and the summary is retried.
		// If that also fails, the summary is left as it was.
		try {
            voicePref.setSummary(voiceOptions[Integer.parseInt(voicePref.getValue())]);
		} catch (Exception ex) {
			String strDefaultValue = getString(R.string.str_config_chime_voice_dialog_default_value);
			try {
				voicePref.setValueIndex(Integer.parseInt(strDefaultValue));
				voicePref.setSummary(voiceOptions[Integer.parseInt(voicePref.getValue())]);
			} catch (Exception ex2) {}
		}
    	
    	cuckooPref.setSummary(cuckooOptions[Integer.parseInt(cuckooPref.getValue())]);
    	readyPref.setSummary(readyOptions[Integer.parseInt(readyPref.getValue())]);

		try {
	    	chimeTypePref.setSummary(chimeTypeOptions[Integer.parseInt(chimeTypePref.getValue())]);
		} catch (Exception ex) {
			String strDefaultValue = getString(R.string.str_chime_type_dialog_default_value);
			try {
				chimeTypePref.setValueIndex(Integer.parseInt(strDefaultValue));
				chimeTypePref.setSummary(chimeTypeOptions[Integer.parseInt(chimeTypePref.getValue())]);
			} catch (Exception ex2) {}
		}

    	ttsTypePref.setSummary(ttsTypeOptions[Integer.parseInt(ttsTypePref.getValue())]);

    	vibratePatternPref.setSummary(vibratePatternOptions[Integer.parseInt(vibratePatternPref.getValue())]);
    	volumePref.setSummary(volumeTypeOptions[Integer.parseInt(volumePref.getValue())]);

    	// add preference screens
		String defaultChimeType = getString(R.string.str_chime_type_dialog_default_value);
		// The stored string is read, with the resource default when the key is absent, and decides
		// which type-specific entries are shown.
		int chimeType = Integer.parseInt(prefs.getString("config_chime_type", defaultChimeType));
        updateChimeTypeVisibility(chimeType);

    	// get current settings
        int volume = prefs.getInt("config_chime_volume", 50);
    	// A stored volume outside 0 to 100 is treated as 50, so 150 becomes 50.
    	if (volume < 0 || volume > 100)
    	{
    		volume = 50;
    	}
		int volumeType = Integer.parseInt(prefs.getString("config_chime_volume_type", "0"));
    	updateVolumeEnabled(volumeType);
		// The returned level is kept so that onPause and onDestroy can pass the same value back.
		volumeLevel = PClockService.applyVolume("config_chime_volume_type", this, false, volume, false);
	}

    /**
     * Restores the saved volume level and releases the ad, then calls PClockService.scheduleNext
     * with the settings as they were left. Exceptions from the ad release are ignored.
     */
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		
		PClockService.applyVolume("config_chime_volume_type", this, false, volumeLevel, false);
		try
		{
			if (ads != null) {
				ads.destroyAd();
			}
		} catch (Exception ex) {}
		
		PClockService.scheduleNext(this);
	}

    /**
     * Passes the volume level saved in onCreate back to applyVolume each time the screen is
     * paused.
     */
    @Override
	protected void onPause()
	{
		super.onPause();

		PClockService.applyVolume("config_chime_volume_type", this, false, volumeLevel, false);
	}

	/**
	 * Dispatches on the preference key. Each handled key returns true, which lets the new value be
	 * stored. Any other key returns false, which rejects the change. List values arrive as decimal
	 * index strings and the checkbox value arrives as a Boolean.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// chime popup
		if (preference.getKey().equals("config_chime_popup"))
		{
			int index = Integer.parseInt(newValue.toString());

			popupPref.setSummary(popupOptions[index]);
			
			return true;
		}

		// tts type
		if (preference.getKey().equals("config_chime_tts_type"))
		{
			int index = Integer.parseInt(newValue.toString());
			
			// The last option opens the message editor with request code 35, passing the stored
			// prefix and suffix and the time text; onActivityResult refreshes the summary when it
			// returns. Any other option updates the summary and speaks a sample at once.
			if (index == ttsTypeOptions.length - 1)
			{
				Intent ttsIntent = new Intent(PClockConfigChime.this, PClockActivityTTSMsg.class);
		        ttsPreMsg = prefs.getString("config_chime_tts_pre_msg", "");
		        ttsPostMsg = prefs.getString("config_chime_tts_post_msg", "");
		        ttsContent = ClockUtils.getChimeTimeText(this);
				ttsIntent.putExtra("TTS_MSG_TYPE", 1);
				ttsIntent.putExtra("TTS_PRE", ttsPreMsg);
				ttsIntent.putExtra("TTS_POST", ttsPostMsg);
				ttsIntent.putExtra("TTS_CONTENT", ttsContent);
				startActivityForResult(ttsIntent, 35);
			}
			else
			{
				ttsTypePref.setSummary(ttsTypeOptions[index]);
		 		PClockService.speakTime(PClockConfigChime.this, 1, index);
			}
			
			// Runs for both branches so that the edit entry follows the new type.
			updateTtsEditVisibility(index);
			
			return true;
		}

		// chime type
		if (preference.getKey().equals("config_chime_type"))
		{
			int index = Integer.parseInt(newValue.toString());
			
			chimeTypePref.setSummary(chimeTypeOptions[index]);
			
	        // Switching type also switches which entries are visible, through
	        // updateChimeTypeVisibility.
	        updateChimeTypeVisibility(index);

			return true;
		}

		// chime vibrate
		if (preference.getKey().equals("config_chime_vibrate"))
		{
			// A preview runs only when vibration is switched on. It uses the stored pattern index
			// into ChimePatterns.chimeDurations, and a repeat of -1 plays the pattern once.
			boolean vibrate = (Boolean)newValue;
			
			if (vibrate)
			{
				String strDefaultValue = getString(R.string.str_chime_vibrate_pattern_dialog_default_value);
				int pattern = Integer.parseInt(prefs.getString("config_chime_vibrate_pattern", strDefaultValue));
				Vibrator vibrator = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(ChimePatterns.chimeDurations[pattern], -1);
			}
			
			return true;
		}

		// vibrate pattern
		if (preference.getKey().equals("config_chime_vibrate_pattern"))
		{
			// A new pattern is previewed straight away, even if vibration is unchecked.
			int index = Integer.parseInt(newValue.toString());
			
			vibratePatternPref.setSummary(vibratePatternOptions[index]);

			Vibrator vibrator = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(ChimePatterns.chimeDurations[index], -1);
			
			return true;
		}

		// volume type
		if (preference.getKey().equals("config_chime_volume_type"))
		{
			// The volume type updates its summary and the slider's enabled state, with types 4 and
			// above disabling the slider.
			int volumeType = Integer.parseInt(newValue.toString());
			volumePref.setSummary(volumeTypeOptions[volumeType]);
	    	updateVolumeEnabled(volumeType);
			return true;
		}
		
		// volume level
		if (preference.getKey().equals("config_chime_volume"))
		{
			// The level is applied only when it differs from PClockService.chimeVolumeSetting.
			// This is the only call here that passes true as the last argument.
			int volume = (Integer.parseInt(newValue.toString()));
			if (PClockService.chimeVolumeSetting != volume)
			{
				PClockService.applyVolume("config_chime_volume_type", this, false, volume, true);
			}
			return true;
		}
		
		// chime voice
		if (preference.getKey().equals("config_chime_voice"))
		{
			// Calendar.HOUR is 0 to 11, so 0 is turned into 12. The value passed on is hour - 1,
			// so at 3 o'clock index 2 is used and at 12 o'clock index 11.
			Calendar dayCal = Calendar.getInstance();
			int hour = dayCal.get(Calendar.HOUR);
			if (hour == 0)
			{
				hour = 12;
			}
			if (hour > 12)
			{
				hour -= 12;
			}

			int index = Integer.parseInt(newValue.toString());
			
			try {
				voicePref.setSummary(voiceOptions[index]);
			} catch (Exception ex) {
				String strDefaultValue = getString(R.string.str_config_chime_voice_dialog_default_value);
				try {
					voicePref.setValueIndex(Integer.parseInt(strDefaultValue));
					voicePref.setSummary(voiceOptions[Integer.parseInt(voicePref.getValue())]);
				} catch (Exception ex2) {}
			}
			
			// Voice option 1 selects sound set 5 and option 2 selects set 2. Option 0, and any
			// other value, selects set 1.
			switch (index)
			{
				case 1:
					PClockService.loadAlertSound(this, 5, hour - 1, 1);
					break;

				case 2:
					PClockService.loadAlertSound(this, 2, hour - 1, 1);
					break;

				case 0:
				default:
					PClockService.loadAlertSound(this, 1, hour - 1, 1);
					break;
			}
			
			return true;
		}

		// ready sound
		if (preference.getKey().equals("config_chime_ready"))
		{
			// Options 1 to 4 map to ready sounds 0 to 3. Option 0, and any other value, gives -1,
			// and then no preview is played.
			int readyOption = (Integer.parseInt(newValue.toString()));
			int sound = 0;
			
			readyPref.setSummary(readyOptions[readyOption]);

			switch (readyOption)
			{
				case 1:
					sound = 0;
					break;

				case 2:
					sound = 1;
					break;

				case 3:
					sound = 2;
					break;

				case 4:
					sound = 3;
					break;

				default:
					sound = -1;
					break;
			}

			if (readyOption > 0 && sound >= 0)
			{
				PClockService.loadAlertSound(this, 7, sound, 1);
			}
			
			return true;
		}

		// cuckoo options
		if (preference.getKey().equals("config_chime_cuckoo"))
		{
			// The cuckoo option index is passed straight through as the sound to preview from set
			// 6.
			int cuckooOption = Integer.parseInt(newValue.toString());

			cuckooPref.setSummary(cuckooOptions[cuckooOption]);

			PClockService.loadAlertSound(this, 6, cuckooOption, 1);
		
			return true;
		}
	
		return false;
	}
	
	/**
	 * Request code 12 carries a chosen sound URI. Request code 35 returns from the TTS message
	 * editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		            // Only the read-grant bit of the returned flags is kept and persisted, on API
		            // 23 and above, so that the URI stays readable later.
		            int takeFlags = data.getFlags()
		                    & Intent.FLAG_GRANT_READ_URI_PERMISSION;
		            getContentResolver().takePersistableUriPermission(uri, takeFlags);
		        }
				soundPicker.saveSelectedUri(this, uri, prefs);
			}
		} else if (requestCode == 35) {
			// The summary is set to the custom option whether or not the editor returned
			// RESULT_OK.
			ttsTypePref.setSummary(ttsTypeOptions[ttsTypeOptions.length - 1]);
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// Only a confirmed result with extras commits the new prefix and suffix. The
				// summary below is rebuilt from the preferences in every case, so a cancel shows
				// the previous text.
				if (extras != null)
				{
					ttsPreMsg = extras.getString("TTS_PRE");
					ttsPostMsg = extras.getString("TTS_POST");
				    SharedPreferences.Editor ed = prefs.edit();
				    ed.putString("config_chime_tts_pre_msg", ttsPreMsg);
				    ed.putString("config_chime_tts_post_msg", ttsPostMsg);
	    			ed.commit();
				}
			}
			ttsPreMsg = PClockService.getTtsPreMessage(this, prefs, 1);
			ttsPostMsg = PClockService.getTtsPostMessage(this, prefs, 1);
		    editTtsPref.setSummary(ttsPreMsg+separator+ClockUtils.getChimeTimeText(this)+separator+ttsPostMsg);
		}
	}

	/**
	 * For request code 1, a denied or empty result shows a toast and opens this app's system
	 * details page so that the user can grant the permission there.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (requestCode == 1) {
	    	if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	    		Toast.makeText(this, getString(R.string.str_permission_storage), Toast.LENGTH_LONG).show();
	    		Intent intent = new Intent();
	    		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
	public boolean onPreferenceClick(Preference preference)
	{
		// chime sound
		if (preference.getKey().equals("config_chime_sound"))
		{
            // The storage permission check runs before the picker is shown.
            PClockService.checkStoragePermission(context);
        	soundPicker.showPicker("config_chime_sound", soundPref);
        	return true;
		}
		
		// Opens the same editor as the last TTS type option, and its result arrives under request
		// code 35.
		if (preference.getKey().equals("config_chime_edit_tts_msg"))
		{
			Intent ttsIntent = new Intent(PClockConfigChime.this, PClockActivityTTSMsg.class);
		    ttsPreMsg = prefs.getString("config_chime_tts_pre_msg", "");
		    ttsPostMsg = prefs.getString("config_chime_tts_post_msg", "");
	        ttsContent = ClockUtils.getChimeTimeText(this);
			ttsIntent.putExtra("TTS_MSG_TYPE", 1);
			ttsIntent.putExtra("TTS_PRE", ttsPreMsg);
			ttsIntent.putExtra("TTS_POST", ttsPostMsg);
			ttsIntent.putExtra("TTS_CONTENT", ttsContent);
			startActivityForResult(ttsIntent, 35);
			return true;
		}

		// specific sounds
    	for (int loop = 0; loop < 24; loop++)
    	{
    		// specific hour sound
    		if (preference.getKey().equals("chime_sound_each"+loop))
    		{
            	// Only the current hour's sound binds the parent screens, because only that hour's
            	// summary is mirrored on them.
            	if (currentHour == loop)
            	{
                	soundPicker.bindScreens(soundEachScreen, chimeScreen);
            	}
                PClockService.checkStoragePermission(context);
            	soundPicker.showPicker("chime_sound_each"+loop, soundEachPrefs[loop]);
    	    	return true;
    		}

    		// specific hour tts
    		if (preference.getKey().equals("chime_tts_each"+loop))
    		{
    			// A final copy of the hour is needed for use inside the anonymous dialog class.
    			final int index = loop;

    			InputDialogBuilder dlg = new InputDialogBuilder(context, ttsEachPrefs[loop].getTitle().toString(), prefs.getString("chime_tts_each"+loop, ttsMessages[loop])) {
    				@Override
    				public boolean onInputEntered(String text) {
    					// Empty input returns false and stores nothing. Otherwise the text is
    					// committed, shown as the summary and spoken as a sample.
    					if (text.length() < 1) return false;
    					SharedPreferences.Editor ed = prefs.edit();
    					ed.putString("chime_tts_each"+index, text);
    					ed.commit();
    					ttsEachPrefs[index].setSummary(text);
    					((PClockService)PClockService.appContext).speakMessage(text, 1);
    					// Refreshed from the current hour's entry, so the parent screen changes
    					// only when the edited hour is the current one.
    					ttsEachScreen.setSummary(ttsEachPrefs[currentHour].getSummary());
    					return true;
    				}
    			};
    			dlg.show();
    	    	return true;
    		}
    	}
		
		// Keys not matched above return false, and the click is not marked as handled.
		return false;
	}
	
	/**
	 * Reapplies the stored volume, clamped to 50 if it is outside 0 to 100. Unlike onCreate, the
	 * return value is not kept, so volumeLevel still holds the level from creation.
	 */
	@Override
	public void onResume()
    {
    	super.onResume();

    	// get current settings
        int volume = prefs.getInt("config_chime_volume", 50);
    	if (volume < 0 || volume > 100)
    	{
    		volume = 50;
    	}
		PClockService.applyVolume("config_chime_volume_type", this, false, volume, false);
    }

}
