/*
 * Screen for editing the morning wake-up settings, built on the deprecated PreferenceActivity API.
 * onCreate loads the preference XML, reads saved values from the default SharedPreferences, writes
 * the summaries and registers this activity as the click and change listener. onPreferenceChange
 * handles list and checkbox edits: it updates summaries, previews vibration, volume or speech, and
 * shows or hides rows. onPreferenceClick opens time pickers, number dialogs and child activities,
 * whose results come back through onActivityResult by request code and are written to the same
 * preferences. The static selectedEachDayIndex must be set before each time picker opens, because
 * it tells the shared timeSetListener which keys to write.
 */
package wan.pclock;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One listener for both clicks and value changes: each handler compares the preference key against
 * a fixed series of keys in turn and runs the first branch that matches.
 */
public class PClockConfigMorning extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{

    /**
     * Label arrays loaded from resources in onCreate. Stored list values are parsed as integers
     * and used directly as indexes into these arrays, so a stored value must stay inside the
     * matching array's bounds.
     */
    static String[] vibratePatternOptions, volumeTypeOptions, repeatOptions, ttsTypeOptions, autoStopOptions;

    /**
     * Output location handed to the camera on API 24 and later; onActivityResult reads it for
     * request code 11 and then clears it.
     */
    Uri pendingPhotoUri = null;

	Context appContext;
    String memoText;
	ListPreference vibratePatternPref, volumeTypePref;
	CheckBoxPreference ttsPref;
    Preference morningTestPref;

    ListPreference mathPref, repeatPref;
    Preference memoPref, weekdaysTimePref, weekendTimePref;
    Preference intervalPref, snoozeIntervalPref, snoozeRepeatPref, eachDayPref, shakingPref;
    Preference recommendedPref;
    /**
     * Repeat-day bitmask for the normal (not each-day) mode, built from the "morning_dow" key and
     * handed to repeatDayPref in onCreate.
     */
    public Schedule dowSetting;
    /**
     * Shake/touch count, kept in the range 0 to 360 by the input dialog.
     */
    int shakingCount = 0;
    CheckBoxPreference vibratePref;
    /**
     * Index 0 is Monday through index 6 Sunday, in the same order as dayToggleKeys;
     * bindDayPreferences fills it from the XML.
     */
    CheckBoxPreference[] dayPrefs = new CheckBoxPreference[7];
    PClockProgress volumePref;
    String[] mathOptions;

    /**
     * The position of each key here is the day index used for the "each_time" keys, the summaries
     * and the bits of eachDayDowBits.
     */
    String[] dayToggleKeys = {
            "toggle_morning_mon", "toggle_morning_tue", "toggle_morning_wed",
            "toggle_morning_thu", "toggle_morning_fri", "toggle_morning_sat", "toggle_morning_sun"
    };

    CheckBoxPreference ttsTypeTogglePref, volumeUpPref, eachDayTogglePref;
    String ttsPreMsg, ttsPostMsg, ttsContent;
    Preference soundPref, editTtsMsgPref;
    SharedPreferences prefs;
    PClockPhotoPicker photoPicker;
    /**
     * Value returned by PClockService.applyVolume in onCreate; onDestroy passes it back to
     * applyVolume when the screen closes.
     */
    public int volumeLevel;

    PClockRepeatDay repeatDayPref;
    ListPreference lengthPref, ttsTypePref;
    /**
     * Auto-stop length in seconds, interval in seconds (0 to 60), snooze interval in minutes (1 to
     * 60) and snooze repeat count (1 to 100), each mirrored in preferences.
     */
    int lengthSeconds, intervalSeconds, snoozeIntervalMinutes, snoozeRepeatCount;

    /**
     * Replaced in onCreate by the language-specific spacer and placed between the parts of the TTS
     * message summary.
     */
    String summarySeparator = " ";
    PreferenceCategory ttsCategory;
    WanAds wanAds = null;
    private RingtonePicker ringtonePicker = null;

    // -1: weekdays time, -2: weekend time, 0..6: each day time
    static int selectedEachDayIndex = 0, themeType = 0;
    /**
     * Each-day default times packed as hour*100+minute: 630 unpacks through /100 and %100 to 6:30,
     * and 900 to 9:00. The index follows dayToggleKeys.
     */
    static int[] defaultEachDayTimes = {630, 700, 700, 700, 700, 900, 900};
    /**
     * Monday through Friday are checked by default; Saturday and Sunday are not.
     */
    static boolean[] defaultEachDayChecked = {true, true, true, true, true, false, false};
    /**
     * 127 sets bits 0 to 6, so all seven days are on.
     */
    static int defaultDowBits = 127;
    /**
     * Bit i follows dayPrefs[i]. It is loaded from "morning_dow_each_day" in onCreate and saved
     * after each day toggle. Because it is static, every instance of this screen shares it.
     */
    static int eachDayDowBits;

    PreferenceCategory generalCategory; //for Every Day mode show/hide
    PreferenceScreen eachDayScreen;

