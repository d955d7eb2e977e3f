/*
 * Builds the shared settings screen for schedules: ready sound, vibration pattern, behaviour
 * during calls, the schedule type switch and the spoken message type. onCreate applies language
 * and theme, inflates the screen and fills list summaries by indexing string arrays with the
 * stored values. It then shows or hides the message options according to the saved schedule type.
 * Changes preview sounds, vibration or speech at once and return true so the value is saved.
 * Message editing uses PClockActivityTTSMsg with request code 36 and message type 4, and a denied
 * phone permission under request code 3 sends the user to the app's settings page.
 */
package wan.pclock;

import android.app.Activity;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class PClockConfigScheduleCommon extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    ListPreference ready;
    ListPreference vibratePattern;
    ListPreference duringCall;
    ListPreference ttsType;

    CheckBoxPreference scheduleType;
    PreferenceCategory category;
    Preference editMsg;
    /**
     * Label arrays filled in onCreate and indexed by the parsed list value, both in summaries and
     * in onPreferenceChange.
     */
    static String readySoundOptions[];
    static String vibratePatternOptions[];
    static String duringCallOptions[];
    static String ttsTypeOptions[];

    String ttsPre;  // Text message to say before time
    String ttsPost; // Text message to say after time
    String ttsContent; // Content text of tts message - same as the selected chime type

    CheckBoxPreference volumeUp;
    SharedPreferences prefs;
    WanAds ads = null;
    String separator = " ";
    /**
     * Static reference to the current activity, set first in onCreate and passed to
     * checkPhonePermission.
     */
    public static Context context;

    /**
     * Shows the message editor only when the last TTS type is selected: with five options, index 4
     * adds it and 0 to 3 remove it. Exceptions from adding or removing are ignored.
     */
    public void updateEditMsgVisibility(int ttsType) {
        try {
            if (ttsType == (ttsTypeOptions.length - 1))
                category.addPreference(editMsg);
            else
                category.removePreference(editMsg);
        } catch (Exception e) {
        }
    }

    /**
     * When the schedule type is checked, a Korean locale shows the TTS type list and sets the
     * editor from its value, while other locales hide the list and always show the editor. When
     * unchecked, both are hidden. category, ttsType and editMsg must already be found.
     */
    public void updateCommonOptions(boolean checked) {
        if (checked) {
            if (ClockUtils.isKoreanLocale(PClockConfigScheduleCommon.this)) {
                category.addPreference(ttsType); // Add TTS type option
                try {
                    updateEditMsgVisibility(Integer.parseInt(ttsType.getValue()));
                } catch (Exception e) {
                }
            } else {
                category.removePreference(ttsType);
                category.addPreference(editMsg); // Allows non-Korean language to edit pre/post message
            }
        } else {
            category.removePreference(ttsType);
            category.removePreference(editMsg);
        }
    }

    /**
     * Handles the editor launched with request code 36, from either the TTS type list or the edit
     * message item.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 36:
                int ttsMsgType;
                // The TTS type summary shows the edit-message option whether the editor was
                // confirmed or cancelled.
                this.ttsType.setSummary(ttsTypeOptions[ttsTypeOptions.length - 1]); // Set Edit Messages option
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        ttsPre = extras.getString("TTS_PRE");
                        ttsPost = extras.getString("TTS_POST");

                        SharedPreferences.Editor editPrefs = prefs.edit();
                        editPrefs.putString("config_schedule_tts_pre_msg", ttsPre);
                        editPrefs.putString("config_schedule_tts_post_msg", ttsPost);
                        editPrefs.commit();
                    }
                }
                // The spacer is refreshed before the summary is rebuilt from the stored type 4
                // messages; pre "A" and post "B" with a space give "A <chime text> B".
                separator = ClockUtils.getLanguageSpacer(getApplicationContext());
                ttsMsgType = 4;
                ttsPre = PClockService.getTtsPreMessage(this, prefs, ttsMsgType);
                ttsPost = PClockService.getTtsPostMessage(this, prefs, ttsMsgType);

                editMsg.setSummary(ttsPre + separator + ClockUtils.getChimeText(this, ttsMsgType) + separator + ttsPost);
                break;
        }

        return;
    }

    /*-------------------------------------------------------------------------
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     *-------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigns the static field; the local of the same name on the next line shadows it for the
        // rest of onCreate, so prefs and the spacer use the application context.
        this.context = this;
        Context context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int langType = Integer.parseInt(prefs.getString("config_language_type", "0"));

        PClockLanguage.applyLanguage(this, langType);

        // Apply Theme
        int theme = Integer.parseInt(prefs.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));

        // The theme must be set before super.onCreate; values outside 0 to 2 keep the default.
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
        addPreferencesFromResource(R.xml.config_schedule_common);

        ads = new WanAds(this);
        separator = ClockUtils.getLanguageSpacer(context);

        // Outside a Korean locale the holiday toggle is removed from the screen.
        if (!ClockUtils.isKoreanLocale(PClockConfigScheduleCommon.this)) {
            // Not using the toggle holiday vacation option if not in Korean
            PreferenceCategory pc = (PreferenceCategory) findPreference("config_schedule_common_category");
            CheckBoxPreference holiday = (CheckBoxPreference) findPreference("toggle_schedule_holiday_off");
            pc.removePreference(holiday);
        }

        readySoundOptions = getResources().getStringArray(R.array.str_ready_sound_options);
        ready = (ListPreference) findPreference("config_schedule_ready");
        ready.setOnPreferenceChangeListener(this);
        // The summary is the label at the stored index, so a stored "2" shows
        // readySoundOptions[2].
        ready.setSummary(readySoundOptions[Integer.parseInt(ready.getValue())]);

        vibratePatternOptions = getResources().getStringArray(R.array.str_vibrate_pattern_options);
        vibratePattern = (ListPreference) findPreference("config_schedule_vibrate_pattern");
        vibratePattern.setOnPreferenceChangeListener(this);
        vibratePattern.setSummary(vibratePatternOptions[Integer.parseInt(vibratePattern.getValue())]);

        duringCallOptions = getResources().getStringArray(R.array.str_config_during_call_options);
        duringCall = (ListPreference) findPreference("config_schedule_during_call");
        duringCall.setOnPreferenceChangeListener(this);
        duringCall.setSummary(duringCallOptions[Integer.parseInt(duringCall.getValue())]);

        category = (PreferenceCategory) findPreference("config_schedule_common_category");

        ttsTypeOptions = getResources().getStringArray(R.array.str_middle_tts_type_options);
        ttsType = (ListPreference) findPreference("config_schedule_tts_type");
        ttsType.setOnPreferenceChangeListener(this);
        ttsType.setSummary(ttsTypeOptions[Integer.parseInt(ttsType.getValue())]);
        editMsg = findPreference("config_schedule_edit_tts_msg");
        editMsg.setOnPreferenceClickListener(this);
        // The message summary uses type 4, the schedule message type used throughout this class.
        ttsPre = PClockService.getTtsPreMessage(this, prefs, 4);
        ttsPost = PClockService.getTtsPostMessage(this, prefs, 4);
        editMsg.setSummary(ttsPre + separator + ClockUtils.getChimeText(this, 4) + separator + ttsPost);

        scheduleType = (CheckBoxPreference) findPreference("config_schedule_type");
        scheduleType.setOnPreferenceChangeListener(this);

        volumeUp = (CheckBoxPreference) findPreference("config_schedule_volume_up");

        // Runs last because it needs category, ttsType and editMsg from above; a missing key
        // counts as unchecked and hides both message options.
        boolean checked = prefs.getBoolean("config_schedule_type", false);
        updateCommonOptions(checked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from releasing the ad is swallowed.
        try {
            if (ads != null)
                ads.destroyAd();
        } catch (Exception e) {
            // Ignore
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("config_schedule_ready")) {
            int index = Integer.parseInt(newValue.toString());
            ready.setSummary(readySoundOptions[index]);
            // Index 0 plays nothing and 1 to 4 load alert sound index minus one, so 3 calls
            // loadAlertSound(this, 7, 2, 4); higher indices also play nothing.
            if (index > 0) {
                switch (index) {
                    case 1:
                        PClockService.loadAlertSound(this, 7, 0, 4);
                        break;
                    case 2:
                        PClockService.loadAlertSound(this, 7, 1, 4);
                        break;
                    case 3:
                        PClockService.loadAlertSound(this, 7, 2, 4);
                        break;
                    case 4:
                        PClockService.loadAlertSound(this, 7, 3, 4);
                        break;
                }
            }
            return true;
        }

        if (preference.getKey().equals("config_schedule_vibrate_pattern")) {
            int index = Integer.parseInt(newValue.toString());
            vibratePattern.setSummary(vibratePatternOptions[index]);
            Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Plays the pattern for the chosen index once; -1 tells the Vibrator not to repeat.
            v.vibrate(ChimePatterns.chimeDurations[index], -1);
            return true;
        }

        if (preference.getKey().equals("config_schedule_during_call")) {
            // The permission check runs with the static activity context before the summary
            // changes.
            PClockService.checkPhonePermission(context);

            int index = Integer.parseInt(newValue.toString());
            duringCall.setSummary(duringCallOptions[index]);
            return true;
        }

        if (preference.getKey().equals("config_schedule_type")) {
            // Shows or hides the message options for the new checked state.
            updateCommonOptions((Boolean) newValue);
            return true;
        }

        if (preference.getKey().equals("config_schedule_tts_type")) {
            int index = Integer.parseInt(newValue.toString());
            // Choosing the last option opens the editor instead of previewing; its summary is set
            // later in onActivityResult.
            if (index == (ttsTypeOptions.length - 1)) {
                Intent intent = new Intent(PClockConfigScheduleCommon.this, PClockActivityTTSMsg.class);
                int ttsMsgType = 4;
                SharedPreferences.Editor editPrefs = prefs.edit();
                // Stores 50 as the schedule volume before the editor opens, the same step as in
                // onPreferenceClick.
                editPrefs.putInt("config_schedule_volume", 50);
                editPrefs.commit();
                ttsPre = prefs.getString("config_schedule_tts_pre_msg", "");
                ttsPost = prefs.getString("config_schedule_tts_post_msg", "");
                ttsContent = ClockUtils.getChimeText(this, ttsMsgType);
                intent.putExtra("TTS_MSG_TYPE", ttsMsgType);
                intent.putExtra("TTS_PRE", ttsPre);
                intent.putExtra("TTS_POST", ttsPost);
                intent.putExtra("TTS_CONTENT", ttsContent);

                startActivityForResult(intent, 36);
            } else {
                ttsType.setSummary(ttsTypeOptions[index]);
                // Any other option updates the summary and speaks a type 4 preview in the chosen
                // style.
                PClockService.speakTime(this, 4, index);
            }
            // Runs in both branches so the edit item is shown exactly when the last option is
            // selected.
            updateEditMsgVisibility(index);
            return true;
        }

        // Unknown keys return false, which rejects the change.
        return false;
    }

    /**
     * Handler for when the user clicks on a preference categories
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Same launch as choosing the last TTS type: volume set to 50, raw stored messages
        // defaulting to empty, the type 4 chime text, and request code 36.
        if (preference.getKey().equals("config_schedule_edit_tts_msg")) {
            Intent intent = new Intent(PClockConfigScheduleCommon.this, PClockActivityTTSMsg.class);

            int ttsMsgType = 4;
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putInt("config_schedule_volume", 50);
            editPrefs.commit();
            ttsPre = prefs.getString("config_schedule_tts_pre_msg", "");
            ttsPost = prefs.getString("config_schedule_tts_post_msg", "");
            ttsContent = ClockUtils.getChimeText(this, ttsMsgType);
            intent.putExtra("TTS_MSG_TYPE", ttsMsgType);
            intent.putExtra("TTS_PRE", ttsPre);
            intent.putExtra("TTS_POST", ttsPost);
            intent.putExtra("TTS_CONTENT", ttsContent);

            startActivityForResult(intent, 36);

            return true;
        } else
            return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request code 3, a grant does nothing; a denial, or an empty result when the request
        // was interrupted, shows a toast and opens this app's details page in system settings.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                    Toast.makeText(PClockConfigScheduleCommon.this, getString(R.string.str_permission_phone), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The flags open the settings page in its own task, drop it once the user
                    // leaves, and keep it out of recents.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
                return;
            }
        }
    }
}
