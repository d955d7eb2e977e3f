/*
 * Turns the stored "config_language_type" index into a locale code and applies that locale to
 * resources. Index 0 stands for the device language and the other indexes pick fixed codes, in the
 * same order in both arrays. applyLanguage splits codes such as "zh_CN" into language and country
 * and updates the configuration of both the given context's resources and the application's
 * resources.
 */
package wan.pclock;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public class PClockLanguage extends Application {
	public static String getLanguageCode(Context context) {
		// The position in this array is the stored setting value, for example 2 gives "ko"; it
		// must keep the same order as the array in applyLanguage, and an index of 20 or more
		// throws.
		String supportedLanguages[] = {
				Locale.getDefault().getLanguage(),
				"en", "ko", "zh_CN", "zh_TW", "ja", "de",
				"es", "fr", "it", "pl", "pt", "vi", "tr", "ru", "ar",
				"th", "in", "sr", "hr"
		};

		int index = 0;
		if (context != null) {
			index = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.getString("config_language_type", "0"));
		}

		return supportedLanguages[index];
	}

	public static void applyLanguage(Context context, int which) {
		Resources res = context.getResources();

		// Index 0 uses the system locale's full string, such as "en_US", so it is split into
		// language and country below.
		String systemLanguage = Resources.getSystem().getConfiguration().locale.toString();
		String supportedLanguages[] = {
				systemLanguage, "en", "ko", "zh_CN", "zh_TW",
				"ja", "de", "es", "fr", "it",
				"pl", "pt", "vi", "tr", "ru", "ar",
				"th", "in", "sr", "hr"
				
		};

		Locale locale;
		// Example: "zh_TW" becomes new Locale("zh", "TW"), while "ja" becomes new Locale("ja").
		if (supportedLanguages[which].contains("_")) {
			String lang[] = supportedLanguages[which].split("_");
			locale = new Locale(lang[0], lang[1]);
		} else {
			locale = new Locale(supportedLanguages[which]);
		}

		{
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = locale;
			res.updateConfiguration(conf, dm);
		}
		{
			// The application context's resources get the same locale, so strings loaded
			// through it follow the choice too.
			Context appContext = context.getApplicationContext();
			DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
			Configuration conf = appContext.getResources().getConfiguration();
			conf.locale = locale;
			appContext.getResources().updateConfiguration(conf, dm);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
