package wan.pclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import java.util.Calendar;

/**
 * Background service that speaks or plays hourly chimes, interval chimes, morning alarms and
 * battery notices. Most state is static, so the handlers and other classes read it directly.
 */
public class PClockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
      SensorEventListener, TextToSpeech.OnInitListener {
   static int chimeStage = 1;
   static int lastChimeType;
   static int repeatCount;
   static int repeatCountSinceReset;
   public static boolean chimeEnabled2;
   public static boolean intervalEnabled;
   public static int intervalIndex;
   public static int chimeVibrateType;
   public static int chimeReady;
   static String lastMessage;
   public static int morningVolume;
   public static int chimeVolume;
   public static int volumeLevel;
   public static int alertType;
   static boolean serviceStarted;
   static int batteryLevel;
   static boolean settingsLoaded;
   static int batteryFullRepeat;
   static boolean screenOn;
   public static Vibrator vibrator;
   static int batteryFullInterval;
   static boolean firstRun = true;
   static int batteryFullCount;
   static boolean morningBusy;
   static boolean chimeBusy;
   public static boolean customSchedule;
   static boolean chargingConnected;
   static SharedPreferences prefs;
   public static boolean morningHolidayOff;
   // one flag per day of the week, Monday first
   static boolean[] defaultWeekdays = {true, true, true, true, true, false, false};
   /**
    * Index-aligned with defaultMiddleMinutes: only slot 5, minute 30, is on by default.
    */
   static boolean[] defaultMiddleSlots = {false, false, false, false, false, true, false, false, false, false, false};
   static int[] defaultMiddleMinutes = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
   /**
    * Eleven keys, one per slot in middleEnabledSlots and middleSlotMinutes.
    */
   static String[] middleMinKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2", "config_middle_min3",
         "config_middle_min4", "config_middle_min5", "config_middle_min6", "config_middle_min7",
         "config_middle_min8", "config_middle_min9", "config_middle_min10"};
   static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2", "config_middle_tts3",
         "config_middle_tts4", "config_middle_tts5", "config_middle_tts6", "config_middle_tts7",
         "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
   // hour masks, one bit per hour of the day
   static int defaultChimeHours = 16776960;
   /**
    * 2^24 − 1 = 0xFFFFFF, all 24 hour bits set. The default above, 0xFFFF00, has the low 8 bits
    * clear.
    */
   static int allHours = 16777215;
   public static boolean dailyVolumeEnabled = false;
   public static int morningSoundType = 0;
   public static int middleType = 0;
   public static boolean ttsReady = false;
   public static int morningRampTarget = 50;
   public static int chimeVolume2 = 50;
   public static int middleVolume = 50;
   public static boolean chimeToast = false;
   public static int headsetVibrateMode = 0;
   public static boolean batteryFull = false;
   public static boolean batteryLow = false;
   public static int chimeRepeat = 0;
   public static int chimeScreenMode = 1;
   public static int chimeAlarmMode = 2;
   public static int chimeDisplayMode = 1;
   public static int phoneCallChimeMode = 1;
   public static int batteryVolume = 50;
   public static boolean batterySilentOnly = true;
   public static boolean lockScreenEnabled = false;
   public static int voiceType = 1;
   public static int snoozeMinutes = 6;
   public static MediaPlayer mediaPlayer = null;
   /**
    * -1 means no saved volume is waiting to be restored. The battery announcers set it and clear
    * it back to -1 once they restore the volume.
    */
   public static int batteryVolumeSaved = -1;
   public static String dateFormatTimeFirst = "h:mm aa d MMM(E)";
   public static String dateFormatDateFirst = "MMM d(E) h:mm aa";
   public static String dayTimeFormat = "(E) h:mm aa";
   public static String dayAmPmFormat = "(E) aa h:mm";
   public static String timeFormat24 = "HH:mm";
   public static Calendar alarmCalendar = null;
   public static Calendar holidayTime = null;
   public static Calendar[] weekdayTimes = new Calendar[7];
   public static Calendar customAlarmTime = null;
   public static DayOfWeekSetting morningDaySchedule = new DayOfWeekSetting("morning_dow", PClockService.morningDowDefault);
   public static boolean[] middleEnabledSlots = new boolean[11];
   /**
    * -1 means no next interval minute is stored.
    */
   public static int nextIntervalMinutes = -1;
   public static int[] middleSlotMinutes = new int[11];
   public static DayOfWeekSetting chimeDaySchedule = new DayOfWeekSetting("chime_dow", PClockService.chimeDowDefault);
   public static HourSetting[] chimeTodSettings = new HourSetting[7];
   public static HourSetting batteryWeekdayHours = new HourSetting("battery_tod_weekdays", PClockService.allHours);
   public static HourSetting batteryWeekendHours = new HourSetting("battery_tod_weekend", PClockService.batteryWeekendDefault);
   static ServiceHandler serviceHandler = null;
   public static Context appContext = null;
   static int retryCount = 0;
   static boolean morningSilenced = false;
   static boolean morningForced = false;
   static int lastHour = -1;
   static int lastMinute2 = -1;
   public static boolean phoneCallActive = false;
   static TextToSpeech tts = null;
   static boolean headsetPlugged = false;
   private long lastUpdateTime;
   private float lastAccelX;
   private float accelY;
   private float lastAccelZ;
   public boolean sensorRegistered = false;

   /**
    * Announces the start of charging once per plug-in: the charging_say flag blocks repeats until
    * onChargingStopped clears it. Clearing discharging_say lets the next unplug be announced.
    */
   void onChargingStarted(final Context context) {
      batteryFullRepeat = prefs.getInt("config_battery_full_repeat", 1);
      batteryFullInterval = prefs.getInt("config_battery_full_interval", 5);
      SharedPreferences.Editor editor = prefs.edit();
      if (prefs.getBoolean("discharging_say", false)) {
         editor.putBoolean("discharging_say", false);
         editor.commit();
      }

      if (!prefs.getBoolean("charging_say", false)) {
         editor.putBoolean("charging_say", true);
         editor.commit();

         try {
            if (prefs.getBoolean("key_table_clock_auto_start", false)) {
               Intent intent = new Intent(context, PClockActivityTableClockActivity.class);
               // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required when starting an
               // activity from a non-activity context.
               intent.addFlags(268435456);
               context.startActivity(intent);
            }
         } catch (Exception e) {
         }

         if (prefs.getBoolean("config_battery_say", false)) {
            // Capture the user's volume only when no earlier restore is pending. If a restore is
            // still pending, saving again would record the already-raised battery volume, and the
            // later restore would never return to the original level.
            if (batteryVolumeSaved == -1) {
               batteryVolumeSaved = applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
            } else {
               applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
            }

            this.speakBatteryStatus(false, false);

            // Restore after 15 s, but not while speech is still running. In that case the saved
            // value is kept for a later restore.
            try {
               (new Handler()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     TextToSpeech speaker = PClockService.tts;
                     if (speaker == null || !speaker.isSpeaking()) {
                        PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.batteryVolumeSaved, false);
                        PClockService.batteryVolumeSaved = -1;
                     }
                  }
               }, 15000L);
            } catch (Exception e) {
               // new Handler() throws on a thread without a Looper. The restore check then runs
               // immediately instead.
               TextToSpeech speaker = PClockService.tts;
               if (speaker == null || !speaker.isSpeaking()) {
                  applyVolume("config_battery_volume_type", context, false, batteryVolumeSaved, false);
                  batteryVolumeSaved = -1;
               }
            }
         }
      }
   }

   /**
    * Returns true when a chime or interval announcement was started this minute, and false when
    * nothing is due or a chime is already marked busy.
    */
   public boolean announceChime(final Context context, Calendar currentTime, final int chimeHour, int minute) {
      int chimeMinute;
      // When morningSilenced is set, the call is treated as the top of the hour, and the day and
      // hour schedules below are bypassed.
      if (morningSilenced) {
         chimeMinute = 0;
      } else {
         chimeMinute = minute;
      }

      if (morningSilenced || chimeDaySchedule.isDueToday()) {
         prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
         int chimeType = chimeRepeat;
         // chimeRepeat picks the top-of-hour style, and each style applies only at minute 0. 5
         // plays simple strikes, 0 only records the hour and reschedules, 1 or 2 plays the melody,
         // and 3 or 4 plays hour strikes.
         final boolean chimeSimple = chimeType == 5 && chimeMinute == 0;
         boolean chimeChangeStop = chimeType == 0 && chimeMinute == 0;
         final boolean chimeChange = (chimeType == 1 || chimeType == 2) && chimeMinute == 0;
         final boolean chimeHour2 = (chimeType == 3 || chimeType == 4) && chimeMinute == 0;

         final boolean[] chimeIntervals = new boolean[11];
         for (int i = 0; i < 11; ++i) {
            // A slot fires only when intervals are on, that slot is enabled, and its minute equals
            // the current minute. The index matches middleSlotMinutes and middleMinKeys.
            chimeIntervals[i] = intervalEnabled && middleEnabledSlots[i] && chimeMinute == middleSlotMinutes[i];
         }

         int nextInterval = prefs.getInt("next_interval_min", -1);
         nextIntervalMinutes = nextInterval;
         // A stored next_interval_min of -1 matches every minute, so while intervalIndex > 0 each
         // minute qualifies until a real minute is stored.
         final boolean chimeNextInterval = intervalEnabled && intervalIndex > 0
               && (chimeMinute == nextInterval || nextInterval == -1);

         // day of the week with Monday as 0
         int dayIndex = (currentTime.get(7) + 7 - 2) % 7;
         if ((morningSilenced || chimeTodSettings[dayIndex].isHourSet(chimeHour))
               && (morningSilenced || chimeEnabled2 && chimeMinute == 0 || chimeIntervals[0] || chimeIntervals[1]
               || chimeIntervals[2] || chimeIntervals[3] || chimeIntervals[4] || chimeIntervals[5] || chimeIntervals[6]
               || chimeIntervals[7] || chimeIntervals[8] || chimeIntervals[9] || chimeIntervals[10] || chimeNextInterval)
               && !chimeBusy) {
            // Set before anything plays, so further calls return false while it stays set. This
            // method never clears it.
            chimeBusy = true;
            // Keep the previous level in preferences, so that a 0 returned by applyVolume can fall
            // back to it below.
            if (chimeVolume != 0) {
               SharedPreferences.Editor chimeSay = prefs.edit();
               chimeSay.putInt("saved_volume", chimeVolume);
               chimeSay.commit();
            }

            String key;
            int volume;
            if (chimeMinute == 0) {
               key = "config_chime_volume_type";
               volume = chimeVolume2;
            } else {
               key = "config_middle_volume_type";
               volume = middleVolume;
            }

            chimeVolume = applyVolume(key, context, false, volume, false);
            // A 0 from applyVolume falls back to the last saved level, or 50 if none was ever
            // saved.
            if (chimeVolume == 0) {
               prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
               chimeVolume = prefs.getInt("saved_volume", 50);
            }

            // Convert to 12-hour form: 0 becomes 12, 15 becomes 3, and 12 stays 12.
            int hour = chimeHour == 0 ? 12 : chimeHour;
            final int hour12 = hour > 12 ? hour - 12 : hour;

            if (chimeToast || chimeAlarmMode == 3 && !isMusicStopped(context) || chimeDisplayMode == 3 && !isSilentModeOn(context)) {
               String chimeValue = formatTime(context, chimeHour, chimeMinute, true);
               Toast.makeText(this.getApplicationContext(), chimeValue, 0).show();
            }

            if (!morningSilenced && chimeMinute != 0) {
               playChime(context, 6, 0);
               vibrateForEvent(appContext, 6, 0);
               // Interval speech needs every one of these: no call (unless phoneCallChimeMode is
               // 2), silent mode or chimeDisplayMode 2, a positive middle volume, music stopped or
               // chimeAlarmMode 2, and a chimeReady sound selected.
               if (!(phoneCallActive && phoneCallChimeMode != 2 || !isSilentModeOn(context) && chimeDisplayMode != 2
                     || middleVolume <= 0 || chimeAlarmMode != 2 && !isMusicStopped(context) || chimeReady <= 0)) {
                  if (middleVolume > 0) {
                     if (chimeReady == 1) {
                        loadAlertSound(context, 7, 0, 2);
                     } else if (chimeReady == 2) {
                        loadAlertSound(context, 7, 1, 2);
                     } else if (chimeReady == 3) {
                        loadAlertSound(context, 7, 2, 2);
                     } else if (chimeReady == 4) {
                        loadAlertSound(context, 7, 3, 2);
                     }
                  }

                  // The delay gives the lead-in sound time to finish before speech. Type 3 waits
                  // 2000 ms, others 1500 ms, plus 500 ms when no TextToSpeech exists yet, e.g.
                  // 2500 ms for type 3 without tts.
                  int delay;
                  if (chimeReady == 3) {
                     delay = 2000;
                  } else {
                     delay = 1500;
                  }

                  if (tts == null) {
                     delay += 500;
                  }

                  try {
                     (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           PClockService.this.scheduleChimeRamp(context, chimeNextInterval, chimeIntervals);
                        }
                     }, (long)delay);
                     // The ramp now runs from the handler only. The direct call below is reached
                     // only when posting fails or speech is not allowed.
                     return true;
                  } catch (Exception e) {
                  }
               }

               this.scheduleChimeRamp(context, chimeNextInterval, chimeIntervals);
            } else {
               if ((chimeHour2 || chimeSimple || chimeChange) && shouldChime(context) && chimeVolume2 > 0
                     && (chimeAlarmMode == 2 || isMusicStopped(context))) {
                  // Makes sure the strikes run exactly once, either delayed after the vibrate
                  // sound or immediately when no delay was posted.
                  boolean posted = false;
                  if (chimeVibrateType > 0) {
                     if (chimeVibrateType == 1) {
                        loadAlertSound(context, 7, 0, 1);
                     } else if (chimeVibrateType == 2) {
                        loadAlertSound(context, 7, 1, 1);
                     } else if (chimeVibrateType == 3) {
                        loadAlertSound(context, 7, 2, 1);
                     } else if (chimeVibrateType == 4) {
                        loadAlertSound(context, 7, 3, 1);
                     }

                     int delay;
                     if (chimeVibrateType == 3) {
                        delay = 2000;
                     } else {
                        delay = 1500;
                     }

                     if (tts == null) {
                        delay += 500;
                     }

                     try {
                        (new Handler()).postDelayed(new Runnable() {
                           @Override
                           public void run() {
                              if (chimeHour2) {
                                 PClockService.this.playHourStrikes(context, hour12, chimeHour);
                              } else if (chimeSimple) {
                                 PClockService.playSimpleStrikes(context, hour12);
                              } else if (chimeChange) {
                                 PClockService.playHourMelody(context, chimeHour);
                              }
                           }
                        }, (long)delay);
                        posted = true;
                     } catch (Exception e) {
                     }
                  }

                  if (!posted) {
                     if (chimeHour2) {
                        this.playHourStrikes(context, hour12, chimeHour);
                     } else if (chimeSimple) {
                        playSimpleStrikes(context, hour12);
                     } else if (chimeChange) {
                        playHourMelody(context, chimeHour);
                     }
                  }
               }

               // Style 0 plays nothing on the hour. It only records the 12-hour value and
               // reschedules.
               if (chimeChangeStop && shouldChime(context) && chimeVolume2 > 0
                     && (chimeAlarmMode == 2 || isMusicStopped(context))) {
                  boolean posted = false;
                  if (chimeVibrateType > 0) {
                     if (chimeVibrateType == 1) {
                        loadAlertSound(context, 7, 0, 1);
                     } else if (chimeVibrateType == 2) {
                        loadAlertSound(context, 7, 1, 1);
                     } else if (chimeVibrateType == 3) {
                        loadAlertSound(context, 7, 2, 1);
                     } else if (chimeVibrateType == 4) {
                        loadAlertSound(context, 7, 3, 1);
                     }

                     int delay;
                     if (chimeVibrateType == 3) {
                        delay = 2000;
                     } else {
                        delay = 1500;
                     }

                     if (tts == null) {
                        delay += 500;
                     }

                     try {
                        (new Handler()).postDelayed(new Runnable() {
                           @Override
                           public void run() {
                              PClockService.lastChimeType = hour12;
                              PClockService.scheduleNext(context);
                           }
                        }, (long)delay);
                        posted = true;
                     } catch (Exception e) {
                     }
                  }

                  if (!posted) {
                     lastChimeType = hour12;
                     scheduleNext(context);
                  }
               }

               playChime(context, 5, 0);
               if (chimeAlarmMode >= 1 || isMusicStopped(context)) {
                  if (!headsetPlugged || headsetVibrateMode == 2) {
                     vibrateForEvent(appContext, 5, 0);
                  }
               }

               if (chimeVolume2 > 0 && (chimeAlarmMode == 2 || isMusicStopped(context))) {
                  // Screen modes: 2 always shows, 1 only on external power, 3 only with the screen
                  // on, 4 only with it off. Returning here skips the rescheduling and volume
                  // restore below.
                  if (chimeScreenMode == 2 || chimeScreenMode == 1 && isPowerConnected(context)
                        || chimeScreenMode == 3 && isScreenOn(context) || chimeScreenMode == 4 && !isScreenOn(context)) {
                     launchAlarmScreen(context, 5, 0);
                     return true;
                  }
               }

               // The raised volume is restored after 10 s, or at once if no Handler can be created
               // on this thread.
               scheduleNext(context);
               try {
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        PClockService.restoreVolume(context);
                     }
                  }, 10000L);
                  return true;
               } catch (Exception e) {
               }

               restoreVolume(context);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Mirror of onChargingStarted for unplugging. batteryFullRepeat is zeroed, and the volume
    * restore waits 10 s instead of 15.
    */
   void onChargingStopped(final Context context) {
      batteryFullRepeat = 0;
      SharedPreferences.Editor editor = prefs.edit();
      if (prefs.getBoolean("charging_say", false)) {
         editor.putBoolean("charging_say", false);
         editor.commit();
      }

      if (!prefs.getBoolean("discharging_say", false)) {
         editor.putBoolean("discharging_say", true);
         editor.commit();

         try {
            if (prefs.getBoolean("key_table_clock_auto_end", false)) {
               PClockActivityTableClockActivity.closeTableClock();
            }
         } catch (Exception e) {
         }

         if (prefs.getBoolean("config_battery_say", false)) {
            if (batteryVolumeSaved == -1) {
               batteryVolumeSaved = applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
            } else {
               applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
            }

            this.speakBatteryStatus(false, false);

            try {
               (new Handler()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     TextToSpeech speaker = PClockService.tts;
                     if (speaker == null || !speaker.isSpeaking()) {
                        PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.batteryVolumeSaved, false);
                        PClockService.batteryVolumeSaved = -1;
                     }
                  }
               }, 10000L);
            } catch (Exception e) {
               TextToSpeech speaker = PClockService.tts;
               if (speaker == null || !speaker.isSpeaking()) {
                  applyVolume("config_battery_volume_type", context, false, batteryVolumeSaved, false);
                  batteryVolumeSaved = -1;
               }
            }
         }
      }
   }

   /**
    * Builds the battery message from the prefix, phrase and suffix, shows it as a toast if
    * configured, and speaks it when the sound rules allow. Any exception is dropped.
    */
   public void speakBatteryStatus(boolean showToast, boolean force) {
      Calendar now = Calendar.getInstance();
      int hour = now.get(11);
      // force bypasses only the hour schedule. An active call still suppresses the announcement
      // below.
      if ((isWeekend(now) && !batteryWeekendHours.isHourSet(hour) || !isWeekend(now) && !batteryWeekdayHours.isHourSet(hour)) && !force) {
         return;
      }

      if (phoneCallActive) {
         return;
      }

      try {
         String prefix = batteryPrefixText(this, prefs, 7);
         String suffix = batterySuffixText(this, prefs, 7);
         String separator = SpeechText.getSeparator(this.getApplicationContext());
         String message = prefix + separator + SpeechText.getPhrase() + separator + suffix;
         if (message.length() > 0) {
            if (showToast || prefs.getBoolean("config_battery_toast", true)) {
               Toast.makeText(this.getApplicationContext(), message, 1).show();
            }

            // This reduces to: speak with a headset plugged in, otherwise only in silent mode
            // unless batterySilentOnly is off.
            if (!headsetPlugged && (isSilentModeOn(this) || !batterySilentOnly) || headsetPlugged) {
               this.speakMessage(message, 3);
            }
         }
      } catch (Exception e) {
      }
   }

   public boolean announceMorning(final Context context, Calendar currentTime, int nowHour, int nowMinute) {
      boolean dayAllowed = !(morningHolidayOff && isHoliday(currentTime));
      if (morningForced || morningDaySchedule.isDueToday() && dayAllowed) {
         Calendar weekendTime = holidayTime;
         // With customSchedule on, the per-day times in weekdayTimes replace the weekend and
         // weekday pair. customAlarmTime is checked either way.
         boolean weekendMatch = !customSchedule && isWeekend(currentTime) && weekendTime != null
               && weekendTime.get(11) == nowHour && weekendTime.get(12) == nowMinute;

         Calendar weekdayTime = alarmCalendar;
         boolean weekdayMatch = !customSchedule && !isWeekend(currentTime) && weekdayTime != null
               && weekdayTime.get(11) == nowHour && weekdayTime.get(12) == nowMinute;

         // day of the week with Monday as 0
         int dayIndex = (currentTime.get(7) + 7 - 2) % 7;
         Calendar dayTime = weekdayTimes[dayIndex];
         boolean dayMatch = customSchedule && dayTime != null
               && dayTime.get(11) == nowHour && dayTime.get(12) == nowMinute;

         Calendar customTime = customAlarmTime;
         boolean customMatch = customTime != null && customTime.get(11) == nowHour && customTime.get(12) == nowMinute;

         boolean forced = morningForced;
         // morningBusy stops a second trigger while set. This method only ever sets it to true.
         if ((forced || weekendMatch || weekdayMatch || dayMatch || customMatch) && !morningBusy) {
            morningBusy = true;
            // Only a match on customAlarmTime alone counts as a repeat. Any forced, weekend,
            // weekday or per-day match resets both counters.
            if (!forced && !weekendMatch && !weekdayMatch && !dayMatch) {
               if (customMatch) {
                  ++repeatCount;
                  ++repeatCountSinceReset;
               }
            } else {
               repeatCount = 0;
               repeatCountSinceReset = 0;
            }

            morningVolume = applyVolume("config_morning_volume_type", context, true, morningRampTarget, false);
            int morningVolumeType = RingtonePicker.getStreamType(prefs, "config_morning_volume_type");
            // This simplifies to dailyVolumeEnabled, an alarm-like stream type, or a positive ramp
            // target.
            if (dailyVolumeEnabled || RingtonePicker.isAlarmLikeType(morningVolumeType)
                  || morningRampTarget > 0 && !RingtonePicker.isAlarmLikeType(morningVolumeType)) {
               String[] loadChimeScheduleRaw = context.getResources().getStringArray(R.array.str_schedule_repeat_options_times);
               // The preference is an index into the repeat-times array. An index past its end
               // gives chimeStage -1, and non-numeric text throws NumberFormatException here.
               int loadChimeRepeatIndex = Integer.parseInt(prefs.getString("config_morning_repeat", "0"));
               if (loadChimeRepeatIndex < loadChimeScheduleRaw.length) {
                  chimeStage = Integer.parseInt(loadChimeScheduleRaw[loadChimeRepeatIndex]);
               } else {
                  chimeStage = -1;
               }

               if (!phoneCallActive) {
                  if (prefs.getBoolean("config_morning_type", false)) {
                     this.startMorningSpeech(context);
                  } else {
                     this.startMorningChime(context);
                  }
               }

               if (dailyVolumeEnabled) {
                  scheduleNext(context);
               }
            }

            playChime(context, 1, 0);
            if (!phoneCallActive) {
               vibrateForEvent(appContext, 1, 0);
            }

            // The alarm screen is launched on every match, even during a call, where speech and
            // vibration are skipped.
            launchAlarmScreen(context, 1, 0);
            return true;
         }
      }

      return false;
   }

   public void speakBatteryLevel(boolean full) {
      Calendar now = Calendar.getInstance();
      int hour = now.get(11);
      if (phoneCallActive) {
         return;
      }

      // The call check comes before the schedule check. Speech and toast are delayed 5 s, and if
      // posting fails the message is spoken at once without a toast.
      SharedPreferences preferences;
      String defaultText;
      String key;
      if (full) {
         preferences = prefs;
         defaultText = this.getString(R.string.str_tts_battery_full_text);
         key = "config_battery_full_text";
      } else {
         preferences = prefs;
         defaultText = this.getString(R.string.str_tts_battery_low_text);
         key = "config_battery_low_text";
      }

      final String message = preferences.getString(key, defaultText);
      if (isWeekend(now) && !batteryWeekendHours.isHourSet(hour) || !isWeekend(now) && !batteryWeekdayHours.isHourSet(hour)) {
         return;
      }

      try {
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  Toast.makeText(PClockService.this.getApplicationContext(), message, 1).show();
               } catch (Exception e) {
               }

               PClockService.this.speakMessage(message, 3);
            }
         }, 5000L);
      } catch (Exception e) {
         try {
            this.speakMessage(message, 3);
         } catch (Exception e2) {
         }
      }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      appContext = this;
      if (Build.VERSION.SDK_INT >= 26) {
         // On API 26 and later, the service must call startForeground with a notification. 13 is
         // its notification id.
         this.startForeground(13, new androidx.core.app.i_2(this, PClockApplication.channelId)
               .i(this.getString(R.string.str_app_name))
               .o(R.drawable.noti).a());
      }

      prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
      prefs.registerOnSharedPreferenceChangeListener(this);
      PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
      // -1 matches no real hour or minute.
      lastHour = -1;
      lastMinute2 = -1;
      this.initSettings(this);

      try {
         ((TelephonyManager)this.getSystemService("phone")).listen(phoneStateListener, 32);
      } catch (Exception e) {
      }

      if (prefs.getBoolean("config_tts_shake", false)) {
         this.initTts();
      } else {
         this.releaseSensors();
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The shared static field is nulled after shutdown, so later readers see no engine rather
      // than a shut-down one.
      TextToSpeech speaker = tts;
      if (speaker != null) {
         speaker.stop();
         tts.shutdown();
         tts = null;
      }

      try {
         prefs.unregisterOnSharedPreferenceChangeListener(this);
         this.releaseSensors();
      } catch (Exception e) {
      }

      // Runs after teardown, so scheduling still happens when the service is stopped.
      scheduleNext(this);
      WakeLockManager.releaseWakeLock(this);
   }
}
