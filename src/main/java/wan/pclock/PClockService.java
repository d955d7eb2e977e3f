package wan.pclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import androidx.core.app.NotificationCompat;
import java.util.Calendar;

public class PClockService extends Service
    implements SharedPreferences.OnSharedPreferenceChangeListener,
    SensorEventListener, TextToSpeech.OnInitListener {

    static int snoozeInterval = 1;
    static int alarmHour;
    static boolean vibrateOn = true;
    static int alarmMinute;
    static boolean chimeRinging;
    static int nextHour;
    static boolean middleRinging;
    static int nextMinute;
    static int snoozeMinutes = 7;
    public static boolean screenOn;
    static int nextDay;
    static int snoozeCounter;
    public static boolean screenLocked;
    static int lastHour;
    static int wakeHour = 9;
    public static int chimeVolume;
    static int lastMinute;
    static int wakeMinute;
    public static int morningVolume;
    static int lastDay;
    /**
     * 127 is 2^7−1, with all seven low bits set, which matches the seven entries of the per-day
     * arrays.
     */
    static int morningDefaultDays = 127;
    public static String ttsLanguage;
    public static PendingIntent alarmPendingIntent;
    static int scheduleDefaultDays = 127;
    public static AlarmManager alarmManager;
    public static int scheduleVolume;
    public static Calendar nextEventTime;
    public static int middleVolume;
    public static Calendar secondEventTime;
    public static int batteryVolume;
    public static int nextEventType;
    public static int secondEventType;
    public static String ttsEngine;
    public static String[] ttsVoices;
    public static int chimeSound;
    public static int morningSound;
    public static int scheduleSound;
    static String morningMessage;
    static int callState;
    static String chimeMessage;
    static String batteryMessage;
    public static int ttsSpeed;
    public static int ttsPitchLevel;
    public static int timeFormatType;
    public static boolean serviceRunning;
    public static int savedTtsVolume;
    static boolean chargingSpoken;
    static boolean fullSpoken;
    static int batteryNotifyMode;
    static int batteryAlertInterval;
    static int batteryAlertRepeat;
    static int sensorCount;
    static int batteryFullLevel;
    static boolean morningEnabled;
    static int batteryFullVolume;
    static boolean chargingAnnounced;
    static int batteryFullRepeat;
    static boolean chimeEnabled;
    public static Vibrator vibrator;
    static int batteryLowVolume;
    static boolean ttsEnabled = true;
    static int batteryLowMode;
    static boolean soundEnabled = true;
    static boolean showNotifications = true;
    static int batteryPercent;
    static boolean keepScreenOn = true;
    static int lastBatteryLevel;
    static boolean morningRinging;
    public static boolean middleEnabled;
    static boolean chimeSpeaking;
    public static boolean scheduleEnabled;
    public static Intent serviceIntent;
    static boolean scheduleRinging;
    static SharedPreferences prefs;
    static boolean screenSpeaking;
    public static boolean batteryEnabled;
    public static SoundPool soundPool;
    static int morningIndex;
    public static boolean headsetOnly;
    public static SoundPool chimeSoundPool;
    static int ringingScheduleIndex;
    static int volumeStep = 1;
    /**
     * The seven per-day arrays must keep the same length and order, since they are indexed
     * together.
     */
    static String[] morningToggleKeys = {"toggle_morning_mon", "toggle_morning_tue", "toggle_morning_wed", "toggle_morning_thu",
            "toggle_morning_fri", "toggle_morning_sat", "toggle_morning_sun"};
    static int[] morningDefaultTimes = {630, 700, 700, 700, 700, 900, 900};
    static boolean[] morningDefaultToggles = {true, true, true, true, true, false, false};
    /**
     * The eleven middle-chime arrays are indexed together and must stay the same length. Default
     * minutes run from 5 to 55 in steps of 5.
     */
    static boolean[] middleDefaultOn = {false, false, false, false, false, true, false, false, false, false, false};
    static int[] middleDefaultMinutes = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    static String[] middleOnKeys = {"config_middle_on0", "config_middle_on1", "config_middle_on2", "config_middle_on3", "config_middle_on4", "config_middle_on5", "config_middle_on6", "config_middle_on7", "config_middle_on8", "config_middle_on9", "config_middle_on10"};
    static String[] middleMinKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2", "config_middle_min3", "config_middle_min4", "config_middle_min5", "config_middle_min6", "config_middle_min7", "config_middle_min8", "config_middle_min9", "config_middle_min10"};
    static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2", "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6", "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
    static String[] chimeHourKeys = {"chime_tod_mon", "chime_tod_tue", "chime_tod_wed", "chime_tod_thu", "chime_tod_fri", "chime_tod_sat", "chime_tod_sun"};
    static int chimeDefaultDays = 127;
    /**
     * 0xFFFF00: bits 8 to 23 set, the low 8 bits clear.
     */
    static int daytimeHours = 16776960;
    /**
     * 16777215 is 0xFFFFFF, with all 24 low bits set.
     */
    static int weekdayDefaultHours = 16777215;
    static int weekendDefaultHours = 16777215;
    static boolean firstStart = true;
    /**
     * -1 means no chime has been recorded yet.
     */
    public static int lastChimeHour = -1;
    public static int lastChimeMinute = -1;
    public static boolean morningSnoozed = false;
    public static int morningSnoozeCount = 0;
    public static boolean scheduleSnoozed = false;
    public static int scheduleSnoozeCount = 0;
    public static boolean chimeMuted = false;
    public static int chimeMuteCount = 0;
    public static boolean middleMuted = false;
    public static int middleMuteCount = 0;
    public static int morningTtsVolume = 50;
    public static int scheduleTtsVolume = 50;
    public static int chimeTtsVolume = 50;
    public static boolean gradualVolume = false;
    public static int gradualStep = 0;
    public static boolean useBluetooth = false;
    public static boolean useHeadset = false;
    public static boolean useSpeaker = false;
    public static int morningVoice = 0;
    public static int scheduleVoice = 0;
    public static int chimeVoice = 0;
    public static int middleVoice = 0;
    public static int batteryVoice = 0;
    public static int morningTimeStyle = 0;
    public static int scheduleTimeStyle = 0;
    public static int chimeTimeStyle = 0;
    public static int screenTimeStyle = 0;
    public static int morningRepeat = 1;
    public static int scheduleRepeat = 2;
    public static int chimeRepeat = 1;
    public static int middleRepeat = 1;
    public static int timeTtsVolume = 50;
    public static int screenTtsVolume = 50;
    public static boolean speakDate = true;
    public static boolean speakSeconds = false;
    public static boolean speakBattery = false;
    public static boolean speakMemo = false;
    public static boolean idleRequired = true;
    public static boolean fadeIn = true;
    public static boolean useAlarmStream = true;
    public static boolean wakeScreen = true;
    public static int morningVolumeStep = 1;
    public static int scheduleVolumeStep = 7;
    public static int chimeVolumeStep = 6;
    public static int middleVolumeStep = 5;
    public static int screenVolumeStep = 11;
    public static int batteryVolumeStep = 2;
    public static MediaPlayer morningPlayer = null;
    public static MediaPlayer schedulePlayer = null;
    public static MediaPlayer chimePlayer = null;
    public static MediaPlayer middlePlayer = null;
    /**
     * -1 means no stream has been selected yet.
     */
    public static int currentStream = -1;
    public static String dateTimeFormat12 = "h:mm aa d MMM(E)";
    public static String dateTimeFormat24 = "HH:mm d MMM(E)";
    public static String monthDayFormat12 = "MMM d(E) h:mm aa";
    public static String monthDayFormat24 = "MMM d(E) HH:mm";
    public static String shortDateFormat12 = "M.d.(E) aa h:mm";
    public static String shortDateFormat24 = "M.d.(E) HH:mm";
    public static String weekdayFormat12 = "(E) h:mm aa";
    public static String weekdayFormatAmPm = "(E) aa h:mm";
    public static String weekdayFormat24 = "(E) HH:mm";
    public static String timeFormat12 = "h:mm aa";
    public static String timeFormatAmPm = "aa h:mm";
    public static String timeFormat24 = "HH:mm";
    public static String shortTimeFormat12 = "h:mm";
    public static String shortTimeFormat24 = "HH:mm";
    public static boolean[] morningToggles = new boolean[7];
    public static Calendar morningAlarmTime = null;
    public static Calendar morningSnoozeTime = null;
    public static Calendar[] morningTimes = new Calendar[7];
    public static Calendar scheduleAlarmTime = null;
    public static Calendar chimeTime = null;
    public static Schedule morningDays = new Schedule("morning_dow", PClockService.morningDefaultDays);
    public static boolean[] middleOn = new boolean[11];
    public static int lastMiddleIndex = -1;
    public static int middleCount = 0;
    public static int currentMiddleIndex = -1;
    public static int[] middleMinutes = new int[11];
    public static String[] middleTts = new String[11];
    public static Schedule chimeDays = new Schedule("chime_dow", PClockService.chimeDefaultDays);
    public static HourMask[] chimeHours = new HourMask[7];
    public static HourMask ttsWeekdayHours = new HourMask("tts_tod_weekdays", PClockService.weekdayDefaultHours);
    public static HourMask ttsWeekendHours = new HourMask("tts_tod_weekend", PClockService.weekendDefaultHours);
    public static HourMask batteryWeekdayHours = new HourMask("battery_tod_weekdays", PClockService.weekdayDefaultHours);
    public static HourMask batteryWeekendHours = new HourMask("battery_tod_weekend", PClockService.weekendDefaultHours);
    static AlarmStore alarmStore = null;
    static boolean receiversRegistered = false;
    static int[] batteryLowLevels = new int[3];
    public static Context appContext = null;
    static int lastPlugState = 0;
    static int plugType = 0;
    static boolean morningPending = false;
    static boolean schedulePending = false;
    static boolean chimePending = false;
    static boolean middlePending = false;
    static boolean batteryPending = false;
    static boolean screenPending = false;
    static int pendingCount = 0;
    static int pendingHour = -1;
    static int pendingMinute = -1;
    private static AudioManager audioManager = null;
    public static boolean interrupted = false;
    static SensorManager sensorManager = null;
    private static final int[] shakeThresholds = {500, 1000, 1500, 2000, 2500};
    static TextToSpeech tts = null;
    static float ttsRate = 10.0F;
    static float ttsPitch = 10.0F;
    static boolean ttsReady = false;
    /**
     * Loading a sample starts it: status 0 means a successful load, and the sample then plays once
     * at full volume, with no loop and normal rate.
     */
    static SoundPool.OnLoadCompleteListener soundLoadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            if (status == 0) {
                pool.play(sampleId, 1.0F, 1.0F, 0, 0, 1.0F);
            }
        }
    };
    /**
     * Event codes passed to vibrateForEvent match the findNextAlarms types: 1 morning, 3 schedule.
     */
    static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // 0 idle, 1 ringing, 2 off hook
            if (state != 0) {
                if (state == 1 || state == 2) {
                    PClockService.interrupted = true;
                }
            } else {
                // Returning to idle clears the interruption and restarts any alarm that was
                // ringing when the call came in.
                PClockService.interrupted = false;
                if (PClockService.morningRinging) {
                    PClockService.playMorningSound(PClockService.appContext);
                    PClockService.vibrateForEvent(PClockService.appContext, 1, 0);
                }
                if (PClockService.scheduleRinging) {
                    // The schedule sound resumes only when the device is idle (or idleRequired is
                    // off) and the alarm is still active. Vibration resumes in every case.
                    if ((PClockService.isDeviceIdle(PClockService.appContext) || !PClockService.idleRequired)
                            && PClockService.alarmStore.isActive(PClockService.ringingScheduleIndex)) {
                        PClockService.playScheduleSound(PClockService.appContext, PClockService.ringingScheduleIndex);
                    }
                    PClockService.vibrateForEvent(PClockService.appContext, 3, PClockService.ringingScheduleIndex);
                }
            }
        }
    };
    static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Permanent focus loss matches none of the branches and is ignored. Only transient
            // losses pause the alarms.
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    PClockService.interrupted = true;
                    PClockActivityMorning.pauseAlarm();
                    PClockActivitySchedule.pauseAlarm();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    PClockService.interrupted = false;
                    PClockActivityMorning.resumeAlarm();
                    PClockActivitySchedule.resumeAlarm();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    PClockService.interrupted = false;
                    PClockActivityMorning.resumeAlarm();
                    PClockActivitySchedule.resumeAlarm();
                    // After a gain, focus handling is refreshed as well as resuming playback.
                    PClockService.updateAudioFocus(PClockService.appContext);
                }
            }
        }
    };
    private long lastSensorTime;
    private float sensorX;
    private float sensorY;
    private float sensorZ;
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    private float shakeSpeed;
    public boolean shakeDetected = false;

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                // With -2 as the default, a missing extra matches no state and is ignored. Both
                // the audio-state and connection-state actions report as headset source 0.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -2);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    PClockService.this.onHeadsetState(context, 0, true);
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    PClockService.this.onHeadsetState(context, 0, false);
                }
            }
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -2);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    PClockService.this.onHeadsetState(context, 0, true);
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    PClockService.this.onHeadsetState(context, 0, false);
                }
            }
        }
    };
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This runs for every action this receiver gets. Broadcasts without a "plugged" extra,
            // such as screen on, reset plugType to 0. Values other than 1 and 2 also become 0.
            int plugged = intent.getIntExtra("plugged", 0);
            if (plugged == 1) {
                plugType = 1;
            } else if (plugged == 2) {
                plugType = 2;
            } else {
                plugType = 0;
            }

            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                if (prefs.getBoolean("config_tts_screen_on", false)) {
                    int delay = 0;
                    // With talkback set, the delay here is always 4500 ms, because this branch is
                    // only reached when config_tts_screen_on is true.
                    if (prefs.getBoolean("config_tts_screen_talkback", false)) {
                        delay = 500;
                        if (prefs.getBoolean("config_tts_screen_on", false)) {
                            delay = 4500;
                        }
                    }
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The current volume is saved only on the first overlapping
                                // announcement. A second screen event inside the 10 s window would
                                // otherwise save the raised level and restore to it.
                                if (!screenSpeaking) {
                                    savedTtsVolume = applyVolume("config_tts_time_volume_type", context, false, screenTtsVolume, false);
                                } else {
                                    applyVolume("config_tts_time_volume_type", context, false, screenTtsVolume, false);
                                }
                                screenSpeaking = true;
                                speakTime(context, 5, screenTimeStyle);
                                try {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Ten seconds after speaking, the saved volume is
                                            // restored and the next screen event may save it
                                            // again.
                                            applyVolume("config_tts_time_volume_type", context, false, savedTtsVolume, false);
                                            screenSpeaking = false;
                                        }
                                    }, 10000);
                                } catch (Exception e) {
                                    // If the restore cannot be posted, the volume is restored at
                                    // once so it is never left raised.
                                    applyVolume("config_tts_time_volume_type", context, false, savedTtsVolume, false);
                                    screenSpeaking = false;
                                }
                            }
                        }, delay);
                    } catch (Exception e) {
                    }
                }
            }

            if (intent.getAction().equals("android.intent.action.SCREEN_OFF") && prefs.getBoolean("config_tts_screen_off", false)) {
                int delay = 0;
                // The delay is 500 ms with talkback, or 4500 ms if screen-on announcements are
                // also enabled.
                if (prefs.getBoolean("config_tts_screen_talkback", false)) {
                    delay = 500;
                    if (prefs.getBoolean("config_tts_screen_on", false)) {
                        delay = 4500;
                    }
                }
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!screenSpeaking) {
                                savedTtsVolume = applyVolume("config_tts_time_volume_type", context, false, screenTtsVolume, false);
                            } else {
                                applyVolume("config_tts_time_volume_type", context, false, screenTtsVolume, false);
                            }
                            screenSpeaking = true;
                            speakTime(context, 5, screenTimeStyle);
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyVolume("config_tts_time_volume_type", context, false, savedTtsVolume, false);
                                        screenSpeaking = false;
                                    }
                                }, 10000);
                            } catch (Exception e) {
                                applyVolume("config_tts_time_volume_type", context, false, savedTtsVolume, false);
                                screenSpeaking = false;
                            }
                        }
                    }, delay);
                } catch (Exception e) {
                }
            }
            // Restart the service so that it picks up the new locale.
            if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                stopService(new Intent(context, PClockService.class));
                // From API 26 a restart from the background must use startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(context, PClockService.class));
                } else {
                    startService(new Intent(context, PClockService.class));
                }
            }
            if (intent.getAction().equals("android.intent.action.TIME_SET") || intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                try {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = prefs.edit();
                    // Setting -1 clears the stored alarm time. commit() writes synchronously, so
                    // the cleared values are in place before scheduleNext runs.
                    edit.putInt("alarm_hour", -1);
                    edit.putInt("alarm_min", -1);
                    edit.commit();
                } catch (Exception e) {
                }
                scheduleNext(context);
            }
            if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG") && intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 1) {
                    PClockService.this.onHeadsetState(context, 1, true);
                } else if (intent.getIntExtra("state", 0) == 0) {
                    PClockService.this.onHeadsetState(context, 1, false);
                }
            }
            // Seeds the level from the first broadcast seen. Non-battery broadcasts carry no level
            // and leave it at 0.
            if (batteryPercent == 0) {
                batteryPercent = Integer.parseInt(String.valueOf(intent.getIntExtra("level", 0)));
            }

            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                batteryPercent = Integer.parseInt(String.valueOf(intent.getIntExtra("level", 0)));
                // At a full level of 100 this check is skipped. Reaching 100 is then announced
                // only from the STATUS_FULL branch.
                if (batteryFullLevel != 100 && batteryPercent >= batteryFullLevel) {
                    announceBatteryThreshold(context);
                }
                // The notification is refreshed only when the level actually changes.
                if (batteryNotifyMode > 0 && batteryPercent != lastBatteryLevel) {
                    showBatteryNotification(context);
                    lastBatteryLevel = batteryPercent;
                }
            }
            SharedPreferences.Editor flag = prefs.edit();
            int batStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

            if (batStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                // Clear the low battery flags.
                for (int idx = 0; idx < 3; idx = idx + 1) {
                    if (prefs.getBoolean("battery_already_low" + idx, false)) {
                        flag.putBoolean("battery_already_low" + idx, false);
                        flag.commit();
                        cancelNotification(9);
                    }
                }
                if (batteryFullLevel != 100 && batteryPercent >= batteryFullLevel) {
                    announceBatteryThreshold(context);
                }
                // The charging announcement is made once per charging stretch. Only the
                // discharging branch resets chargingAnnounced.
                if (!chargingAnnounced) {
                    chargingAnnounced = true;
                    announceCharging(context);
                }
            } else if (batStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                // Discharging resets the full-battery repeat count and flag, so the full alert can
                // sound again on the next charge.
                batteryFullRepeat = 0;
                if (prefs.getBoolean("battery_already_full", false)) {
                    flag.putBoolean("battery_already_full", false);
                    flag.commit();
                }
                chargingAnnounced = false;
                announceDischarging(context);
                // Reacts only to a change in plug type. With plug type 2, charging and threshold
                // announcements are made even though the status says discharging.
                if (lastPlugState != plugType) {
                    lastPlugState = plugType;
                    if (plugType == 2) {
                        announceCharging(context);
                    }
                    if (plugType == 2 && batteryFullLevel != 100 && batteryPercent >= batteryFullLevel) {
                        announceBatteryThreshold(context);
                    }
                }
                if (plugType == 0) {
                    announceDischarging(context);
                }
                if (plugType == 0) {
                    cancelNotification(9);
                }
                // Check each low battery level once.
                if (batteryLowMode > 0) {
                    batteryPercent = Integer.parseInt(String.valueOf(intent.getIntExtra("level", 0)));
                    boolean[] boolArray = new boolean[3];
                    for (int idx = 0; idx < 3; idx++) {
                        boolArray[idx] = prefs.getBoolean("battery_already_low" + idx, false);
                        // Every threshold at or above the current level fires if its flag is not
                        // yet set. For example, with levels 30, 15 and 5 at 14 %, alerts 0 and 1
                        // both fire.
                        if (batteryLowLevels[idx] >= batteryPercent && !boolArray[idx]) {
                            announceBatteryLowAlert(context, idx);
                        }
                    }
                }
            } else if (batStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                // Nothing to do while not charging.
            } else if (batStatus == BatteryManager.BATTERY_STATUS_FULL) {
                // Unlike the other threshold checks, this one also fires when the full level is
                // 100.
                if (batteryPercent >= batteryFullLevel) {
                    announceBatteryThreshold(context);
                }
            } else {
                // Any unknown status clears notification 9.
                cancelNotification(9);
            }
        }
    };

    // Finds the earliest and the second earliest upcoming event.
    public static void findNextAlarms(Context context) {
        // Slot numbers are the event type codes stored in nextEventType and secondEventType. Slots
        // 0, 7 and 8 are never filled, so a type can only be 1 to 6 or 9, or -1 when no event
        // exists.
        Calendar[] calendarArray = new Calendar[10];
        calendarArray[1] = nextMorningTime();
        calendarArray[2] = pendingMorningTime();
        calendarArray[3] = nextScheduleTime();
        calendarArray[4] = pendingChimeTime();
        calendarArray[5] = nextChimeTime();
        calendarArray[9] = nextAlarmTime();
        calendarArray[6] = nextMiddleTime(true);
        nextEventTime = null;
        secondEventTime = null;
        nextEventType = -1;
        secondEventType = -1;
        int index = 0;
        // The first non-null slot only seeds the search. The order in which slots are filled does
        // not change the result.
        for (int i = 0; i < 10; i++) {
            Calendar calendar = calendarArray[i];
            if (calendar != null) {
                nextEventTime = (Calendar) calendar.clone();
                nextEventType = i;
                break;
            }
        }
        if (nextEventType != -1) {
            for (int i = 0; i < 10; i++) {
                Calendar calendar = calendarArray[i];
                // after() is strict, so when two events share the same time the lower slot number
                // wins.
                if (calendar != null && nextEventTime.after(calendar)) {
                    nextEventTime = calendarArray[i];
                    nextEventType = i;
                }
            }
        }
        // The second event is picked from the remaining slots in the same way: seed with the first
        // non-null slot, then keep the earliest.
        for (int i = 0; i < 10; i++) {
            if (i != nextEventType) {
                Calendar calendar = calendarArray[i];
                if (calendar != null) {
                    secondEventTime = (Calendar) calendar.clone();
                    secondEventType = i;
                    break;
                }
            }
        }
        // Worked example: chime (5) at 6:00, middle chime (6) at 6:30 and morning (1) at 7:00. The
        // first event is type 5, the second starts as type 1 at 7:00, and the 6:30 middle chime is
        // not allowed to replace it, so the second event stays the morning alarm.
        if (secondEventType != -1) {
            for (; index < 10; index++) {
                if (index != nextEventType) {
                    Calendar calendar = calendarArray[index];
                    // An earlier candidate replaces the second event only when it does not pair
                    // with the first event as chime 5 and middle chime 6.
                    if (calendar != null && secondEventTime.after(calendar)) {
                        int first = nextEventType;
                        // A chime and a middle chime are not counted as two separate events.
                        if ((first != 5 || index != 6) && (first != 6 || index != 5)) {
                            secondEventTime = calendarArray[index];
                            secondEventType = index;
                        }
                    }
                }
            }
        }
    }

    /**
     * The index uses the same type codes as findNextAlarms: 1 morning, 3 schedule, 5 chime. Any
     * other index leaves builder null and posts nothing. The index is also the notification id, so
     * a new notification of the same type replaces the previous one.
     */
    public static void showNotification(Context context, int index, int value) {
        String timeText = getTimeText(context, Calendar.getInstance(), 2) + " ";
        String title = "";
        NotificationCompat.Builder builder = null;
        Intent intent = null;
        if (index == 1) {
            title = context.getString(R.string.str_config_morning);
            intent = new Intent(context, PClockActivityMorning.class);
            builder = new NotificationCompat.Builder(context, PClockApplication.channelMorning);
            builder.m(true);
        } else if (index == 3) {
            title = context.getString(R.string.str_config_schedule);
            intent = new Intent(context, PClockActivitySchedule.class);
            // Schedule notifications show the alarm memo after the time. The value argument is the
            // alarm index passed to the activity.
            timeText += alarmStore.getMemo(value);

            intent.putExtra("ALARM_INDEX", value);
            intent.putExtra("ALARM_MEMO", alarmStore.getMemo(value));
            intent.putExtra("ALARM_SNOOZE", alarmStore.getSnooze(value));
            intent.putExtra("ALARM_SNOOZE_INTERVAL", alarmStore.getSnoozeInterval(value));
            intent.putExtra("ALARM_SNOOZE_REPEAT", alarmStore.getSnoozeRepeat(value));
            intent.putExtra("ALARM_LEN", alarmStore.getLength(value));
            intent.putExtra("ALARM_LENSEC", alarmStore.getLengthSec(value));
            intent.putExtra("ALARM_MATH", alarmStore.getMath(value));
            intent.putExtra("ALARM_SHAKING", alarmStore.getShaking(value));
            intent.putExtra("ALARM_PHOTO", alarmStore.getPhoto(value));
            builder = new NotificationCompat.Builder(context, PClockApplication.channelSchedule);
            builder.m(true);
        } else if (index == 5) {
            title = context.getString(R.string.str_config_chime);
            intent = new Intent(context, PClockActivityChime.class);
            builder = new NotificationCompat.Builder(context, PClockApplication.channelChime);
            builder.m(false);
        }
        if (builder != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All types use request code 0 and differ only by target activity. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing schedule intent with the latest alarm's extras.
            // From API 31 the mutability flag must be given explicitly.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(R.drawable.icon);
            builder.i(title);
            builder.h(timeText);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
            builder.setCategory("alarm");
            builder.e(true);
            // The full-screen intent lets the alarm activity open directly instead of only showing
            // a notification.
            builder.setFullScreenIntent(pendingIntent, true);
            PClockApplication.notificationManager.notify(index, builder.build());
        }
    }

}
