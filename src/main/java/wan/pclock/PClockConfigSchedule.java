/*
 * Edits one scheduled alarm on a preference screen. onCreate loads the alarm from the launching
 * intent's extras, or fills defaults for a new alarm, into static fields, then binds each
 * preference to those fields with this activity as the click and change listener. Dialogs and
 * child activities started for a result (calendar, gallery, camera, memo editor, TTS message
 * editor) write their edits back into the same fields, and returnResult packs them into the result
 * intent under the ALARM_* keys they arrived with. alarmDow does double duty: repeat types 1 and 2
 * keep a day-of-week mask of at most 127 in it, and the other types keep a date packed as
 * year*10000 + month*100 + day; switching types converts between the two. The alarm volume is
 * applied while the screen is open for previewing, and the value captured at creation is applied
 * again in onDestroy.
 */
package wan.pclock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Acts as its own click and change listener, so onPreferenceClick and onPreferenceChange each
 * dispatch on the preference key for every bound row.
 */
public class PClockConfigSchedule extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
	/**
	 * The alarm being edited lives in static fields, so every instance of this screen shares them;
	 * onCreate overwrites all of them each time it runs, and returnResult reads them back.
	 */
	static int alarmIndex;
	static boolean alarmOn;
	/**
	 * Time of day as hour*100 + minute, e.g. 7:30 is 730; callers split it with /100 and %100.
	 */
	static int alarmTime;
	/**
	 * Repeat type, which is also the index into the repeat setting list. Types 1 and 2 keep a mask
	 * in alarmDow and the others keep a date; type 7 also formats a lunar-and-solar date, and type
	 * 6 also uses intervalDay.
	 */
	static int alarmType;
	/**
	 * Either a day-of-week mask from 0 to 127 (127 sets all seven bits) or a packed date
	 * year*10000 + month*100 + day, with the month taken from Calendar.MONTH and therefore
	 * zero-based. Any packed date is above 127, and that is how openCalendar and the type switch
	 * tell the two apart.
	 */
	static int alarmDow;
	/**
	 * Assigned when the screen opens: the incoming ALARM_DOW, or 0 for a new alarm without extras.
	 * Switching repeat types uses it to restore the value the alarm came in with.
	 */
	static int originalDow;
	/**
	 * Stored as the day count minus two. The dialog and the summary show intervalDay + 2, so the
	 * stored range 0..363 means every 2 to 365 days.
	 */
	static int intervalDay;
	static String memo;
	static String sound;
	static int volume;
	static boolean vibrate;
	static boolean soundOn;
	static boolean tts;
	static int repeat;
	static int interval;
	static boolean snooze;
	static int snoozeInterval;
	static int snoozeRepeat;
	/**
	 * Index into the auto-stop options. When it equals the second-to-last index, the alarm uses
	 * the custom duration in lengthSeconds instead.
	 */
	static int length;
	static int lengthSeconds;
	static int math;
	static int shaking;
	static String photo;
	
	SharedPreferences prefs;
	
	/**
	 * Values 0, 1 and 2 select the preference, white and black themes; onCreate and the
	 * custom-length dialog both use this mapping.
	 */
	static int menuTheme;
	
	ListPreference vibratePatternPref;
	ListPreference duringCallPref;
	
	/**
	 * Created in onCreate and destroyed in onDestroy.
	 */
	WanAds ads = null;
	PClockPhotoPicker photoPicker;
	
	Preference recommendedPref;
	Preference timePref;
	Preference datePref;
	public Schedule dowSetting;
	PClockRepeatDay repeatDayPref;
	ListPreference mathPref;
	String [] mathOptions;
	Preference intervalDayPref;
	
	Preference soundPref;
	PClockProgress volumeBar;
	CheckBoxPreference vibratePref;
	CheckBoxPreference soundOnPref;
	CheckBoxPreference ttsPref;
	Preference memoPref;
	ListPreference ttsTypePref;
	Preference editTtsPref;
	CheckBoxPreference typePref;
	ListPreference volumeTypePref;
	ListPreference readyPref;
	String ttsPreMsg;
	String ttsPostMsg;
	
	private Button okButton;
	private Button cancelButton;
	
	PreferenceCategory commonCategory;
	
	/**
	 * Set by almost every edit path. onBackPressed returns a result only when this flag is true,
	 * while the OK button always returns one.
	 */
	boolean changed; 
	
	/**
	 * File URI handed to the camera on Android N and later; onActivityResult reads it for request
	 * 11 and then clears it.
	 */
	Uri cameraUri = null;
	
	Context context;
	
	/**
	 * Label arrays loaded in onCreate; the list preferences' string values are parsed as indexes
	 * into them.
	 */
	static String [] volumeTypeOptions;
	static String [] repeatOptions;
	static String [] repeatSettingOptions;
	static String [] autoStopOptions;
	static String [] readySoundOptions;
	static String [] vibratePatternOptions;
	static String [] duringCallOptions;
	static String [] ttsTypeOptions;
	Preference shakingPref;
	Preference testPref;
	
	ListPreference repeatPref;
	Preference intervalPref;
	CheckBoxPreference snoozePref;
	Preference snoozeIntervalPref;
	Preference snoozeRepeatPref;
	ListPreference repeatSettingPref;
	ListPreference lengthPref;
	
	/**
	 * Value returned by applyVolume when the screen was created; onDestroy passes it back to
	 * applyVolume.
	 */
	public int savedVolume;
	/**
	 * Created in onCreate; returnResult reads its changed flag, so returnResult must not run
	 * before onCreate.
	 */
	private RingtonePicker ringtoneHelper = null;
	
	String ttsContent;
	/**
	 * Joins the TTS pre message, the chime text and the post message in the editor summary; it is
	 * refreshed from the language spacer in onCreate and again after the message editor returns.
	 */
	String separator = " ";
	
	/**
	 * Applies a time chosen in the picker. Even when the time is unchanged, date-based types still
	 * recompute their date.
	 */
	TimePickerDialog.OnTimeSetListener m_TimeSetListener =
		new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// Packs the picker result the same way as alarmTime, e.g. 18:05 gives 1805.
			int newAlarmTime = hourOfDay * 100 + minute;

			if (alarmTime != newAlarmTime)
			{
				alarmTime = newAlarmTime;
				timePref.setSummary(PClockService.formatTime(getBaseContext(), alarmTime / 100, alarmTime % 100, true));
				changed = true;
			}

			// weekly and monthly alarms keep a day-of-week mask instead of a date
			if (alarmType != 1 && alarmType != 2)
			{
				// Reruns the next-date calculation with the new time. If the result differs from
				// the stored date, the user is warned, except when alarmDow was still 0.
				int newAlarmDow = ClockUtils.computeNextDate(context, alarmType, alarmDow, alarmTime, intervalDay, false);
				if (newAlarmDow != alarmDow && alarmDow != 0)
					Toast.makeText(PClockConfigSchedule.this, getString(R.string.str_set_correct_date), Toast.LENGTH_LONG).show();
				alarmDow = newAlarmDow;
				// Unpacks the date into year, month and day: for a packed value v these are
				// v/10000, (v%10000)/100 and v%100.
				String dateStr = PClockService.formatDateText(getBaseContext(), alarmDow / 10000, (alarmDow % 10000) / 100, alarmDow % 100);
				if (alarmType == 7)
					dateStr = ClockUtils.formatLunarAndSolarDate(context, alarmDow, true, true);
				datePref.setSummary(dateStr);
				changed = true;
			}
		}
	};
	/**
	 * Offers the gallery (request 10) or the camera (request 11); onActivityResult then stores the
	 * chosen image path in photo and in the photo picker row.
	 */
	public void showImagePicker()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// set cancel action processed code in this block
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			// Cancelling the chooser leaves photo unchanged.
			public void onCancel(DialogInterface dialog)
			{
			}
		});
	
		builder.setTitle(getString(R.string.str_image));
		builder.setPositiveButton(getString(R.string.str_gallery), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					
					// Request code 10 is matched in onActivityResult. A failure to start the
					// picker is swallowed and nothing changes.
					startActivityForResult(intent, 10);
				} catch (Exception e)
				{
				}
			}
		});
		
		builder.setNegativeButton(getString(R.string.str_camera), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.cancel();
				try
				{
					// Installs a VM policy built with no detections, so StrictMode VM checks are
					// off when the intent carries the file URI from buildImageFileUri.
					StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(policyBuilder.build());

					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

					// An output URI is supplied only on N and later. On older versions the capture
					// comes back through the result intent's data, which onActivityResult reads
					// like a gallery pick.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						cameraUri = ClockUtils.buildImageFileUri();
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					}

					startActivityForResult(cameraIntent, 11);
				}
				catch (Exception e)
				{
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Stores a date picked in the calendar, lets computeNextDate adjust it for the current type
	 * and time, and updates the date summary. month is the zero-based Calendar month, as in every
	 * packed date here.
	 */
	public void setDate(int year, int month, int day)
	{
		alarmDow =  year * 10000 + month * 100 + day;
		// If computeNextDate corrects the chosen date, the adjusted date is kept and the user is
		// warned.
		int newAlarmDow = ClockUtils.computeNextDate(PClockConfigSchedule.this, alarmType, alarmDow, alarmTime, intervalDay, false);
		if (newAlarmDow != alarmDow)
			Toast.makeText(PClockConfigSchedule.this, getString(R.string.str_set_correct_date), Toast.LENGTH_LONG).show();

		alarmDow = newAlarmDow;
		String dateStr = PClockService.formatDateText(getBaseContext(), alarmDow / 10000, (alarmDow % 10000) / 100, alarmDow % 100);
		if (alarmType == 7)
			dateStr = ClockUtils.formatLunarAndSolarDate(context, alarmDow, true, true);
		datePref.setSummary(dateStr);
		changed = true;
		
		// For type 6, fires the root screen's item click at a position derived from the
		// interval-days row's order, which moves the user straight on; the order values in the
		// preference XML decide which row actually opens.
		if (alarmType == 6)
		{
			PreferenceScreen root                    =   (PreferenceScreen) findPreference("config_schedule");
			root.onItemClick(null, null, findPreference("key_schedule_interval_day").getOrder() - 1, 0L);
		}
	}
	
	/**
	 * Copies every static field into a result intent under the ALARM_* keys that onCreate reads,
	 * then sets RESULT_OK. It never finishes the activity: callers follow it with finish(), or,
	 * for the test button, keep the screen open.
	 */
	public void returnResult()
	{
		Intent intent = new Intent();
		intent.putExtra("ALARM_INDEX", alarmIndex);
		intent.putExtra("ALARM_ON", alarmOn);
		intent.putExtra("ALARM_TIME", alarmTime);
		intent.putExtra("ALARM_TYPE", alarmType);
		// For types 1 and 2 the mask is read from the repeat-day picker at this moment and
		// overwrites alarmDow, so edits made in that picker are captured only here.
		if (alarmType == 1 || alarmType == 2)
			alarmDow = repeatDayPref.selected.getMask(); 
		intent.putExtra("ALARM_DOW", alarmDow);
		intent.putExtra("ALARM_INTERVAL_DAY", intervalDay);
		intent.putExtra("ALARM_MEMO", memo);

		// When the ringtone helper reports a change, the sound is re-read from the preference it
		// wrote, falling back to the unset string.
		if (ringtoneHelper.changed)
		{
			sound = prefs.getString("config_schedule_sound", getString(R.string.str_config_unset));
		}

		intent.putExtra("ALARM_SOUND", sound);
		intent.putExtra("ALARM_VOLUME", volume);
		intent.putExtra("ALARM_VIB", vibrate);
		intent.putExtra("ALARM_SOUND_ON", soundOn);
		intent.putExtra("ALARM_TTS", tts);
		intent.putExtra("ALARM_REPEAT", repeat);
		intent.putExtra("ALARM_INTERVAL", interval);
		intent.putExtra("ALARM_SNOOZE", snooze);
		intent.putExtra("ALARM_SNOOZE_INTERVAL", snoozeInterval);
		intent.putExtra("ALARM_SNOOZE_REPEAT", snoozeRepeat);
		intent.putExtra("ALARM_LEN", length);
		intent.putExtra("ALARM_LENSEC", lengthSeconds);
		intent.putExtra("ALARM_MATH", math);
		intent.putExtra("ALARM_SHAKING", shaking);
		intent.putExtra("ALARM_PHOTO", photo);
		setResult(RESULT_OK, intent);
	}
	
	/**
	 * Opens the calendar activity for request 14. It starts from the stored date, or, when
	 * alarmDow is a mask, from the next occurrence of alarmTime.
	 */
	public void openCalendar()
	{
		int dow = alarmDow;
		// a value up to 127 is a day-of-week mask, not a date
		if (alarmDow <= 127)
		{
			Calendar calendar = Calendar.getInstance();
			int nowhour   =   calendar.get(Calendar.HOUR_OF_DAY);
			int nowminute =   calendar.get(Calendar.MINUTE);
			// If the alarm time has already passed today, or is exactly now, the start date is
			// tomorrow. For example, at 08:00 an alarm of 730 gives 730 <= 800, so the date moves
			// to the next day.
			if (alarmTime   <=   (nowhour  * 100) + nowminute)
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			int year  = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day   = calendar.get(Calendar.DAY_OF_MONTH);
			dow = year * 10000 + month * 100 + day;
		}
		Intent intent = new Intent(this, PClockCalendarActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Type 7 asks the calendar for lunar display. The calendar returns CALENDAR_DOW in the
	    // same packed format, and onActivityResult passes it to setDate.
	    intent.putExtra("CALENDAR_LUNAR", alarmType == 7);
		intent.putExtra("CALENDAR_DOW", dow);
		intent.putExtra("CALENDAR_SELECT", true);
		startActivityForResult(intent, 14);
	}

	public void showTimePicker()
	{
		// The picker starts at the stored hour and minute and follows the 12/24-hour setting that
		// ClockUtils reports.
		new TimePickerDialog(this, m_TimeSetListener, alarmTime / 100, alarmTime % 100, ClockUtils.is24HourFormat(this)).show();
	}
	
	/**
	 * Volume types 4 and above disable the volume slider; lower types enable it.
	 */
	public void setVolumeEnabled(int volumeType)
	{
		if (volumeType >= 4)
			volumeBar.setEnabled(false);
		else volumeBar.setEnabled(true);
	}
	
	/**
	 * Shows only the rows a repeat type needs: the date row for 0, 3, 4, 5 and 7, the date and
	 * interval-days rows for 6, the day picker for 2, and none of them for 1. When bPopup is true
	 * it also opens the matching chooser at once: the calendar for date types, or the day picker
	 * for type 2.
	 */
	public void applyRepeatType(int currentAlarmType, boolean bPopup)
	{
		PreferenceGroup root  =   (PreferenceScreen) findPreference("config_schedule");
		switch (currentAlarmType)
		{
			case 0:
				root.addPreference(datePref);
				root.removePreference(repeatDayPref);
				root.removePreference(intervalDayPref);
				if (!bPopup) break;				
				openCalendar();
				break;
			case 1:
				root.removePreference(datePref);
				root.removePreference(repeatDayPref);
				root.removePreference(intervalDayPref);
				break;
			case 2:
				root.addPreference(repeatDayPref);
				root.removePreference(datePref);
				root.removePreference(intervalDayPref);
				if (bPopup)
				{			
					repeatDayPref.openPicker();
				}
				break;
			case 3:
			case 4:
			case 5:
			case 7:
				root.addPreference(datePref);
				root.removePreference(repeatDayPref);
				root.removePreference(intervalDayPref);
				if (!bPopup) break;				
				openCalendar();
				break;
			case 6:
				root.addPreference(datePref);
				root.addPreference(intervalDayPref);
				root.removePreference(repeatDayPref);
				if (!bPopup) break;				
				openCalendar();
				break;
		}
	}
	
	/**
	 * Shows the TTS message editor row only for the last TTS type option, the same option that
	 * launches the editor in onPreferenceChange. Any exception, such as ttsTypeOptions not yet
	 * being loaded, is ignored.
	 */
	public void updateTtsEditVisibility(int type)
	{
		try
		{
			if(type == ttsTypeOptions.length - 1)
				commonCategory.addPreference(editTtsPref);
			else commonCategory.removePreference(editTtsPref);
	    } catch (Exception e)
	    {
	    }
	}
	
	/**
	 * With the type setting on, Korean locales get the TTS type list, plus the editor row when the
	 * stored type calls for it, while other locales get only the editor row. With it off, both
	 * rows are removed. commonCategory, ttsTypePref and editTtsPref must already be assigned.
	 */
	public void updateTypeCategory(boolean showTypeSetting)
	{
		if (showTypeSetting)
		{
			if (ClockUtils.isKoreanLocale(this))
			{
				commonCategory.addPreference(ttsTypePref);

				try
				{
					// A missing or non-numeric stored value makes parseInt throw, which leaves the
					// editor row as it was.
					updateTtsEditVisibility(Integer.parseInt(ttsTypePref.getValue()));
				}
				catch(Exception e)
				{
				}
			} else
			{
				commonCategory.removePreference(ttsTypePref);
				commonCategory.addPreference(editTtsPref);
			}
		} else
		{
			commonCategory.removePreference(ttsTypePref);
			commonCategory.removePreference(editTtsPref);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each request code is checked separately inside one try block; any exception, such as a
		// null data intent, silently abandons the rest.
		try
		{
			if (requestCode == 14)											// Calendar Activity
			{
				if (resultCode == RESULT_OK)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						// -1 marks a result without a date; otherwise the packed date is split
						// into its parts for setDate.
						int dow = extras.getInt("CALENDAR_DOW", -1);
						if (dow != -1)
							setDate(dow / 10000, (dow % 10000) / 100, dow % 100);
					}
				}
			}

			if (requestCode == 10 || requestCode == 11)						// Gallery or Camera
			{
				if (resultCode == RESULT_OK)
				{
					String imagePath;
					// For a camera result cameraUri wins when set and is cleared after use, so one
					// capture is consumed only once; a gallery result reads its data.
					if (requestCode == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cameraUri != null)
					{
						imagePath = cameraUri.toString();
						cameraUri = null;
					} else
					{
						Uri pickedImage = data.getData();

						// Resolves the content URI of a gallery pick, or of a camera result before
						// N, to a file path through PClockService.
						imagePath = PClockService.getFilePath(this, pickedImage);
					}
					// The path is shown in the picker row and kept in photo for returnResult.
					photoPicker.setImagePath(imagePath);
					photo = imagePath;
				}
			}
			
			if (requestCode == 12)											// Ringtone Picker
			{
				if (resultCode == RESULT_OK)
				{
					Uri uriSelectRingtone = data.getData();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						// Keeps only the read-grant bit of the result flags, then persists that
						// grant so the sound URI stays readable after this screen closes.
						int takeFlags = data.getFlags();
						takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
						getContentResolver().takePersistableUriPermission(uriSelectRingtone, takeFlags);
					}
					// The summary shows a file-name form of the display name, while sound stores
					// the display-name-or-path text returned for the URI.
					String title = RingtonePicker.getDisplayName(this, uriSelectRingtone);
					title = RingtonePicker.getFileName(title);
					
					String uriText = RingtonePicker.getDisplayNameOrPath(this, uriSelectRingtone);

					soundPref.setSummary(title);
					sound = uriText;
				}
			}
			
			if (requestCode == 36)
			{
				// Whatever the result code, the type summary is set to the last option and the
				// editor summary is rebuilt from PClockService's current pre and post messages.
				ttsTypePref.setSummary(ttsTypeOptions[ttsTypeOptions.length - 1]);
				
				if (resultCode == RESULT_OK)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						ttsPreMsg = extras.getString("TTS_PRE");
						ttsPostMsg = extras.getString("TTS_POST");

						// An OK result saves the edited pre and post messages to the shared
						// preferences before they are read back below.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("config_schedule_tts_pre_msg", ttsPreMsg);
						editor.putString("config_schedule_tts_post_msg", ttsPostMsg);
						editor.commit();
					}
				}
				
				separator = ClockUtils.getLanguageSpacer(getApplicationContext());
				
				ttsPreMsg = PClockService.getTtsPreMessage(this, prefs, 4);
				ttsPostMsg = PClockService.getTtsPostMessage(this, prefs, 4);
				editTtsPref.setSummary(ttsPreMsg + separator + ClockUtils.getChimeText(this, 4) + separator + ttsPostMsg);
			}
			
			if (requestCode == 13)
			{
				if (resultCode == RESULT_OK)
				{
					// The edited memo comes back under MEMO_TEXT. A missing extras bundle throws
					// and is swallowed, leaving memo unchanged.
					Bundle extras = data.getExtras();

					memo = extras.getString("MEMO_TEXT");
					memoPref.setSummary(memo);
					changed = true;
				}
			}
		} catch (Exception e)
		{
		}
	}
	
    @Override
    public void onBackPressed()
    {
		// Back returns the edited alarm only when something changed; otherwise the activity
		// finishes with the default canceled result.
		if (changed)
			returnResult();
		finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		prefs   =   PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Language and theme are applied before super.onCreate and setContentView, because the
		// theme has to be in place before the views are inflated.
		PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		
		menuTheme = Integer.parseInt(prefs.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));
		switch(menuTheme)
		{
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
		setContentView(R.layout.pclock_config_alarm);
		addPreferencesFromResource(R.xml.config_schedule);

		changed = false;
		
		ads = new WanAds(this);
		
		separator = ClockUtils.getLanguageSpacer(getApplicationContext());
		context = this;

		Bundle extras = getIntent().getExtras();
		// No extras means a new alarm: index -1, the current time, type 0 with no date yet, and
		// fixed defaults for the rest. An index of -1 later opens the time picker at once.
		if (extras   ==   null)
		{
			alarmIndex = -1;
			alarmOn = true;
			Calendar calendar = Calendar.getInstance();
			int hour   =   calendar.get(Calendar.HOUR_OF_DAY);
			int minute =   calendar.get(Calendar.MINUTE);
			alarmTime = hour * 100 + minute;
			alarmType = 0;
			
			alarmDow = 0;
			originalDow = 0;
			intervalDay = 0;
			memo = "";
			sound = getString(R.string.str_config_unset);
			volume = 50;
			vibrate = true;
			soundOn = true;
			tts = true;
			repeat = 0;
			interval = 0;
			snooze = false;
			snoozeInterval = 10;
			snoozeRepeat = 3;
			length = 6;
			lengthSeconds = 10;
			math = 0;
			shaking = 0;
			photo = getString(R.string.str_config_unset);
		} else
		{
			alarmIndex = extras.getInt("ALARM_INDEX");
			alarmOn = extras.getBoolean("ALARM_ON");
			alarmTime = extras.getInt("ALARM_TIME");
			alarmType = extras.getInt("ALARM_TYPE");
			alarmDow = extras.getInt("ALARM_DOW");
			intervalDay = extras.getInt("ALARM_INTERVAL_DAY");
			// Captured before any type switch, so switching away and back can restore the incoming
			// mask or date.
			originalDow = alarmDow;
			
			memo = extras.getString("ALARM_MEMO");
			sound = extras.getString("ALARM_SOUND");
			volume = extras.getInt("ALARM_VOLUME");
			vibrate = extras.getBoolean("ALARM_VIB");
			soundOn = extras.getBoolean("ALARM_SOUND_ON");
			tts = extras.getBoolean("ALARM_TTS");
			repeat = extras.getInt("ALARM_REPEAT");
			interval = extras.getInt("ALARM_INTERVAL");
			snooze = extras.getBoolean("ALARM_SNOOZE");
			snoozeInterval = extras.getInt("ALARM_SNOOZE_INTERVAL");
			snoozeRepeat = extras.getInt("ALARM_SNOOZE_REPEAT");
			length = extras.getInt("ALARM_LEN");
			lengthSeconds = extras.getInt("ALARM_LENSEC");
			math = extras.getInt("ALARM_MATH");
			shaking = extras.getInt("ALARM_SHAKING");
			photo = extras.getString("ALARM_PHOTO");
		}
		
		// The recommended-settings row exists only on Android M and later. Its summary lists two
		// steps, or three on Q and later.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			PreferenceScreen root =   (PreferenceScreen) findPreference("config_schedule");
			root.removePreference(findPreference("key_recommended_setting"));
		} else
		{
			recommendedPref = findPreference("key_recommended_setting");
			recommendedPref.setOnPreferenceClickListener(this);
			
			String summary = "1. " + getString(R.string.str_background_setting);
			summary += "\n2. " + getString(R.string.str_battery_optimization_setting);
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
				summary += "\n3. " + getString(R.string.str_overlay_setting);
			recommendedPref.setSummary(summary);
		}
		
		// The holiday-off checkbox is removed outside Korean locales. The local variable here
		// shadows the commonCategory field, which is assigned further down.
		if (!ClockUtils.isKoreanLocale(this))
		{
			PreferenceCategory commonCategory = (PreferenceCategory)findPreference("config_schedule_common_category");
			CheckBoxPreference regularOffPref = (CheckBoxPreference)findPreference("toggle_schedule_holiday_off");
			commonCategory.removePreference(regularOffPref);
		}
		
		testPref = findPreference("key_schedule_test");
		testPref.setOnPreferenceClickListener(this);
		soundPref = findPreference("config_schedule_sound");
		soundPref.setOnPreferenceClickListener(this);
		ringtoneHelper = new RingtonePicker(this);
		repeatDayPref  =   (PClockRepeatDay) findPreference("config_schedule_repeat_day");
		
		mathOptions = getResources().getStringArray(R.array.str_math_problem_options);
		mathPref = (ListPreference)findPreference("config_schedule_math");
		mathPref.setOnPreferenceChangeListener(this);
		
		// math indexes both the list value and mathOptions, so it has to lie within that array.
		mathPref.setValueIndex(math);
		mathPref.setSummary(mathOptions[math]);
		
		timePref = findPreference("config_schedule_time");
		timePref.setOnPreferenceClickListener(this);
		timePref.setSummary(PClockService.formatTime(getBaseContext(), alarmTime / 100, alarmTime % 100, true));
		
		datePref   =   findPreference("config_schedule_date");
		datePref.setOnPreferenceClickListener(this);
		
		repeatSettingOptions = getResources().getStringArray(R.array.str_schedule_repeat_setting_options);
		repeatSettingPref = (ListPreference)findPreference("key_schedule_repeat_setting");
		repeatSettingPref.setOnPreferenceChangeListener(this);
		// Outside Korean locales type 7 is shown as type 4, and returnResult sends this changed
		// alarmType back.
		if (!ClockUtils.isKoreanLocale(this))
		{
			if (alarmType == 7)
				alarmType = 4;
		}
		repeatSettingPref.setValueIndex(alarmType);
		
		shakingPref = findPreference("config_schedule_shaking");
		shakingPref.setOnPreferenceClickListener(this);
		shakingPref.setSummary(shaking + " " + getString(R.string.str_times));

		intervalDayPref = findPreference("key_schedule_interval_day");
		intervalDayPref.setOnPreferenceClickListener(this);
		
		// Shown as intervalDay + 2, e.g. a stored 1 reads as every 3 days.
		intervalDayPref.setSummary(getString(R.string.str_every_few_days, intervalDay + 2));
		
		// Only shows and hides rows here; passing false keeps the calendar and the day picker
		// closed during load.
		applyRepeatType(alarmType, false);
		
		duringCallOptions = getResources().getStringArray(R.array.str_config_during_call_options);
		duringCallPref = (ListPreference)findPreference("config_schedule_during_call");
		duringCallPref.setOnPreferenceChangeListener(this);
		
		duringCallPref.setSummary(duringCallOptions[Integer.parseInt(duringCallPref.getValue())]);
		
		// Mask types feed alarmDow into the repeat-day picker. Date types give the picker an empty
		// mask and, when a date exists, move it forward with computeNextDate (last argument true)
		// before showing it.
		if (alarmType == 1 || alarmType == 2)
			dowSetting = new Schedule("schedule1_dow", alarmDow);
		else
		{
			if (alarmDow != 0)
			{
				alarmDow = ClockUtils.computeNextDate(PClockConfigSchedule.this, alarmType, alarmDow, alarmTime, intervalDay, true);

				String dateStr = PClockService.formatDateText(getBaseContext(), alarmDow / 10000, (alarmDow % 10000) / 100, alarmDow % 100);
				if (alarmType == 7)
					dateStr = ClockUtils.formatLunarAndSolarDate(context, alarmDow, true, true);
				datePref.setSummary(dateStr);
			}
			
			dowSetting = new Schedule("schedule1_dow", 0);
		}
		
		repeatDayPref.setDays(dowSetting);

		try
		{
			// A stored value that is missing, non-numeric or out of range falls back to the label
			// at index 4.
			repeatSettingPref.setSummary(repeatSettingOptions[Integer.parseInt(repeatSettingPref.getValue())]);
		}	catch (Exception e)
		{
			repeatSettingPref.setSummary(repeatSettingOptions[4]);
		}	

		memoPref   =   findPreference("config_schedule_memo");
		memoPref.setOnPreferenceClickListener(this);
		memoPref.setSummary(memo);
		
		volumeBar = (PClockProgress)findPreference("config_schedule_volume");
		volumeBar.setOnPreferenceChangeListener(this);
		volumeBar.setProgress(volume);
		
		// The slider's enabled state follows the stored volume type, which is read as a string
		// preference with a default of 0.
		setVolumeEnabled(Integer.parseInt(prefs.getString("config_schedule_volume_type", "0")));
		
		vibratePref = (CheckBoxPreference)findPreference("config_schedule_vibrate");
		vibratePref.setOnPreferenceChangeListener(this);
		vibratePref.setChecked(vibrate);
		
		soundOnPref = (CheckBoxPreference)findPreference("config_schedule_sound_on");
		soundOnPref.setOnPreferenceChangeListener(this);
		soundOnPref.setChecked(soundOn);
		
		ttsPref = (CheckBoxPreference)findPreference("config_schedule_tts");
		ttsPref.setOnPreferenceChangeListener(this);
		ttsPref.setChecked(tts);
		ttsPref.setSummary(getString(R.string.str_tts_alarm_summary) + "\n" + getString(R.string.str_no_memo_speak_time));
		
		repeatOptions = getResources().getStringArray(R.array.str_schedule_repeat_options);
		repeatPref = (ListPreference)findPreference("config_schedule_repeat");
		repeatPref.setOnPreferenceChangeListener(this);
		// repeat indexes both the list and repeatOptions.
		repeatPref.setValueIndex(repeat);
		repeatPref.setSummary(repeatOptions[repeat]);
		
		intervalPref = findPreference("config_schedule_interval");
		intervalPref.setOnPreferenceClickListener(this);
		intervalPref.setSummary(interval + " " + getString(R.string.str_seconds));
		
		snoozePref = (CheckBoxPreference)findPreference("config_schedule_snooze");
		snoozePref.setOnPreferenceChangeListener(this);
		snoozePref.setChecked(snooze);
		
		snoozeIntervalPref   =   findPreference("config_schedule_snooze_interval");
		snoozeIntervalPref.setOnPreferenceClickListener(this);
		snoozeIntervalPref.setSummary(snoozeInterval + " " + getString(R.string.str_minutes));

		snoozeRepeatPref   =   findPreference("config_schedule_snooze_repeat");
		snoozeRepeatPref.setOnPreferenceClickListener(this);
		snoozeRepeatPref.setSummary(snoozeRepeat + " " + getString(R.string.str_times));
		
		autoStopOptions = getResources().getStringArray(R.array.str_schedule_auto_stop_options);
		lengthPref = (ListPreference)findPreference("config_schedule_length");
		lengthPref.setOnPreferenceChangeListener(this);
		
		lengthPref.setValueIndex(length);
		
		// The second-to-last option is the custom duration. For example, lengthSeconds 3725 shows
		// as 01:02:05: 3725/3600 = 1, 125/60 = 2, 3725%60 = 5.
		if (length == autoStopOptions.length - 2)
		{
			String str = String.format("%02d", lengthSeconds / 3600) + ":"
				+ String.format("%02d", (lengthSeconds % 3600) / 60) + ":"
				+ String.format("%02d", (lengthSeconds % 60));
			lengthPref.setSummary(str);
		}
		else
			lengthPref.setSummary(autoStopOptions[length]);

		readySoundOptions = getResources().getStringArray(R.array.str_ready_sound_options);
		readyPref = (ListPreference)findPreference("config_schedule_ready");
		readyPref.setOnPreferenceChangeListener(this);
		readyPref.setSummary(readySoundOptions[Integer.parseInt(readyPref.getValue())]);
		
		vibratePatternOptions = getResources().getStringArray(R.array.str_vibrate_pattern_options);
		vibratePatternPref = (ListPreference)findPreference("config_schedule_vibrate_pattern");
		vibratePatternPref.setOnPreferenceChangeListener(this);
		vibratePatternPref.setSummary(vibratePatternOptions[Integer.parseInt(vibratePatternPref.getValue())]);
		
		// Applies the alarm's volume for previewing and keeps the returned value to restore in
		// onDestroy.
		savedVolume = PClockService.applyVolume("config_schedule_volume_type", this, false, volume, false);
		
		// A new alarm starts by asking for its time.
		if (alarmIndex == -1)
			showTimePicker();

		okButton = findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnResult();
				finish();
			}
		});
		cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel returns RESULT_CANCELED with an empty intent, so none of the edited
				// fields reach the caller.
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});

	    // An unset sound is resolved to a concrete value and title before the summary is set, so
	    // returnResult sends the resolved value unless a new ringtone is picked.
	    sound   =   RingtonePicker.resolveUnsetUri(context, sound, 0);
	    String title = RingtonePicker.resolveUnsetTitle(context, sound, 0);
	    title = RingtonePicker.getFileName(title);
		soundPref.setSummary(title);
		
		photoPicker = (PClockPhotoPicker)findPreference("key_alarm_photo");
		photoPicker.setOnPreferenceClickListener(this);
		
		try
		{
			// An unset photo falls back to the ALARM_PHOTO value in the shared preferences. A null
			// photo from the extras throws here and is ignored.
			if (photo.equals(getString(R.string.str_config_unset)))
				photo = prefs.getString("ALARM_PHOTO", getString(R.string.str_config_unset));
			photoPicker.setImagePath(photo);
		} catch (Exception e)
		{
		}
		
		// Assigned only here; updateTypeCategory and updateTtsEditVisibility both rely on it.
		commonCategory = (PreferenceCategory)findPreference("config_schedule_common_category");
		
	    ttsTypeOptions = getResources().getStringArray(R.array.str_middle_tts_type_options);
	    ttsTypePref   =   (ListPreference) findPreference("config_schedule_tts_type");
	    ttsTypePref.setOnPreferenceChangeListener(this);	
	    
	    ttsTypePref.setSummary(ttsTypeOptions[Integer.parseInt(ttsTypePref.getValue())]);

		editTtsPref = findPreference("config_schedule_edit_tts_msg");
		editTtsPref.setOnPreferenceClickListener(this);
		
		// The editor summary previews the full spoken text: the pre message, the chime text for
		// type 4 and the post message, joined by the language spacer.
		ttsPreMsg = PClockService.getTtsPreMessage(this, prefs, 4);
		ttsPostMsg = PClockService.getTtsPostMessage(this, prefs, 4);
		editTtsPref.setSummary(ttsPreMsg + separator + ClockUtils.getChimeText(this, 4) + separator + ttsPostMsg);		
		
		typePref = (CheckBoxPreference)findPreference("config_schedule_type");
		typePref.setOnPreferenceChangeListener(this);
			
		volumeTypeOptions = getResources().getStringArray(R.array.str_volume_type_options);
		volumeTypePref = (ListPreference)findPreference("config_schedule_volume_type");
		volumeTypePref.setOnPreferenceChangeListener(this);
		
		volumeTypePref.setSummary(volumeTypeOptions[Integer.parseInt(volumeTypePref.getValue())]);
		
		// Runs last because it needs commonCategory, ttsTypePref and editTtsPref, all assigned
		// just above.
		updateTypeCategory(prefs.getBoolean("config_schedule_type", false));
	}

	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Restores the volume captured in onCreate once the activity is torn down.
    	PClockService.applyVolume("config_schedule_volume_type", this, false, savedVolume, false);
    	
    	try
    	{
	    	if (ads != null)
				ads.destroyAd();
    	} catch (Exception e)
    	{
    	}
    }	

	@Override
	protected void  onPause()
	{
		super.onPause();
	}	

	/**
	 * Dispatches on the preference key; returning true lets the preference store its new value. A
	 * key not handled here returns false, so nothing is stored, but changed has already been set
	 * to true.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		changed = true;
		
		if (preference.getKey().equals("config_schedule_during_call"))
		{
			// The permission check runs first; the new value is always accepted.
			PClockService.checkPhonePermission(context);
			
			int value = Integer.parseInt(newValue.toString());
			duringCallPref.setSummary(duringCallOptions[value]);
			return true;
		} else
		if (preference.getKey().equals("config_schedule_type"))
		{
			updateTypeCategory((Boolean) newValue);
			
			return true;
		} else
	    if (preference.getKey().equals("config_schedule_tts_type"))
	    {
	    	// The last TTS type saves the current volume to config_schedule_volume and opens the
	    	// message editor for request 36. Any other type updates the summary and speaks a
	    	// sample.
	    	int type = Integer.parseInt(newValue.toString());
	    	if(type == ttsTypeOptions.length - 1)
	    	{
				Intent intent = new Intent(this, PClockActivityTTSMsg.class);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("config_schedule_volume", volume);
				editor.commit();
				ttsPreMsg = prefs.getString("config_schedule_tts_pre_msg", "");
				ttsPostMsg = prefs.getString("config_schedule_tts_post_msg", "");
				ttsContent = ClockUtils.getChimeText(this, 4);
				intent.putExtra("TTS_MSG_TYPE", 4);
				intent.putExtra("TTS_PRE", ttsPreMsg);
				intent.putExtra("TTS_POST", ttsPostMsg);
				intent.putExtra("TTS_CONTENT", ttsContent);
				startActivityForResult(intent, 36);
			}
	    	else
	    	{
		    	ttsTypePref.setSummary(ttsTypeOptions[type]);
		    	PClockService.speakTime(this, 4, type);
	    	}
	    	
	    	updateTtsEditVisibility(type);
	    	
	    	return true;
	    } else
		if (preference.getKey().equals("config_schedule_repeat"))
		{
			int value = Integer.parseInt(newValue.toString());
			repeatPref.setSummary(repeatOptions[value]);
			repeat = value;
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_length"))
		{
			ClockUtils.checkOverlayPermission(this, 0);

			final int value = Integer.parseInt(newValue.toString());
			// Any option except the second-to-last sets length at once; the second-to-last asks
			// for a custom hours:minutes:seconds duration.
			if (value != autoStopOptions.length - 2)
			{
				length = value;
				lengthPref.setSummary(autoStopOptions[value]);
				changed = true;
			} else
			{
				// The dialog theme is switched in before the dialog is built, and the screen's own
				// theme is switched back after show(), using the same mapping as onCreate.
				switch(menuTheme)
				{
					case 0:
					case 1:
						setTheme(R.style.SampleTheme_Light);
						break;
					case 2:
						setTheme(R.style.SampleTheme);
						break;
				}
				
				new TimeInputDialog(this, new TimeInputDialog.TimePickerListener()
				{
					@Override
					public void onTimeSet(PClockTimePicker view, int hour, int minute, int second)
					{
						// length and lengthSeconds change only when a time is set, e.g. 0 h 1 min
						// 30 s stores 90 seconds.
						length = value;
						lengthSeconds = hour * 3600 + minute * 60 + second;
						
						String str = String.format("%02d", hour) + ":"
							+ String.format("%02d", minute) + ":"
							+ String.format("%02d", second);
						lengthPref.setSummary(str);
						changed = true;
					}
				}, lengthSeconds / 3600, (lengthSeconds % 3600) / 60, lengthSeconds % 60, true).show();
				
				switch(menuTheme)
				{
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
			return true;
		} else
		if (preference.getKey().equals("config_schedule_ready"))
		{
			int value = Integer.parseInt(newValue.toString());
			readyPref.setSummary(readySoundOptions[value]);
			
			// Options 1 to 4 preview the ready sound with index value - 1; option 0 plays nothing.
			if (value > 0)
			{
				switch(value)
				{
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
		} else
		if (preference.getKey().equals("config_schedule_ready"))
		{
			int value = Integer.parseInt(newValue.toString());
			readyPref.setSummary(readySoundOptions[value]);
			
			if (value > 0)
			{
				switch(value)
				{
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
		} else
		if (preference.getKey().equals("config_schedule_vibrate_pattern"))
		{
			int value = Integer.parseInt(newValue.toString());
			vibratePatternPref.setSummary(vibratePatternOptions[value]);

			Vibrator v = (Vibrator)getBaseContext().getSystemService(VIBRATOR_SERVICE);
			// Plays the selected pattern once; a repeat index of -1 tells Vibrator not to loop.
			v.vibrate(ChimePatterns.chimeDurations[value], -1);

			return true;
		} else
		if (preference.getKey().equals("config_schedule_math"))
		{
			int value = Integer.parseInt(newValue.toString());
			mathPref.setSummary(mathOptions[value]);
			math = value;
			
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_volume"))
		{
			int value = Integer.parseInt(newValue.toString());
			// The volume is applied live only when it actually changed, and here the last argument
			// is true, unlike the other applyVolume calls.
			if (volume != value)
			{
				PClockService.applyVolume("config_schedule_volume_type", this, false, value, true);
				volume = value;
			}
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_volume_type"))
		{
			int value = Integer.parseInt(newValue.toString());
			volumeTypePref.setSummary(volumeTypeOptions[value]);
		
			// Types 4 and above grey out the slider, as in setVolumeEnabled.
			setVolumeEnabled(value);
			
			return true;
		} else
		if (preference.getKey().equals("config_schedule_vibrate"))
		{
			vibrate = (Boolean) newValue;
			if (vibrate)
			{
				// Turning vibration on previews the pattern stored in the preferences, with the
				// string default when none is stored.
				int value = Integer.parseInt(prefs.getString("config_schedule_vibrate_pattern", getString(R.string.str_schedule_vibrate_pattern_dialog_default_value)));
				Vibrator v = (Vibrator)getBaseContext().getSystemService(VIBRATOR_SERVICE);
				v.vibrate(ChimePatterns.chimeDurations[value], -1);
			}
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_sound_on"))
		{
			soundOn = (Boolean) newValue;
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_tts"))
		{
			tts = (Boolean) newValue;
			changed = true;
			
			if (tts)
			{
				// Turning TTS on speaks the memo as a sample; an empty or null memo stays silent.
				if (memo != null && memo.length() > 0)
				{
					((PClockService)PClockService.appContext).speakMessage(memo, 4);
				}
			}
			return true;
		} else
		if (preference.getKey().equals("config_schedule_snooze"))
		{
			snooze = (Boolean) newValue;
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("key_schedule_repeat_setting"))
		{
			// Stores the new type, relabels the summary, and rearranges the rows and opens the
			// chooser through applyRepeatType; only then is alarmDow converted between mask and
			// date. Because the chooser opens first, the calendar starts from the previous value,
			// and a date picked there later replaces the one set below through setDate.
			int newAlarmType = Integer.parseInt(newValue.toString());
			alarmType = newAlarmType;

			try
			{
				repeatSettingPref.setSummary(repeatSettingOptions[newAlarmType]);
			}	catch (Exception e)
			{
				repeatSettingPref.setSummary(repeatSettingOptions[4]);
			}
			
			applyRepeatType(newAlarmType, true);

			switch (newAlarmType)
		    {
				// One-time type: the day picker is cleared, and the date is set to today, or to
				// tomorrow if alarmTime has passed.
				case 0:
				{
					alarmDow = 0;
					dowSetting = new Schedule("schedule1_dow", alarmDow);
					repeatDayPref.setDays(dowSetting);

					Calendar calendar = Calendar.getInstance();
					int hour   =   calendar.get(Calendar.HOUR_OF_DAY);
					int minute =   calendar.get(Calendar.MINUTE);
					if (alarmTime   <=   (hour  * 100) + minute)
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					// Calendar.MONTH is zero-based, so packed months run from 0 to 11.
					alarmDow = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);

					String dateStr = PClockService.formatDateText(getBaseContext(), alarmDow / 10000, (alarmDow % 10000) / 100, alarmDow % 100);
					if (alarmType == 7)
						dateStr = ClockUtils.formatLunarAndSolarDate(context, alarmDow, true, true);
					datePref.setSummary(dateStr);
					break;
		        }
		        case 1:
		        {
		        	// every day of the week
					alarmDow = 127;
					dowSetting = new Schedule("schedule1_dow", alarmDow);
					repeatDayPref.setDays(dowSetting);
					break;
		        }
		        case 2:
		        {
					// A date or a negative value is not a mask. The incoming value is restored if
					// it was a mask; otherwise no day is selected.
					if (alarmDow > 127 || alarmDow < 0)
					{
						if (originalDow >= 0 && originalDow <= 127)
							alarmDow = originalDow;
						else alarmDow = 0;
					}
					dowSetting = new Schedule("schedule1_dow", alarmDow);
					repeatDayPref.setDays(dowSetting);

					break;
		        }
		        case 6:
		    	case 7:
		        case 3:
		        case 4:
		        {
		        	// A mask is not a date. The incoming date is reused if there was one;
		        	// otherwise the date is today or tomorrow, by the same time check as type 0.
		        	if (alarmDow >= 0 && alarmDow <= 127)
		        	{
		        		if (originalDow > 127)
		        			alarmDow = originalDow;
		        		else
		        		{
							Calendar calendar = Calendar.getInstance();
							int hour   =   calendar.get(Calendar.HOUR_OF_DAY);
							int minute =   calendar.get(Calendar.MINUTE);
							if (alarmTime   <=   (hour  * 100) + minute)
								calendar.add(Calendar.DAY_OF_MONTH, 1);
							alarmDow = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
		        		}
		        	}

					String dateStr = PClockService.formatDateText(getBaseContext(), alarmDow / 10000, (alarmDow % 10000) / 100, alarmDow % 100);
					if (alarmType == 7)
						dateStr = ClockUtils.formatLunarAndSolarDate(context, alarmDow, true, true);
					datePref.setSummary(dateStr);
					
					break;
		        }
		        case 5:
		        {
		        	// last day of the month
		    		Calendar calendar = Calendar.getInstance();
		    		int nowday =   calendar.get(Calendar.DAY_OF_MONTH);
					int lastday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		    		int nowhour   =   calendar.get(Calendar.HOUR_OF_DAY);
					int nowminute =   calendar.get(Calendar.MINUTE);
					// Moves to next month only on the month's last day once the time has passed.
					// For example, at 23:00 on day 31 of a 31-day month an alarm of 2200 moves,
					// while on day 30 it stays in this month. The day is then the actual maximum
					// of the month reached.
					if (nowday == lastday && alarmTime   <=   (nowhour  * 100) + nowminute)
						calendar.add(Calendar.MONTH, 1);
					alarmDow = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
					String dateStr = PClockService.formatDateText(getBaseContext(), alarmDow / 10000, (alarmDow % 10000) / 100, alarmDow % 100);
					if (alarmType == 7)
						dateStr = ClockUtils.formatLunarAndSolarDate(context, alarmDow, true, true);
					datePref.setSummary(dateStr);
					
		        }
		    }
			changed = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// changed is set on every click, including the test button and rows that only open a
		// dialog, so opening a dialog already counts as an edit for Back.
		changed = true;
		
		if (preference.getKey().equals("key_schedule_test"))
		{
			// Sets the result first, so the current settings are returned if the screen later
			// closes, then fires the alarm now through PClockService with the current hour and
			// minute; errors are swallowed.
			returnResult();

			try
			{
				Calendar calendar = Calendar.getInstance();
				int hour   =   calendar.get(Calendar.HOUR_OF_DAY);
				int minute =   calendar.get(Calendar.MINUTE);
				PClockService.chimePlaying = true;
				((PClockService)PClockService.appContext).process(this, calendar, hour, minute);
			} catch (Exception e)
			{
			}
			return true;
		} else
		if (preference.getKey().equals("key_recommended_setting"))
		{
			ClockUtils.showRecommendIfNeeded(this, 0);
			return true;
		} else
		if (preference.getKey().equals("key_alarm_photo"))
		{
			// The storage permission check runs before the chooser appears; a denial under request
			// 1 is answered in onRequestPermissionsResult.
			PClockService.checkStoragePermission(context);
			
			showImagePicker();
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_sound"))
		{
			PClockService.checkStoragePermission(context);

			// The helper does the picking. returnResult later reads the chosen sound back from
			// config_schedule_sound when the helper's changed flag is set.
			ringtoneHelper.showPicker("config_schedule_sound", soundPref);
			changed = true;
			return true;
		} else
		if (preference.getKey().equals("config_schedule_time"))
		{
			showTimePicker();

			return true;
		} else
		if (preference.getKey().equals("config_schedule_date"))
		{
			openCalendar();
			return true;
		} else
		if (preference.getKey().equals("config_schedule_memo"))
		{
			// Opens the memo editor for request 13 with the current memo. Here MEMO_TEXT carries a
			// label string, while the result uses the same key for the edited memo.
			Intent intent = new Intent(this, PClockVoiceInputActivity.class);
			intent.putExtra("MEMO_TEXT", getString(R.string.str_memo));
        	intent.putExtra("MEMO_EDIT", memo);
			startActivityForResult(intent, 13);
			return true;
		} else
		if (preference.getKey().equals("config_schedule_interval"))
		{
			// Clamps the seconds to 0..60, and non-numeric input becomes 0; e.g. 75 becomes 60 and
			// -5 becomes 0.
			AlertDialog.Builder builder   =   new InputDialogBuilder(this, R.string.str_schedule_interval, interval)
			{
			    @Override
			    public boolean onInputEntered(String input)
			    {
			    	try
			    	{
				    	interval = Integer.parseInt(input);
				    	if (interval >= 60)
				    		interval = 60;
				    	if (interval < 0)
				    		interval = 0;
			    	} catch (Exception e)
			    	{
			    		interval = 0;
			    	}
			        intervalPref.setSummary(interval + " " + getString(R.string.str_seconds));
					changed = true;
			        return true;
			    }
			};
			builder.show();
		} else
		if (preference.getKey().equals("config_schedule_snooze_interval"))
		{
			// Minutes clamp to 1..60, and unparsable input resets to the default of 10.
			AlertDialog.Builder builder   =   new InputDialogBuilder(this, R.string.str_interval, snoozeInterval)
			{
			    @Override
			    public boolean onInputEntered(String input)
			    {
			    	try
			    	{
				    	snoozeInterval = Integer.parseInt(input);
						if (snoozeInterval >= 60)
							snoozeInterval = 60;
				    	if (snoozeInterval < 1)
				    		snoozeInterval = 1;
			    	} catch (Exception e)
			    	{
			    		snoozeInterval = 10;
			    	}
			        snoozeIntervalPref.setSummary(snoozeInterval + " " + getString(R.string.str_minutes));
					changed = true;
			        return true;
			    }
			};
			builder.show();
		} else
		if (preference.getKey().equals("config_schedule_snooze_repeat"))
		{
			// The count clamps to 1..100, and unparsable input resets to 3.
			AlertDialog.Builder builder   =   new InputDialogBuilder(this, R.string.str_repeat, snoozeRepeat)
			{
			    @Override
			    public boolean onInputEntered(String input)
			    {
			    	try
			    	{
			    		snoozeRepeat = Integer.parseInt(input);
						if (snoozeRepeat >= 100)
							snoozeRepeat = 100;
				    	if (snoozeRepeat < 1)
				    		snoozeRepeat = 1;
			    	} catch (Exception e)
			    	{
			    		snoozeRepeat = 3;
			    	}
			    	
			        snoozeRepeatPref.setSummary(snoozeRepeat + " " + getString(R.string.str_times));
					changed = true;
			        return true;
			    }
			};
			builder.show();
		} else
		if (preference.getKey().equals("key_schedule_interval_day"))
		{
			// The dialog shows and accepts the real day count, and 2 is subtracted for storage
			// before clamping to 0..363. For example, entering 7 stores 5, and entering 1 stores
			// 0, which means every 2 days.
			AlertDialog.Builder builder   =   new InputDialogBuilder(this, R.string.str_schedule_interval_day, intervalDay + 2)
			{
			    @Override
			    public boolean onInputEntered(String input)
			    {
			    	try
			    	{
				    	intervalDay = Integer.parseInt(input) - 2;
				    	if (intervalDay > 363)
				    		intervalDay = 363;
				    	if (intervalDay < 0)
				    		intervalDay = 0;
			    	} catch (Exception e)
			    	{
			    		intervalDay = 0;
			    	}
			    	
			    	
			    	intervalDayPref.setSummary(getString(R.string.str_every_few_days, intervalDay + 2));
					changed = true;
			        return true;
			    }
			};
			builder.show();
		} else
	    if (preference.getKey().equals("config_schedule_edit_tts_msg"))
	    {
	    	// Same editor launch as the TTS type change: save the volume, pass the stored pre and
	    	// post messages and the chime text, and read the result under request 36.
	    	Intent intent = new Intent(this, PClockActivityTTSMsg.class);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("config_schedule_volume", volume);
			editor.commit();
			ttsPreMsg = prefs.getString("config_schedule_tts_pre_msg", "");
			ttsPostMsg = prefs.getString("config_schedule_tts_post_msg", "");
			ttsContent = ClockUtils.getChimeText(this, 4);
			intent.putExtra("TTS_MSG_TYPE", 4);
			intent.putExtra("TTS_PRE", ttsPreMsg);
			intent.putExtra("TTS_POST", ttsPostMsg);
			intent.putExtra("TTS_CONTENT", ttsContent);
			startActivityForResult(intent, 36);
			
	    	return true;
	    } else
	    if (preference.getKey().equals("config_schedule_shaking"))
	    {
	    	// The range 0..360 appears in the title. The clamped value is also written to
	    	// config_schedule_shaking in the preferences at once.
	    	String title = getString(R.string.str_shaking_touching) + String.format(" (%d~%d ", 0, 360) + getString(R.string.str_times) + ")";
	    	AlertDialog.Builder builder = new InputDialogBuilder(this, title, shaking)
	    	{
			    @Override
			    public boolean onInputEntered(String input)
			    {
			    	try
			    	{
				    	shaking = Integer.parseInt(input);
				    	if (shaking >= 360)
				    		shaking = 360;
				    	if (shaking < 0)
				    		shaking = 0;
			    	} catch (Exception e)
			    	{
			    		shaking = 0;
			    	}
			    	
			    	shakingPref.setSummary(String.format("%d", shaking) + " " + getString(R.string.str_times));

		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putInt("config_schedule_shaking", shaking);
		    		editor.commit();
		    		
			        return true;
			    }
			};
			builder.show();	    	
	    }
	    
		// Keys handled through a dialog reach this line and return false after the dialog is
		// shown.
		return false;
	}
	
	/**
	 * For request 1, an empty or denied result shows the storage message and opens this app's
	 * system details page in a new task that stays out of history and recents.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
           		{
                    Toast.makeText(this, getString(R.string.str_permission_storage), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
                break;
            }
        }
    }

	@Override
    public void onResume()
    {
    	super.onResume();
		// Reapplies the alarm's volume each time the screen returns to the foreground, for example
		// after a child activity closes.
		PClockService.applyVolume("config_schedule_volume_type", this, false, volume, false);
    }
}
