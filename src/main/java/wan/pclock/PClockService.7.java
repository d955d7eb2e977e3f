package wan.pclock;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PClockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
		SensorEventListener, TextToSpeech.OnInitListener {

	static int morningRepeatCount = 1;
	static int receiverEventCount;
	static int dayCount = 7;
	public static boolean hourlyChimeOn;
	static int configMode;
	public static boolean intervalChimeOn;
	/**
	 * This holds seven bits, one per day. 127 = 2^7 - 1 switches on every day.
	 */
	static int chimeDayMask = 127;
	static int alarmDayMask = 127;
	public static int chargeChimeMode;
	public static int chargeChimeCount;
	static String lastSpokenText;
	public static int displayStyle;
	public static int displayOption;
	public static boolean extraEventsOn;
	static int pendingEventCount;
	static int eventIndex;
	static int fullBatteryAlertType;
	static int fullBatteryLevel;
	static boolean serviceStarted;
	static int fullAlertRepeatsLeft;
	public static Vibrator vibrator;
	static int fullAlertIntervalMinutes;
	static int lowBatteryAlertType;
	static boolean chimeSoundOn = true;
	static int batteryLevel;
	static boolean chimeVibrateOn = true;
	static boolean morningAlarmActive;
	public static boolean morningAlarmOn;
	static boolean chimeMuted;
	static boolean scheduleAlarmActive;
	static SharedPreferences prefs;
	static boolean speechPaused;
	static int currentSchedule;
	static int scheduleRepeatCount = 1;
	static String[] morningDayKeys = {"toggle_morning_mon", "toggle_morning_tue", "toggle_morning_wed",
			"toggle_morning_thu", "toggle_morning_fri", "toggle_morning_sat", "toggle_morning_sun"};
	/**
	 * Monday to Friday are on and the weekend is off, in the same order as morningDayKeys.
	 */
	static boolean[] morningDayDefaults = {true, true, true, true, true, false, false};
	static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2",
			"config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6",
			"config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
	static String[] chimeDayKeys = {"chime_tod_mon", "chime_tod_tue", "chime_tod_wed", "chime_tod_thu",
			"chime_tod_fri", "chime_tod_sat", "chime_tod_sun"};
	// one bit per hour of the day, all 24 hours on
	static int defaultTodWeekdays = 16777215;
	static int defaultTodWeekend = 16777215;
	public static int selectedIndex = -1;
	public static int startOffset = 0;
	public static boolean displayFlag = false;
	public static int displayValue = 0;
	public static boolean widgetFlag = false;
	public static int widgetValue = 0;
	public static boolean soundFlag = false;
	public static int soundLevel = 50;
	public static boolean extraFlag = false;
	public static int extraValue = 0;
	public static boolean notifyFlag = false;
	public static boolean refreshNotification = false;
	public static int notifyValue = 0;
	public static int themeValue = 0;
	public static int scheduleClipIndex = 0;
	public static int morningClipIndex = 0;
	public static int repeatCount = 1;
	public static int retryCount = 2;
	public static int batteryVolume = 50;
	public static boolean followRingerMode = true;
	public static boolean backgroundSetting = false;
	public static boolean showStatusIcon = false;
	public static boolean autoStart = true;
	public static int dayLimit = 7;
	public static int hourLimit = 6;
	public static MediaPlayer mediaPlayer = null;
	public static int savedVolume = -1;
	public static String formatTimeDayMonth12 = "h:mm aa d MMM(E)";
	public static String formatTimeDayMonth24 = "HH:mm d MMM(E)";
	public static String formatMonthDayTime12 = "MMM d(E) h:mm aa";
	public static String formatMonthDayTime24 = "MMM d(E) HH:mm";
	public static String formatAsianDateTime12 = "M.d.(E) aa h:mm";
	public static String formatAsianDateTime24 = "M.d.(E) HH:mm";
	public static String formatWeekdayTime12 = "(E) h:mm aa";
	public static String formatAsianWeekdayTime12 = "(E) aa h:mm";
	public static String formatWeekdayTime24 = "(E) HH:mm";
	public static String formatTime12 = "h:mm aa";
	public static String formatAsianTime12 = "aa h:mm";
	public static String formatTime24 = "HH:mm";
	public static String formatTimeShort12 = "h:mm";
	public static String formatTimeShort24 = "HH:mm";
	/**
	 * The value -1 never equals a minute from 0 to 59, so the charge chime stays silent until a
	 * minute is set.
	 */
	public static int chargeChimeMinute = -1;
	public static HourMask batteryChimeMaskWeekdays = new HourMask("battery_tod_weekdays", PClockService.defaultTodWeekdays);
	public static HourMask batteryChimeMaskWeekend = new HourMask("battery_tod_weekend", PClockService.defaultTodWeekend);
	static ScheduleStore schedules = null;
	static boolean fullAlertRepeating = false;
	static int[] lowBatteryLevels = new int[3];
	public static Context serviceContext = null;
	static int plugState = 0;
	static boolean forceAlarmCheck = false;
	/**
	 * Starting from -1 makes the first check never count as already handled for the current
	 * minute.
	 */
	static int lastAlarmHour = -1;
	static int lastAlarmMinute = -1;
	static SensorManager sensorManager = null;
	static TextToSpeech tts = null;
	static boolean headsetConnected = false;
	private float lastX;
	private float lastY;
	private float lastZ;
	private float currentX;
	private float currentY;
	private float currentZ;

	/**
	 * Asian locales (Korean, Japanese, Chinese) accept types 0 to 3, and other locales accept 0,
	 * 1, 2, 3 and 5. Any other type leaves pattern null, which SimpleDateFormat does not accept,
	 * so callers must pass one of these. A null calendar gives "".
	 */
	public static String formatTime(Context context, Calendar calendar, int type) {
		if (calendar == null) {
			return "";
		}
		boolean korean = ClockUtils.isKorean(context);
		String pattern = null;
		if (!korean && !ClockUtils.isJapanese(context) && !ClockUtils.isChinese(context)) {
			if (type == 0) {
				pattern = ClockUtils.is24HourFormat(context) ? formatMonthDayTime24 : formatMonthDayTime12;
			} else if (type == 1) {
				pattern = ClockUtils.is24HourFormat(context) ? formatWeekdayTime24 : formatWeekdayTime12;
			} else if (type == 2) {
				pattern = ClockUtils.is24HourFormat(context) ? formatTime24 : formatTime12;
			} else if (type == 3) {
				pattern = ClockUtils.is24HourFormat(context) ? formatTimeShort24 : formatTimeShort12;
			} else if (type == 5) {
				pattern = ClockUtils.is24HourFormat(context) ? formatTimeDayMonth24 : formatTimeDayMonth12;
			}
		} else if (type == 0) {
			pattern = ClockUtils.is24HourFormat(context) ? formatAsianDateTime24 : formatAsianDateTime12;
		} else if (type == 1) {
			pattern = ClockUtils.is24HourFormat(context) ? formatWeekdayTime24 : formatAsianWeekdayTime12;
		} else if (type == 2) {
			pattern = ClockUtils.is24HourFormat(context) ? formatTime24 : formatAsianTime12;
		} else if (type == 3) {
			pattern = ClockUtils.is24HourFormat(context) ? formatTimeShort24 : formatTimeShort12;
		}
		// This also reassigns the static prefs. The locale comes from TTS_LANG and falls back to
		// the device default locale.
		Locale locale = ClockUtils.parseLocale((prefs = PreferenceManager.getDefaultSharedPreferences(context))
				.getString("TTS_LANG", Locale.getDefault().toString()));
		String text = new SimpleDateFormat(pattern, locale).format(calendar.getTime());
		try {
			// For a Japanese UI the AM/PM marker is replaced with fixed text. Any failure here is
			// ignored and the unmodified text is returned.
			if (ClockUtils.isJapanese(context) && text.contains("AM")) {
				text = text.replace("AM", "\u5348\u524d");
			}
			if (ClockUtils.isJapanese(context) && text.contains("PM")) {
				text = text.replace("PM", "\u5348\u5f8c");
			}
		} catch (Exception e1) {}
		return text;
	}

	/**
	 * Only a change in the combined icon-or-background flag is passed on as true. With the icon
	 * off and the background on, turning the icon on still passes false.
	 */
	public void updateIconSettings() {
		boolean wasShown = showStatusIcon || backgroundSetting;
		showStatusIcon = prefs.getBoolean("config_etc_icon", false);
		backgroundSetting = prefs.getBoolean("key_background_setting", false);
		updateForegroundState(serviceContext, wasShown != (showStatusIcon || backgroundSetting));
	}

	/**
	 * Every receiver is registered on the application context, so unregistering must also go
	 * through getApplicationContext(). Events queued before registration are replayed after the
	 * battery state is refreshed.
	 */
	public void registerReceivers(Context context) {
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.TIME_SET"));
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.TIMEZONE_CHANGED"));
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		context.getApplicationContext().registerReceiver(systemReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		context.getApplicationContext()
				.registerReceiver(headsetReceiver,
				new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
		context.getApplicationContext()
				.registerReceiver(headsetReceiver, new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED"));
		receiverEventCount = 0;
		refreshBatteryState(context);
		if (pendingEventCount > 0) {
			processPendingEvents(context);
		}
	}

	// kind 0 = bluetooth headset, kind 1 = wired headset
	public void saveConnectionState(Context context, int kind, boolean connected) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.edit();
		if (kind == 0) {
			editor.putBoolean("BLUETOOTH_CONNECT", connected);
		}
		if (kind == 1) {
			editor.putBoolean("HEADSET_CONNECT", connected);
		}
		editor.commit();
		headsetConnected = isHeadsetConnected(context);
	}

	/**
	 * A null sensorManager means the sensor is not started. If the system service is missing, the
	 * field stays null and the next call retries. With no accelerometer, the field is set but no
	 * listener is registered until stopSensor clears it.
	 */
	void startSensor() {
		if (sensorManager == null) {
			SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager = manager;
			if (manager != null) {
				List<Sensor> sensorList = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				if (!sensorList.isEmpty()) {
					sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
					sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
	}

	/**
	 * When all is false, selected must hold at least 11 entries, one for each key in
	 * middleTtsKeys.
	 */
	public void speakMiddleItems(Context context, boolean all, boolean[] selected) {
		if (all) {
			speakMiddleTts(context, true, -1);
		} else {
			for (int index = 0; index < 11; index++) {
				if (selected[index]) {
					speakMiddleTts(context, false, index);
				}
			}
		}
	}

	/**
	 * alarm_hour and alarm_min are stored only when an event was handled. Because they are kept in
	 * preferences, the same minute does not fire twice even if the service restarts. When nothing
	 * is handled the next check is scheduled here. When something is handled, the handler
	 * schedules it.
	 */
	public void checkAlarms() {
		boolean handled = hasPendingAlarm(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		lastAlarmHour = prefs.getInt("alarm_hour", -1);
		lastAlarmMinute = prefs.getInt("alarm_min", -1);
		// run the checks only once per minute unless forced
		if (!(lastAlarmHour == hour && lastAlarmMinute == minute) || forceAlarmCheck) {
			handled = checkEvents(this, now, hour, minute);
			if (handled) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("alarm_hour", hour);
				editor.putInt("alarm_min", minute);
				editor.commit();
			}
		}
		if (!handled) {
			scheduleNextCheck(this);
		}
	}

	/**
	 * The counter is decremented before playback. A playback that returns false or throws counts
	 * as done and starts the next repeat. Starting from 3, this gives three plays, and then
	 * finishMorningAlarm runs once the counter reaches 0.
	 */
	public void repeatMorningSpeech(Context context) {
		morningRepeatCount--;
		String memo = prefs.getString("config_morning_memo", context.getString(R.string.str_memo));
		if (prefs.getBoolean("config_morning_tts", true) && memo.equals("")) {
			try {
				if (!playSpeechClip(context, 9, morningClipIndex) && morningAlarmActive) {
					if (morningRepeatCount != 0) {
						repeatMorningSpeech(context);
					} else {
						finishMorningAlarm(context);
					}
				}
			} catch (Exception e1) {
				if (morningAlarmActive) {
					if (morningRepeatCount != 0) {
						repeatMorningSpeech(context);
					} else {
						finishMorningAlarm(context);
					}
				}
			}
			return;
		}
		if (prefs.getBoolean("config_morning_tts", true) && !memo.equals("")) {
			try {
				if (!speakText(memo, 4) && morningAlarmActive) {
					if (morningRepeatCount != 0) {
						repeatMorningSpeech(context);
					} else {
						finishMorningAlarm(context);
					}
				}
			} catch (Exception e1) {
				if (morningAlarmActive) {
					if (morningRepeatCount != 0) {
						repeatMorningSpeech(context);
					} else {
						finishMorningAlarm(context);
					}
				}
			}
			return;
		}
		// With morning speech turned off, the alarm is finished at once, but only if it is still
		// active.
		if (!morningAlarmActive) {
			return;
		}
		finishMorningAlarm(context);
	}

	public void stopService() {
		stopSelf();
	}

	/**
	 * The |= operator does not short-circuit, so every enabled check runs even after an earlier
	 * one has handled this minute.
	 */
	public boolean checkEvents(Context context, Calendar calendar, int hour, int minute) {
		boolean handled = false;
		if (morningAlarmOn && !morningAlarmActive) {
			handled |= checkMorningAlarm(context, calendar, hour, minute);
		}
		if (hourlyChimeOn || intervalChimeOn || !chimeMuted) {
			handled |= checkChime(context, calendar, hour, minute);
		}
		if (chargeChimeMode > 0 && chargeChimeCount > 0) {
			handled |= checkChargeChime(context, calendar, hour, minute, handled);
		}
		return extraEventsOn ? handled | checkExtraEvents(context, calendar, hour, minute) : handled;
	}

	public void startMorningSpeech(Context context) {
		try {
			if (!playSpeechClip(context, 9, morningClipIndex) && morningAlarmActive) {
				repeatMorningSpeech(context);
			}
		} catch (Exception e1) {
			if (morningAlarmActive) {
				repeatMorningSpeech(context);
			}
		}
	}

	public void unregisterSystemReceiver() {
		if (systemReceiver != null) {
			getApplicationContext().unregisterReceiver(systemReceiver);
		}
	}

	/**
	 * The flag is set before alerting, so the full-battery alert sequence starts only once until
	 * the flag is reset.
	 */
	void checkBatteryFull(Context context) {
		SharedPreferences preferences = prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (fullBatteryAlertType > 0 && !preferences.getBoolean("battery_already_full", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battery_already_full", true);
			editor.commit();
			alertBatteryFull(context);
		}
	}

	/**
	 * The branch depends on the TTS setting and the name. With TTS on and an empty name, a speech
	 * clip plays. A default name with voice clips enabled plays its recorded clip. Any other name
	 * is spoken through TTS. With TTS off, the schedule sound plays.
	 */
	public void repeatScheduleSpeech(Context context, int schedule) {
		scheduleRepeatCount--;
		int[] defaultNames = {R.string.str_config_schedule1_name, R.string.str_config_schedule2_name,
				R.string.str_config_schedule3_name, R.string.str_config_schedule4_name,
				R.string.str_config_schedule5_name, R.string.str_config_schedule6_name,
				R.string.str_config_schedule7_name};
		String name = schedules.getName(schedule);
		if (!prefs.getBoolean("config_schedule_tts", true) || !name.equals("")) {
			if (prefs.getBoolean("config_schedule_tts", true) && !name.equals("")) {
				int nameIndex;
				// When no default name matches, nameIndex ends at 7, which sends the name to TTS.
				for (nameIndex = 0; nameIndex < 7 && !name.equals(getString(defaultNames[nameIndex])); nameIndex++) {}
				// a default schedule name has its own recorded voice clip
				if (nameIndex < 7 && ClockUtils.isVoiceClipEnabled(context)) {
					playVoiceClip(context, 8, nameIndex, 4);
					try {
						int seconds = schedules.getSpeechLength(currentSchedule);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (PClockService.scheduleAlarmActive) {
									if (PClockService.scheduleRepeatCount != 0) {
										PClockService.this.repeatScheduleSpeech(context, schedule);
									} else if (PClockService.schedules.isSoundOn(schedule)) {
										PClockService.playScheduleSound(context, schedule);
									}
								}
							}
						}, seconds * 1000 + 3000);
						return;
					} catch (Exception e1) {
						if (!scheduleAlarmActive) {
							return;
						}
						if (scheduleRepeatCount != 0) {
							repeatScheduleSpeech(context, schedule);
							return;
						}
						if (!schedules.isSoundOn(schedule)) {
							return;
						}
					}
				} else {
					try {
						if (!speakText(name, 4) && scheduleAlarmActive) {
							if (scheduleRepeatCount != 0) {
								repeatScheduleSpeech(context, schedule);
								return;
							}
							if (schedules.isSoundOn(schedule)) {
								playScheduleSound(context, schedule);
								return;
							}
						}
						return;
					} catch (Exception e1) {
						if (!scheduleAlarmActive) {
							return;
						}
						if (scheduleRepeatCount != 0) {
							repeatScheduleSpeech(context, schedule);
							return;
						}
						if (!schedules.isSoundOn(schedule)) {
							return;
						}
					}
				}
			} else if (!scheduleAlarmActive || !schedules.isSoundOn(schedule)) {
				return;
			}
			playScheduleSound(context, schedule);
			return;
		}
		try {
			if (!playSpeechClip(context, 4, scheduleClipIndex) && scheduleAlarmActive) {
				repeatScheduleSpeech(context, schedule);
			}
		} catch (Exception e1) {
			if (scheduleAlarmActive) {
				repeatScheduleSpeech(context, schedule);
			}
		}
	}

	public void unregisterHeadsetReceiver() {
		if (headsetReceiver != null) {
			getApplicationContext().unregisterReceiver(headsetReceiver);
		}
	}

	/**
	 * Repeats itself every fullAlertIntervalMinutes while repeats remain and the level is still at
	 * or above fullBatteryLevel, using one repeat per pass. An interval of 5 gives a delay of 5 *
	 * 60 * 1000 = 300000 ms. The next pass is posted before the counter is decremented.
	 */
	void alertBatteryFull(Context context) {
		if (PClockService.fullAlertRepeatsLeft > 0 && batteryLevel >= fullBatteryLevel) {
			String message = context.getString(R.string.str_battery_full);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			showEventNotification(context, 9, 1);
			// A savedVolume of -1 means no volume is held. Only the first alert stores the volume
			// it replaces, so a later restore returns to the volume from before the alert and not
			// to batteryVolume.
			if (savedVolume == -1) {
				savedVolume = applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			} else {
				applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			}
			if (batteryVolume != 0 && (!isInCall(context) || !followRingerMode)
					&& (isRingerNormal(context) || !followRingerMode && PClockService.fullAlertRepeatsLeft > 0)) {
				if (PClockService.fullAlertRepeatsLeft > 0) {
					try {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								PClockService.this.alertBatteryFull(context);
							}
						}, fullAlertIntervalMinutes * 60 * 1000);
					} catch (Exception e1) {
						alertBatteryFull(context);
					}
				}
				int repeatsLeft = PClockService.fullAlertRepeatsLeft;
				if (repeatsLeft > 0) {
					fullAlertRepeating = true;
					PClockService.fullAlertRepeatsLeft = repeatsLeft - 1;
					// Type 1 plays a sound and type 2 vibrates. Any other type plays voice clip
					// type - 3, so type 3 maps to clip 0.
					int alertType = PClockService.fullBatteryAlertType;
					if (alertType == 1) {
						playBatterySound(true);
					} else if (alertType == 2) {
						vibrateBatteryAlert(context, true);
					} else {
						Calendar now = Calendar.getInstance();
						int hour = now.get(Calendar.HOUR_OF_DAY);
						// The voice clip plays only in hours switched on in the battery hour mask.
						// Returning here also skips the notification handling below.
						if (isWeekend(now) && !batteryChimeMaskWeekend.isHourOn(hour)
								|| !isWeekend(now) && !batteryChimeMaskWeekdays.isHourOn(hour)) {
							return;
						}
						try {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									PClockService.playVoiceClip(context, 9, PClockService.fullBatteryAlertType - 3, 3);
								}
							}, 5000L);
						} catch (Exception e1) {
							try {
								playVoiceClip(context, 9, PClockService.fullBatteryAlertType - 3, 3);
							} catch (Exception e2) {}
						}
					}
				} else {
					fullAlertRepeating = false;
				}
				if (refreshNotification) {
					clearEventNotification(serviceContext, 9, 0);
				}
			} else {
				clearEventNotification(serviceContext, 9, 0);
			}
			// Ten seconds later this tears down the notification and sound. The volume is restored
			// only if speech has finished, so a long announcement keeps the raised volume.
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PClockService.cancelNotification(9);
						PClockService.stopAlertSound();
						TextToSpeech speech = PClockService.tts;
						if (speech == null || !speech.isSpeaking()) {
							PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.savedVolume, false);
							PClockService.savedVolume = -1;
						}
					}
				}, 10000L);
			} catch (Exception e1) {
				cancelNotification(9);
				stopAlertSound();
				TextToSpeech speech = PClockService.tts;
				if (speech == null || !speech.isSpeaking()) {
					applyVolume("config_battery_volume_type", context, false, savedVolume, false);
					savedVolume = -1;
				}
			}
		}
	}

	public void startScheduleSpeech(Context context, int schedule) {
		try {
			if (!playSpeechClip(context, 4, scheduleClipIndex) && scheduleAlarmActive) {
				repeatScheduleSpeech(context, schedule);
			}
		} catch (Exception e1) {
			if (scheduleAlarmActive) {
				repeatScheduleSpeech(context, schedule);
			}
		}
	}

	/**
	 * Setting the field back to null lets a later startSensor register again.
	 */
	void stopSensor() {
		SensorManager manager = PClockService.sensorManager;
		if (manager != null) {
			manager.unregisterListener(this);
			PClockService.sensorManager = null;
		}
	}

	/**
	 * Returns true only when the chime fired in this minute. The restore step then calls
	 * scheduleNextCheck itself, because checkAlarms skips that call when an event was handled.
	 */
	public boolean checkChargeChime(Context context, Calendar calendar, int hour, int minute, boolean delayed) {
		int mode = chargeChimeMode;
		boolean chimed = false;
		// mode 1: always, mode 2: while plugged in, mode 3: while unplugged
		boolean due = (mode == 1 && chargeChimeCount > 0 && minute == chargeChimeMinute)
				|| (mode == 2 && (plugState == 1 || plugState == 2) && chargeChimeCount > 0 && minute == chargeChimeMinute)
				|| (mode == 3 && plugState == 0 && chargeChimeCount > 0 && minute == chargeChimeMinute);
		if (due) {
			if (savedVolume == -1) {
				savedVolume = applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			} else {
				applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			}
			int delay;
			// When an earlier check already announced something, the time is spoken 3 s later so
			// it comes after that announcement.
			if (delayed) {
				delay = 3000;
			} else {
				delay = 0;
			}
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PClockService.this.speakCurrentTime(false, false);
					}
				}, delay);
			} catch (Exception e1) {
				speakCurrentTime(false, false);
			}
			try {
				Handler handler = new Handler();
				Runnable restore = new Runnable() {
					@Override
					public void run() {
						TextToSpeech speech = PClockService.tts;
						if (speech == null || !speech.isSpeaking()) {
							PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.savedVolume, false);
							PClockService.savedVolume = -1;
						}
						PClockService.scheduleNextCheck(context);
					}
				};
				// Volume is restored 10 s after the speech starts, at 10000 ms, or at 13000 ms
				// when delayed.
				delay += 10000;
				handler.postDelayed(restore, delay);
			} catch (Exception e1) {
				TextToSpeech speech = PClockService.tts;
				if (speech == null || !speech.isSpeaking()) {
					applyVolume("config_battery_volume_type", context, false, savedVolume, false);
					savedVolume = -1;
				}
				scheduleNextCheck(context);
			}
			chimed = true;
		}
		return chimed;
	}

	/**
	 * Every threshold at or above the current batteryLevel is marked as already low, so crossing
	 * several thresholds at once gives a single alert. With thresholds {30, 15, 5} and
	 * batteryLevel 12, indices 0 and 1 are marked.
	 */
	void alertBatteryLow(Context context, int level) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int index = 0; index < 3; index++) {
			if (lowBatteryLevels[index] >= batteryLevel) {
				editor.putBoolean("battery_already_low" + index, true);
			}
		}
		editor.commit();
		String message = context.getString(R.string.str_battery_low);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		showEventNotification(context, 9, 0);
		// The cleanup is posted before any sound starts, so it runs 10 s after the alert whatever
		// the alert type is.
		try {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PClockService.cancelNotification(9);
					PClockService.stopAlertSound();
					TextToSpeech speech = PClockService.tts;
					if (speech == null || !speech.isSpeaking()) {
						PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.savedVolume, false);
						PClockService.savedVolume = -1;
					}
				}
			}, 10000L);
		} catch (Exception e1) {
			cancelNotification(9);
			stopAlertSound();
			TextToSpeech speech = PClockService.tts;
			if (speech == null || !speech.isSpeaking()) {
				applyVolume("config_battery_volume_type", context, false, savedVolume, false);
				savedVolume = -1;
			}
		}
		int volume = batteryVolume;
		// At volume 0 no sound, vibration or clip is produced, and the notification is cleared
		// right away.
		if (volume != 0) {
			if (savedVolume == -1) {
				savedVolume = applyVolume("config_battery_volume_type", context, false, volume, false);
			} else {
				applyVolume("config_battery_volume_type", context, false, volume, false);
			}
			if (isRingerNormal(context) || !followRingerMode) {
				int alertType = PClockService.lowBatteryAlertType;
				if (alertType == 1) {
					playBatterySound(false);
				} else if (alertType == 2) {
					vibrateBatteryAlert(context, false);
				} else {
					Calendar now = Calendar.getInstance();
					int hour = now.get(Calendar.HOUR_OF_DAY);
					if (isWeekend(now) && !batteryChimeMaskWeekend.isHourOn(hour)
							|| !isWeekend(now) && !batteryChimeMaskWeekdays.isHourOn(hour)) {
						return;
					}
					try {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								PClockService.playVoiceClip(context, 10, PClockService.lowBatteryAlertType - 3, 3);
							}
						}, 5000L);
					} catch (Exception e1) {
						try {
							playVoiceClip(context, 10, PClockService.lowBatteryAlertType - 3, 3);
						} catch (Exception e2) {}
					}
				}
				if (!refreshNotification) {
					return;
				}
			}
		}
		clearEventNotification(serviceContext, 9, 0);
	}
}