    /**
     * Shows a two-button dialog: the positive button picks from the gallery with request code 10,
     * the negative one launches the camera with request code 11. Both results land in
     * onActivityResult. Cancelling the dialog does nothing.
     */
    public void showPhotoChooser(){
        AlertDialog.Builder alertBox;
        DialogInterface.OnClickListener galleryListener, cameraListener;

        alertBox = new AlertDialog.Builder(this);
        alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alertBox.setTitle(getString(R.string.str_image));
        galleryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any failure to start the picker, such as no activity handling ACTION_PICK, is
                // swallowed, and nothing is selected.
                try{
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 10);
                }catch(Exception e){
                }
            }
        };

        alertBox.setPositiveButton(getString(R.string.str_gallery), galleryListener);

        cameraListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling first closes the chooser; this runs the empty cancel listener
                // registered above.
                dialog.cancel();
                try {
                    // Installs a VM policy with no detections enabled. This replaces any VM policy
                    // set earlier in the process before the camera intent is built.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Only on API 24 and later does the camera get an explicit output URI, which
                    // is remembered for onActivityResult. On older versions the result path comes
                    // from the returned intent data instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        pendingPhotoUri = ClockUtils.buildImageFileUri();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                    }
                    startActivityForResult(intent, 11);
                } catch (Exception e) {
                }
            }          
        };

        alertBox.setNegativeButton(getString(R.string.str_camera), cameraListener);
        alertBox.show();
    }

    /**
     * Shared by the weekday, weekend and per-day pickers. The target is chosen by
     * selectedEachDayIndex, which the caller sets just before showing the picker: -1 and -2 write
     * separate hour and minute keys, and 0 to 6 write one packed value.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            String s = PClockService.formatTime(getBaseContext(), hour, minute, true);

            SharedPreferences.Editor prefsEditor = prefs.edit();
            switch(selectedEachDayIndex) {
                case (-1):
                    prefsEditor.putInt("hour-1", hour);
                    prefsEditor.putInt("min-1", minute);
                    weekdaysTimePref.setSummary(s);
                    break;
                case (-2):
                    prefsEditor.putInt("hour-2", hour);
                    prefsEditor.putInt("min-2", minute);
                    weekendTimePref.setSummary(s);
                    break;
                default:
                    // Packs the time into one int, so 7:05 is stored as 705; onCreate and the day
                    // toggle handler unpack it with /100 and %100.
                    prefsEditor.putInt("each_time" + selectedEachDayIndex, hour*100+minute);
                    dayPrefs[selectedEachDayIndex].setSummary(s);
                    break;
            }
            // commit writes synchronously, so the values are already on disk when the dialog
            // closes.
            prefsEditor.commit();
        }
    };

    /**
     * The mode is read from the toggle's stored value, which defaults to off when unset.
     */
    public void applyEachDayMode() {
        setEachDayVisible(eachDayTogglePref.getSharedPreferences().getBoolean("toggle_morning_each_day", false));
    }

    /**
     * Swaps between the two layouts inside generalCategory. Each-day mode shows the seven day
     * checkboxes and removes the repeat-days row and the weekday and weekend time rows; the other
     * mode does the reverse. The removed rows stay referenced in fields, so they can be added back
     * later.
     */
    public void setEachDayVisible(boolean enabled) {
        int i = 0;
        if (enabled) {
            for (i = 0; i < dayToggleKeys.length; i++) {
                generalCategory.addPreference(dayPrefs[i]);
            }
            generalCategory.removePreference(repeatDayPref);
            generalCategory.removePreference(weekdaysTimePref);
            generalCategory.removePreference(weekendTimePref);
        } else {
            for (i = 0; i < dayToggleKeys.length; i++) {
                generalCategory.removePreference(dayPrefs[i]);
            }
            generalCategory.addPreference(repeatDayPref);
            generalCategory.addPreference(weekdaysTimePref);
            generalCategory.addPreference(weekendTimePref);
        }
    }

    public void bindDayPreferences() {
        // getWeekdays is indexed by the Calendar day constants, 1 for Sunday through 7 for
        // Saturday, with index 0 unused. The array below reorders them to start with Monday so
        // they line up with dayToggleKeys.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        String[] dayNames = new String[]{
            weekdays[2], weekdays[3], weekdays[4], weekdays[5],
            weekdays[6], weekdays[7], weekdays[1]
        };

        // This must run before any code touches dayPrefs; until then the array holds only nulls.
        // onCreate calls it before the summary loop.
        for (int i = 0; i < dayToggleKeys.length; i++) {
            dayPrefs[i] = (CheckBoxPreference) findPreference(dayToggleKeys[i]);
            dayPrefs[i].setOnPreferenceChangeListener(this);
            dayPrefs[i].setTitle(dayNames[i]);
        }
    }

    /**
     * Sets or clears one bit of the shared mask. For example, enabling index 2 on 0b0000011 gives
     * 0b0000111, and disabling clears only that bit. Persisting the mask is left to the caller.
     */
    public void setDayBit(int index, boolean enabled) {
        if (enabled) {
            eachDayDowBits |= (1 << index);
        } else {
            eachDayDowBits &= ~(1 << index);
        }
    }

    /**
     * Volume-type indexes 0 to 3 enable both the volume slider and the volume-up checkbox; 4 and
     * above disable both.
     */
    public void updateVolumeEnabled(int volumeType) {
        boolean enabled = volumeType < 4;
        volumeUpPref.setEnabled(enabled);
        volumePref.setEnabled(enabled);
    }

    /**
     * Only the last TTS type option, the one that opens the message editor, keeps the editor row
     * visible. Exceptions are swallowed, for example if ttsTypeOptions has not been loaded yet.
     */
    public void updateTtsEditVisibility(int ttsTypeValue) {
        try {
            if (ttsTypeValue == ttsTypeOptions.length - 1) {
                ttsCategory.addPreference(editTtsMsgPref);
            } else {
                ttsCategory.removePreference(editTtsMsgPref);
            }
        } catch (Exception e) {
        }
    }

    public void updateTtsTypeVisibility(boolean enabled) {
        if (enabled) {
            // Outside a Korean locale the type list is hidden and the message editor is
            // always shown while TTS is on.
            if (ClockUtils.isKoreanLocale(this)) {
                ttsCategory.addPreference(ttsTypePref);
                try {
                    // Uses the stored list value to decide whether the editor row is shown; a
                    // value that fails to parse leaves the row as it was.
                    updateTtsEditVisibility(Integer.parseInt(ttsTypePref.getValue()));
                } catch (Exception e) {
                }
            } else {
                ttsCategory.removePreference(ttsTypePref);
                ttsCategory.addPreference(editTtsMsgPref);
            }
        } else {
            ttsCategory.removePreference(ttsTypePref);
            ttsCategory.removePreference(editTtsMsgPref);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole dispatch sits in one try block, so any exception, such as null intent data,
        // silently skips the rest of the handling.
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // 10: gallery, 11: camera
            if( (requestCode == 10 || requestCode == 11) && resultCode == RESULT_OK) {
                // For a camera result a non-null pendingPhotoUri takes precedence over the returned
                // intent data. It is only filled on API 24+ before a camera capture, and it is
                // cleared once used; a gallery result reads data.getData().
                Uri photoUri = (requestCode == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? pendingPhotoUri : null;
                String selectedImagePath;
                if (photoUri != null) {
                    // A camera URI is stored as its string form rather than resolved to a file
                    // path.
                    selectedImagePath = photoUri.toString();
                    pendingPhotoUri = null;
                } else {
                    // Gallery results, and camera results below API 24, go through
                    // PClockService.getFilePath to turn the returned URI into a path.
                    selectedImagePath = PClockService.getFilePath(this, data.getData());
                }
                photoPicker.setImagePath(selectedImagePath);
                
                SharedPreferences.Editor editor = prefs.edit();
                // Saved under MORNING_PHOTO, the key onCreate reads first before falling back to
                // ALARM_PHOTO.
                editor.putString("MORNING_PHOTO", selectedImagePath);
                editor.commit();
            }

            // Request code 12 is handled as a sound selection and its URI is saved through
            // ringtonePicker.
            if( (requestCode == 12) && resultCode == RESULT_OK) {
                android.net.Uri selectedRingTone = data.getData();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only the read-grant bit of the returned flags is kept, so the persistable
                    // grant taken is read-only. This keeps the URI readable after the app or
                    // device restarts.
                    int takeFlags = data.getFlags();
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(selectedRingTone, takeFlags);
                }
                ringtonePicker.saveSelectedUri(this, selectedRingTone, prefs);
            }

            // Runs whether the message editor returned OK or was cancelled. The type summary is
            // reset to the last option's label, and the editor summary is rebuilt from
            // preferences, so a cancel still shows the stored messages.
            if (requestCode == 37) {
                ttsTypePref.setSummary(ttsTypeOptions[ttsTypeOptions.length-1]);

                if( resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // Only OK results with a non-null extras bundle overwrite the stored pre
                        // and post messages.
                        ttsPreMsg = bundle.getString("TTS_PRE");
                        ttsPostMsg = bundle.getString("TTS_POST");

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("config_morning_tts_pre_msg", ttsPreMsg);
                        editor.putString("config_morning_tts_post_msg", ttsPostMsg);
                        editor.commit();
                    }
                }

                summarySeparator = ClockUtils.getLanguageSpacer(getApplicationContext());
                ttsPreMsg = PClockService.getTtsPreMessage(this, prefs, 9);
                ttsPostMsg = PClockService.getTtsPostMessage(this, prefs, 9);
                // The summary is built as pre-message, spacer, chime text for type 9, spacer,
                // post-message.
                editTtsMsgPref.setSummary(ttsPreMsg+summarySeparator+ClockUtils.getChimeText(this, 9)+summarySeparator+ttsPostMsg);
            }

            // Request code 13 returns the edited memo; a null extras bundle throws and is
            // swallowed by the outer catch.
            if (requestCode == 13) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    memoText = bundle.getString("MEMO_TEXT");
                    memoPref.setSummary(memoText);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("config_morning_memo", memoText);
                    editor.commit();
                }
            }
       }
       catch(Exception e)
       {
       }
    }

    @Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {     
        // Language and theme are applied before super.onCreate, because setTheme has to run before
        // any view is created. addPreferencesFromResource must also run before any findPreference
        // call below.
        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
      
        // Theme values 0, 1 and 2 map to styles; any other value keeps the manifest theme. The
        // static themeType is reused in onPreferenceChange to restore the theme after the length
        // dialog.
        themeType = Integer.parseInt(prefs.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));     
        switch(themeType)
        {
        case 0: setTheme(R.style.MyPreferencesTheme); break;
        case 1: setTheme(R.style.MyWhiteTheme); break;
        case 2: setTheme(R.style.MyBlackTheme); break;
        default: break;
        }
    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pclock_config);  
        addPreferencesFromResource(R.xml.config_morning);
        wanAds = new WanAds(this);

        summarySeparator = ClockUtils.getLanguageSpacer(getApplicationContext());

        // Below API 23 the recommended-settings row is removed; otherwise its summary lists the
        // system settings to change.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            PreferenceScreen rootScreen = (PreferenceScreen) findPreference("config_morning");
            rootScreen.removePreference(findPreference("key_recommended_setting"));
        } else {
            recommendedPref = findPreference("key_recommended_setting");
            recommendedPref.setOnPreferenceClickListener(this);
            String summary = "1. " + getString(R.string.str_background_setting);
            summary += "\n2. " + getString(R.string.str_battery_optimization_setting);
            // API 29 and later add a third item to the list.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                summary += "\n3. " + getString(R.string.str_overlay_setting);
            }
            recommendedPref.setSummary(summary);
        }

        // The holiday-off toggle is only kept for a Korean locale.
        if (!ClockUtils.isKoreanLocale(this)) {
            PreferenceCategory genCategory = (PreferenceCategory) findPreference("config_morning_general");
            genCategory.removePreference((CheckBoxPreference) findPreference("toggle_morning_holiday_off"));
        }

        morningTestPref = findPreference("key_morning_test");
        morningTestPref.setOnPreferenceClickListener(this);
        repeatDayPref = (PClockRepeatDay)findPreference("config_morning_repeat_day");
        soundPref = findPreference("config_morning_sound");
        soundPref.setOnPreferenceClickListener(this);
        ringtonePicker = new RingtonePicker(this);
        ttsPref = (CheckBoxPreference)findPreference("config_morning_tts");
        ttsPref.setOnPreferenceChangeListener(this);
        String memoSummary = getString(R.string.str_tts_alarm_summary);
        memoSummary += "\n" + getString(R.string.str_no_memo_speak_time);
        ttsPref.setSummary(memoSummary);

        repeatOptions = getResources().getStringArray(R.array.str_schedule_repeat_options);
        repeatPref = (ListPreference)findPreference("config_morning_repeat");
        repeatPref.setOnPreferenceChangeListener(this);
        // The stored list value is parsed and used as an index into the labels, here and for the
        // other list summaries.
        repeatPref.setSummary(repeatOptions[Integer.parseInt(repeatPref.getValue())]);

        intervalPref = findPreference("config_morning_interval");
        intervalPref.setOnPreferenceClickListener(this);
        intervalSeconds = prefs.getInt("config_morning_interval", 0);
        intervalPref.setSummary(intervalSeconds + " " + getString(R.string.str_seconds));

        weekdaysTimePref = findPreference("config_morning_time_weekdays");
        weekdaysTimePref.setOnPreferenceClickListener(this);
        weekendTimePref = findPreference("config_morning_time_weekend");
        weekendTimePref.setOnPreferenceClickListener(this);

        eachDayTogglePref = (CheckBoxPreference)findPreference("toggle_morning_each_day");
        eachDayTogglePref.setOnPreferenceChangeListener(this);
        eachDayScreen = (PreferenceScreen)findPreference("config_morning_each_day_screen");
        eachDayPref = findPreference("config_morning_each_day");

        bindDayPreferences();

        // For each day, the stored packed time is used, or the default if it is missing. For
        // example, a missing "each_time5" falls back to 900 and is shown as 9:00.
        for (int i = 0; i < 7; i++) {
            int eachTime = prefs.getInt("each_time" + i, defaultEachDayTimes[i]);
            dayPrefs[i].setSummary(PClockService.formatTime(getBaseContext(), eachTime/100, eachTime%100, true));
            dayPrefs[i].setChecked(prefs.getBoolean(dayToggleKeys[i], defaultEachDayChecked[i]));
        }

        // Starts from all seven bits set when the mask was never saved.
        eachDayDowBits = prefs.getInt("morning_dow_each_day", defaultDowBits);

        memoPref = findPreference("config_morning_memo");
        memoPref.setOnPreferenceClickListener(this);
        // The localized memo label is only the default; any stored memo replaces it.
        memoText = appContext.getString(R.string.str_memo);
        memoText = prefs.getString("config_morning_memo", memoText);
        memoPref.setSummary(memoText);

        vibratePref = (CheckBoxPreference)findPreference("config_morning_vibrate");
        vibratePref.setOnPreferenceChangeListener(this);
        shakingPref = findPreference("config_morning_shaking");
        shakingPref.setOnPreferenceClickListener(this);
        shakingCount = prefs.getInt("config_morning_shaking", 0);
        shakingPref.setSummary(shakingCount + " " + getString(R.string.str_times));

        mathPref = (ListPreference)findPreference("config_morning_math");
        mathPref.setOnPreferenceChangeListener(this);
        mathOptions = getResources().getStringArray(R.array.str_math_problem_options);
        mathPref.setSummary(mathOptions[Integer.parseInt(mathPref.getValue())]);

        lengthPref = (ListPreference)findPreference("config_morning_length");
        lengthPref.setOnPreferenceChangeListener(this);     
        // The custom auto-stop length defaults to 10 seconds when never set.
        lengthSeconds = prefs.getInt("config_morning_length_sec", 10);

        snoozeIntervalPref = findPreference("config_morning_snooze_interval");
        snoozeIntervalPref.setOnPreferenceClickListener(this);
        snoozeIntervalMinutes = prefs.getInt("config_morning_snooze_interval", 10);
        snoozeIntervalPref.setSummary(snoozeIntervalMinutes + " " + getString(R.string.str_minutes));

        snoozeRepeatPref = findPreference("config_morning_snooze_repeat");
        snoozeRepeatPref.setOnPreferenceClickListener(this);
        snoozeRepeatCount = prefs.getInt("config_morning_snooze_repeat", 3);
        snoozeRepeatPref.setSummary(snoozeRepeatCount + " " + getString(R.string.str_times));

        autoStopOptions = getResources().getStringArray(R.array.str_morning_auto_stop_options);
        int indexAutoStopLengthSel = Integer.parseInt(lengthPref.getValue());

        // the second to last option is a user-defined length shown as hh:mm:ss
        if(indexAutoStopLengthSel == autoStopOptions.length-2) {
            // Splits seconds into hours, minutes and seconds, for example 3725 gives 01:02:05.
            lengthPref.setSummary(String.format("%02d", lengthSeconds/3600) + ":" + String.format("%02d", lengthSeconds%3600/60) + ":" + String.format("%02d", lengthSeconds%60));
        }
        else {
            lengthPref.setSummary(autoStopOptions[indexAutoStopLengthSel]);     
        }

        vibratePatternOptions = getResources().getStringArray(R.array.str_vibrate_pattern_options);
        vibratePatternPref = (ListPreference)findPreference("config_morning_vibrate_pattern");
        vibratePatternPref.setOnPreferenceChangeListener(this);
        vibratePatternPref.setSummary(vibratePatternOptions[Integer.parseInt(vibratePatternPref.getValue())]);

        volumeTypeOptions = getResources().getStringArray(R.array.str_volume_type_options);
        volumeTypePref = (ListPreference)findPreference("config_morning_volume_type");
        volumeTypePref.setOnPreferenceChangeListener(this);
        volumeTypePref.setSummary(volumeTypeOptions[Integer.parseInt(volumeTypePref.getValue())]);

        String setUri = prefs.getString("config_morning_sound", getString(R.string.str_config_unset));
        // The stored URI string, or the unset label, is resolved to a title and then shortened to
        // a file name for the summary.
        soundPref.setSummary(RingtonePicker.getFileName(RingtonePicker.resolveUnsetTitle(this, setUri, 0)));

        int weekdaysHour, weekdaysMin;
        // -1 marks a missing value. If either the hour or the minute is missing, both are replaced
        // by the PClockService defaults, so a stored hour with no minute still falls back
        // completely.
        weekdaysHour= prefs.getInt("hour-1", -1);     
        weekdaysMin= prefs.getInt("min-1", -1);
        if(weekdaysHour == -1 || weekdaysMin == -1) {
            weekdaysHour = PClockService.defaultWeekdayHour;
            weekdaysMin = PClockService.defaultWeekdayMinute;
        }
        weekdaysTimePref.setSummary(PClockService.formatTime(getBaseContext(), weekdaysHour, weekdaysMin, true));

        int weekendHour, weekendMin;
        weekendHour= prefs.getInt("hour-2", -1);     
        weekendMin= prefs.getInt("min-2", -1);
        if(weekendHour == -1 || weekendMin == -1) {
            weekendHour = PClockService.defaultWeekendHour;
            weekendMin = PClockService.defaultWeekendMinute;
        }
        weekendTimePref.setSummary(PClockService.formatTime(getBaseContext(), weekendHour, weekendMin, true));

        // 0x7f has all seven day bits set.
        int dow = prefs.getInt("morning_dow", 0x7f);
        dowSetting = new Schedule("morning_dow", dow);
        repeatDayPref.setDays(dowSetting);
        
        volumePref = (PClockProgress)findPreference("config_morning_volume");
        volumePref.setOnPreferenceChangeListener(this);
        int savedVolume = prefs.getInt("config_morning_volume", 50);
        // An out-of-range stored volume, such as 150, is treated as 50.
        if(savedVolume<0 || savedVolume>100) savedVolume = 50;

        volumeUpPref = (CheckBoxPreference)findPreference("config_morning_volume_up");
        // The enabled state of the volume controls starts from the stored type, which defaults to
        // "0" and so starts enabled.
        updateVolumeEnabled(Integer.parseInt(prefs.getString("config_morning_volume_type", "0")));

        // The returned level is kept so that onDestroy can hand it back to applyVolume.
        volumeLevel = PClockService.applyVolume("config_morning_volume_type", this, false, savedVolume, false);

        // generalCategory has to be found before applyEachDayMode, which adds and removes rows in
        // it; dayPrefs is already filled by bindDayPreferences.
        generalCategory = (PreferenceCategory)findPreference("config_morning_general");
        applyEachDayMode();

        photoPicker =  (PClockPhotoPicker)findPreference("key_alarm_photo");
        photoPicker.setOnPreferenceClickListener(this);
        String path = appContext.getString(R.string.str_config_unset);

        // If reading the path throws, the picker keeps whatever image it had.
        try{
            // fall back to the common alarm photo when no morning photo is set
            path = prefs.getString("MORNING_PHOTO", appContext.getString(R.string.str_config_unset));
            if(path.equals(appContext.getString(R.string.str_config_unset))) {
                path = prefs.getString("ALARM_PHOTO", appContext.getString(R.string.str_config_unset));
            }

            photoPicker.setImagePath(path);
       }catch(Exception e){
       } 
        // ttsCategory must be assigned before updateTtsTypeVisibility runs below, because that
        // method adds and removes rows in it.
        ttsCategory = (PreferenceCategory) findPreference("config_morning_tts_category");

        ttsTypeOptions = getResources().getStringArray(R.array.str_middle_tts_type_options);
        ttsTypePref = (ListPreference)findPreference("config_morning_tts_type");
        ttsTypePref.setOnPreferenceChangeListener(this);
        ttsTypePref.setSummary(ttsTypeOptions[Integer.parseInt(ttsTypePref.getValue())]);

        editTtsMsgPref = findPreference("config_morning_edit_tts_msg");
        editTtsMsgPref.setOnPreferenceClickListener(this);

        ttsPreMsg = PClockService.getTtsPreMessage(this, prefs, 9);
        ttsPostMsg = PClockService.getTtsPostMessage(this, prefs, 9);
        editTtsMsgPref.setSummary(ttsPreMsg+summarySeparator+ClockUtils.getChimeText(this, 9)+summarySeparator+ttsPostMsg);

        ttsTypeTogglePref = (CheckBoxPreference)findPreference("config_morning_type");
        ttsTypeTogglePref.setOnPreferenceChangeListener(this);
        // The "config_morning_type" checkbox controls whether the TTS type list and the message
        // editor are shown.
        boolean enableMorningTts = prefs.getBoolean("config_morning_type", false);
        updateTtsTypeVisibility(enableMorningTts);

        ClockUtils.checkNotificationPermission(this);

        // The alarm permission check runs only on API 31 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            ClockUtils.checkAlarmPermission(this);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled. A denied or empty result shows a toast and opens this
        // app's system details page in a new task that stays out of history and recents.
        switch (requestCode) {
            case 1:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, getString(R.string.str_permission_storage), Toast.LENGTH_LONG).show();
                    Intent i = new Intent();
                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setData(Uri.parse("package:" + this.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    this.startActivity(i);
                }
                break;
        }

    }

	@Override
	public void onDestroy() {
        // On close, the level captured in onCreate is applied again, and the ad is released with
        // any failure ignored.
        super.onDestroy();

        PClockService.applyVolume("config_morning_volume_type", this, false, volumeLevel, false);

        try {
            if (wanAds != null) {
                wanAds.destroyAd();
            }
        } catch (Exception e) {
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
    }
 
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key;
        int intValue;
        key = preference.getKey();

        if (key.equals("toggle_morning_each_day")) {
            setEachDayVisible(((Boolean)newValue).booleanValue());
            return true;
        }

        if (key.equals("config_morning_length"))
        {
            // The static theme index is copied so the same value is used both to switch themes and
            // to restore them.
            int theme = themeType;
            ClockUtils.checkOverlayPermission(this, 0);

            // Only the second-to-last option opens the custom hh:mm:ss picker; every other option
            // just shows its label.
            int index = Integer.parseInt(newValue.toString());
            if( index != autoStopOptions.length-2 ) {
                lengthPref.setSummary(autoStopOptions[index]);            	
            }
            else {
                // Swaps the activity theme around the dialog's construction and show(), then
                // restores the screen theme with the same mapping onCreate uses.
                switch(theme)
                {
                case 0:
                case 1: setTheme(R.style.SampleTheme_Light); break;
                case 2: setTheme(R.style.SampleTheme); break;
                default: break;
                }      

                TimeInputDialog pickerDialog = new TimeInputDialog(this, new TimeInputDialog.TimePickerListener() {
                    @Override
                    public void onTimeSet(PClockTimePicker view, int hourOfDay, int minute, int second) {

                            // For example, 1 h 30 min 0 s gives 5400 seconds and the summary
                            // 01:30:00. The list value itself stays at the second-to-last index
                            // while the length goes to "config_morning_length_sec".
                            lengthSeconds = hourOfDay*3600 + minute*60 + second;
                            lengthPref.setSummary(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second));

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("config_morning_length_sec", lengthSeconds);
                        editor.commit();
                    }
                }, lengthSeconds/3600, (lengthSeconds%3600)/60, (lengthSeconds%60), true);
                pickerDialog.show();

                switch(theme)
                {
                case 0: setTheme(R.style.MyPreferencesTheme); break;
                case 1: setTheme(R.style.MyWhiteTheme); break;
                case 2: setTheme(R.style.MyBlackTheme); break;
                default: break;
                }
            }
            return true;
        }

        if (key.equals("config_morning_vibrate")) {
            // Turning vibration on plays the stored pattern once as a preview; a repeat index of
            // -1 means the pattern does not loop.
            if (((Boolean) newValue).booleanValue()) {
                int index = Integer.parseInt(prefs.getString("config_morning_vibrate_pattern", getString(R.string.str_morning_vibrate_pattern_dialog_default_value)));
                ((Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(ChimePatterns.chimeDurations[index], -1);
            }
            return true;
        }

        if (key.equals("config_morning_vibrate_pattern")) {
            // Choosing a pattern updates the summary and plays the chosen pattern once.
            int index = Integer.parseInt(newValue.toString());
            vibratePatternPref.setSummary(vibratePatternOptions[index]);
            ((Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE))
                .vibrate(ChimePatterns.chimeDurations[index], -1);
            return true;
        }

        if (key.equals("config_morning_volume_type")) {
            // The summary and the enabled state of the volume controls follow the newly chosen
            // type.
            int index = Integer.parseInt(newValue.toString());
            volumeTypePref.setSummary(volumeTypeOptions[index]);
            updateVolumeEnabled(index);
            return true;
        }

        if (key.equals("config_morning_type")) {
            updateTtsTypeVisibility(((Boolean) newValue).booleanValue());
            return true;
        }

        if (key.equals("config_morning_tts_type")) {
            intValue = Integer.parseInt(newValue.toString());            
            // The last option stores 50 as the morning volume and opens the message editor with
            // request code 37, passing in the stored messages and the chime text.
            if( intValue == ttsTypeOptions.length-1 ) {
                Intent i = new Intent(this, PClockActivityTTSMsg.class);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("config_morning_volume", 50);
                editor.commit();
           
                ttsPreMsg = prefs.getString("config_morning_tts_pre_msg", "");
                ttsPostMsg = prefs.getString("config_morning_tts_post_msg", "");
                ttsContent = ClockUtils.getChimeText(this, 9);

                i.putExtra("TTS_MSG_TYPE", 9);
                i.putExtra("TTS_PRE", ttsPreMsg);
                i.putExtra("TTS_POST", ttsPostMsg);            
                i.putExtra("TTS_CONTENT", ttsContent);
                startActivityForResult(i, 37);
            }
            else {
                // The list stores a non-custom type itself; it is previewed by speaking the time
                // as message type 9, the type used by every TTS call on this screen.
                ttsTypePref.setSummary(ttsTypeOptions[intValue]);
                PClockService.speakTime(this, 9, intValue);
            }
            // Runs for both branches, so the editor row follows the newly chosen type.
            updateTtsEditVisibility(intValue);
            return true;
        }

        if (key.equals("config_morning_math")) {
        	mathPref.setSummary(mathOptions[Integer.parseInt(newValue.toString())]);
            return true;
        }

        if (key.equals("config_morning_repeat_day")) {
            // Repeat-day changes are accepted as they are; this screen does no extra work for
            // them.
            return true;
        }

        if (key.equals("config_morning_volume")) {
            // Volume is previewed only when it differs from PClockService.morningRampTarget. The
            // last argument is true here, while onCreate, onResume and onDestroy pass false.
            int volume =  Integer.parseInt(newValue.toString());
            if(PClockService.morningRampTarget != volume) {
                PClockService.applyVolume("config_morning_volume_type", this, false, volume, true);
            }
            return true;
        }

        if (key.equals("config_morning_tts")) {
            // Only turning TTS on speaks the memo, and only when the memo is non-empty; it goes
            // through the service instance held in PClockService.appContext.
            boolean enable_tts = ((Boolean) newValue).booleanValue();
            if( enable_tts == true ) {
                if(memoText != null && memoText.length()>0) ((PClockService) PClockService.appContext).speakMessage(memoText, 9);
            }
            return true;
        }       

        if (key.equals("config_morning_repeat")) {
            intValue = Integer.parseInt(newValue.toString());
            repeatPref.setSummary(repeatOptions[intValue]);
            return true;
        }

        // Inside the change listener, isChecked still reports the old state, so !enabled means the
        // day is being turned on. That opens the time picker for the day, with
        // selectedEachDayIndex routing the result, and sets the day's bit; turning a day off
        // clears its bit. The mask is saved right away, even if the picker is later cancelled. For
        // example, enabling Saturday (5) on mask 31 gives 63.
        for (int i = 0; i < dayToggleKeys.length; i++) {
            if (key.equals(dayToggleKeys[i])) {
                selectedEachDayIndex = i;
                boolean enabled = ((CheckBoxPreference) preference).isChecked();
                if (!enabled) {
                    int eachTime = prefs.getInt("each_time" + i, defaultEachDayTimes[i]);
                    new TimePickerDialog(this, timeSetListener, eachTime / 100, eachTime % 100, ClockUtils.is24HourFormat(this)).show();
                    setDayBit(i, true);
                } else {
                    setDayBit(i, false);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("morning_dow_each_day", eachDayDowBits);
                editor.commit();
                return true;
            }
        }
        // Keys not matched above are rejected, so their new value is not stored.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Opens the same message editor as the last TTS type option, with request code 37 and the
        // currently stored messages.
        if (preference.getKey().equals("config_morning_edit_tts_msg")) {
            Intent i = new Intent(this, PClockActivityTTSMsg.class);

            ttsPreMsg = prefs.getString("config_morning_tts_pre_msg", "");
            ttsPostMsg = prefs.getString("config_morning_tts_post_msg", "");
            ttsContent = ClockUtils.getChimeText(this, 9);

            i.putExtra("TTS_MSG_TYPE", 9);
            i.putExtra("TTS_PRE", ttsPreMsg);
            i.putExtra("TTS_POST", ttsPostMsg);            
            i.putExtra("TTS_CONTENT", ttsContent);
            startActivityForResult(i, 37);
            return true;
        }

        if (preference.getKey().equals("key_recommended_setting")) {
            // Shows the recommended-settings guidance with argument 0.
            ClockUtils.showRecommendIfNeeded(this, 0);
            return true;
        }

        if (preference.getKey().equals("key_morning_test")) {
            // Runs the morning announcement now with the current hour and minute. The service's
            // morningForced flag is set first, and any failure, such as the service instance not
            // being available, is swallowed.
            try {
                Calendar cal = Calendar.getInstance(); // Gets the current date and time
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);               
                PClockService.morningForced = true;
                ((PClockService) PClockService.appContext).announceMorning(this, cal, hour, min);
            } catch (Exception e) {
            }      
            return true;
        }

        if (preference.getKey().equals("config_morning_memo")) {
            // Opens the voice or text memo editor with the current memo; the result returns with
            // request code 13.
            Intent i = new Intent(this, PClockVoiceInputActivity.class);
            i.putExtra("MEMO_TEXT", getString(R.string.str_memo));
            i.putExtra("MEMO_EDIT", memoText);
            startActivityForResult(i, 13);
            return true;
        }

        if (preference.getKey().equals("config_morning_interval")) {
            // The entered interval is clamped: 75 becomes 60, -5 becomes 0, and text that fails to
            // parse becomes 0. The value is stored in the callback, and the handler returns false
            // after showing the dialog.
            InputDialogBuilder builder = new InputDialogBuilder(this, R.string.str_schedule_interval, intervalSeconds) {
                @Override
                public boolean onInputEntered(final String input) {
                    try{
                        intervalSeconds = Integer.parseInt(input);
                        if(intervalSeconds>=60) intervalSeconds=60;
                        if(intervalSeconds<0) intervalSeconds=0;
                    }catch (Exception e) {
                        intervalSeconds = 0;
                    }
                    intervalPref.setSummary(intervalSeconds + " " + getString(R.string.str_seconds));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("config_morning_interval", intervalSeconds);
                    editor.commit();
                    return true;
                }
            };
            builder.show();          
            return false;
        }
        if (preference.getKey().equals("config_morning_shaking")) {
            String dialogString = getString(R.string.str_shaking_touching);
            // The dialog title states the accepted range 0 to 360, and the callback clamps to the
            // same bounds.
            dialogString += String.format(" (%d~%d ", 0, 360) + getString(R.string.str_times) + ")";
            InputDialogBuilder builder = new InputDialogBuilder(this, dialogString, shakingCount) {
                @Override
                public boolean onInputEntered(final String input) {
                    try{
                        shakingCount = Integer.parseInt(input);
                        if(shakingCount>=360) shakingCount=360;
                        if(shakingCount<0) shakingCount=0;
                    }catch (Exception e) {
                        shakingCount = 0;
                    }
                    shakingPref.setSummary(String.format("%d", shakingCount) + " " + getString(R.string.str_times));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("config_morning_shaking", shakingCount);
                    editor.commit();
                    return true;
                }
            };
            builder.show();          
            return false;
        }
        if (preference.getKey().equals("config_morning_snooze_interval")) {
            // The snooze interval is clamped to 1 to 60 minutes; text that fails to parse becomes
            // 1.
            InputDialogBuilder builder = new InputDialogBuilder(this, R.string.str_interval, snoozeIntervalMinutes) {
                @Override
                public boolean onInputEntered(final String input) {
                    try{
                        snoozeIntervalMinutes = Integer.parseInt(input);
                        if(snoozeIntervalMinutes>=60) snoozeIntervalMinutes=60;
                        if(snoozeIntervalMinutes<1) snoozeIntervalMinutes=1;
                    }catch (Exception e) {
                        snoozeIntervalMinutes = 1;
                    }
                    snoozeIntervalPref.setSummary(String.format("%d", snoozeIntervalMinutes) + " " + getString(R.string.str_minutes));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("config_morning_snooze_interval", snoozeIntervalMinutes);
                    editor.commit();
                    return true;
                }
            };
            builder.show();          
            return false;
        }
        if (preference.getKey().equals("config_morning_snooze_repeat")) {
            // The snooze repeat is clamped to 1 to 100; text that fails to parse becomes 3, the
            // same default onCreate uses.
            InputDialogBuilder builder = new InputDialogBuilder(this, R.string.str_repeat, snoozeRepeatCount) {
                @Override
                public boolean onInputEntered(final String input) {
                    try{
                        snoozeRepeatCount = Integer.parseInt(input);
                        if(snoozeRepeatCount>=100) snoozeRepeatCount=100;
                        if(snoozeRepeatCount<1) snoozeRepeatCount=1;
                    }catch (Exception e) {
                        snoozeRepeatCount = 3;
                    }
                    snoozeRepeatPref.setSummary(String.format("%d", snoozeRepeatCount) + " " + getString(R.string.str_times));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("config_morning_snooze_repeat", snoozeRepeatCount);
                    editor.commit();
                    return true;
                }
            };
            builder.show();          
            return false;
        }

        if (preference.getKey().equals("key_alarm_photo")){
            // The chooser opens right away after the permission check, without waiting for its
            // result.
            PClockService.checkStoragePermission(appContext);
            showPhotoChooser();
            return true;
        }
        if (preference.getKey().equals("config_morning_sound")){
            // The picker receives the preference key and the row whose summary shows the chosen
            // sound.
            PClockService.checkStoragePermission(appContext);

            ringtonePicker.showPicker("config_morning_sound", soundPref);
            return true;
        }
        if (preference.getKey().equals("config_morning_time_weekdays")) {
            // -1 routes timeSetListener to "hour-1" and "min-1"; the picker starts at the stored
            // weekday time or the service defaults.
            selectedEachDayIndex = -1;
            int hour = prefs.getInt("hour-1", PClockService.defaultWeekdayHour);
            int minute = prefs.getInt("min-1", PClockService.defaultWeekdayMinute);
            new TimePickerDialog(this, timeSetListener, hour, minute, ClockUtils.is24HourFormat(this)).show();
            return true;
        }
        if (preference.getKey().equals("config_morning_time_weekend")) {
            // -2 routes timeSetListener to "hour-2" and "min-2", seeded the same way from the
            // weekend keys.
            selectedEachDayIndex = -2;
            int hour = prefs.getInt("hour-2", PClockService.defaultWeekendHour);
            int minute = prefs.getInt("min-2", PClockService.defaultWeekendMinute);
            new TimePickerDialog(this, timeSetListener, hour, minute, ClockUtils.is24HourFormat(this)).show();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies the stored volume again when the screen returns, using the same out-of-range
        // fallback to 50 as onCreate.
        int oldVolume = prefs.getInt("config_morning_volume", 50);
        if(oldVolume<0 || oldVolume>100) oldVolume=50;

        PClockService.applyVolume("config_morning_volume_type", this, false, oldVolume, false);
    }

}
