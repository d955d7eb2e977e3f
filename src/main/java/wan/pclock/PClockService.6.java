package wan.pclock;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import androidx.core.app.NotificationCompat;
import java.util.Calendar;

public class PClockService extends Service implements
        SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener,
        TextToSpeech.OnInitListener {
    static int chimeRepeat = 1;
    static int chimeStep;
    static boolean firstStart = true;
    public static boolean intervalEnabled;
    public static int chimeMode;
    public static int middleSoundIndex;
    public static String chimeSound;
    public static PendingIntent alarmIntent;
    public static AlarmManager alarmManager;
    public static Calendar nextAlarmTime;
    public static int batteryIntervalSetting;
    public static Calendar endCalendar;
    public static int batteryIntervalTime;
    public static int nextAlarmIndex;
    public static int endMin;
    static String statusText;
    static String statusTitle;
    public static int chimeVolume;
    public static int batteryStatus;
    public static int batteryPlugged;
    static int alertLevel;
    static int lastBatteryPercent;
    static boolean audioFocusHeld;
    static boolean screenOn;
    static boolean headsetPlugged;
    public static Vibrator vibrator;
    static boolean ttsEnabled = true;
    static boolean soundEnabled = true;
    static int batteryPercent;
    static boolean chimeEnabled = true;
    static boolean middleEnabled;
    static boolean chimeBusy;
    public static Intent alarmIntent2;
    static boolean alertMode;
    static SharedPreferences prefs;
    static int shakeCount;
    static int shakeThreshold;
    static int shakeMode = 1;
    /**
     * Indices 0 to 10 are valid for both middle key arrays.
     */
    static String[] middleMinuteKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2",
            "config_middle_min3", "config_middle_min4", "config_middle_min5", "config_middle_min6",
            "config_middle_min7", "config_middle_min8", "config_middle_min9", "config_middle_min10"};
    static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2",
            "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6",
            "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
    static String[] chimeTodKeys = {"chime_tod_mon", "chime_tod_tue", "chime_tod_wed", "chime_tod_thu",
            "chime_tod_fri", "chime_tod_sat", "chime_tod_sun"};
    // hour bit masks: bits 8..23 set
    static int daytimeHours = 16776960;
    // hour bit masks: all 24 bits set
    static int allHours = 16777215;
    public static int alarmHour = -1;
    public static int alarmMinute = -1;
    public static boolean dailyVolumeEnabled = false;
    public static int morningVolume = 0;
    public static boolean morningRampEnabled = false;
    public static int morningRampStep = 0;
    public static boolean scheduleVolumeEnabled = false;
    public static int scheduleVolume = 0;
    public static boolean scheduleRampEnabled = false;
    public static int scheduleRampStep = 0;
    public static int alarmVolume = 50;
    public static int ttsVolume = 50;
    public static int middleChimeVolume = 50;
    public static int voiceStreamAction = 0;
    public static boolean ttsVibrate = false;
    public static boolean middleVibrate = false;
    public static boolean batteryVibrate = false;
    public static int chimeHourMode = 0;
    public static int alarmSnoozeCount = 0;
    public static int alarmSnoozeMinutes = 0;
    public static int alarmSnoozeLimit = 0;
    public static int musicMode = 2;
    public static int vibrateMode = 1;
    public static int callMode = 1;
    public static int batteryVolume = 50;
    public static boolean batteryManner = true;
    public static boolean chimeDisabled = false;
    public static boolean chimeOverride = false;
    public static boolean scheduleManner = true;
    public static boolean showStatusNotification = true;
    public static int scheduleCallMode = 1;
    public static int alarmPatternIndex = 7;
    public static int ttsPatternIndex = 6;
    public static int middlePatternIndex = 5;
    public static int schedulePatternIndex = 11;
    public static int batteryPatternIndex = 2;
    public static MediaPlayer mediaPlayer = null;
    public static Calendar alertTime = null;
    public static DaySchedule chimeDaySchedule = new DaySchedule("chime_dow", PClockService.defaultChimeDays);
    /**
     * Indexed by the Monday-based day index used in nextChimeAlarm. All 7 entries must be set
     * before it runs.
     */
    public static HourSchedule[] chimeTodSettings = new HourSchedule[7];
    public static HourSchedule ttsTodWeekdays = new HourSchedule("tts_tod_weekdays", PClockService.allHours);
    public static HourSchedule ttsTodWeekend = new HourSchedule("tts_tod_weekend", PClockService.weekendHours);
    public static HourSchedule batteryTodWeekdays = new HourSchedule("battery_tod_weekdays", PClockService.allHours);
    public static HourSchedule batteryTodWeekend = new HourSchedule("battery_tod_weekend", PClockService.weekendHours);
    static AlarmStore alarmStore = null;
    public static Context appContext = null;
    static boolean chimePlaying = false;
    static boolean morningForced = false;
    static int vibrateLevel = 0;
    private static AudioManager audioManager = null;
    public static boolean phoneCallActive = false;
    static boolean voiceStreamMode = false;
    private long lastSensorTime;
    private float lastAcceleration;

    /**
     * Sets the stream chosen by the key's volume type to a percent, or only reads it. Returns that
     * stream's level as a percent from before any change, or -1 when no AudioManager is available
     * on the read path.
     */
    public static int applyVolume(String key, Context context, boolean force, int volume, boolean playSound) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService("audio");
        }
        int volumeType = RingtonePicker.readVolumeType(prefs, key);
        AudioManager manager;
        // Streams of this volume type are only recorded, never changed.
        if (RingtonePicker.usesCurrentVolume(volumeType)) {
            RingtonePicker.recordStream(key, RingtonePicker.toStreamType(volumeType));
            manager = audioManager;
        } else {
            // By operator precedence this is force || !middleEnabled || (!dailyVolumeEnabled &&
            // alarmVolume == 0). In every other case the stream is only read below.
            if (force || !middleEnabled || !dailyVolumeEnabled && alarmVolume == 0) {
                int previousPercent = 50;
                if (context != null) {
                    // An out-of-range percent falls back to 50.
                    if (volume < 0 || volume > 100) {
                        volume = 50;
                    }
                    if (audioManager == null) {
                        audioManager = (AudioManager) context.getSystemService("audio");
                    }
                    if (audioManager != null) {
                        // 4 is AudioManager.FLAG_PLAY_SOUND. It is cleared below when playSound is
                        // false.
                        int flags = 4;
                        // Under voiceStreamMode, a request for stream type 4 (STREAM_ALARM) is
                        // applied to stream 0 (STREAM_VOICE_CALL) instead.
                        if (voiceStreamMode && RingtonePicker.toStreamType(volumeType) == 4) {
                            // the voice call stream is set to 70% of the requested level
                            int streamVolume = audioManager.getStreamVolume(0);
                            int streamMaxVolume = audioManager.getStreamMaxVolume(0);
                            previousPercent = (int) ((float) streamVolume / streamMaxVolume * 100.0F);
                            // The voice call stream gets 70% of the rounded level. With a maximum
                            // of 5 and volume 50: (2.5 + 0.5) * 0.7 = 2.1, so 2.
                            int newVolume = (int) ((streamMaxVolume * volume * 0.01 + 0.5) * 0.7);
                            if (volume > 0 && newVolume == 0) {
                                newVolume = 1;
                            }
                            if (!playSound) {
                                flags = 0;
                            }
                            try {
                                // The stream is changed only while isAudible holds, and a failed
                                // set is ignored. The old percent is returned either way.
                                if (isAudible(context)) {
                                    audioManager.setStreamVolume(0, newVolume, flags);
                                }
                            } catch (Exception unused) {
                            }
                        } else {
                            int streamVolume = audioManager.getStreamVolume(RingtonePicker.toStreamType(volumeType));
                            int streamMaxVolume = audioManager.getStreamMaxVolume(RingtonePicker.toStreamType(volumeType));
                            // This is the level before the change, as a percent. For example, 7 of
                            // 15 gives 46.
                            previousPercent = (int) ((float) streamVolume / streamMaxVolume * 100.0F);
                            // This truncates. With a maximum of 15 and volume 50 it gives 7.
                            int newVolume = (int) (streamMaxVolume * volume * 0.01);
                            // A nonzero request never rounds down to silence.
                            if (volume > 0 && newVolume == 0) {
                                newVolume = 1;
                            }
                            if (!playSound) {
                                flags = 0;
                            }
                            try {
                                if (isAudible(context)) {
                                    audioManager.setStreamVolume(RingtonePicker.toStreamType(volumeType), newVolume, flags);
                                }
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
                return previousPercent;
            }
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService("audio");
            }
            manager = audioManager;
            if (manager == null) {
                return -1;
            }
        }
        return (int) ((float) manager.getStreamVolume(RingtonePicker.toStreamType(volumeType))
                / audioManager.getStreamMaxVolume(RingtonePicker.toStreamType(volumeType)) * 100.0F);
    }

    public static void scheduleAlarm(Context context, int hour, int minute, int second) {
        // Without exact-alarm permission this returns before anything is cancelled or rescheduled.
        if (!ClockUtils.canScheduleExactAlarm(context)) {
            return;
        }
        Calendar currentTime = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();
        if (hour == -1) {
            hour = currentTime.get(11);
        }
        if (minute == -1) {
            minute = currentTime.get(12);
        } else if (minute == -2) {
            minute = currentTime.get(12) + 1;
        }
        // -1: now, -2: one second later, -3: three seconds later, below -3: that many seconds later
        if (second == -1) {
            second = currentTime.get(13);
        } else if (second == -2) {
            second = currentTime.get(13) + 1;
        } else if (second == -3) {
            second = currentTime.get(13) + 3;
        } else if (second < -3) {
            // A negative value is an offset in seconds. For example, -10 with now at second 20
            // gives 30.
            second = currentTime.get(13) - second;
        }
        // Any second of 60 or more carries exactly one minute and resets to 0. For example, 40
        // plus 90 seconds gives the next minute at second 0, not second 10.
        if (second >= 60) {
            minute++;
            second = 0;
        }
        // Only 60 is checked, which is the most the single carries above can produce.
        if (minute == 60) {
            hour++;
            minute = 0;
        }
        if (hour == 24) {
            hour = 0;
        }
        // Exact midnight is turned into hour 24, which the lenient Calendar rolls to 00:00 of the
        // next day. resetAlarmTime's 0:00 fallback therefore means the coming midnight, not the
        // one already past.
        if (hour == 0 && minute == 0 && second == 0) {
            hour = 24;
        }
        currentTime.set(11, hour);
        currentTime.set(12, minute);
        currentTime.set(13, second);
        currentTime.set(14, 0);
        // If the time is not strictly after now, it becomes the start of the next minute from
        // now's hour and minute, keeping the computed second. The alarm is never set in the past.
        if (!currentTime.after(alarmTime)) {
            currentTime.set(11, alarmTime.get(11));
            currentTime.set(12, alarmTime.get(12));
            currentTime.add(12, 1);
        }
        try {
            cancelAlarm();
            alarmManager = (AlarmManager) context
                    .getSystemService("alarm");
            alarmIntent2 = new Intent(context,
                    PClockAlarmBroadcastReceiver.class);
            // 134217728 is FLAG_UPDATE_CURRENT. 33554432 is FLAG_MUTABLE, which API 31+ requires a
            // mutability flag to accompany.
            if (Build.VERSION.SDK_INT >= 31)
                alarmIntent = PendingIntent.getBroadcast(
                        context, 0, alarmIntent2,
                        134217728 | 33554432);
            else
                alarmIntent = PendingIntent.getBroadcast(
                        context, 0, alarmIntent2,
                        134217728);
            // Type 0 is RTC_WAKEUP. setExactAndAllowWhileIdle also fires in Doze.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(0,
                        currentTime.getTimeInMillis(),
                        alarmIntent);
            } else {
                alarmManager.setExact(0,
                        currentTime.getTimeInMillis(),
                        alarmIntent);
            }
        } catch (Exception unused) {
            // If scheduling throws, the timing falls back to scheduleNext.
            scheduleNext(context);
        }
        // This needs appContext to be the running service instance.
        if (Build.VERSION.SDK_INT >= 26
                && appContext != null)
            ((PClockService) appContext)
                    .stopForeground(true);
        WakeLockManager
                .releaseWakeLock(context);
    }

    public static void scheduleNext(Context context) {
        try {
            // With no chime step or volume ramp pending, the next real alarm is scheduled.
            // Otherwise the service ticks again one second later.
            if (chimeStep <= 0
                    && (!middleEnabled || !dailyVolumeEnabled)
                    && (!alertMode || !scheduleVolumeEnabled)) {
                resetAlarmTime(context);
                // alarmHour and alarmMinute were just set by resetAlarmTime. A 0:00 result maps to
                // the coming midnight.
                scheduleAlarm(context, alarmHour, alarmMinute,
                        0);
                if (alertLevel > 0)
                    try {
                        // A Handler needs a Looper on the calling thread. If constructing one
                        // throws, the notification is shown at once instead of after 1 s.
                        new Handler()
                                .postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                showBatteryNotification(
                                                        context);
                                            }
                                        },
                                        1000L);
                    } catch (Exception unused) {
                        showBatteryNotification(context);
                    }
                if (chimeOverride || chimeDisabled)
                    try {
                        new Handler()
                                .postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                updateNotification(
                                                        appContext,
                                                        true);
                                            }
                                        },
                                        1000L);
                    } catch (Exception unused) {
                        updateNotification(appContext, true);
                    }
            } else {
                scheduleAlarm(context, -1, -1, -2);
            }
        } catch (Exception unused) {
            scheduleAlarm(context, -1, -1, -2);
        }
        // The widget is refreshed on every path, including failures.
        sendWidgetUpdate(context);
    }

    public static void rampVolumeStep(Context context) {
        // During a call the middle sound plays only with callMode 2.
        if (!phoneCallActive || callMode == 2)
            if (shouldChime(context))
                loadAlertSound(context, 6, middleSoundIndex, 1);
        chimeStep--;
        // When the countdown hits zero, chimeBusy, the middle volume, notification 5 and the
        // vibration are reset 10 s later.
        if (chimeStep == 0) {
            scheduleNext(context);
            try {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        chimeBusy = false;
                        applyVolume(
                                "config_middle_volume_type",
                                context, false,
                                chimeVolume,
                                false);
                        cancelNotification(5);
                        stopVibration();
                    }
                }, 10000L);
            } catch (Exception unused) {
                chimeBusy = false;
                applyVolume("config_middle_volume_type",
                        context, false,
                        chimeVolume, false);
                cancelNotification(5);
                stopVibration();
            }
        }
        // This runs on every call, so it runs twice on the call that reaches zero.
        scheduleNext(context);
    }

    public static void showBatteryNotification(Context context) {
        if (context == null)
            return;
        if (prefs.getBoolean("KILL_COMP",
                false))
            return;
        if (alertLevel <= 0)
            return;
        if (batteryPercent == 0)
            return;
        findNextAlarms(context);
        String notificationText = getAlarmSummary(
                context, nextAlarmTime,
                nextAlarmIndex, 0);
        String smallText = getAlarmSummary(context,
                endCalendar, endMin, 0);
        // With no upcoming event, the title and text fall back to the app name and the no-event
        // text.
        if (notificationText.equals(""))
        {
            notificationText = context.getString(
                    R.string.str_app_name);
            smallText = context.getString(
                    R.string.str_config_no_event);
        }
        // alertLevel must be 1 to 11 to index this array. Other values throw.
        String[] colorCodes = { "c_w", "o_w", "r_w", "c_r",
                "c_p", "c_g", "c_b", "o_p", "o_y",
                "o_c", "o_b" };
        // For example, alertLevel 3 and batteryPercent 7 give "bat_r_w_007".
        String graphicName = String.format(
                "bat_%s_%03d",
                colorCodes[alertLevel - 1],
                Integer.valueOf(batteryPercent));
        // getIdentifier returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier(
                graphicName, "drawable",
                context.getPackageName());
        Intent launchIntent = new Intent(context,
                PClockLite.class);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= 31)
            contentIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    134217728 | 33554432);
        else
            contentIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    134217728);
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new NotificationCompat.Builder(context,
                        PClockApplication.channelId)
                : new NotificationCompat.Builder(context);
        // setWhen(0) hides the time. Priority 2 is PRIORITY_MAX, and ongoing keeps it from being
        // swiped away.
        builder.setSmallIcon(resId).setWhen(0L).setAutoCancel(false)
                .setOngoing(true).setPriority(2)
                .setContentIntent(contentIntent)
                .setContentTitle(notificationText)
                .setContentText(smallText);
        // Id 10 replaces any earlier battery notification.
        notifyById(10, builder.build());
    }

    /**
     * Raises the morning volume by 10 points on the first call and every fifth call after it,
     * capped at 100. Starting from 30, it reaches 100 on call 31.
     */
    public static void morningVolumeStep(Context context) {
        if (morningRampStep % 5 == 0) {
            morningRampStep = 0;
            if (morningVolume < 100)
                morningVolume += 10;
            if (morningVolume > 100)
                morningVolume = 100;
            // force is true, so the volume is set whatever the middle and daily flags are.
            applyVolume(
                    "config_morning_volume_type",
                    context, true,
                    morningVolume, false);
        }
        morningRampStep++;
        scheduleNext(context);
    }

    /**
     * Returns true only when a non-empty message was passed to the speech engine.
     */
    public static boolean speakTime(Context context, int mode,
                                    int alarmType) {
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(11);
        ClockUtils.ignoreMessage(context,
                "TIME ="
                        + currentHour
                        + ":"
                        + now.get(12));
        // Mode 1 zeroes the minute so only the hour is spoken.
        if (mode == 1)
            now.set(12, 0);
        // Mode 5 speaks only in hours set in the weekend or weekday mask. It stays silent during a
        // call, and also while not audible if config_tts_manner is on.
        if (mode == 5)
            if (isWeekend(now) && !ttsTodWeekend
                    .isHourSet(currentHour)
                    || !isWeekend(now) && !ttsTodWeekdays
                            .isHourSet(currentHour))
                return false;
            else if (phoneCallActive)
                return false;
            else if (!isAudible(context)
                    && prefs.getBoolean(
                            "config_tts_manner", true))
                return false;
        String messageText = buildSpokenTime(
                context, mode, alarmType);
        if (messageText.length() > 0) {
            ((PClockService) appContext)
                    .speakMessage(messageText,
                            mode);
            return true;
        }
        return false;
    }

    public static void scheduleVolumeStep(Context context) {
        if (scheduleRampStep % 5 == 0) {
            scheduleRampStep = 0;
            if (scheduleVolume < 100)
                scheduleVolume += 10;
            if (scheduleVolume > 100)
                scheduleVolume = 100;
            // force is false here, so applyVolume may only read the stream.
            applyVolume(
                    "config_schedule_volume_type",
                    context, false,
                    scheduleVolume, false);
        }
        scheduleRampStep++;
        scheduleNext(context);
    }

    /**
     * Returns true if any ramp or chime step ran. Each step schedules its own next alarm, so more
     * than one may run per call.
     */
    public static boolean runPendingTasks(Context context) {
        boolean taskRan = false;
        if (dailyVolumeEnabled && morningRampEnabled) {
            taskRan = true;
            morningVolumeStep(context);
        }
        if (scheduleVolumeEnabled
                && scheduleRampEnabled) {
            taskRan = true;
            scheduleVolumeStep(context);
        }
        if (chimeStep > 0) {
            taskRan = true;
            rampVolumeStep(context);
        }
        return taskRan;
    }

    /**
     * vibrateLevel records the running pattern. A nonzero level blocks events 3, 5, 6 and 9
     * according to each case's bound. Event 1 is never blocked.
     */
    public static void vibrateForEvent(Context context,
                                       int eventType, int alarmIndex) {
        vibrator = (Vibrator) context
                .getSystemService("vibrator");
        switch (eventType) {
        case 1:
            // Event 1 vibrates when chimes are enabled, or when alarmVolume is 0 and daily volume
            // is off.
            if (!chimeEnabled && (alarmVolume != 0
                    || dailyVolumeEnabled))
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[alarmPatternIndex],
                        ChimePatterns.chimeFlags[alarmPatternIndex]);
            } catch (Exception unused) {
                // A repeat index of 0 loops the pattern until cancel, so this fallback keeps
                // vibrating.
                vibrator.vibrate(new long[] { 500,
                    1000, 300,
                    1000 }, 0);
            }
            vibrateLevel = 1;
            break;
        case 3:
            // Event 3 vibrates when any of these holds: the entry is set to vibrate, its volume is
            // 0, the ringer vibrates under scheduleManner, or a call is active with
            // scheduleCallMode 1.
            if (!alarmStore.isVibrate(alarmIndex)
                    && alarmStore.getVolume(
                            alarmIndex) != 0
                    && (!isRingerVibrate(context)
                            || !scheduleManner)
                    && (!phoneCallActive
                            || scheduleCallMode != 1))
                break;
            // Only levels 1 and 2 block event 3, so a running level 3 is restarted.
            if (vibrateLevel != 0
                    && vibrateLevel < 3)
                break;
            try {
                vibrator.vibrate(ChimePatterns.chimeDurations[schedulePatternIndex], ChimePatterns.chimeFlags[schedulePatternIndex]);
            } catch (Exception unused) {
                vibrator.vibrate(
                        new long[] { 300,
                            1000,
                            200,
                            500,
                            300,
                            1000,
                            200,
                            500,
                            300,
                            1000,
                            200,
                            500 },
                        0);
            }
            vibrateLevel = 3;
            break;
        case 9:
            if (!batteryVibrate
                    && batteryVolume != 0
                    && (!isRingerVibrate(context)
                            || !batteryManner))
                break;
            // Level 9 is also blocked by levels 5 and 6, while those events are not blocked by 9.
            if (vibrateLevel != 0
                    && vibrateLevel <= 9)
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[batteryPatternIndex],
                        ChimePatterns.chimeFlags[batteryPatternIndex]);
            } catch (Exception unused) {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(
                        new long[] { 100,
                            400,
                            100,
                            400,
                            100,
                            400,
                            100,
                            400 },
                        -1);
            }
            vibrateLevel = 9;
            break;
        case 5:
            // Event 5 vibrates when any one clause of this conjunction fails.
            if (!ttsVibrate
                    && ttsVolume != 0
                    && (!phoneCallActive
                            || callMode != 1)
                    && (!isRingerVibrate(context)
                            || vibrateMode != 1)
                    && (musicMode != 1
                            || isMusicStopped(context)
                            || !isAudible(context)
                            && (isAudible(context)
                                    || vibrateMode < 1))
                    && (!voiceStreamMode
                            || voiceStreamAction != 2))
                break;
            if (vibrateLevel != 0
                    && vibrateLevel <= 5)
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[ttsPatternIndex],
                        ChimePatterns.chimeFlags[ttsPatternIndex]);
            } catch (Exception unused) {
                vibrator.vibrate(
                        new long[] { 100,
                            800,
                            100,
                            800,
                            100,
                            800 },
                        -1);
            }
            vibrateLevel = 5;
            break;
        case 6:
            if (!middleVibrate
                    && middleChimeVolume != 0
                    && (!phoneCallActive
                            || callMode != 1)
                    && (!isRingerVibrate(context)
                            || vibrateMode != 1)
                    && (musicMode != 1
                            || isMusicStopped(context)
                            || !isAudible(context)
                            && (isAudible(context)
                                    || vibrateMode < 1))
                    && (!voiceStreamMode
                            || voiceStreamAction != 2))
                break;
            if (vibrateLevel != 0
                    && vibrateLevel <= 6)
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[middlePatternIndex],
                        ChimePatterns.chimeFlags[middlePatternIndex]);
            } catch (Exception unused) {
                vibrator.vibrate(
                        new long[] { 100,
                            400,
                            100,
                            400 },
                        -1);
            }
            vibrateLevel = 6;
            break;
        }
    }

    public static void playChime(Context context, int hour) {
        String soundUri = chimeSound;
        // In per-hour mode the sound is read from a key such as "chime_sound_each7" for hour 7.
        // The shared prefs field is reloaded first.
        if (chimeHourMode == 2) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(
                            context.getApplicationContext());
            soundUri = RingtonePicker
                    .resolveUnsetUri(context,
                            prefs.getString(
                                    "chime_sound_each"
                                            + hour,
                                    context.getString(
                                            R.string.str_config_unset)),
                            0);
        }
        playChimeSound(context, true, soundUri, 1);
    }

    public static void stopVibration() {
        if (vibrator != null) {
            // A looping level 1 or level 3 pattern keeps running while its middle or alert mode is
            // still on.
            if (middleEnabled
                    && vibrateLevel == 1
                    || alertMode
                            && vibrateLevel == 3)
                return;
            vibrator.cancel();
            vibrator = null;
            vibrateLevel = 0;
        }
    }

    public static void sendWidgetUpdate(Context context) {
        Intent widgetIntent = new Intent(context,
                PClockWidgetControl.class);
        widgetIntent.setAction(
                "wan.pclock.ACTION_UPDATE");
        context.sendBroadcast(widgetIntent);
    }

    public static void announceChime(Context context,
                                     int hour) {
        // hour is 1-based here, because hour - 1 is passed as the index.
        if (chimeMode == 1)
            loadAlertSound(context, 5, hour - 1, 1);
        else if (chimeMode == 2)
            loadAlertSound(context, 2, hour - 1, 1);
        else
            loadAlertSound(context, 1, hour - 1, 1);
    }

    /**
     * The next alarm is used only when it falls today. Any other case, or an out-of-range hour or
     * minute, gives 0:00.
     */
    public static void resetAlarmTime(Context context) {
        findNextAlarms(context);
        Calendar now = Calendar.getInstance();
        if (nextAlarmIndex != -1
                && now.get(5) == nextAlarmTime
                        .get(5)
                && now.get(2) == nextAlarmTime
                        .get(2)
                && now.get(1) == nextAlarmTime
                        .get(1)) {
            alarmHour = nextAlarmTime.get(11);
            alarmMinute = nextAlarmTime.get(12);
        } else {
            alarmHour = 0;
            alarmMinute = 0;
        }
        if (alarmHour < 0
                || alarmHour > 23
                || alarmMinute < 0
                || alarmMinute > 59) {
            alarmHour = 0;
            alarmMinute = 0;
        }
    }

    public static void cancelNotification(int id) {
        try {
            PClockApplication.notificationManager.cancel(id);
        } catch (Exception unused) {
        }
    }

    public static Calendar nextBatteryAlarm(int skipDays) {
        Calendar now = Calendar.getInstance();
        Calendar nextAlarm = Calendar.getInstance();
        // No battery alarm exists unless both interval settings are positive.
        if (batteryIntervalSetting <= 0
                || batteryIntervalTime <= 0)
            return null;
        nextAlarm.set(13, 0);
        nextAlarm.set(14, 0);
        // Both Calendars are taken moments apart, so they differ in day only across midnight.
        if (now.get(5) == nextAlarm.get(5)) {
            boolean isWeekend = isWeekend(now);
            int currentHour = now.get(11);
            if (isWeekend) {
                if (currentHour <= batteryTodWeekend
                        .hourAfter(skipDays)) {
                    nextAlarm.set(11, batteryTodWeekend
                            .hourAfter(skipDays));
                    nextAlarm.set(12, 0);
                    return nextAlarm;
                }
            } else if (currentHour <= batteryTodWeekdays
                    .hourAfter(skipDays)) {
                nextAlarm.set(11, batteryTodWeekdays
                        .hourAfter(skipDays));
                nextAlarm.set(12, 0);
                return nextAlarm;
            }
        }
        int hour;
        boolean isWeekend = isWeekend(nextAlarm);
        if (isWeekend)
            hour = batteryTodWeekend.firstHour();
        else
            hour = batteryTodWeekdays.firstHour();
        // A first hour of -1 yields no alarm.
        if (hour == -1)
            return null;
        nextAlarm.set(11, hour);
        nextAlarm.set(12, 0);
        nextAlarm.set(13, 0);
        nextAlarm.set(14, 0);
        return nextAlarm;
    }

    public static void updateAudioFocus(Context context) {
        // Focus is held while any chime, ramp, alert or stopwatch ticker is active, and released
        // otherwise.
        if (chimePlaying || morningForced || middleEnabled
                || alertMode || chimeBusy
                || PClockActivityStopwatch.ticker != null) {
            if (audioManager == null)
                audioManager = (AudioManager) context
                        .getSystemService("audio");
            try {
                // audioFocusHeld keeps focus from being requested or abandoned twice in a row.
                if (!audioFocusHeld) {
                    // Focus is requested for stream 0 with gain 3,
                    // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK.
                    audioManager
                            .requestAudioFocus(
                                    audioFocusListener,
                                    0,
                                    3);
                    audioFocusHeld = true;
                }
            } catch (Exception unused) {
            }
        } else {
            if (audioManager == null)
                audioManager = (AudioManager) context
                        .getSystemService("audio");
            try {
                if (audioFocusHeld) {
                    audioManager
                            .abandonAudioFocus(
                                    audioFocusListener);
                    audioFocusHeld = false;
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Returns null when intervals are off, no chime day is found, or that day's schedule gives a
     * first hour of -1.
     */
    public static Calendar nextChimeAlarm(int skipDays) {
        Calendar now = Calendar.getInstance();
        Calendar nextAlarm = Calendar
                .getInstance();
        if (intervalEnabled) {
            nextAlarm = chimeDaySchedule
                    .getNextDate(0);
            if (nextAlarm == null)
                return null;
            nextAlarm.set(13, 0);
            nextAlarm.set(14, 0);
            if (now.get(5) == nextAlarm
                    .get(5)) {
                // Calendar.DAY_OF_WEEK mapped to a Monday-based index
                int todIndex = (nextAlarm.get(7)
                        + 7 - 2) % 7;
                int currentHour = now.get(11);
                if (currentHour <= chimeTodSettings[todIndex]
                        .hourAfter(skipDays)) {
                    nextAlarm.set(11,
                            chimeTodSettings[todIndex]
                                    .hourAfter(skipDays));
                    nextAlarm.set(12, 0);
                    return nextAlarm;
                }
            }
            nextAlarm = chimeDaySchedule
                    .getNextDate(1);
            if (nextAlarm == null) {
                return null;
            } else {
                int todIndex = (nextAlarm.get(7)
                        + 7 - 2) % 7;
                int hour = chimeTodSettings[todIndex]
                        .firstHour();
                if (hour == -1)
                    return null;
                nextAlarm.set(11, hour);
                nextAlarm.set(12, 0);
                nextAlarm.set(13, 0);
                nextAlarm.set(14, 0);
                return nextAlarm;
            }
        }
        return null;
    }
}
