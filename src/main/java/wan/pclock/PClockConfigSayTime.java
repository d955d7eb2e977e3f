/*
 * Builds the settings screen for the spoken time announcement. It applies the saved language and
 * theme, inflates the preference screen, fills each list summary from a string array indexed by
 * the stored value, and registers itself as change and click listener. Changes are previewed
 * through PClockService, with message type 5 used everywhere here. The saved announcement volume
 * is applied while the screen is in front, and the value returned on creation is reapplied on
 * pause and destroy. The before/after message is edited in PClockActivityTTSMsg under request code
 * 33, and the result is written to preferences and shown in the message summary.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

public class PClockConfigSayTime extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Default shared preferences, loaded first in onCreate and read by every later callback.
     */
    SharedPreferences prefs;

    CheckBoxPreference screenOn;
    CheckBoxPreference screenOff;
    CheckBoxPreference shake;
    ListPreference level;
    ListPreference timeType;
    ListPreference volumeType;
    Preference editMsg;
    PreferenceCategory category;

    String ttsPre;  // Text message to say before time
    String ttsPost; // Text message to say after time
    String ttsContent; // Content text of tts message - same as the selected chime type

    /**
     * Option label arrays, loaded in onCreate; each summary is the label at the index parsed from
     * the list's stored value, so a value past the array end would throw.
     */
    static String timeTypeOptions[];
    static String levelOptions[];
    static String volumeTypeOptions[];

    /**
     * Set from applyVolume's return value in onCreate and passed back to applyVolume in onPause
     * and onDestroy.
     */
    public int volume; // Track volume prior to changing volume

    PClockRepeatTime weekdaysRepeat, weekendRepeat;

    PClockProgress volumeProgress;

    WanAds ads = null;
    /**
     * Joins the before message, chime text and after message in summaries; onCreate replaces it
     * with the language-specific spacer.
     */
    String separator = " ";

    /*-------------------------------------------------------------------------
     * void updateVolumeEnabled(int vt)
     * Enable the volume progress control unless the volume type is 4 or above
     * @param vt - volume type
     * @return none
     *-------------------------------------------------------------------------*/
    public void updateVolumeEnabled(int vt) {
        // Volume types 4 and up disable the slider and 0 to 3 enable it; called from onCreate with
        // the stored type and from onPreferenceChange with the new one.
        if (vt >= 4)
            volumeProgress.setEnabled(false);
        else
            volumeProgress.setEnabled(true);
        return;
    }

    /*-------------------------------------------------------------------------
    * void updateEditMsgVisibility(int ttsType)
    * Show or Hide the edit message field depending on ttsType
    * @param ttsType - type of chime to announce
    *-------------------------------------------------------------------------*/
    public void updateEditMsgVisibility(int ttsType) {
        // In a Korean locale the time type list is shown, and the message editor only when its
        // last option is chosen; in any other locale the list is hidden and the editor is always
        // shown. With five options, index 4 adds the editor and index 2 removes it.
        if (ClockUtils.isKoreanLocale(this)) {
            category.addPreference(timeType);
            try {
                if (ttsType == (timeTypeOptions.length - 1))
                    category.addPreference(editMsg);
                else
                    category.removePreference(editMsg);
            } catch (Exception e) {
            }
        } else {
            category.removePreference(timeType);
            category.addPreference(editMsg);
        }
    }

    /**
     * Receives the result of the editor started by onPreferenceClick with request code 33.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 33:
                int ttsType;
                // The time type summary is set to the last option whether the editor was confirmed
                // or cancelled.
                timeType.setSummary(timeTypeOptions[timeTypeOptions.length - 1]); // Set Edit Messages option
                // data is only read when the result is OK, so a cancelled editor that returns no
                // intent never reaches getExtras.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        ttsPre = extras.getString("TTS_PRE");
                        ttsPost = extras.getString("TTS_POST");

                        SharedPreferences.Editor editPrefs = prefs.edit();
                        editPrefs.putString("config_tts_time_tts_pre_msg", ttsPre);
                        editPrefs.putString("config_tts_time_tts_post_msg", ttsPost);
                        // commit writes the messages before the summary below is rebuilt from the
                        // stored values.
                        editPrefs.commit();
                    }
                }
                // The summary is rebuilt on every result, cancelled or not, from the stored type 5
                // messages; pre "A", post "B" and a space separator give "A <chime text> B".
                ttsType = 5;
                ttsPre = PClockService.getTtsPreMessage(this, prefs, ttsType);
                ttsPost = PClockService.getTtsPostMessage(this, prefs, ttsType);

                editMsg.setSummary(ttsPre + separator + ClockUtils.getChimeText(this, ttsType) + separator + ttsPost);
                break;
        }

        return;
    }

    /*-------------------------------------------------------------------------
     * @see android.app.Activity#onCreate(android.os.Bundle)
     *-------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The list preference stores a string, so the value is parsed; an absent key defaults to
        // "0".
        int langType = Integer.parseInt(prefs.getString("config_language_type", "0"));

        // Language is applied before the preference screen is inflated below.
        PClockLanguage.applyLanguage(this, langType);

        // Apply Theme
        String tmDefault = getString(R.string.str_menu_theme_dialog_default_value);
        int theme = Integer.parseInt(prefs.getString("config_menu_theme_type", tmDefault));

        // setTheme must come before super.onCreate and setContentView to take effect; values other
        // than 0, 1 or 2 leave the default theme.
        switch (theme) {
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

        this.setContentView(R.layout.pclock_config);
        addPreferencesFromResource(R.xml.config_tts_time);

        ads = new WanAds(this);
        separator = ClockUtils.getLanguageSpacer(context);

        category = (PreferenceCategory) findPreference("config_tts_category");

        screenOn = (CheckBoxPreference) findPreference("config_tts_screen_on");
        screenOff = (CheckBoxPreference) findPreference("config_tts_screen_off");
        shake = (CheckBoxPreference) findPreference("config_tts_shake");
        level = (ListPreference) findPreference("config_tts_level");
        timeType = (ListPreference) findPreference("config_tts_time_type");
        editMsg = findPreference("config_tts_time_edit_tts_msg");
        editMsg.setOnPreferenceClickListener(this);

        // The message summary joins the processed type 5 before/after messages and the chime text
        // with separator.
        int ttsType = 5;
        ttsPre = PClockService.getTtsPreMessage(this, prefs, ttsType);
        ttsPost = PClockService.getTtsPostMessage(this, prefs, ttsType);
        editMsg.setSummary(ttsPre + separator + ClockUtils.getChimeText(this, ttsType) + separator + ttsPost);

        // The level list only matters with shake on, so it starts disabled when shake is
        // unchecked; onPreferenceChange keeps it in step.
        if (!shake.isChecked())
            level.setEnabled(false);

        volumeProgress = (PClockProgress) findPreference("config_tts_time_volume");
        volumeProgress.setOnPreferenceChangeListener(this);

        // Out-of-range stored volumes fall back to 50 before being applied, so 120 or -1 become
        // 50.
        int volume = prefs.getInt("config_tts_time_volume", 50);
        if (volume < 0 || volume > 100)
            volume = 50;
        // The return value goes into the field, not the local, and is what onPause and onDestroy
        // reapply.
        this.volume = PClockService.applyVolume("config_tts_time_volume_type", PClockConfigSayTime.this, false, volume, false);

        weekdaysRepeat = (PClockRepeatTime) findPreference("config_tts_repeat_time_weekdays");
        weekendRepeat = (PClockRepeatTime) findPreference("config_tts_repeat_time_weekend");
        // The repeat preferences are filled from the service's static weekday and weekend
        // schedules.
        weekdaysRepeat.updateRepeat(PClockService.ttsTodWeekdays);
        weekendRepeat.updateRepeat(PClockService.ttsTodWeekend);

        // The option arrays must be loaded before the summary lines below and before any change
        // callback indexes them.
        levelOptions = getResources().getStringArray(R.array.str_config_tts_level_options);
        timeTypeOptions = getResources().getStringArray(R.array.str_middle_tts_type_options);

        level.setSummary(levelOptions[Integer.parseInt(level.getValue())]);
        timeType.setSummary(timeTypeOptions[Integer.parseInt(timeType.getValue())]);
        // Sets editor visibility for the stored type at start-up, the same call made when the type
        // changes.
        updateEditMsgVisibility(Integer.parseInt(timeType.getValue()));

        screenOn.setOnPreferenceChangeListener(this);
        screenOff.setOnPreferenceChangeListener(this);
        shake.setOnPreferenceChangeListener(this);
        level.setOnPreferenceChangeListener(this);
        timeType.setOnPreferenceChangeListener(this);

        volumeTypeOptions = getResources().getStringArray(R.array.str_volume_type_options);
        volumeType = (ListPreference) findPreference("config_tts_time_volume_type");
        volumeType.setOnPreferenceChangeListener(this);
        volumeType.setSummary(volumeTypeOptions[Integer.parseInt(volumeType.getValue())]);

        // The default "0" means a missing setting leaves the volume slider enabled.
        int volType = Integer.parseInt(prefs.getString("config_tts_time_volume_type", "0"));
        updateVolumeEnabled(volType);
    }

    /*-------------------------------------------------------------------------
    * @see android.app.Activity#onDestroy()
    *-------------------------------------------------------------------------*/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reapplies the value captured in onCreate, the same call as in onPause.
        PClockService.applyVolume("config_tts_time_volume_type", PClockConfigSayTime.this, false, volume, false); // Restore

        try {
            if (ads != null)
                ads.destroyAd();
        } catch (Exception e) {
            // Ignore
        }
    }

    /*-------------------------------------------------------------------------
    * @see android.app.Activity#onPause()
    *-------------------------------------------------------------------------*/
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen reapplies the volume captured in onCreate; onResume sets the saved
        // announcement volume again on return.
        PClockService.applyVolume("config_tts_time_volume_type", PClockConfigSayTime.this, false, volume, false); // Restore
    }

    /*-------------------------------------------------------------------------
    * @see android.app.Activity#onResume()
    *-------------------------------------------------------------------------*/
    @Override
    public void onResume() {
        super.onResume();

        // Same 0 to 100 check as onCreate, so an invalid stored value is applied as 50.
        int volume = prefs.getInt("config_tts_time_volume", 50);
        if (volume < 0 || volume > 100)
            volume = 50;
        PClockService.applyVolume("config_tts_time_volume_type", PClockConfigSayTime.this, false, volume, false);
    }

    /*-------------------------------------------------------------------------
    * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
    *-------------------------------------------------------------------------*/
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch matches one key and returns true so the new value is saved; an unmatched key
        // falls through to false and the change is rejected.
        if (preference.getKey().equals("config_tts_time_type")) {
            int index = Integer.parseInt(newValue.toString());
            timeType.setSummary(timeTypeOptions[index]);
            updateEditMsgVisibility(index);

            // Speaks a type 5 preview using the newly chosen style index.
            PClockService.speakTime(this, 5, Integer.parseInt(newValue.toString()));
            return true;
        }
        if (preference.getKey().equals("config_tts_time_volume_type")) {
            int index = Integer.parseInt(newValue.toString());
            volumeType.setSummary(volumeTypeOptions[index]);
            updateVolumeEnabled(index);
            return true;
        }
        if (preference.getKey().equals("config_tts_time_volume")) {
            int volume = Integer.parseInt(newValue.toString());
            // Applies only when the new slider value differs from the service's current
            // announcement volume, and passes true as the last argument, unlike the other calls
            // here.
            if (PClockService.ttsTimeVolume != volume)
                PClockService.applyVolume("config_tts_time_volume_type", PClockConfigSayTime.this, false, volume, true);
            return true;
        }
        if (preference.getKey().equals("config_tts_level")) {
            int index = Integer.parseInt(newValue.toString());
            level.setSummary(levelOptions[index]);
            return true;
        }
        if (preference.getKey().equals("config_tts_shake")) {
            // Turning shake on enables the level list and plays a preview; turning it off only
            // disables the list.
            boolean isChecked = (Boolean) newValue;
            if (isChecked)
                level.setEnabled(true);
            else
                level.setEnabled(false);
            if (isChecked) {
                PClockService.speakTime(this, 5, Integer.parseInt(timeType.getValue()));
            }
            return true;
        }
        // The screen on and screen off previews play only when the box is being checked.
        if (preference.getKey().equals("config_tts_screen_on")) {
            boolean isChecked = (Boolean) newValue;
            if (isChecked) {
                PClockService.speakTime(this, 5, Integer.parseInt(timeType.getValue()));
            }
            return true;
        }
        if (preference.getKey().equals("config_tts_screen_off")) {
            boolean isChecked = (Boolean) newValue;
            if (isChecked) {
                PClockService.speakTime(this, 5, Integer.parseInt(timeType.getValue()));
            }
            return true;
        }

        return false;
    }

    /**
     * Handler for when the user clicks on a preference categories
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Opens the message editor with the raw stored messages (empty when never set) plus the
        // type 5 chime text; onActivityResult handles request code 33.
        if (preference.getKey().equals("config_tts_time_edit_tts_msg")) {
            Intent intent = new Intent(this, PClockActivityTTSMsg.class);

            int ttsMsgType = 5;

            ttsPre = prefs.getString("config_tts_time_tts_pre_msg", "");
            ttsPost = prefs.getString("config_tts_time_tts_post_msg", "");
            ttsContent = ClockUtils.getChimeText(this, ttsMsgType);
            intent.putExtra("TTS_MSG_TYPE", ttsMsgType);
            intent.putExtra("TTS_PRE", ttsPre);
            intent.putExtra("TTS_POST", ttsPost);
            intent.putExtra("TTS_CONTENT", ttsContent);

            startActivityForResult(intent, 33);

            return true;
        } else
            return false;
    }

}
