/*
 * Exercises screens outside the main clock: the etc. settings (theme, language, stop service), the
 * alarm theme preview with its colour picker and photo, the free ringtone picker, and the headset
 * button receiver declared in the manifest. ListPreference changes go through choose(), which
 * calls the change listener the way the list dialog would. The value is stored only when the
 * listener accepts it. All tests share the Robolectric application's default SharedPreferences.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;


import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	/** What the list dialog does when an entry is picked. */
	private static void choose(PClockConfigETC cfg, String key, String value) {
		ListPreference p = (ListPreference) cfg.findPreference(key);
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			p.setValue(value);
		}
	}

	@Test
	public void themeChangeRecoloursTheMainScreen() {
		ActivityController<PClockLite> main = Robolectric.buildActivity(PClockLite.class).setup();
		PClockConfigETC cfg = Robolectric.buildActivity(PClockConfigETC.class).setup().get();
		choose(cfg, "config_main_theme_type", "4"); // orange on black
		// Applying a theme finishes the settings screen.
		assertTrue(cfg.isFinishing());
		// The main screen picks up new colours on resume, so a pause and resume is enough without
		// rebuilding it.
		main.pause().resume();
		TextView hourMin = main.get().findViewById(R.id.textViewHourMin);
		assertEquals(0xFFFF5E00, hourMin.getCurrentTextColor());

		// theme 0 brings back the user's own colours, each from its own key
		prefs.edit().putInt("color_user_main_button_edit", 0xFF123456).putInt("color_user_main_button_etc", 0xFF654321).commit();
		cfg = Robolectric.buildActivity(PClockConfigETC.class).setup().get();
		choose(cfg, "config_main_theme_type", "0");
		assertEquals(0xFF123456, prefs.getInt("color_main_button_edit", 0));
		assertEquals(0xFF654321, prefs.getInt("color_main_button_etc", 0));
	}

	@Test
	public void languageChangeApplies() {
		PClockConfigETC cfg = Robolectric.buildActivity(PClockConfigETC.class).setup().get();
		choose(cfg, "config_language_type", "2");
		// The new locale is applied at once to the settings activity's own configuration.
		assertEquals("ko", cfg.getResources().getConfiguration().locale.getLanguage());
		// The settings screen restarts itself to show the new language and raises
		// PClockService.languageChanged.
		Intent again = shadowOf(cfg).getNextStartedActivity();
		assertEquals(PClockConfigETC.class.getName(), again.getComponent().getClassName());
		assertTrue(PClockService.languageChanged);
		// the reopened screen is in Korean; strings without a Korean text fall back to the default
		PClockConfigETC reopened = Robolectric.buildActivity(PClockConfigETC.class, again).setup().get();
		assertEquals("ko", reopened.getResources().getConfiguration().locale.getLanguage());
		// An English title under a Korean locale shows that this string has no Korean text and
		// falls back to the default.
		assertEquals("Stop service", reopened.findPreference("key_stop_service").getTitle().toString());
	}

	@Test
	public void stopServiceStopsIt() {
		// local time 12:10:30 today: no chime or morning alarm is due at the service's first tick
		TimeZone zone = TimeZone.getDefault();
		AppHost.atLocalTime(12, 10, 30);
		PClockLite main = Robolectric.buildActivity(PClockLite.class).setup().get();
		ServiceController<PClockService> svc = AppHost.startService();
		PClockConfigETC cfg = Robolectric.buildActivity(PClockConfigETC.class).setup().get();
		Preference stop = cfg.findPreference("key_stop_service");
		// Calling the click listener directly opens the confirmation dialog, as a tap on the row
		// would.
		stop.getOnPreferenceClickListener().onPreferenceClick(stop);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After OK and idling, "KILL_COMP" is set, both screens are finishing, and the service has
		// stopped itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("KILL_COMP", false));
		assertTrue(cfg.isFinishing());
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(svc.get()).isStoppedBySelf());
		// Restores the default zone that atLocalTime replaced.
		TimeZone.setDefault(zone);
	}

	@Test
	public void alarmThemePreviewColoursAndCloses() {
		// Alarm theme "5" is the one the title names "Green on black".
		prefs.edit().putString("config_alarm_theme_type", "5").commit();
		PClockActivityDemo demo = Robolectric.buildActivity(PClockActivityDemo.class).setup().get();
		TextView title = demo.findViewById(R.id.textViewTitle);
		assertEquals("Green on black", title.getText().toString());

		title.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((PClockColorPickerView) picker.findViewById(R.id.color_picker_view)).setColor(0xFFFF0000, true);
		picker.findViewById(R.id.buttonOK).performClick();
		// OK applies red to the title and stores it both as the current colour and as the user's
		// own colour, the key that theme 0 restores from.
		assertEquals(0xFFFF0000, title.getCurrentTextColor());
		assertEquals(0xFFFF0000, prefs.getInt("color_alarm_title", 0));
		assertEquals(0xFFFF0000, prefs.getInt("color_user_alarm_title", 0));

		demo.findViewById(R.id.buttonClose).performClick();
		assertTrue(demo.isFinishing());
	}

	@Test
	public void alarmThemePreviewKeepsTheCameraPhoto() {
		PClockActivityDemo demo = Robolectric.buildActivity(PClockActivityDemo.class).setup().get();
		demo.findViewById(R.id.imageViewPhoto).performClick();
		// the camera writes to the output Uri it was given and returns no data
		Intent camera = AppHost.answerPhotoChooser(demo, DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_OK, null);
		// The Uri handed to the camera as EXTRA_OUTPUT is what gets saved as "ALARM_PHOTO", since
		// the camera returns no data intent.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(output.toString(), prefs.getString("ALARM_PHOTO", null));
	}

	@Test
	public void freeRingtonePickerReturnsTheCheckedRingtone() {
		Uri bulldog = Uri.parse("android.resource://wan.pclock/raw/free_animal_bulldog");
		// Registers a 300 ms duration for the bulldog resource, so ShadowMediaPlayer can prepare
		// it when the picker plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, bulldog), new ShadowMediaPlayer.MediaInfo(300, 0));
		ActivityController<PClockActivityFreeRingtoneSelector> c = Robolectric.buildActivity(PClockActivityFreeRingtoneSelector.class).setup();
		RadioGroup group = c.get().findViewById(R.id.radioGroupSound);
		// The picker offers 50 sounds as radio buttons; the test checks the 34th one.
		assertEquals(50, group.getChildCount());
		// the code numbers the buttons from 0x7f0900ad
		assertEquals(0x7f0900ad + 33, group.getChildAt(33).getId());
		group.check(group.getChildAt(33).getId());
		// Back returns the checked sound as the result: RESULT_OK with its android.resource Uri as
		// data.
		c.get().onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(bulldog, shadowOf(c.get()).getResultIntent().getData());
		// The Uri's raw resource really exists in the package.
		assertTrue(ctx.getResources().getIdentifier("free_animal_bulldog", "raw", "wan.pclock") != 0);
	}

	@Test
	public void headsetButtonReceiverIsDeclared() {
		// setPackage limits the query to this app's receivers, so exactly one match means the
		// manifest declares exactly one.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage("wan.pclock");
		List<ResolveInfo> found = ctx.getPackageManager().queryBroadcastReceivers(button, 0);
		assertEquals(1, found.size());
		assertEquals(PClockHeadsetReceiver.class.getName(), found.get(0).activityInfo.name);
		// Sends a headset-hook key-down straight to onReceive; the test passes as long as that
		// call does not throw.
		new PClockHeadsetReceiver().onReceive(ctx, button.putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
	}
}
