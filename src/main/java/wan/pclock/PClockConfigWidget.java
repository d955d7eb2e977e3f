/*
 * Settings screen for the home-screen clock widgets, with its layout loaded from
 * R.xml.config_widget. onCreate applies the stored language and theme, sets each list summary from
 * its stored index, and registers this activity as the change listener for every editable
 * preference. Each accepted change refreshes the summary where there is one and broadcasts an
 * explicit update intent to the analog or the digital widget provider. Board, princess and
 * second-hand options go to the analog widget, and font and colors go to the digital one. The
 * princess options are removed when the default language is Arabic.
 */
package wan.pclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PClockConfigWidget extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {
    ListPreference boardPref, princessPref, boardChangePref, princessChangePref;
    CheckBoxPreference secondSoundPref, secondUpdatePref;
    PClockColorPickerPreference textColorPref, backColorPref;
    /**
     * These arrays are static, so they are shared by every instance of this screen, and each
     * onCreate reloads them.
     */
    static String[] boardOptions, princessOptions, boardChangeOptions, princessChangeOptions;
    ListPreference textFontPref;
    String[] textFontOptions;
    SharedPreferences prefs;
    WanAds ads = null;

    public void sendAnalogUpdate(Context context) {
        // The broadcast is addressed to PClockWidgetAnalog by class, so only that receiver gets
        // the update action.
        Intent intent = new Intent(context, PClockWidgetAnalog.class);
        intent.setAction("wan.pclock.ACTION_UPDATE_ANALOG");
        context.sendBroadcast(intent);
    }

    public void sendDigitalUpdate(Context context) {
        Intent intent = new Intent(context, PClockWidgetDigital.class);
        intent.setAction("wan.pclock.ACTION_UPDATE_DIGITAL");
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

        // The theme is chosen before super.onCreate so it takes effect, and values outside 0 to 2
        // keep the manifest theme.
        int themeType = Integer.parseInt(prefs.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));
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

        setContentView(R.layout.pclock_config);
        addPreferencesFromResource(R.xml.config_widget);

        ads = new WanAds(this);

        boardPref = (ListPreference) findPreference("config_board");
        princessPref = (ListPreference) findPreference("config_princess");
        boardChangePref = (ListPreference) findPreference("config_board_change");
        princessChangePref = (ListPreference) findPreference("config_princess_change");
        secondSoundPref = (CheckBoxPreference) findPreference("config_second_sound");
        secondUpdatePref = (CheckBoxPreference) findPreference("config_second_update");
        textColorPref = (PClockColorPickerPreference) findPreference("key_digital_clock_text_color");
        backColorPref = (PClockColorPickerPreference) findPreference("key_digital_clock_back_color");

        boardOptions = this.getResources().getStringArray(R.array.str_board_options);
        princessOptions = this.getResources().getStringArray(R.array.str_princess_options);
        boardChangeOptions = this.getResources().getStringArray(R.array.str_change_options);
        // Both change lists read the same option array, so their summaries share one set of
        // labels.
        princessChangeOptions = this.getResources().getStringArray(R.array.str_change_options);

        try {
            // The stored value is the option index, so "0" shows the first board name. Bad values
            // are caught and the XML summary remains.
            boardPref.setSummary(boardOptions[Integer.parseInt(boardPref.getValue())]);
        } catch (Exception e) {
        }

        try {
            princessPref.setSummary(princessOptions[Integer.parseInt(princessPref.getValue())]);
        } catch (Exception e) {
        }

        boardChangePref.setSummary(boardChangeOptions[Integer.parseInt(boardChangePref.getValue())]);
        princessChangePref.setSummary(princessChangeOptions[Integer.parseInt(princessChangePref.getValue())]);

        boardPref.setOnPreferenceChangeListener(this);
        princessPref.setOnPreferenceChangeListener(this);
        boardChangePref.setOnPreferenceChangeListener(this);
        princessChangePref.setOnPreferenceChangeListener(this);
        secondSoundPref.setOnPreferenceChangeListener(this);
        secondUpdatePref.setOnPreferenceChangeListener(this);
        textColorPref.setOnPreferenceChangeListener(this);
        backColorPref.setOnPreferenceChangeListener(this);

        textFontPref = (ListPreference) findPreference("key_digital_clock_text_font");
        textFontOptions = this.getResources().getStringArray(R.array.str_array_text_font_options);
        try {
            textFontPref.setSummary(textFontOptions[Integer.parseInt(textFontPref.getValue())]);
        } catch (Exception e) {
        }
        textFontPref.setOnPreferenceChangeListener(this);


        // Under an Arabic default locale the princess choice and its change option are removed
        // from the design category, so they can't be edited here.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            PreferenceGroup pCategory = (PreferenceCategory) findPreference("config_clock_design");
            pCategory.removePreference(findPreference("config_princess"));
            pCategory.removePreference(findPreference("config_princess_change"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (ads != null)
                ads.destroyAd();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("config_board")) {
            // newValue is the chosen entry's index as a string. Returning true lets the preference
            // store it before the widget reads it.
            boardPref.setSummary(boardOptions[Integer.parseInt(newValue.toString())]);
            sendAnalogUpdate(this);
            return true;

        } else if (preference.getKey().equals("config_princess")) {
            princessPref.setSummary(princessOptions[Integer.parseInt(newValue.toString())]);
            sendAnalogUpdate(this);
            return true;

        } else if (preference.getKey().equals("config_board_change")) {
            boardChangePref.setSummary(boardChangeOptions[Integer.parseInt(newValue.toString())]);
            sendAnalogUpdate(this);
            return true;

        } else if (preference.getKey().equals("config_princess_change")) {
            princessChangePref.setSummary(princessChangeOptions[Integer.parseInt(newValue.toString())]);
            sendAnalogUpdate(this);
            return true;

        } else if (preference.getKey().equals("config_second_update")) {
            // The listener runs before the checkbox stores its new state, so isChecked() here
            // reports the state before this click. When that state is on, the second-sound
            // checkbox is cleared.
            if (((CheckBoxPreference) preference).isChecked()) {
                if (secondSoundPref.isChecked()) {
                    secondSoundPref.setChecked(false);
                }
            }
            sendAnalogUpdate(this);
            return true;

        } else if (preference.getKey().equals("config_second_sound")) {
            sendAnalogUpdate(this);
            return true;

        } else if (preference.getKey().equals("key_digital_clock_text_font")) {
            textFontPref.setSummary(textFontOptions[Integer.parseInt(newValue.toString())]);
            sendDigitalUpdate(this);
            return true;

        } else if (preference.getKey().equals("key_digital_clock_text_color")) {
            sendDigitalUpdate(this);
            return true;

        } else if (preference.getKey().equals("key_digital_clock_back_color")) {
            sendDigitalUpdate(this);
            return true;

        }

        // Unknown keys return false, which rejects the change.
        return false;
    }
}
