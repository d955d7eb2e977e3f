/*
 * Settings screen for the clock's miscellaneous options: themes, time format, language,
 * text-to-speech, feedback mail, sharing, store links and stopping the background service.
 * onCreate applies the saved language and menu theme before inflating the preference XML, then
 * registers this activity as click or change listener on each entry and fills list summaries from
 * string arrays. onPreferenceChange writes theme colors into the default SharedPreferences and
 * restarts the screen when the theme or language needs a fresh activity, while onPreferenceClick
 * launches intents, dialogs and TTS actions. All speech goes through the static engine held in
 * PClockService.tts, and the TTS data check and system TTS settings screen report back through
 * onActivityResult with request codes 0 and 1.
 */
package wan.pclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@android.annotation.SuppressLint("NewApi")
public class PClockConfigETC extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Assigned at the start of every onCreate and static, so the anonymous dialog listeners read
     * it as PClockConfigETC.prefs; it stays null until the first onCreate runs.
     */
    static SharedPreferences prefs;

    Preference recommendedSettingPref;
    Preference ttsLanguagePref;
    Preference ttsTestPref;
    Preference ttsSettingPref;
    Preference privacyPolicyPref;
    ListPreference mainThemePref;
    ListPreference menuThemePref;
    ListPreference alarmThemePref;
    ListPreference timeFormatPref;
    ListPreference languagePref;
    Preference emailPref;
    Preference sharePref;
    Preference ratePref;
    Preference otherAppsPref;
    Preference updatePref;
    Preference stopServicePref;
    CheckBoxPreference iconPref;
    PClockProgress volumePref;

    /**
     * Holds the value PClockService.applyVolume returned in onCreate; onDestroy passes it back to
     * applyVolume, and later volume changes do not overwrite it.
     */
    public int ttsVolume;

    /**
     * Created in onCreate after the content view is set and released in onDestroy; the null check
     * there covers an onCreate that failed before this point.
     */
    WanAds ads = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Language Settings
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // ListPreference stores its values as strings, so the index is parsed here; a non-numeric
        // stored value throws, because this parse is not wrapped in a try.
        int selectedLanguage = Integer.parseInt(prefs.getString("config_language_type", "0"));
        // The language is applied before the layout and the preference XML below are inflated.
        PClockLanguage.applyLanguage(this,selectedLanguage);

        String defaultMenuTheme = getString(R.string.str_menu_theme_dialog_default_value);
        String menuThemeValue = prefs.getString("config_menu_theme_type", defaultMenuTheme);

        // Like the language, the theme must be chosen before super.onCreate and setContentView,
        // since setTheme only affects views inflated afterwards.
        int menuTheme = Integer.parseInt(menuThemeValue);

        // Only 0, 1 and 2 are handled; any other value leaves the theme from the manifest in
        // place.
        switch (menuTheme) {
            case 0:
                // 1. Preferences Theme
                setTheme(R.style.MyPreferencesTheme);
                break;

            case 1:
                // 2. White Theme
                setTheme(R.style.MyWhiteTheme);
                break;

            case 2:
                // 3. Black Theme
                setTheme(R.style.MyBlackTheme);
                break;
        }

        // The base PreferenceActivity setup runs only after the theme has been set above.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pclock_config);
        addPreferencesFromResource(R.xml.config_etc);

        ads = new WanAds(this);

        // Optimize Background Setting
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the recommended-setting entry is removed from its category, so
            // recommendedSettingPref stays null and its key never reaches onPreferenceClick on
            // those devices.
            PreferenceCategory backgroundSettingCat = (PreferenceCategory) findPreference("key_background_setting_category");
            backgroundSettingCat.removePreference(findPreference("key_recommended_setting"));
        } else {
            recommendedSettingPref = findPreference("key_recommended_setting");
            recommendedSettingPref.setOnPreferenceClickListener(this);

            // The summary is a numbered list built from string resources; on API 29 and above a
            // third overlay line is added, giving "1. background\n2. battery\n3. overlay", and on
            // API 23 to 28 only the first two lines.
            String background = "1. "+getString(R.string.str_background_setting);
            String battery = background +"\n2. "+getString(R.string.str_battery_optimization_setting);
            String overlay = battery;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                overlay = battery +"\n3. "+getString(R.string.str_overlay_setting);
            }
            recommendedSettingPref.setSummary(overlay);
        }

        // Theme
        mainThemePref = (ListPreference) findPreference("config_main_theme_type");
        menuThemePref = (ListPreference) findPreference("config_menu_theme_type");
        alarmThemePref = (ListPreference) findPreference("config_alarm_theme_type");

        // Time Format
        timeFormatPref = (ListPreference) findPreference("config_timeformat_type");

        // Language
        languagePref = (ListPreference) findPreference("config_language_type");

        // Email
        emailPref = findPreference("config_etc_email");
        emailPref.setOnPreferenceClickListener(this);

        // Share
        sharePref = findPreference("config_etc_share");
        sharePref.setOnPreferenceClickListener(this);

        // Rate
        ratePref = findPreference("config_etc_rate");
        ratePref.setOnPreferenceClickListener(this);

        // Other Apps
        otherAppsPref = findPreference("config_etc_other");
        otherAppsPref.setOnPreferenceClickListener(this);

        // Update Check
        updatePref = findPreference("config_etc_update");
        updatePref.setOnPreferenceClickListener(this);

        // Stop Service
        stopServicePref = findPreference("key_stop_service");
        stopServicePref.setOnPreferenceClickListener(this);

        // Icon
        iconPref = (CheckBoxPreference) findPreference("config_etc_icon");

        // Main Theme
        mainThemeOptions = getResources().getStringArray(R.array.str_main_theme_type_options);
        // Each summary is the option label at the index of the stored value, for example a stored
        // "2" shows the third label; a parse failure or out-of-range index is caught and the
        // summary from the XML is kept.
        try {
            int mainThemeIndex = Integer.parseInt(mainThemePref.getValue());
            mainThemePref.setSummary(mainThemeOptions[mainThemeIndex]);
        } catch (final Exception e) {
        }
        mainThemePref.setOnPreferenceChangeListener(this);

        // Menu Theme
        menuThemeOptions = getResources().getStringArray(R.array.str_menu_theme_type_options);
        try {
            int menuThemeIndex = Integer.parseInt(menuThemePref.getValue());
            menuThemePref.setSummary(menuThemeOptions[menuThemeIndex]);
        } catch (final Exception e) {
        }
        menuThemePref.setOnPreferenceChangeListener(this);

        // Alarm Theme
        try {
            // The alarm theme shares the main theme labels, so this block must run after
            // mainThemeOptions is loaded above.
            int alarmThemeIndex = Integer.parseInt(alarmThemePref.getValue());
            alarmThemePref.setSummary(mainThemeOptions[alarmThemeIndex]);
        } catch (final Exception e) {
        }
        alarmThemePref.setOnPreferenceChangeListener(this);

        // Datetime Format
        timeFormatOptions = getResources().getStringArray(R.array.str_timeformat_type_options);
        try {
            int timeFormatIndex = Integer.parseInt(timeFormatPref.getValue());
            timeFormatPref.setSummary(timeFormatOptions[timeFormatIndex]);
        } catch (final Exception e) {
        }
        timeFormatPref.setOnPreferenceChangeListener(this);

        // Language
        languageOptions = getResources().getStringArray(R.array.str_language_type_options);
        try {
            int languageIndex = Integer.parseInt(languagePref.getValue());
            languagePref.setSummary(languageOptions[languageIndex]);
        } catch (final Exception e) {
        }
        languagePref.setOnPreferenceChangeListener(this);

        // TTS
        ttsLanguagePref = findPreference("key_tts_language");
        ttsLanguagePref.setOnPreferenceClickListener(this);

        ttsTestPref = findPreference("key_tts_test");
        ttsTestPref.setOnPreferenceClickListener(this);

        ttsSettingPref = findPreference("key_tts_setting");
        ttsSettingPref.setOnPreferenceClickListener(this);

        privacyPolicyPref = findPreference("key_privacy_policy");
        privacyPolicyPref.setOnPreferenceClickListener(this);

        // PClockService.tts may still be null; both summaries sit in one try, so a failure while
        // reading the engine also skips the language summary.
        try {
            ttsSettingPref.setSummary(PClockService.tts.getDefaultEngine());

            final Locale loc = PClockService.tts.getLanguage();
            String text = loc.getDisplayName();
            ttsLanguagePref.setSummary(text);

        } catch (final Exception e) {
        }

        // Volume - Pclock Progress Dialog
        volumePref = (PClockProgress) findPreference("config_tts_volume");
        volumePref.setOnPreferenceChangeListener(this);
        // A missing value gives 50, and anything outside 0 to 100 is reset to 50, so a stored 150
        // is applied as 50.
        int volume = prefs.getInt("config_tts_volume", 50);
        if (volume < 0 || volume > 100) volume = 50;
        ttsVolume = PClockService.applyVolume("config_tts_volume_type", this, false, volume, false);
    }

    @Override
    public void onDestroy() {
        // The base class is destroyed first; the volume call and the ad cleanup follow and do not
        // depend on it.
        super.onDestroy();

        // Restore System Volume
        PClockService.applyVolume("config_tts_volume_type", this, false, ttsVolume, false);

        // Wan Ads
        try {
            // Ad cleanup errors are caught so they cannot interrupt the destroy sequence.
            if (ads != null) ads.destroyAd();
        } catch (Exception e) {
        }
    }

    private void sendFeedbackEmail() {

        String email = "feedback@mail.example";
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));

        String subject = "";
        String message = "";
        String my_subject = getString(R.string.str_config_etc_email_subject);
        String my_message = getString(R.string.str_config_etc_email_message);
        String title = getString(R.string.str_config_etc_email);
        String versionName = "";
        String packageName = "";
        String device = "";
        String screen = "";
        String sdkVersion = "";
        String battery = "";
        String optimization = "";
        String overlay = "";

        // Screen Size
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        int height = this.getWindowManager().getDefaultDisplay().getHeight();
        screen = "Screen Size : "+height+" x "+width+"\n";

        // Get App Info
        try {
            // Flag 0 requests no extra package details; if the lookup fails, the package and
            // version lines stay empty strings and are left out of the message.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageName = "Package : "+pinfo.packageName+"\n";
            versionName = "App Version : "+pinfo.versionName+"\n";
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Get Device Info
        sdkVersion = "Android Version : "+Build.VERSION.RELEASE+"\n";
        device = "Device : "+Build.MODEL+"\n";

        // From API 23 the report states whether key_background_setting is stored as true and
        // whether the app is exempt from battery optimization; older devices report N/A for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isBatterySetting = prefs.getBoolean("key_background_setting",false);
            if (isBatterySetting == true) battery = "Background Setting : DONE"+"\n";
            else battery = "Background Setting : NO"+"\n";
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                optimization = "Optimization Setting : DONE"+"\n";
            } else {
                optimization = "Optimization Setting : NO"+"\n";
            }
        } else {
            battery = "Background Setting : N/A"+"\n";
            optimization = "Optimization Setting : N/A"+"\n";
        }

        // Overlay status is reported only on API 29 and above, matching the third line added to
        // the recommended-setting summary in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(PClockConfigETC.this)) {
                overlay = "Overlay Setting : DONE"+"\n";
            } else {
                overlay =  "Overlay Setting : NO"+"\n";
            }
        } else {
            overlay = "Overlay Setting : N/A"+"\n";
        }

        // Build Message
        subject = my_subject;
        // The app name in square brackets is put in front of the subject taken from the string
        // resource.
        subject = "[" + getResources().getString(R.string.str_app_name) + "] " + subject;
        // The diagnostic lines each end with a newline and are wrapped in star rules; my_message
        // is joined to the package line directly, so any separator must come from the string
        // resource.
        message = "\n************************\n"+my_message+packageName+versionName+sdkVersion+device+screen+battery+optimization+overlay+"************************\n";

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        try {
            // A chooser is used so the user picks the mail app; if no activity can be started the
            // exception is caught and nothing happens.
            startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
        }
    }

    private void shareApp() {
        String url = "";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // The store URL resource depends on the PClockService.tStoreBuild flag; the link goes
        // first in the shared text, followed by a newline and the share message.
        if(PClockService.tStoreBuild==true) {
            url = getResources().getString(R.string.str_config_etc_tstore_url) + "\n";
        } else {
            url = getString(R.string.str_config_etc_google_url) + "\n";
        }

        String subject = getString(R.string.str_config_etc_share_subject);
        String message = getString(R.string.str_config_etc_share_message);
        String title = getString(R.string.str_share);

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url + message);
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * THEME
     */
    static String[] mainThemeOptions;
    /**
     * These label arrays are filled in onCreate and read again in onPreferenceChange to set
     * summaries; being static, they are shared by every instance of this screen.
     */
    static String[] menuThemeOptions;
    static String[] timeFormatOptions;
    static String[] languageOptions;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference.getKey().equals("config_main_theme_type")) {
            // Main Theme
            int themeType = Integer.parseInt(newValue.toString());
            try {
                mainThemePref.setSummary(mainThemeOptions[themeType]);
            } catch (final Exception e) {
            }
            // The colors are committed before the screen is restarted below.
            applyMainColorTheme(themeType);

            // Main Theme Activity Refresh
            try {
                // The screen finishes and is relaunched after 1000 ms through a Handler on the UI
                // thread; the runnable still uses this finishing activity as the context for the
                // new intent.
                PClockConfigETC.this.finish();

                try {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(PClockConfigETC.this, PClockConfigETC.class);
                            PClockConfigETC.this.startActivity(intent);
                        }
                    }, 1000);
                } catch (Exception e){
                    // If the Handler cannot be created or posted, the screen is relaunched at once
                    // instead of after the delay.
                    Intent intent = new Intent(PClockConfigETC.this, PClockConfigETC.class);
                    PClockConfigETC.this.startActivity(intent);
                }

            } catch (Exception e){
                Intent intent = new Intent(PClockConfigETC.this, PClockConfigETC.class);
                PClockConfigETC.this.startActivity(intent);
            }

            return true;

        } else if (preference.getKey().equals("config_menu_theme_type")) {
            // Menu Theme
            int oldTheme = Integer.parseInt(menuThemePref.getValue());
            int menuTheme = Integer.parseInt(newValue.toString());

            if(oldTheme!=menuTheme) {
                menuThemePref.setSummary(menuThemeOptions[menuTheme]);

                // The restarted screen reads config_menu_theme_type in onCreate, and the value is
                // stored once this listener returns true, before that new onCreate runs.
                finish();
                startActivity(new Intent(this, PClockConfigETC.class));
            }

            return true;

        } else if (preference.getKey().equals("config_alarm_theme_type")) {
            // Alarm Theme
            int themeType = Integer.parseInt(newValue.toString());
            // Alarm themes use the main theme labels, and the index is not guarded here, so an
            // index outside mainThemeOptions throws.
            alarmThemePref.setSummary(mainThemeOptions[themeType]);
            applyAlarmColorTheme(themeType);
            // PClockActivityDemo is started only after applyAlarmColorTheme has committed the new
            // alarm colors.
            startActivity(new Intent(this, PClockActivityDemo.class));

            return true;

        } else if (preference.getKey().equals("config_tts_volume")) {
            int volume = Integer.parseInt(newValue.toString());
            // The new volume is applied right away; ttsVolume is not updated, so onDestroy still
            // passes the value captured in onCreate.
            PClockService.applyVolume("config_tts_volume_type", this, false, volume, false);

            return true;

        } else if (preference.getKey().equals("config_timeformat_type")) {
            // Date Time Format Theme
            int timeFormat = Integer.parseInt(newValue.toString());
            // Only the summary changes here; the chosen format is stored by the preference when
            // this returns true.
            timeFormatPref.setSummary(timeFormatOptions[timeFormat]);
            return true;

        } else if (preference.getKey().equals("config_language_type")) {
            // Language
            int languageType = Integer.parseInt(newValue.toString());
            languagePref.setSummary(languageOptions[languageType]);

            // Language Settings
            PClockLanguage.applyLanguage(PClockConfigETC.this,languageType);

            // Reload this screen
            finish();
            startActivity(new Intent(this, PClockConfigETC.class));

            PClockService.languageChanged = true;

            return true;

        } else {
            return false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().equals("config_etc_email")) {
            sendFeedbackEmail();
            return true;

        } else if (preference.getKey().equals("config_etc_share")) {
            shareApp();
            return true;

        } else if (preference.getKey().equals("config_etc_rate")) {
            // Both store entries hand three URL resources to PClockLite.openStoreLink, which
            // chooses among them.
            PClockLite.openStoreLink(this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
            return true;

        } else if (preference.getKey().equals("config_etc_other")) {
            PClockLite.openStoreLink(this, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
            return true;

        } else if (preference.getKey().equals("config_etc_update")) {
            showUpdateDialog(this);
            return true;

        } else if (preference.getKey().equals("key_stop_service")) {

            // The stop confirmation uses the Holo light dialog theme regardless of the menu theme
            // chosen on this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(PClockConfigETC.this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(getString(R.string.str_stop_service));
            builder.setMessage(R.string.str_stop_service_summary);

            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    Toast.makeText(getApplicationContext(), getString(R.string.str_stop_service)+"\n"+getString(R.string.str_stop_service_summary), Toast.LENGTH_LONG).show();

                    // KILL_COMP is written only when it is not already true; commit writes
                    // synchronously, so the flag is stored before the teardown steps below.
                    SharedPreferences.Editor editor = PClockConfigETC.prefs.edit();
                    String killComp = "KILL_COMP";
                    boolean oldSetting = PClockConfigETC.prefs.getBoolean(killComp,false);
                    if(oldSetting==false) {
                        editor.putBoolean(killComp, true);
                        editor.commit();
                    }

                    try {
                        // This screen finishes, then the activity and service held in their static
                        // appContext fields are cast and shut down in order: receivers
                        // unregistered, alarm and notifications cancelled, service stopped. One
                        // try covers all of them, so the first failure, such as a null appContext,
                        // skips every later step.
                        finish();
                        ((PClockLite) PClockLite.appContext).finish();
                        ((PClockService) PClockService.appContext).unregisterSystemReceiver();
                        ((PClockService) PClockService.appContext).unregisterHeadsetReceiver();
                        ((PClockService) PClockService.appContext).cancelAlarm();
                        ((PClockService) PClockService.appContext).cancelAllNotifications();
                        ((PClockService) PClockService.appContext).stopService();

                    } catch (Exception e) {
                    }
                }
            });

            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // Cancelling closes the dialog without changing any stored setting.
                    dialog.cancel();
                }
            });
            builder.create().show();

            return true;

        } else if (preference.getKey().equals("key_recommended_setting")) {

            ClockUtils.showRecommendIfNeeded(PClockConfigETC.this, 0);
            return true;

        } else if (preference.getKey().equals("key_tts_language")) {

            // The result of the data check comes back through onActivityResult with request code
            // 0.
            try { checkTtsData(); } catch (final Exception e) { }
            return true;

        } else if (preference.getKey().equals("key_tts_test")) {
            // TEST TTS
            Locale lang = ClockUtils.parseLocale(prefs.getString("TTS_LANG", Locale.getDefault().toString()));
            try {
                int result = PClockService.tts.setLanguage(lang);
                // If the saved language cannot be used, the engine falls back to the default
                // locale and its current language is saved, so the next test starts from the
                // fallback.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
                    PClockService.tts.setLanguage(Locale.getDefault());
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("TTS_LANG", PClockService.tts.getLanguage().toString());
                    editor.commit();
                }

                final Locale loc = PClockService.tts.getLanguage();
                String text = loc.getDisplayName();
                ttsLanguagePref.setSummary(text);

            } catch (final Exception e) {
            }

            try {
                // Type 8 selects the stream through RingtonePicker.getVolumeType inside speak; any
                // failure, including a null engine, is caught.
                speak(PClockService.buildSpokenTime(this, 8, 7), 8);
            } catch (Exception e) {
            }

            try {
                // The test entry is disabled for 3000 ms so repeated taps do not pile up
                // utterances; if posting the re-enable fails, it is enabled again at once.
                ttsTestPref.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ttsTestPref.setEnabled(true);
                    }
                }, 3000);
            } catch (Exception e) {
                ttsTestPref.setEnabled(true);
            }

            return true;

        } else if (preference.getKey().equals("key_tts_setting")) {

            try {
                Intent i = new Intent();
                // This action opens the system TTS settings; request code 1 makes onActivityResult
                // reselect the default engine and reapply the saved language when the user
                // returns.
                i.setAction("com.android.settings.TTS_SETTINGS");
                startActivityForResult(i, 1);
            } catch (Exception e) {
            }
            return true;

        } else if (preference.getKey().equals("key_privacy_policy")) {

            String text = "";
            try {
                // The policy URL comes from a string resource and opens in the default browser; a
                // missing browser is caught and ignored.
                text = getString(R.string.str_privacy_policy_site);

                // External Default Web Browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));

            } catch (Exception e2) {
            }
            return true;

        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public void applyMainColorTheme(int themeType) {
        SharedPreferences.Editor editor = PClockConfigETC.prefs.edit();

        // Only theme 0 sets the background in this branch; for other themes the background changes
        // only in switch cases 1 to 8, so a theme above 8 keeps the old background.
        if (themeType == 0) {
            // User colors, falling back to the current ones
            editor.putInt("color_main_back", prefs.getInt("color_user_main_back", prefs.getInt("color_main_back", -872415232)));
            editor.putInt("color_stopwatch_back", prefs.getInt("color_user_stopwatch_back", prefs.getInt("color_stopwatch_back", -16777216)));
            editor.putInt("color_main_date", prefs.getInt("color_user_main_date", prefs.getInt("color_main_date", -12356391)));
            editor.putInt("color_main_hour_min", prefs.getInt("color_user_main_hour_min", prefs.getInt("color_main_hour_min", -12356391)));
            editor.putInt("color_main_sec", prefs.getInt("color_user_main_sec", prefs.getInt("color_main_sec", -12356391)));
            editor.putInt("color_main_ampm", prefs.getInt("color_user_main_ampm", prefs.getInt("color_main_ampm", -12356391)));
            editor.putInt("color_main_morning", prefs.getInt("color_user_main_morning", prefs.getInt("color_main_morning", -863471634)));
            editor.putInt("color_main_chime", prefs.getInt("color_user_main_chime", prefs.getInt("color_main_chime", -860129349)));
            editor.putInt("color_main_schedule", prefs.getInt("color_user_main_schedule", prefs.getInt("color_main_schedule", -856787064)));
            editor.putInt("color_main_schedule_name", prefs.getInt("color_user_main_schedule_name", prefs.getInt("color_main_schedule_name", -855681741)));

            editor.putInt("color_main_button_edit", prefs.getInt("color_user_main_button_edit", prefs.getInt("color_main_button_edit", -863467384)));
            editor.putInt("color_main_button_table_clock", prefs.getInt("color_user_main_button_table_clock", prefs.getInt("color_main_button_table_clock", -872375809)));
            editor.putInt("color_main_button_stopwatch", prefs.getInt("color_user_main_button_stopwatch", prefs.getInt("color_main_button_stopwatch", -872388865)));
            editor.putInt("color_main_button_timer", prefs.getInt("color_user_main_button_timer", prefs.getInt("color_main_button_timer", -871287809)));
            editor.putInt("color_main_button_morning", prefs.getInt("color_user_main_button_morning", prefs.getInt("color_main_button_morning", -869059619)));
            editor.putInt("color_main_button_chime", prefs.getInt("color_user_main_button_chime", prefs.getInt("color_main_button_chime", -866831429)));
            editor.putInt("color_main_button_schedule", prefs.getInt("color_user_main_button_schedule", prefs.getInt("color_main_button_schedule", -864603239)));
            editor.putInt("color_main_button_battery", prefs.getInt("color_user_main_button_battery", prefs.getInt("color_main_button_battery", -862375049)));
            editor.putInt("color_main_button_saytime", prefs.getInt("color_user_main_button_saytime", prefs.getInt("color_main_button_saytime", -860146859)));
            editor.putInt("color_main_button_widget", prefs.getInt("color_user_main_button_widget", prefs.getInt("color_main_button_widget", -857918669)));
            editor.putInt("color_main_button_etc", prefs.getInt("color_user_main_button_etc", prefs.getInt("color_main_button_etc", -855690479)));

            editor.putInt("color_main_toggle_morning", prefs.getInt("color_user_main_toggle_morning", prefs.getInt("color_main_toggle_morning", -863471634)));
            editor.putInt("color_main_toggle_chime", prefs.getInt("color_user_main_toggle_chime", prefs.getInt("color_main_toggle_chime", -860129349)));
            editor.putInt("color_main_toggle_middle", prefs.getInt("color_user_main_toggle_middle", prefs.getInt("color_main_toggle_middle", -860129349)));
            editor.putInt("color_main_toggle_schedule", prefs.getInt("color_user_main_toggle_schedule", prefs.getInt("color_main_toggle_schedule", -856787064)));

        } else {
            // Default colors
            editor.putInt("color_main_date", -865708596);
            editor.putInt("color_main_hour_min", -862366311);
            editor.putInt("color_main_sec", -859024026);
            editor.putInt("color_main_ampm", -855668685);
            editor.putInt("color_main_morning", -863471634);
            editor.putInt("color_main_chime", -860129349);
            editor.putInt("color_main_schedule", -856787064);
            editor.putInt("color_main_schedule_name", -855681741);
            editor.putInt("color_main_button_edit", -863467384);
            editor.putInt("color_main_button_table_clock", -872375809);
            editor.putInt("color_main_button_stopwatch", -872388865);
            editor.putInt("color_main_button_timer", -871287809);
            editor.putInt("color_main_button_morning", -869059619);
            editor.putInt("color_main_button_chime", -866831429);
            editor.putInt("color_main_button_schedule", -864603239);
            editor.putInt("color_main_button_battery", -862375049);
            editor.putInt("color_main_button_saytime", -860146859);
            editor.putInt("color_main_button_widget", -857918669);
            editor.putInt("color_main_button_etc", -855690479);
            editor.putInt("color_main_toggle_morning", -863471634);
            editor.putInt("color_main_toggle_chime", -860129349);
            editor.putInt("color_main_toggle_middle", -860129349);
            editor.putInt("color_main_toggle_schedule", -856787064);
        }

        // Theme 0 matches no case, so the user colors copied above stay as they are.
        switch (themeType) {
            case 1: // Light yellow background
                editor.putInt("color_main_back", -52);
                editor.putInt("color_stopwatch_back", -52);
                break;

            case 2: // White background
                editor.putInt("color_main_back", -1);
                editor.putInt("color_stopwatch_back", -1);
                break;

            case 3:
                editor.putInt("color_main_back", -872415232);
                editor.putInt("color_stopwatch_back", -16777216);
                editor.putInt("color_main_date", -863471634);
                editor.putInt("color_main_hour_min", -860129349);
                editor.putInt("color_main_sec", -856787064);
                editor.putInt("color_main_ampm", -855659947);
                editor.putInt("color_main_morning", -863471634);
                editor.putInt("color_main_chime", -860129349);
                editor.putInt("color_main_schedule", -856787064);
                editor.putInt("color_main_schedule_name", -855681741);
                break;

            case 4: // Orange text on black
                editor.putInt("color_main_back", -16777216);
                editor.putInt("color_main_date", -41472);
                editor.putInt("color_main_hour_min", -41472);
                editor.putInt("color_main_sec", -41472);
                editor.putInt("color_main_ampm", -41472);
                break;

            case 5: // Green text on black
                editor.putInt("color_main_back", -16777216);
                editor.putInt("color_main_date", -14820586);
                editor.putInt("color_main_hour_min", -14820586);
                editor.putInt("color_main_sec", -14820586);
                editor.putInt("color_main_ampm", -14820586);
                break;

            case 6: // Blue text on black
                editor.putInt("color_main_back", -16777216);
                editor.putInt("color_main_date", -12356391);
                editor.putInt("color_main_hour_min", -12356391);
                editor.putInt("color_main_sec", -12356391);
                editor.putInt("color_main_ampm", -12356391);
                break;

            case 7: // Yellow text on black
                editor.putInt("color_main_back", -16777216);
                editor.putInt("color_main_date", -7168);
                editor.putInt("color_main_hour_min", -7168);
                editor.putInt("color_main_sec", -7168);
                editor.putInt("color_main_ampm", -7168);
                break;

            case 8: // White text on black
                editor.putInt("color_main_back", -16777216);
                editor.putInt("color_main_date", -1);
                editor.putInt("color_main_hour_min", -1);
                editor.putInt("color_main_sec", -1);
                editor.putInt("color_main_ampm", -1);
                break;
        }

        // The colors are committed before the widget update is sent, so widgets read the new
        // values.
        editor.commit();

        PClockService.sendWidgetUpdate(this);
    }

    @SuppressWarnings("deprecation")
    public void applyAlarmColorTheme(int themeType) {
        SharedPreferences.Editor editor = prefs.edit();

        // AM/PM starts at a fixed default, which theme 0 replaces with the saved user value; it is
        // written before the switch so cases 4 to 8 can override it.
        int oldAmpm = -855668685;

        if (themeType == 0) {
            editor.putInt("color_alarm_back", prefs.getInt("color_user_alarm_back", -16777216));
            editor.putInt("color_alarm_title", prefs.getInt("color_user_alarm_title", -865708596));
            editor.putInt("color_alarm_time", prefs.getInt("color_user_alarm_time", -862366311));
            oldAmpm = prefs.getInt("color_user_alarm_ampm", -855668685);

        } else {
            editor.putInt("color_alarm_title", -865708596);
            editor.putInt("color_alarm_time", -862366311);
        }

        editor.putInt("color_alarm_ampm", oldAmpm);

        // Case 3 changes only the background and keeps the default title, time and AM/PM colors
        // written above.
        switch (themeType) {
            case 1:
                editor.putInt("color_alarm_back", -52);
                break;

            case 2:
                editor.putInt("color_alarm_back", -1);
                break;

            case 3:
                editor.putInt("color_alarm_back", -16777216);
                break;

            case 4:
                editor.putInt("color_alarm_back", -16777216);
                editor.putInt("color_alarm_title", -41472);
                editor.putInt("color_alarm_time", -41472);
                editor.putInt("color_alarm_ampm", -41472);
                break;

            case 5:
                editor.putInt("color_alarm_back", -16777216);
                editor.putInt("color_alarm_title", -14820586);
                editor.putInt("color_alarm_time", -14820586);
                editor.putInt("color_alarm_ampm", -14820586);
                break;

            case 6:
                editor.putInt("color_alarm_back", -16777216);
                editor.putInt("color_alarm_title", -12356391);
                editor.putInt("color_alarm_time", -12356391);
                editor.putInt("color_alarm_ampm", -12356391);
                break;

            case 7:
                editor.putInt("color_alarm_back", -16777216);
                editor.putInt("color_alarm_title", -7168);
                editor.putInt("color_alarm_time", -7168);
                editor.putInt("color_alarm_ampm", -7168);
                break;

            case 8:
                editor.putInt("color_alarm_back", -16777216);
                editor.putInt("color_alarm_title", -1);
                editor.putInt("color_alarm_time", -1);
                editor.putInt("color_alarm_ampm", -1);
                break;
        }
        editor.commit();
    }

    public void showUpdateDialog(Context ctx) {
        try {
            // Shows only fixed resource strings with an OK button that closes the dialog; this
            // method performs no lookup of its own, and any failure to show the dialog is caught.
            new AlertDialog.Builder(ctx).setIcon(R.drawable.icon).setTitle(R.string.str_config_update_title).setMessage(R.string.str_config_update_message).setPositiveButton(android.R.string.ok, null).show();
        } catch (Exception e) {
        }
    }

    /*
     * TTS FUNCTION
     */
    static int lastSpeechType;
    /**
     * Returns false when no engine exists or a repeated type 5 request is dropped, and
     * true otherwise. lastSpeechType is static, so the repeat check spans all instances.
     */
    public boolean speak(String text, int type) {
        if (PClockService.tts == null) return false;

        // Speaking the same type 5 again stops the repeat
        if (PClockService.tts.isSpeaking()) {
            if (lastSpeechType == type) {
                if (type == 5) {
                    // Resetting to -1 means the next call of the same type speaks again instead
                    // of being dropped too.
                    lastSpeechType = -1;
                    return false;
                }
            }
        }

        // The type is recorded before speaking so the next call can detect a repeat of the same
        // type.
        lastSpeechType = type;

        HashMap<String, String> params = new HashMap<String, String>();
        // Every request uses the same utterance id.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_ID");
        // The output stream comes from the per-type volume setting through RingtonePicker.
        int volumeType = RingtonePicker.getVolumeType(prefs, type);
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(RingtonePicker.toStreamType(volumeType)));
        // When the type maps to the alarm stream, the holiday flag together with the per-type
        // flags reroutes the speech to the voice-call stream.
        if(RingtonePicker.toStreamType(volumeType)==AudioManager.STREAM_ALARM) {
            // When a headset is connected, types 3, 4 and 5 each follow their own boolean
            // PClockService flag, while types 1, 2 and 6 move to the voice-call stream only when
            // chimeHeadsetMode is 0.
            if ( (PClockService.headsetConnected==true) && (
                    (type==4 && PClockService.scheduleHeadset==true ) ||
                            (type==1 && PClockService.chimeHeadsetMode==0) ||
                            (type==2 && PClockService.chimeHeadsetMode==0) ||
                            (type==6 && PClockService.chimeHeadsetMode==0) ||
                            (type==3 && PClockService.batteryHeadset==true) ||
                            (type==5 && PClockService.ttsTimeHeadset==true )
            ) ) params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        }
        // Rate and pitch are read from PClockService on every call, so changes there apply to the
        // next utterance.
        PClockService.tts.setSpeechRate(PClockService.speechRate);
        PClockService.tts.setPitch(PClockService.speechPitch);
        try {
            // QUEUE_ADD appends to anything already being spoken instead of cutting it off; errors
            // from the engine are caught, and the method still returns true.
            PClockService.tts.speak(text, TextToSpeech.QUEUE_ADD, params);
        } catch (Exception e) {
        }
        return true;
    }

    public void checkTtsData() {
        try {
            Intent checkIntent = new Intent();
            // Setting the package to the default engine limits the data check to that engine; a
            // null engine throws here and is caught, so no check is started.
            checkIntent.setPackage(PClockService.tts.getDefaultEngine());
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, 0);
        } catch (Exception e) {
        }
    }

    public void showTtsDownloadDialog() {
        // The cancel listener does nothing, so dismissing the dialog changes no setting.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PClockConfigETC.this);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        try {
            // The title includes the engine's current language; if PClockService.tts is null this
            // throws, the catch below runs and no dialog appears.
            alertDialog.setTitle(getString(R.string.str_tts_download) + " : " + PClockService.tts.getLanguage().getDisplayName());

            alertDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // The install action is sent without a package, so the system picks which
                    // engine handles the voice download.
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

            alertDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) { // CHECK_TTS_DATA
            try {

                switch (resultCode) {
                    // Missing or bad voice data, or missing volume, all lead to the download
                    // dialog.
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
                    case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
                        showTtsDownloadDialog();
                        break;

                    case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
                        // A pass result without a data intent ends the check without showing a
                        // list.
                        if(data == null) break;

                        // Available Voices
                        final ArrayList<String> availableVoices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
                        ArrayList<String> availableLangs = new ArrayList<String>();
                        // Display names are built in the same order as availableVoices, so the
                        // index the dialog returns maps straight back to the voice string.
                        for (String lang : availableVoices) { availableLangs.add(ClockUtils.parseLocale(lang).getDisplayName()); }

                        CharSequence[] _availableLangs = availableLangs.toArray(new CharSequence[availableLangs.size()]);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.str_tts_language));
                        // Passing -1 shows the list with no item checked.
                        builder.setSingleChoiceItems(_availableLangs, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                try {
                                    Locale loc = ClockUtils.parseLocale(availableVoices.get(item));
                                    int result = PClockService.tts.setLanguage(loc);
                                    // An unusable voice falls back to the default locale, and that
                                    // fallback is what gets saved.
                                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                        Toast.makeText(getApplicationContext(),getString(R.string.str_tts_fail),Toast.LENGTH_LONG).show();
                                        loc = Locale.getDefault();
                                        PClockService.tts.setLanguage(loc);
                                    }

                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("TTS_LANG", loc.toString());
                                    editor.commit();

                                    // The summary is rebuilt from the saved TTS_LANG string, so it
                                    // shows what was stored rather than the local variable.
                                    loc = ClockUtils.parseLocale(prefs.getString("TTS_LANG", Locale.getDefault().toString()));
                                    String text = loc.getDisplayName();
                                    ttsLanguagePref.setSummary(text);

                                } catch (Exception e) {
                                }
                                // The dialog closes whether or not the language change succeeded.
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                        break;

                    default:
                        // Any other result code shows the failure toast.
                        Toast.makeText(getApplicationContext(), getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
                        break;
                    }
            } catch (Exception e) {
            }

        } else if (requestCode == 1) { // TTS_SETTINGS
            try {
                // The engine is reselected by the default package name, so a default engine chosen
                // in the system settings takes effect here.
                PClockService.tts.setEngineByPackageName(PClockService.tts.getDefaultEngine());
            } catch (Exception e) { }

            try {
                // The saved language is applied to the engine that may have just been changed.
                String langSetting = prefs.getString("TTS_LANG", Locale.getDefault().toString());
                Locale lang = ClockUtils.parseLocale(langSetting);
                int result = PClockService.tts.setLanguage(lang);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
                    PClockService.tts.setLanguage(Locale.getDefault());

                    // The summary below shows the fallback language that is now in use and stored.
                    langSetting = PClockService.tts.getLanguage().toString();
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("TTS_LANG", langSetting);
                    editor.commit();
                }

                // Both summaries are refreshed from the current engine and the saved language
                // string.
                ttsSettingPref.setSummary(PClockService.tts.getDefaultEngine());
                String text = ClockUtils.parseLocale(langSetting).getDisplayName();
                ttsLanguagePref.setSummary(text);

            } catch (Exception e) {
            }
        }
    }

}
