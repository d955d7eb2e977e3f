/*
 * Settings screen for the table clock, with its layout loaded from R.xml.config_table_clock.
 * onCreate applies the stored language and theme, then sets each list's summary by using its
 * stored string value as an index into the matching options array. One change listener does the
 * same lookup for new values and enables the AM/PM checkbox only when the time format is not 2.
 * The lunar checkbox is removed when ClockUtils.isKoreanLocale reports false.
 */
package wan.pclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

public class PClockConfigTableClock extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Holds this activity from onCreate until onDestroy clears it. onCreate passes it to
     * getAmPmLabels for the AM/PM title.
     */
    public static Context instance;
    CheckBoxPreference ampmPref;
    ListPreference timeFormatPref, ledPref, textFontPref;
    ListPreference burnIntervalPref, burnDistancePref;
    ListPreference rotationPref;
    String[] timeFormatOptions, ledOptions, rotationOptions, textFontOptions;
    String[] burnIntervalOptions, burnDistanceOptions;

    int themeType;
    SharedPreferences prefs;
    WanAds ads = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

        // The theme must be set before super.onCreate to take effect. A value outside 0 to 2 keeps
        // the manifest theme.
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

        addPreferencesFromResource(R.xml.config_table_clock);

        ads = new WanAds(this);

        rotationPref = (ListPreference) findPreference("key_table_clock_rotation_type");
        rotationOptions = this.getResources().getStringArray(R.array.str_rotation_type_options);
        try {
            // The stored value is the option index, so "1" shows rotationOptions[1]. A malformed
            // or out-of-range value throws, and the XML summary is kept.
            rotationPref.setSummary(rotationOptions[Integer.parseInt(rotationPref.getValue())]);
        } catch (Exception e) {
        }
        rotationPref.setOnPreferenceChangeListener(this);

        ampmPref = (CheckBoxPreference) findPreference("key_table_clock_ampm_on");
        // The checkbox title is built from the AM/PM labels rather than taken from the XML.
        ampmPref.setTitle(PClockService.getAmPmLabels(instance));

        timeFormatPref = (ListPreference) findPreference("config_timeformat_type");
        timeFormatOptions = this.getResources().getStringArray(R.array.str_timeformat_type_options);
        int nTimeFormatIndex = Integer.parseInt(timeFormatPref.getValue());
        try {
            timeFormatPref.setSummary(timeFormatOptions[nTimeFormatIndex]);
        } catch (Exception e) {
        }
        timeFormatPref.setOnPreferenceChangeListener(this);
        // Time format 2 disables the AM/PM checkbox and any other format enables it. The change
        // listener applies the same rule.
        if (nTimeFormatIndex == 2) {
            ampmPref.setEnabled(false);
        } else {
            ampmPref.setEnabled(true);
        }

        ledPref = (ListPreference) findPreference("key_table_clock_led_type");
        ledOptions = this.getResources().getStringArray(R.array.str_led_type_options);
        try {
            ledPref.setSummary(ledOptions[Integer.parseInt(ledPref.getValue())]);
        } catch (Exception e) {
        }
        ledPref.setOnPreferenceChangeListener(this);

        textFontPref = (ListPreference) findPreference("key_table_clock_text_font");
        textFontOptions = this.getResources().getStringArray(R.array.str_array_text_font_options);
        try {
            textFontPref.setSummary(textFontOptions[Integer.parseInt(textFontPref.getValue())]);
        } catch (Exception e) {
        }
        textFontPref.setOnPreferenceChangeListener(this);

        burnIntervalPref = (ListPreference) findPreference("key_burn_interval");
        burnIntervalOptions = this.getResources().getStringArray(R.array.str_array_burn_interval_options);
        try {
            burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPref.getValue())]);
        } catch (Exception e) {
        }
        burnIntervalPref.setOnPreferenceChangeListener(this);

        burnDistancePref = (ListPreference) findPreference("key_burn_distance");
        burnDistanceOptions = this.getResources().getStringArray(R.array.str_array_burn_distance_options);
        try {
            burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePref.getValue())]);
        } catch (Exception e) {
        }
        burnDistancePref.setOnPreferenceChangeListener(this);

        // For non-Korean locales the lunar checkbox is taken out of the table clock category, so
        // it is neither shown nor changed from here.
        if (!ClockUtils.isKoreanLocale(this)) {
            PreferenceCategory pCategory = (PreferenceCategory) findPreference("key_table_clock_category");
            CheckBoxPreference lunarOnPref = (CheckBoxPreference) findPreference("key_table_clock_lunar_on");
            pCategory.removePreference(lunarOnPref);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static reference is dropped with the activity.
        instance = null;
        try {
            if (ads != null)
                ads.destroyAd();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("config_timeformat_type")) {
            // The new value arrives as the string index of the chosen entry. Returning true lets
            // the ListPreference store it.
            int nTF = Integer.parseInt(newValue.toString());
            timeFormatPref.setSummary(timeFormatOptions[nTF]);
            if (nTF == 2) {
                ampmPref.setEnabled(false);
            } else {
                ampmPref.setEnabled(true);
            }
            return true;

        } else if (preference.getKey().equals("key_table_clock_led_type")) {
            // Each list branch below swaps in the option text at the chosen index, so choosing "2"
            // shows the third entry of its array.
            ledPref.setSummary(ledOptions[Integer.parseInt(newValue.toString())]);
            return true;
        } else if (preference.getKey().equals("key_table_clock_rotation_type")) {
            rotationPref.setSummary(rotationOptions[Integer.parseInt(newValue.toString())]);
            return true;
        } else if (preference.getKey().equals("key_table_clock_text_font")) {
            textFontPref.setSummary(textFontOptions[Integer.parseInt(newValue.toString())]);
            return true;
        } else if (preference.getKey().equals("key_burn_interval")) {
            burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(newValue.toString())]);
            return true;
        } else if (preference.getKey().equals("key_burn_distance")) {
            burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(newValue.toString())]);
            return true;
        }

        // Keys not listed above reject the change.
        return false;
    }
}
