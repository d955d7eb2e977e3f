/*
 * Shows a preference screen where the user switches a scheduled airplane-mode window on or off and
 * picks its start and end times. onCreate applies the stored language and theme, fills in any
 * missing times with defaults, and shows both times as summaries. Clicking either time opens a
 * TimePickerDialog. The static startPickerActive flag tells the one shared timeSetListener which
 * pair of keys to write. After each time change or toggle, PClockService.scheduleAirplaneMode is
 * called with the checkbox state.
 */
package wan.pclock;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import java.util.Calendar;

public class PClockConfigAirplane extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	CheckBoxPreference	airEnabledPreference;
	Preference			startPreference;
	Preference			endPreference;
	/**
	 * Static, so all instances share it. onPreferenceClick sets it just before the dialog opens,
	 * and onTimeSet reads it to choose between the start and end keys.
	 */
	public static boolean startPickerActive = false;

	SharedPreferences	preferences;

	/**
	 * The default window runs from 23:00 to 07:00. These values are used only when stored times
	 * are missing.
	 */
	static int			defaultStartHour	= 23;
	static int			defaultStartMinute	= 0;
	static int			defaultEndHour		= 7;
	static int			defaultEndMinute	= 0;

	Calendar			calendar			= Calendar.getInstance();

	WanAds				ads					= null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// ads stays null if onCreate did not reach the WanAds constructor. Any exception from
			// destroyAd is ignored, so destruction still completes.
			if (ads != null)
				ads.destroyAd();
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Language and theme are stored as strings and parsed here. A non-numeric value would
		// throw NumberFormatException before the screen is built.
		PClockLanguage.applyLanguage(this.getApplicationContext(), Integer.parseInt(preferences.getString("config_language_type", "0")));
		int menuTheme = Integer.parseInt(preferences.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));
		// setTheme runs before super.onCreate and setContentView so the theme takes effect. Values
		// other than 0, 1 or 2 leave the default theme in place.
		switch (menuTheme) {
			case 0:
				this.setTheme(R.style.MyPreferencesTheme);
				break;
			case 1:
				this.setTheme(R.style.MyWhiteTheme);
				break;
			case 2:
				this.setTheme(R.style.MyBlackTheme);
				break;
			default:
				break;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pclock_config);
		addPreferencesFromResource(R.xml.config_airplane);
		ads = new WanAds(this);
		final SharedPreferences.Editor editor = preferences.edit();

		airEnabledPreference = (CheckBoxPreference) findPreference("config_air_on");
		airEnabledPreference.setOnPreferenceChangeListener(this);

		startPreference = findPreference("config_air_start");
		startPreference.setOnPreferenceClickListener(this);
		endPreference = findPreference("config_air_end");
		endPreference.setOnPreferenceClickListener(this);
		// -1 marks a missing value. If either the hour or the minute is missing, both are reset to
		// the defaults and committed, so the picker later finds real values instead of falling
		// back to 0.
		int hour = preferences.getInt("air_start_hour", -1);
		int minute = preferences.getInt("air_start_min", -1);
		if (hour == -1 || minute == -1) {
			hour = defaultStartHour;
			minute = defaultStartMinute;
			editor.putInt("air_start_hour", hour);
			editor.putInt("air_start_min", minute);
			editor.commit();
		}
		startPreference.setSummary(PClockService.formatTime(this.getBaseContext(), hour, minute, true));

		hour = preferences.getInt("air_end_hour", -1);
		minute = preferences.getInt("air_end_min", -1);
		if (hour == -1 || minute == -1) {
			hour = defaultEndHour;
			minute = defaultEndMinute;
			editor.putInt("air_end_hour", hour);
			editor.putInt("air_end_min", minute);
			editor.commit();
		}
		endPreference.setSummary(PClockService.formatTime(this.getBaseContext(), hour, minute, true));

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Returning true lets the checkbox save its new value. Any other key returns false, which
		// rejects the change.
		if (preference.getKey().equals("config_air_on")) {
			// isChecked() still holds the old value here, so pass the inverted one
			if (((CheckBoxPreference) preference).isChecked() == false) {
				PClockService.scheduleAirplaneMode(this.getBaseContext(), true);
			}
			else {
				PClockService.scheduleAirplaneMode(this.getBaseContext(), false);
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals("config_air_start")) {
			// The flag must be set before show(), because the listener only reads it once the user
			// confirms a time.
			startPickerActive = true;
			calendar = Calendar.getInstance();

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this
					.getApplicationContext());
			// The 0 fallbacks apply only if the keys are missing. onCreate normally writes them
			// first.
			int hour = pref.getInt("air_start_hour", 0);
			int minute = pref.getInt("air_start_min", 0);
			new TimePickerDialog(this, timeSetListener, hour, minute, ClockUtils.is24HourFormat(this.getBaseContext())).show();
			return true;
		}
		else
			if (preference.getKey().equals("config_air_end")) {
				startPickerActive = false;
				calendar = Calendar.getInstance();

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this
						.getApplicationContext());
				int hour = pref.getInt("air_end_hour", 0);
				int minute = pref.getInt("air_end_min", 0);
				new TimePickerDialog(this, timeSetListener, hour, minute, ClockUtils.is24HourFormat(this.getBaseContext())).show();
				return true;

			}

		return false;
	}

	/** the time picker object has been set. */
	TimePickerDialog.OnTimeSetListener	timeSetListener	= new TimePickerDialog.OnTimeSetListener() {
															public void onTimeSet (TimePicker view, int hour, int minute) {
																calendar.set(Calendar.HOUR_OF_DAY, hour);
																calendar.set(Calendar.MINUTE, minute);
																SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PClockConfigAirplane.this
																		.getApplicationContext());
																final SharedPreferences.Editor editor = prefs.edit();
																// For example, picking 22:30 from the start
																// preference stores air_start_hour=22 and
																// air_start_min=30. The end keys stay unchanged.
																if (startPickerActive) {
																	editor.putInt("air_start_hour", hour);
																	editor.putInt("air_start_min", minute);
																}
																else {
																	editor.putInt("air_end_hour", hour);
																	editor.putInt("air_end_min", minute);
																}
																// commit() writes synchronously, so the new time is
																// stored before scheduleAirplaneMode is called
																// below.
																editor.commit();
																String display = PClockService.formatTime(
																		PClockConfigAirplane.this
																				.getBaseContext(), hour,
																		minute, true);
																if (startPickerActive)
																	startPreference.setSummary(display);
																else
																	endPreference.setSummary(display);

																// The schedule is rebuilt with the checkbox's
																// current state. Changing a time while the feature
																// is off passes false, so the window stays disabled.
																boolean enabled = airEnabledPreference
																		.isChecked();
																PClockService.scheduleAirplaneMode(
																		PClockConfigAirplane.this
																				.getBaseContext(),
																		enabled);
															}
														};

}
