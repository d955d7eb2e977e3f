/*
 * Shows a preview of the alarm screen and lets the user restyle it, reading and writing colours
 * and a photo path in the default SharedPreferences. onCreate applies the stored language and
 * dialog theme, sets the window to dim and wake over the lock screen, and then fills each view
 * from preferences. Tapping a view routes through onClick either to a colour picker, which saves
 * the new colour and applies it at once, or to an image chooser. The chooser starts the gallery or
 * camera, and onActivityResult stores the returned path. The ad object is created in onCreate and
 * follows the activity's pause, resume and destroy calls.
 */
package wan.pclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class PClockActivityDemo extends Activity implements
		View.OnClickListener {

	private RelativeLayout backgroundLayout;

	private TextView titleView;

	private TextView timeView;

	private TextView ampmView;

	/**
	 * Both side views are edited through the same "color_alarm_back" key, so either one recolours
	 * the whole background rather than its own text.
	 */
	private TextView backLeftView;
	private TextView backRightView;

	private ImageView photoView;

	private Button closeButton;

	/**
	 * Static, so it is shared by every instance; onPause and onResume dereference it directly and
	 * rely on onCreate having assigned it first.
	 */
	static WanAds ads;
	static String[] themeOptions;
	SharedPreferences prefs;
	ColorPickerDialog colorDialog;
	int themeId;

	/**
	 * Set only on the camera path on Android N and later, and read back in onActivityResult for
	 * request code 11; it keeps its last value between picks.
	 */
	Uri photoUri = null;

	/**
	 * Gallery is the positive button with request code 10, and camera is the negative button with
	 * code 11; both codes are matched in onActivityResult.
	 */
	public void showImageChooser() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, themeId);

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.str_image));

		// Gallery button
		alertDialog.setPositiveButton(getString(R.string.str_gallery),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, 10);
						} catch (Exception e) {
						}
					}
				});

		// Camera button
		alertDialog.setNegativeButton(getString(R.string.str_camera),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						try {
							// Replaces the process-wide VM policy with one that enables no checks,
							// before the capture Intent is built and sent.
							StrictMode
									.setVmPolicy(new StrictMode.VmPolicy.Builder()
											.build());
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Below N no output Uri is passed, so the camera's result is read from
							// the returned Intent's data instead.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								photoUri = ClockUtils.buildImageFileUri();
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										photoUri);
							}
							startActivityForResult(intent, 11);
						} catch (Exception e) {
						}
					}
				});
		alertDialog.show();
	}

	/**
	 * The dialog opens on the stored colour, or on defaultColor if none is stored. OK or the
	 * new-colour panel saves it under both keys with commit; any other click only dismisses.
	 */
	protected void showColorPicker(Bundle savedInstanceState,
			final TextView view, final String pref, final String userpref,
			final int defaultColor) {
		int color = prefs.getInt(pref, defaultColor);
		colorDialog = new ColorPickerDialog(this, color) {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.buttonOK
						|| v.getId() == R.id.new_color_panel) {
					int color = colorDialog.getColor();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(pref, color);
					editor.putInt(userpref, color);
					editor.commit();
					// Only the background key recolours the layout; every other key sets the text
					// colour of the view that was passed in.
					if (pref.equals("color_alarm_back"))
						backgroundLayout.setBackgroundColor(color);
					else {
						view.setTextColor(color);
					}
				}
				dismiss();
			}
		};
		// Every call in this class passes null, so the restore step is skipped here.
		if (savedInstanceState != null) {
			colorDialog.onRestoreInstanceState(savedInstanceState);
		}
		colorDialog.setAlphaSliderVisible(true);
		colorDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 10 || requestCode == 11)
				&& resultCode == Activity.RESULT_OK) {
			try {
				// A camera given photoUri writes there and may return no data. Any other failure,
				// including a null data Intent or Uri, is swallowed, leaving the photo and the
				// stored path unchanged.
				String picturePath;
				// With a camera output Uri, its string form is stored; otherwise the picked
				// content Uri is resolved to a path.
				if (requestCode == 11 && photoUri != null) {
					picturePath = photoUri.toString();
				} else {
					picturePath = PClockService.getFilePath(this, data.getData());
				}
				PClockService.loadImageInto(this, photoView, picturePath);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ALARM_PHOTO", picturePath);
				editor.commit();
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonClose:
			finish();
			break;
		// The defaults match those used in onCreate, so with no stored colour the picker starts on
		// the colour already shown.
		case R.id.textViewTitle:
			showColorPicker(null, titleView, "color_alarm_title",
					"color_user_alarm_title", 0xCC6655CC);
			break;
		case R.id.textViewTime:
			showColorPicker(null, timeView, "color_alarm_time",
					"color_user_alarm_time", 0xCC995599);
			break;
		case R.id.textViewAmPm:
			showColorPicker(null, ampmView, "color_alarm_ampm",
					"color_user_alarm_ampm", 0xCCFF8833);
			break;
		case R.id.textViewBackLeft:
			showColorPicker(null, backLeftView, "color_alarm_back",
					"color_user_alarm_back", 0xFF000000);
			break;
		case R.id.textViewBackRight:
			showColorPicker(null, backRightView,
					"color_alarm_back",
					"color_user_alarm_back", 0xFF000000);
			break;
		// The chooser opens straight after the permission check without waiting for it. A denial
		// reported with request code 1 is handled in onRequestPermissionsResult.
		case R.id.imageViewPhoto:
			PClockService.checkStoragePermission(this);
			showImageChooser();

			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Ask for language
		int language = Integer.parseInt(prefs.getString(
				"config_language_type", "0"));
		PClockLanguage.applyLanguage(this, language);
		String menuTheme = getString(R.string.str_menu_theme_dialog_default_value);
		// Only the value 2 selects the dark dialog theme; any other number gives the light one.
		if (Integer
				.parseInt(prefs.getString("config_menu_theme_type", menuTheme)) != 2)
			themeId = AlertDialog.THEME_HOLO_LIGHT;
		else
			themeId = AlertDialog.THEME_HOLO_DARK;
		Window window = getWindow();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Assigning the field, rather than OR-ing into it, drops all earlier window flags; the
		// addFlags call below then adds the wake and lock-screen flags on top.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.75f;
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.pclock_alarm);

		ads = new WanAds(this);

		backgroundLayout = findViewById(R.id.alarmBackground);
		backgroundLayout.setBackgroundColor(prefs.getInt(
				"color_alarm_back", 0xFF000000));

		titleView = findViewById(R.id.textViewTitle);
		titleView.setText(getString(R.string.str_alarm_theme));

		titleView.setTextColor(prefs.getInt("color_alarm_title",
				0xCC6655CC));
		titleView.setOnClickListener(this);
		// Main Theme
		String theme_type = getString(R.string.str_alarm_theme_dialog_default_value);
		int optionTheme = Integer.parseInt(prefs.getString(
				"config_alarm_theme_type", theme_type));
		// An index outside the options array is caught, leaving the title at str_alarm_theme.
		try {
			themeOptions = getResources().getStringArray(
					R.array.str_main_theme_type_options);
			titleView.setText(themeOptions[optionTheme]);
		} catch (Exception e) {
		}

		closeButton = findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(this);
		closeButton.getBackground().setAlpha(200);

		timeView = findViewById(R.id.textViewTime);
		timeView.setTextColor(prefs.getInt("color_alarm_time",
				0xCC995599));
		timeView.setOnClickListener(this);

		ampmView = findViewById(R.id.textViewAmPm);
		ampmView.setTextColor(prefs
				.getInt("color_alarm_ampm", 0xCCFF8833));
		ampmView.setOnClickListener(this);

		backLeftView = findViewById(R.id.textViewBackLeft);
		backLeftView.setOnClickListener(this);
		backRightView = findViewById(R.id.textViewBackRight);
		backRightView.setOnClickListener(this);

		// Time format
		Calendar calendar = Calendar.getInstance();
		int nHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nMinute = calendar.get(Calendar.MINUTE);
		timeView.setText(PClockService.formatTime(this, nHour, nMinute, false));
		theme_type = getString(R.string.str_alarm_theme_dialog_default_value);
		optionTheme = Integer.parseInt(prefs.getString(
				"config_alarm_theme_type", theme_type));
		// Theme options 4 and above use the bundled number font from assets; lower options use
		// plain sans-serif.
		if (optionTheme >= 4) {
			Typeface face = Typeface.createFromAsset(getAssets(),
					"SpeakingAlarmClockNumberFont.ttf");
			if (face != null)
				timeView.setTypeface(face);
		} else {
			Typeface typeface = Typeface.create(Typeface.SANS_SERIF,
					Typeface.NORMAL);
			if (typeface != null) {
				timeView.setTypeface(typeface);
			}
		}

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		try {
			// Fits the time to 40% of the display width; for example, a 1080 px wide display gives
			// 432 px.
			PClockLite.fitTextScale(timeView, (int) (display.getWidth() * 0.4));
		} catch (Exception e) {
		}

		// In 12-hour mode the label for nHour is shown and fitted to 15% of the width (162 px on a
		// 1080 px display). In 24-hour mode the label is removed from layout and the time is
		// centred.
		if (!ClockUtils.is24HourFormat(this)) {
			String ampm = PClockService.getAmPmLabel(nHour);
			ampmView.setVisibility(View.VISIBLE);
			ampmView.setText(ampm);
			try {
				PClockLite.fitTextScale(ampmView,
						(int) (display.getWidth() * 0.15));
			} catch (Exception e) {
			}
		} else {
			ampmView.setVisibility(View.GONE);
			timeView.setGravity(Gravity.CENTER);
		}

		photoView = findViewById(R.id.imageViewPhoto);
		photoView.setOnClickListener(this);
		// When no photo has been stored, the str_config_unset string is passed to the loader.
		String alarmPhoto = prefs.getString("ALARM_PHOTO",
				getString(R.string.str_config_unset));
		PClockService.loadImageInto(this, photoView, alarmPhoto);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (PClockActivityDemo.ads != null) {
				PClockActivityDemo.ads.destroyAd();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PClockActivityDemo.ads.pauseAd();
	}

	/**
	 * For request code 1, an empty result array counts as a denial. The user sees a toast and is
	 * sent to this app's system settings page in a new task that stays out of history and recents.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Toast.makeText(this, getString(R.string.str_permission_storage),
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PClockActivityDemo.ads.resumeAd();
	}

}
