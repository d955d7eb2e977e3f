/*
 * Settings screen for the stopwatch and timer, with its layout loaded from R.xml.config_stopwatch.
 * onCreate applies the stored language and menu theme, then fills the summaries for timer length,
 * voice text, alarm sound, precision and speak interval from SharedPreferences. Click and change
 * listeners open time pickers, a text dialog or the RingtonePicker, write the results back to
 * SharedPreferences and refresh the summaries. Some changes reach into the running
 * PClockActivityStopwatch through its static appContext. A picked sound file comes back through
 * onActivityResult under request code 12, and storage permission denial comes back under request
 * code 1.
 */
package wan.pclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

public class PClockConfigStopwatch extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Static reference to this activity, assigned in onCreate once the preferences are loaded.
     */
    public static Context instance;
    CheckBoxPreference speakPref, toastPref;

    ListPreference speakIntervalPref, precisionPref;
    String[] speakIntervalOptions, precisionOptions;

    /**
     * Both values are in whole seconds. They are loaded in onCreate, replaced by the time pickers,
     * and split back into hours, minutes and seconds to seed the next picker.
     */
    int speakIntervalSec, timerTimeSec;
    Preference timePref, voicePref, soundPref;

    PreferenceCategory stopwatchCategory;
    PreferenceScreen timerScreen;

    int themeType;
    SharedPreferences prefs;
    WanAds ads = null;
    private RingtonePicker soundHelper = null;

    String separator = " ";

    /**
     * A type of 0 removes the timer sub-screen from the stopwatch category, and any other value
     * puts it back. onCreate passes key_timer_type parsed as an int.
     */
    public void updateTimerScreen(int nType) {
        if (nType == 0) {
            stopwatchCategory.removePreference(timerScreen);
        } else {
            stopwatchCategory.addPreference(timerScreen);
        }
    }

    /**
     * Hides the toast checkbox when false and shows it when true. The speak-interval code hides it
     * whenever a custom interval is under 2 seconds.
     */
    public void setToastVisible(boolean bVisible) {
        if (!bVisible) {
            stopwatchCategory.removePreference(toastPref);
        } else {
            stopwatchCategory.addPreference(toastPref);
        }
    }

    @Override
    protected void onActivityResult(int nRequest, int nResult, Intent data) {
        super.onActivityResult(nRequest, nResult, data);

        // 12: sound file picked
        if (nRequest == 12 && nResult == RESULT_OK) {
            try {
                Uri uri = data.getData();
                // On API 23 and above, the flags are masked down to the read grant alone, so
                // takePersistableUriPermission keeps read access to the picked file across
                // restarts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int takeFlags = data.getFlags();
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }

                // Any exception here, such as null result data or a refused grant, is swallowed.
                // The previously stored sound then stays in effect.
                soundHelper.saveSelectedUri(this, uri, prefs);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the language and theme must be set
        // before the activity builds its views. A theme value outside 0 to 2 leaves the manifest
        // theme in place.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

        themeType = Integer.parseInt(prefs.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));
        switch (themeType) {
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

        instance = this;

        setContentView(R.layout.pclock_config);

        // The XML must be added before the findPreference calls below, or they would return null.
        addPreferencesFromResource(R.xml.config_stopwatch);

        ads = new WanAds(this);

        separator = ClockUtils.getLanguageSpacer(getApplicationContext());

        stopwatchCategory = (PreferenceCategory) findPreference("key_stopwatch_category");
        timerScreen = (PreferenceScreen) findPreference("key_timer_screen");

        timePref = findPreference("key_timer_time");
        timePref.setOnPreferenceClickListener(this);

        // The timer defaults to 600 seconds. It is split into fields for display, so 600 gives 0
        // h, 10 m, 0 s and the summary "00:10:00", while 3725 gives "01:02:05".
        timerTimeSec = prefs.getInt("key_timer_time_sec", 600);
        int nHour = timerTimeSec / 3600;
        int nMin = (timerTimeSec % 3600) / 60;
        int nSec = (timerTimeSec % 60);

        String summary = String.format("%02d", nHour) + ":" + String.format("%02d", nMin) + ":" + String.format("%02d", nSec);
        timePref.setSummary(summary);

        voicePref = findPreference("key_timer_voice");
        voicePref.setOnPreferenceClickListener(this);

        voicePref.setSummary(prefs.getString("key_timer_voice", getString(R.string.str_timer_over)));

        soundPref = findPreference("key_timer_sound");
        soundPref.setOnPreferenceClickListener(this);
        soundHelper = new RingtonePicker(this);

        // The sound summary is filled only when the sound switch is on. A missing URI falls back
        // to the system notification sound, and resolveUnsetTitle resolves it against the
        // notification ringtone type before getFileName builds the display text.
        if (prefs.getBoolean("key_timer_sound_on", false)) {
            String selected_sound_uri = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
            selected_sound_uri = RingtonePicker.resolveUnsetTitle(this, selected_sound_uri, RingtoneManager.TYPE_NOTIFICATION);
            soundPref.setSummary(RingtonePicker.getFileName(selected_sound_uri));
        }

        // ListPreference stores its value as a string, so it is parsed here. For example, "0"
        // hides the timer screen.
        updateTimerScreen(Integer.parseInt(prefs.getString("key_timer_type", "0")));

        precisionPref = (ListPreference) findPreference("key_timer_precision");
        precisionPref.setOnPreferenceChangeListener(this);
        precisionOptions = this.getResources().getStringArray(R.array.str_timer_precision_options);
        // Precision values run in the opposite order to the option labels, so value v shows label
        // 3 - v. Value "3" shows label 0, and value "0" shows label 3. An index outside the array
        // throws, and the summary from the XML is kept.
        int nSelected = 3 - Integer.parseInt(precisionPref.getValue());
        try {
            precisionPref.setSummary(precisionOptions[nSelected]);
        } catch (Exception e) {
        }

        speakIntervalPref = (ListPreference) findPreference("key_speak_interval");
        speakIntervalPref.setOnPreferenceChangeListener(this);

        speakPref = (CheckBoxPreference) findPreference("key_stopwatch_speak");
        speakPref.setOnPreferenceChangeListener(this);

        toastPref = (CheckBoxPreference) findPreference("key_stopwatch_toast");

        int defaultSpeakSec = 5;
        // The custom speak interval defaults to 5 seconds if none has been saved.
        speakIntervalSec = prefs.getInt("key_speak_interval_sec", defaultSpeakSec);
        speakIntervalOptions = this.getResources().getStringArray(R.array.str_speak_interval_options);
        // The last entry of the options array stands for a custom interval. Lower indices show
        // their option text. The last index shows the stored seconds, so 90 gives "00:01:30".
        int nSpeakIndex = Integer.parseInt(speakIntervalPref.getValue());
        if (nSpeakIndex < speakIntervalOptions.length - 1) {
            speakIntervalPref.setSummary(speakIntervalOptions[nSpeakIndex]);
        } else {
            nHour = speakIntervalSec / 3600;
            nMin = (speakIntervalSec % 3600) / 60;
            nSec = (speakIntervalSec % 60);

            summary = String.format("%02d", nHour) + ":" + String.format("%02d", nMin) + ":" + String.format("%02d", nSec);
            speakIntervalPref.setSummary(summary);

            // A custom interval under 2 seconds hides the toast checkbox at startup, matching what
            // the picker callback does.
            if (speakIntervalSec < 2)
                setToastVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors while tearing down the ad are ignored so they cannot disturb destruction.
        try {
            if (ads != null)
                ads.destroyAd();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new checkbox state is mirrored onto the stopwatch activity's volume checkbox. If
        // that activity is absent or of another type, the exception is swallowed and the change is
        // still accepted.
        if (preference.getKey().equals("key_stopwatch_speak")) {
            boolean bChecked = (Boolean) newValue;

            try {
                PClockActivityStopwatch parent = (PClockActivityStopwatch) PClockActivityStopwatch.appContext;
                parent.volumeCheckBox.setChecked(bChecked);
            } catch (Exception e) {
            }

            return true;
        }

        if (preference.getKey().equals("key_timer_precision")) {
            // This uses the same reversed mapping as onCreate, so a new value of "2" shows label
            // 1.
            int nSelected = 3 - Integer.parseInt(newValue.toString());
            try {
                precisionPref.setSummary(precisionOptions[nSelected]);
            } catch (Exception e) {
            }
            return true;
        }

        // The summary shows the title of the new ringtone. If none resolves, it falls back to the
        // stored key_timer_sound, then to the notification sound, then to the system default
        // ringtone. Any exception blanks the summary.
        if (preference.getKey().equals("key_timer_sound")) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
                if (ringtone == null) {
                    String default_sound_uri = "content://settings/system/notification_sound";
                    default_sound_uri = prefs.getString("key_timer_sound", default_sound_uri).toString();
                    ringtone = RingtoneManager.getRingtone(this, Uri.parse(default_sound_uri));
                    if (ringtone == null) {
                        ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
                    }
                    soundPref.setSummary(ringtone.getTitle(this));
                } else {
                    soundPref.setSummary(ringtone.getTitle(this));
                }
            } catch (Exception e) {
                soundPref.setSummary("");
            }

            return true;
        }

        if (preference.getKey().equals("key_speak_interval")) {
            int nIndex = Integer.parseInt(newValue.toString());
            // A preset index shows its text and re-shows the toast checkbox. Only the last, custom
            // index opens a picker.
            if (nIndex < speakIntervalOptions.length - 1) {
                speakIntervalPref.setSummary(speakIntervalOptions[nIndex]);
                setToastVisible(true);
            } else {
                // The activity theme is switched to a picker style while the dialog is built, with
                // themes 0 and 1 sharing the light style. It is restored to the menu theme right
                // after show().
                switch (themeType) {
                    case 0:
                    case 1:
                        setTheme(R.style.SampleTheme_Light);
                        break;
                    case 2:
                        setTheme(R.style.SampleTheme);
                        break;
                }

                // show time picker
                TimeInputDialog timePicker = new TimeInputDialog(this, new TimeInputDialog.TimePickerListener() {
                    @Override
                    public void onTimeSet(PClockTimePicker view, int hourOfDay, int minute, int second) {
                        // The picked fields are combined into total seconds, so 0 h 1 m 30 s
                        // stores 90.
                        speakIntervalSec = hourOfDay * 3600 + minute * 60 + second;
                        String strHour = String.format("%02d", hourOfDay);
                        String strMin = String.format("%02d", minute);
                        String strSec = String.format("%02d", second);
                        String summary = strHour + ":" + strMin + ":" + strSec;
                        speakIntervalPref.setSummary(summary);

                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt("key_speak_interval_sec", speakIntervalSec);
                        // commit writes synchronously, so the custom seconds are saved before the
                        // listener returns.
                        prefEditor.commit();

                        if (speakIntervalSec < 2)
                            setToastVisible(false);
                        else
                            setToastVisible(true);
                    }
                }, speakIntervalSec / 3600, (speakIntervalSec % 3600) / 60, speakIntervalSec % 60, true);
                timePicker.show();

                switch (themeType) {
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
            }
            // Returning true lets the ListPreference store the chosen index even when it is the
            // custom entry. The custom seconds live separately under key_speak_interval_sec.
            return true;
        }

        // Any key not handled above rejects the change.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("key_timer_sound")) {
            // Storage permission is checked before the picker opens. A denial is reported back
            // through onRequestPermissionsResult with request code 1.
            PClockService.checkStoragePermission(this);
            soundHelper.showPicker("key_timer_sound", soundPref);
            return true;
        }

        if (preference.getKey().equals("key_timer_voice")) {
            // The input dialog is titled with the preference title and pre-filled with the stored
            // announcement text, or the default timer-over text if none is stored.
            InputDialogBuilder inputDialog = new InputDialogBuilder(this, voicePref.getTitle().toString(), prefs.getString("key_timer_voice", getString(R.string.str_timer_over))) {
                @Override
                public boolean onInputEntered(String text) {
                    // Empty input is not stored, and false is returned to the dialog.
                    if (text.length() < 1)
                        return false;

                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putString("key_timer_voice", text);
                    prefEditor.commit();

                    voicePref.setSummary(text);

                    return true;
                }
            };

            inputDialog.show();
            return true;
        }

        if (preference.getKey().equals("key_timer_time")) {
            // This uses the same temporary theme swap around the picker as the speak-interval
            // branch.
            switch (themeType) {
                case 0:
                case 1:
                    setTheme(R.style.SampleTheme_Light);
                    break;
                case 2:
                    setTheme(R.style.SampleTheme);
                    break;
            }

            // show time picker
            TimeInputDialog timePicker = new TimeInputDialog(this, new TimeInputDialog.TimePickerListener() {
                @Override
                public void onTimeSet(PClockTimePicker view, int hourOfDay, int minute, int second) {
                    // The picked fields are combined into total seconds, so 1 h 2 m 5 s stores
                    // 3725 under key_timer_time_sec.
                    timerTimeSec = hourOfDay * 3600 + minute * 60 + second;
                    String strHour = String.format("%02d", hourOfDay);
                    String strMin = String.format("%02d", minute);
                    String strSec = String.format("%02d", second);
                    String summary = strHour + ":" + strMin + ":" + strSec;
                    timePref.setSummary(summary);

                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putInt("key_timer_time_sec", timerTimeSec);
                    prefEditor.commit();

                    try {
                        // The stopwatch activity held in appContext is flagged that the timer
                        // length changed. If it is absent or of another type, the exception is
                        // ignored.
                        PClockActivityStopwatch parent = (PClockActivityStopwatch) PClockActivityStopwatch.appContext;
                        parent.timerChanged = true;
                    } catch (Exception e) {
                    }
                }
            }, timerTimeSec / 3600, (timerTimeSec % 3600) / 60, timerTimeSec % 60, true);
            timePicker.show();

            switch (themeType) {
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
            return true;
        }

        return false;
    }


    @Override
    public void onRequestPermissionsResult(int nRequestCode, String[] permissions, int[] nGrantResult) {
        super.onRequestPermissionsResult(nRequestCode, permissions, nGrantResult);

        // 1: storage permission request
        if (nRequestCode == 1) {
            // Empty results count as a denial. On denial the user gets a toast and then the app's
            // system details screen.
            boolean bPermissionGranted = (nGrantResult.length > 0) && (nGrantResult[0] == PackageManager.PERMISSION_GRANTED);
            if (!bPermissionGranted) {
                Toast.makeText(this, getString(R.string.str_permission_storage), Toast.LENGTH_LONG).show();

                // open permission window
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // The details screen opens in its own task, is not kept in history and is excluded
                // from recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        }
    }
}
