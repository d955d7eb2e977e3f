package wan.pclock;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import androidx.core.app.NotificationCompat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Settings live in static fields so that static helpers can read them without an instance.
 * loadPreferences refills them from the default SharedPreferences.
 */
public class PClockService extends Service
    implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener, TextToSpeech.OnInitListener {

    static int serviceMode = 1;
    static boolean chimeEnabled = true;
    static boolean defaultMorningEachDay;
    static boolean dayCount;
    static int dayCount2 = 7;
    public static boolean chimeEnabled2;
    static int defaultMin1;
    public static boolean intervalEnabled;
    static int chimeCount = 9;
    public static int chimeMode;
    static int defaultMin2;
    public static int chimeCuckoo;
    static int defaultMorningDow = 127;
    public static String chimeSound;
    public static PendingIntent alarmIntent;
    static int chimeDowMask = 127;
    public static AlarmManager alarmManager;
    public static int intervalIndex;
    public static Calendar nextAlarmTime;
    public static int batteryIntervalSetting;
    public static Calendar endCalendar;
    public static int batteryIntervalTime;
    public static int nextAlarmIndex;
    public static int endMin;
    public static String intervalSound;
    public static String[] intervalValues;
    public static int chimeReady;
    public static int middleReady;
    public static int scheduleReady;
    static String chimeTodTag;
    static String lastMessage;
    static String batteryAltSoundFile;
    public static boolean scheduleLoaded;
    static boolean alertActive;
    static int alertLevel;
    static int batteryState;
    static int batteryFullMode;
    static int batteryFullLevel;
    static int batteryFullLevel2;
    static boolean fullRepeatFlag;
    static int batteryFullRepeat;
    static boolean serviceFlag;
    public static Vibrator vibrator;
    static int batteryFullInterval;
    static boolean batteryRunning = true;
    static int batteryLowMode;
    static boolean batteryEnabled = true;
    static boolean chimeEnabled3 = true;
    static int batteryValue;
    public static boolean morningFeatureOn;
    public static boolean customSchedule;
    static SharedPreferences prefs;
    public static boolean morningHolidayOff;
    public static boolean quietEnabled;
    static int currentIndex;
    static String[] morningToggleKeys = {"toggle_morning_mon", "toggle_morning_tue", "toggle_morning_wed",
            "toggle_morning_thu", "toggle_morning_fri", "toggle_morning_sat", "toggle_morning_sun"};
    /**
     * These are HHMM values in Monday-first order, so 630 is 06:30 and 900 is 09:00.
     */
    static int[] morningDefaultTimes = {630, 700, 700, 700, 700, 900, 900};
    static boolean[] morningDefaultEnabled = {true, true, true, true, true, false, false};
    /**
     * There is one entry per middle slot, and only slot 5 is on by default.
     */
    static boolean[] defaultDayFlags = {false, false, false, false, false, true, false, false, false, false, false};
    /**
     * Entry i is 5 * (i + 1) minutes, giving 5 through 55.
     */
    static int[] minuteOptions = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    static String[] middleOnKeys = {"config_middle_on0", "config_middle_on1", "config_middle_on2", "config_middle_on3",
            "config_middle_on4", "config_middle_on5", "config_middle_on6", "config_middle_on7", "config_middle_on8",
            "config_middle_on9", "config_middle_on10"};
    static String[] middleMinKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2",
            "config_middle_min3", "config_middle_min4", "config_middle_min5", "config_middle_min6",
            "config_middle_min7", "config_middle_min8", "config_middle_min9", "config_middle_min10"};
    static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2",
            "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6",
            "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
    static String[] chimeTodKeys = {"chime_tod_mon", "chime_tod_tue", "chime_tod_wed", "chime_tod_thu",
            "chime_tod_fri", "chime_tod_sat", "chime_tod_sun"};
    static int byteLimit = 127;
    static int batteryLowColor = 16776960;
    static int batteryFullColor = 16777215;
    static int defaultTodWeekendColor = 16777215;
    static boolean defaultScheduleOn = true;
    public static boolean dailyVolumeEnabled = false;
    public static boolean scheduleAlarmFlag = false;
    public static int pendingBatteryVolume = 0;
    public static int morningRampTarget = 50;
    public static int chimeVolume2 = 50;
    public static int middleVolume = 50;
    public static boolean chimeToast = false;
    public static int batteryTtsMode = 0;
    public static boolean chimeDisabled = false;
    public static boolean chimeMuted = false;
    public static boolean batteryVibrate = false;
    public static int chimeRepeat = 0;
    public static int intervalType = 0;
    public static int middleType = 0;
    public static int chimeStream = 0;
    public static int batteryRepeat = 0;
    public static int middleRepeat = 0;
    public static int middleCount = 0;
    public static int batteryCount = 0;
    public static int amPmStyle = 0;
    public static int chimePopup = 1;
    public static int chimeMusicActive = 2;
    public static int chimeDisplayMode = 1;
    public static int chimeAlarmMode = 1;
    public static int batteryVibrateLevel = 50;
    public static int defaultSpeed = 50;
    public static boolean batteryManner = true;
    public static boolean backgroundSetting = false;
    public static boolean etcIcon = false;
    public static boolean dailyFlagSet = false;
    public static boolean scheduleManner = true;
    public static boolean chimeSoundEnabled = true;
    public static boolean alarmSpeakFlag = true;
    public static boolean shakeSpeakFlag = true;
    public static int chimeHourMode = 1;
    public static int chimeSoundIndex = 7;
    public static int chimeVibratePattern = 6;
    public static int chimeVibrateIndex = 5;
    public static int batteryChimeIndex = 11;
    public static int batteryVibratePattern = 2;
    public static String timeFormat = "HH:mm";
    public static boolean[] weekdayFlags = new boolean[7];
    public static Calendar alarmCalendar = null;
    public static Calendar holidayTime = null;
    public static Calendar[] weekdayTimes = new Calendar[7];
    /**
     * This reads defaultMorningDow while the class is being initialised, so that field must stay
     * declared above this line. Declared below it, the value passed here would still be 0.
     */
    public static Schedule morningDaySchedule = new Schedule("morning_dow", PClockService.defaultMorningDow);
    public static boolean[] middleEnabledSlots = new boolean[11];
    public static int[] middleSlotMinutes = new int[11];
    public static String[] middleSounds = new String[11];
    /**
     * Like the line above, this depends on byteLimit being declared earlier in the class. Moving
     * it below would pass 0 instead of 127.
     */
    public static Schedule chimeDaySchedule = new Schedule("chime_dow", PClockService.byteLimit);
    static AlarmStore alarmStore = null;
    static boolean fullRepeatSet = false;
    public static Context appContext = null;
    public static boolean phoneCallActive = false;
    static boolean holidayToday = false;
    private long lastUpdateTime;
    private float lastAccelX;
    private float accelY;
    private float accelZ;
    private float curY;
    private float curZ;
    public boolean sensorActive = false;

    public static boolean isHomeApp(Context context, String packageName) {
        List<ResolveInfo> homeApps;
        if (context != null) {
            // This lists the activities that answer the HOME intent. With a null context the
            // method returns false without querying.
            homeApps = context.getPackageManager().queryIntentActivities(
                new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"),
                PackageManager.MATCH_DEFAULT_ONLY);
            Iterator homeIterator = homeApps.iterator();
            while (true) {
                if (!homeIterator.hasNext()) {
                    return false;
                }
                // packageName must not be null whenever at least one home activity exists, since
                // equals is called on it.
                if (packageName.equals(((ResolveInfo) homeIterator.next()).activityInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateNotification(Context context, boolean b) {
        Intent intent = new Intent(context, PClockLite.class);
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 31 (Android 12) a PendingIntent must state its mutability, or creation throws
        // IllegalArgumentException.
        PendingIntent intent2 = PendingIntent.getActivity(context, 0, intent,
                sdkInt >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;

        // Any failure while building leaves notification null. The second block still runs.
        try {
            if (etcIcon || backgroundSetting) {
                // This runs before the summaries, which read nextAlarmTime, nextAlarmIndex,
                // endCalendar and endMin.
                findNextAlarms(context);
                String string2 = getAlarmSummary(context, nextAlarmTime, nextAlarmIndex, 0);
                String string3 = getAlarmSummary(context, endCalendar, endMin, 0);
                // An empty first summary falls back to the app name and the no-event text.
                if (string2.equals("")) {
                    string2 = context.getString(wan.pclock.R.string.str_app_name);
                    string3 = context.getString(wan.pclock.R.string.str_config_no_event);
                }
                NotificationCompat.Builder builder;
                if (etcIcon) {
                    builder = sdkInt >= 26
                            ? new NotificationCompat.Builder(context, PClockApplication.channelId).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(false).setOngoing(true)
                            .setContentIntent(intent2).setContentTitle(string2).setContentText(string3)
                            : new NotificationCompat.Builder(context).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(false).setOngoing(true)
                            .setContentIntent(intent2).setContentTitle(string2).setContentText(string3);
                    notification = builder.build();
                } else if (backgroundSetting) {
                    builder = sdkInt >= 26
                            ? new NotificationCompat.Builder(context, PClockApplication.channelId).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(true).setPriority(-2)
                            .setContentIntent(intent2).setContentTitle(string2).setContentText(string3)
                            : new NotificationCompat.Builder(context).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(true).setPriority(-2)
                            .setContentIntent(intent2).setContentTitle(string2).setContentText(string3);
                    notification = builder.build();
                }
            }
            // Id 13 is shared with the foreground notification, so turning off etcIcon also
            // removes whatever was shown under that id.
            if (!etcIcon) {
                PClockApplication.notificationManager.cancel(13);
            }
        } catch (Exception e) {
        }

        // Failures in the foreground calls are ignored, so a failed start leaves no foreground
        // notification and no error is reported.
        try {
            Context serviceContext = PClockService.appContext;
            if (serviceContext != null) {
                ((PClockService) serviceContext).stopForeground(true);
            }
            if (backgroundSetting) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // From API 26 the foreground notification is a minimal one built here, with
                    // only the app name as title. Before 26 it reuses the one built above, which
                    // is null if building failed.
                    Notification foregroundNotification = new NotificationCompat.Builder(appContext,
                            PClockApplication.channelId)
                            .setContentTitle(context.getString(wan.pclock.R.string.str_app_name))
                            .setSmallIcon(wan.pclock.R.drawable.noti)
                            .setContentIntent(intent2).build();
                    ((PClockService) appContext).startForeground(13, foregroundNotification);
                } else {
                    ((PClockService) appContext).startForeground(13, notification);
                }
            } else if (etcIcon) {
                // This uses the same id 13 as the foreground notification, so each mode replaces
                // the other in one slot.
                PClockApplication.notificationManager.notify(13, notification);
            }
        } catch (Exception e) {
        }

        // This records whether either notification mode is on after the update.
        dailyFlagSet = etcIcon || backgroundSetting;
    }

    public static boolean isMusicStopped(Context context) {
        return !((AudioManager) context.getSystemService(AUDIO_SERVICE)).isMusicActive();
    }

    static String formatTime(Context context, int hour, int minute, boolean b) {
        Calendar calendar = Calendar.getInstance();
        // This keeps today's date and the current seconds, and only hour and minute are replaced.
        calendar.set(11, hour);
        calendar.set(12, minute);

        return getTimeText(context, calendar, b ? 2 : 3);
    }

    public static boolean isRingerNormal(Context context) {
        // 2 is RINGER_MODE_NORMAL. In silent mode (0), both this check and isRingerVibrate return
        // false.
        return ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getRingerMode() == 2;
    }

    public static boolean isRingerVibrate(Context context) {
        return ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getRingerMode() == 1;
    }

    public static boolean hasTtsText(int mode) {
        // alarmStore stays null until loadPreferences has run, so calling this earlier throws
        // NullPointerException.
        return !alarmStore.getTtsText(mode).equals("");
    }

    public static void cancelAlarm() {
        if (alarmManager != null) {
            // The manager cancels the intent before the intent itself is cancelled and cleared.
            // Each half runs on its own, so a null manager still clears a pending intent, and a
            // second call does nothing.
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
        }
        if (alarmIntent != null) {
            alarmIntent.cancel();
            alarmIntent = null;
        }
    }

    public static boolean shouldChime(Context context) {
        // && binds tighter than ||, so this is two separate cases. When holidayToday is false, the
        // call rule and the ringer rule both apply. When it is true, a batteryTtsMode of 0 also
        // lifts the ringer rule, and any batteryTtsMode above 1 blocks the chime completely.
        return !holidayToday && (!phoneCallActive || chimeAlarmMode == 2) && (isRingerNormal(context) || chimeDisplayMode == 2) || holidayToday && (!phoneCallActive || chimeAlarmMode == 2) && (isRingerNormal(context) || chimeDisplayMode == 2 || batteryTtsMode == 0) && batteryTtsMode <= 1;
    }

    public static Bitmap rotateByExif(Bitmap bitmap2, Uri uri) {
        float f;
        int attributeInt = 0;
        try {
            // Any read failure leaves the orientation at 0, and the bitmap is then returned
            // unchanged.
            attributeInt = new ExifInterface(uri.getPath()).getAttributeInt("Orientation", 0);
        } catch (Exception var5) {
        }
        // Only the EXIF rotations 3 (180°), 6 (90°) and 8 (270°) are handled. Mirrored
        // orientations and unknown values return the same bitmap instance.
        if (attributeInt == 3) {
            f = 180.0f;
        } else if (attributeInt == 6) {
            f = 90.0f;
        } else if (attributeInt == 8) {
            f = 270.0f;
        } else {
            return bitmap2;
        }
        return rotateBitmap(bitmap2, f);
    }

    public static boolean isWeekend(Calendar calendar) {
        // Calendar.SUNDAY is 1 and SATURDAY is 7.
        int i = calendar.get(7);
        return i == 1 || i == 7;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap2, float f) {
        Matrix matrix = new Matrix();
        matrix.postRotate(f);
        // This always returns a new bitmap. For 90° or 270° the width and height come out swapped.
        return Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
    }

    public static void loadPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // holidayToday holds the headset state at load time, not a date check. shouldChime reads
        // it until the next load.
        holidayToday = isHeadsetConnected(context);
        morningFeatureOn = prefs.getBoolean("toggle_morning_on", chimeEnabled);

        // Days for the morning alarm are kept under a separate key when each day has its own time
        customSchedule = prefs.getBoolean("toggle_morning_each_day", defaultMorningEachDay);
        // Each mode has its own key, so switching toggle_morning_each_day swaps which stored mask
        // is used without losing either one.
        if (!customSchedule) {
            morningDaySchedule.mask = prefs.getInt("morning_dow", defaultMorningDow);
        } else {
            morningDaySchedule.mask = prefs.getInt("morning_dow_each_day", chimeDowMask);
        }
        alarmCalendar = Calendar.getInstance();
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. With no stored values
        // the time is 7:00 (dayCount2 = 7, defaultMin1 = 0), and holidayTime below defaults to
        // 9:00.
        alarmCalendar.set(11, prefs.getInt("hour-1", dayCount2));
        alarmCalendar.set(12, prefs.getInt("min-1", defaultMin1));
        alarmCalendar.set(13, 0);
        alarmCalendar.set(14, 0);
        holidayTime = Calendar.getInstance();
        holidayTime.set(11, prefs.getInt("hour-2", chimeCount));
        holidayTime.set(12, prefs.getInt("min-2", defaultMin2));
        holidayTime.set(13, 0);
        holidayTime.set(14, 0);
        // Index 0 here is Monday, matching morningToggleKeys. This differs from Calendar's
        // DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
        for (int i = 0; i < 7; i++) {
            weekdayTimes[i] = Calendar.getInstance();
            // Times are stored as HHMM integers. For example, 630 gives hour 630 / 100 = 6 and
            // minute 630 % 100 = 30.
            int time = prefs.getInt("each_time" + i, morningDefaultTimes[i]);
            weekdayTimes[i].set(11, time / 100);
            weekdayTimes[i].set(12, time % 100);
            weekdayTimes[i].set(13, 0);
            weekdayTimes[i].set(14, 0);
            weekdayFlags[i] = prefs.getBoolean(morningToggleKeys[i], morningDefaultEnabled[i]);
        }
        morningHolidayOff = prefs.getBoolean("toggle_morning_holiday_off", dayCount);
        quietEnabled = prefs.getBoolean("toggle_schedule_holiday_off", dayCount);
        dailyVolumeEnabled = prefs.getBoolean("config_morning_volume_up", false);
        scheduleAlarmFlag = prefs.getBoolean("config_schedule_volume_up", false);
        morningRampTarget = prefs.getInt("config_morning_volume", 50);
        chimeEnabled3 = prefs.getBoolean("config_morning_vibrate", true);
        batteryEnabled = prefs.getBoolean("config_morning_headset", true);
        chimeTodTag = prefs.getString("config_morning_sound", context.getString(wan.pclock.R.string.str_config_unset));
        batteryRunning = prefs.getBoolean("config_morning_snooze", true);
        String string = context.getString(wan.pclock.R.string.str_morning_vibrate_pattern_dialog_default_value);
        // List preferences are stored as strings. A non-numeric stored value makes parseInt throw
        // NumberFormatException and stops the load partway through.
        chimeSoundIndex = Integer.parseInt(prefs.getString("config_morning_vibrate_pattern", string));
        chimeEnabled2 = prefs.getBoolean("toggle_chime_on", true);
        intervalEnabled = prefs.getBoolean("toggle_middle_on", true);
        chimeToast = prefs.getBoolean("config_chime_toast", false);
        chimeVolume2 = prefs.getInt("config_chime_volume", 50);
        middleVolume = prefs.getInt("config_middle_volume", 50);
        chimeDisabled = prefs.getBoolean("config_chime_vibrate", false);
        chimeMuted = prefs.getBoolean("config_middle_vibrate", false);
        batteryVibrate = prefs.getBoolean("config_battery_vibrate", false);
        String string2 = context.getString(wan.pclock.R.string.str_chime_type_dialog_default_value);
        chimeRepeat = Integer.parseInt(prefs.getString("config_chime_type", string2));
        String string3 = context.getString(wan.pclock.R.string.str_interval_type_dialog_default_value);
        intervalType = Integer.parseInt(prefs.getString("config_interval_type", string3));
        String string4 = context.getString(wan.pclock.R.string.str_middle_type_dialog_default_value);
        middleType = Integer.parseInt(prefs.getString("config_middle_type", string4));
        String string5 = context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value);
        chimeStream = Integer.parseInt(prefs.getString("config_chime_tts_type", string5));
        String string6 = context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value);
        batteryRepeat = Integer.parseInt(prefs.getString("config_interval_tts_type", string6));
        String string7 = context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value);
        middleRepeat = Integer.parseInt(prefs.getString("config_middle_tts_type", string7));
        String string8 = context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value);
        middleCount = Integer.parseInt(prefs.getString("config_schedule_tts_type", string8));
        String string9 = context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value);
        batteryCount = Integer.parseInt(prefs.getString("config_morning_tts_type", string9));
        String string10 = context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value);
        amPmStyle = Integer.parseInt(prefs.getString("config_tts_time_type", string10));
        String string11 = context.getString(wan.pclock.R.string.str_config_chime_popup_default_value);
        chimePopup = Integer.parseInt(prefs.getString("config_chime_popup", string11));
        String string12 = context.getString(wan.pclock.R.string.str_config_chime_ringer_default_value);
        chimeDisplayMode = Integer.parseInt(prefs.getString("config_chime_ringer", string12));
        String string13 = context.getString(wan.pclock.R.string.str_config_chime_otherapp_default_value);
        chimeMusicActive = Integer.parseInt(prefs.getString("config_chime_music_active", string13));
        String string14 = context.getString(wan.pclock.R.string.str_config_chime_ringer_default_value);
        chimeAlarmMode = Integer.parseInt(prefs.getString("config_chime_during_call", string14));
        String string15 = context.getString(wan.pclock.R.string.str_config_chime_headset_default_value);
        batteryTtsMode = Integer.parseInt(prefs.getString("config_chime_headset_int", string15));
        chimeDaySchedule.mask = prefs.getInt("chime_dow", byteLimit);
        for (int i = 0; i < chimeTodKeys.length; i++) {
            // A new HourMask is built on each call, replacing the earlier one. The tts and battery
            // masks below are reused, and only their hourMask is updated.
            chimeTodSettings[i] = new HourMask(chimeTodKeys[i], batteryLowColor);
            chimeTodSettings[i].hourMask = prefs.getInt(chimeTodKeys[i], batteryLowColor);
        }
        ttsTodWeekdays.hourMask = prefs.getInt("tts_tod_weekdays", batteryFullColor);
        ttsTodWeekend.hourMask = prefs.getInt("tts_tod_weekend", defaultTodWeekendColor);
        batteryTodWeekdays.hourMask = prefs.getInt("battery_tod_weekdays", batteryFullColor);
        batteryTodWeekend.hourMask = prefs.getInt("battery_tod_weekend", defaultTodWeekendColor);
        String string16 = context.getString(wan.pclock.R.string.str_config_chime_voice_dialog_default_value);
        chimeMode = Integer.parseInt(prefs.getString("config_chime_voice", string16));
        // Voice modes above 2 are reset to 0. Negative values pass through unchanged.
        if (chimeMode > 2) {
            chimeMode = 0;
        }
        String string17 = context.getString(wan.pclock.R.string.str_config_chime_cuckoo_dialog_default_value);
        chimeCuckoo = Integer.parseInt(prefs.getString("config_chime_cuckoo", string17));
        String string18 = context.getString(wan.pclock.R.string.str_config_unset);
        chimeSound = prefs.getString("config_chime_sound", string18);

        String string19 = context.getString(wan.pclock.R.string.str_config_ready_sound_dialog_default_value);
        chimeReady = Integer.parseInt(prefs.getString("config_chime_ready", string19));
        middleReady = Integer.parseInt(prefs.getString("config_middle_ready", string19));
        scheduleReady = Integer.parseInt(prefs.getString("config_schedule_ready", string19));
        String string20 = context.getString(wan.pclock.R.string.str_chime_vibrate_pattern_dialog_default_value);
        chimeVibratePattern = Integer.parseInt(prefs.getString("config_chime_vibrate_pattern", string20));
        String string21 = context.getString(wan.pclock.R.string.str_middle_vibrate_pattern_dialog_default_value);
        chimeVibrateIndex = Integer.parseInt(prefs.getString("config_middle_vibrate_pattern", string21));
        String string22 = context.getString(wan.pclock.R.string.str_battery_vibrate_pattern_dialog_default_value);
        batteryVibratePattern = Integer.parseInt(prefs.getString("config_battery_vibrate_pattern", string22));
        // There are 11 slots, and every array involved has length 11. With defaults, slot i is set
        // to 5 * (i + 1) minutes, and only slot 5 (30 minutes) is enabled.
        for (int i = 0; i < 11; i++) {
            middleEnabledSlots[i] = prefs.getBoolean(middleOnKeys[i], defaultDayFlags[i]);
            middleSlotMinutes[i] = prefs.getInt(middleMinKeys[i], minuteOptions[i]);
            middleSounds[i] = prefs.getString("config_middle_sound" + i, context.getString(wan.pclock.R.string.str_config_unset));
        }
        String string23 = context.getString(wan.pclock.R.string.str_interval_time_dialog_default_value);
        intervalIndex = Integer.parseInt(prefs.getString("config_interval_setting", string23));
        intervalSound = prefs.getString("config_interval_sound", context.getString(wan.pclock.R.string.str_config_unset));
        intervalValues = context.getResources().getStringArray(wan.pclock.R.array.str_interval_setting_options_minutes);
        batteryIntervalSetting = Integer.parseInt(prefs.getString("config_battery_interval_setting", string23));
        String string24 = context.getString(wan.pclock.R.string.str_battery_interval_time_default_value);
        batteryIntervalTime = Integer.parseInt(prefs.getString("config_battery_interval_time", string24));
        scheduleLoaded = prefs.getBoolean("toggle_schedule_on", defaultScheduleOn);
        scheduleManner = prefs.getBoolean("config_schedule_manner", true);
        chimeSoundEnabled = prefs.getBoolean("config_schedule_headset", true);
        String string25 = context.getString(wan.pclock.R.string.str_schedule_vibrate_pattern_dialog_default_value);
        batteryChimeIndex = Integer.parseInt(prefs.getString("config_schedule_vibrate_pattern", string25));
        String string26 = context.getString(wan.pclock.R.string.str_config_chime_ringer_default_value);
        chimeHourMode = Integer.parseInt(prefs.getString("config_schedule_during_call", string26));
        // The store is created once and reused, but load() runs on every call so it picks up
        // current data.
        if (alarmStore == null) {
            alarmStore = new AlarmStore(context);
        }

        alarmStore.load();
        alertActive = prefs.getBoolean("config_noti_on", false);
        String string27 = context.getString(wan.pclock.R.string.str_battery_type_default_value);
        alertLevel = Integer.parseInt(prefs.getString("config_battery_type", string27));
        String string28 = context.getString(wan.pclock.R.string.str_battery_full_default_value);
        batteryFullMode = Integer.parseInt(prefs.getString("config_battery_full", string28));
        // This reads as "above 5, or above 2 outside a Korean locale". Modes 3 to 5 survive only
        // under that locale, and anything else out of range falls back to 1. Negative values are
        // not caught.
        if (batteryFullMode > 5 || batteryFullMode > 2 && !LocaleUtil.isKoreanLocale(context)) {
            batteryFullMode = 1;
        }
        // batteryFullRepeat is read from preferences only while fullRepeatSet is false. Even then,
        // the check below zeroes it unless fullRepeatFlag is set, so the stored value only
        // survives when that flag is true.
        if (!fullRepeatSet) {
            batteryFullRepeat = prefs.getInt("config_battery_full_repeat", 1);
        }
        batteryFullInterval = prefs.getInt("config_battery_full_interval", 10);
        // This keeps the level from the previous call before it is reloaded, so batteryFullLevel2
        // is 0 on the first call.
        batteryFullLevel2 = batteryFullLevel;
        batteryFullLevel = prefs.getInt("config_battery_full_level_int", 100);
        if (!fullRepeatFlag) {
            batteryFullRepeat = 0;
        }
        String string29 = context.getString(wan.pclock.R.string.str_battery_low_default_value);
        batteryLowMode = Integer.parseInt(prefs.getString("config_battery_low", string29));
        if (batteryLowMode > 5 || batteryLowMode > 2 && !LocaleUtil.isKoreanLocale(context)) {
            batteryLowMode = 1;
        }
        batteryLowLevels[0] = prefs.getInt("config_battery_low_level_int", 20);
        batteryLowLevels[1] = prefs.getInt("config_battery_low_level_int2", 15);
        batteryLowLevels[2] = prefs.getInt("config_battery_low_level_int3", 10);
        batteryVibrateLevel = prefs.getInt("config_battery_volume", 50);
        batteryManner = prefs.getBoolean("config_battery_manner", true);
        alarmSpeakFlag = prefs.getBoolean("config_battery_headset", true);
        etcIcon = prefs.getBoolean("config_etc_icon", false);
        backgroundSetting = prefs.getBoolean("key_background_setting", false);
        lastMessage = prefs.getString("config_battery_full_sound", context.getString(wan.pclock.R.string.str_config_unset));
        batteryAltSoundFile = prefs.getString("config_battery_low_sound", context.getString(wan.pclock.R.string.str_config_unset));
        defaultSpeed = prefs.getInt("config_tts_time_volume", 50);
        shakeSpeakFlag = prefs.getBoolean("config_tts_time_headset", true);
    }
}
