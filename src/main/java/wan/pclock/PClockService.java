/*
 * Runs the clock's long-lived background service, which wakes on one exact AlarmManager alarm,
 * handles whatever is due in the current minute, and re-arms the alarm for the next event.
 * onStartCommand loads every setting into static fields and starts TextToSpeech. onInitComplete
 * then registers the battery, screen, time, locale and headset receivers and calls checkAlarms.
 * From there checkEvents dispatches to the morning alarm, the hourly and interval chimes, the
 * battery chime and the schedule alarms. The next* methods compute candidate times that
 * findNextAlarms ranks for scheduleNext and the status notifications. Almost all state is static
 * and shared with the activities, widgets and receivers.
 */
package wan.pclock;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own preference listener, accelerometer listener and TextToSpeech init listener. The
 * running instance is stored in appContext, and static code casts that field back to PClockService
 * to reach speakMessage, startForeground and stopForeground, so those static paths need a started
 * service.
 */
public class PClockService extends Service
    implements SharedPreferences.OnSharedPreferenceChangeListener,
    SensorEventListener, TextToSpeech.OnInitListener {

    static int snoozeInterval = 1;
    /**
     * alarmHour and alarmMinute hold the time of day that resetAlarmTime picked for the next
     * wake-up. 0 and 0 stand for no event today, which scheduleAlarm turns into the coming
     * midnight.
     */
    public static int alarmHour = -1;
    static boolean vibrateOn = true;
    public static int alarmMinute = -1;
    static boolean chimeRinging;
    static int nextHour;
    static boolean middleRinging;
    static int nextMinute;
	/**
	 * Nonzero while a morning snooze time stored in customAlarmTime is waiting. pendingMorningTime
	 * resets it once that time has passed or snoozing is switched off.
	 */
	static int morningPending;
    public static boolean screenOn;
    static int nextDay;
    static int snoozeCounter;
    public static boolean screenLocked;
    static int lastHour;
    static int wakeHour = 9;
    /**
     * chimeVolume holds the stream level, in percent, that applyVolume reported before a chime or
     * interval announcement raised it. Every chime path restores this value once its announcement
     * is over.
     */
    public static int chimeVolume;
    static int lastMinute;
    static int wakeMinute;
    public static int morningVolume = 0;
    static int lastDay;
    static int defaultMorningDow = 127;
    public static String ttsLanguage;
    /**
     * alarmIntent and alarmManager describe the single pending wake-up. cancelAlarm clears both
     * before scheduleAlarm arms a new one, so at most one wake-up is pending at a time.
     */
    public static PendingIntent alarmIntent;
    static int scheduleDefaultDays = 127;
    public static AlarmManager alarmManager;
    public static int scheduleVolume = 0;
    /**
     * Filled by findNextAlarms with the earliest and second-earliest upcoming events and their
     * slot numbers, which getAlarmSummary maps to labels: 1 morning, 2 morning snooze, 3 schedule,
     * 4 pending schedule repeat, 5 chime, 6 interval, 9 battery chime. -1 means no event.
     */
    public static Calendar nextEventTime;
    public static int middleVolume = 50;
    public static Calendar secondEventTime;
    public static int batteryVolume = 50;
    public static int nextEventType;
    public static int secondEventType;
    public static String ttsEngine;
    public static String[] ttsVoices;
    public static String chimeSound;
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
    /**
     * alertLevel selects the battery status icon style. 0 hides the status notification, and
     * values from 1 upward index colorCodes in showBatteryNotification.
     */
    static int alertLevel;
    static int batteryAlertInterval;
    static int batteryAlertRepeat;
    static int sensorCount;
    static int batteryFullLevel;
    public static boolean morningFeatureOn;
    static int batteryFullVolume;
    static boolean chargingAnnounced;
    static int batteryFullRepeat;
    static boolean defaultMorningOn = true;
    public static Vibrator vibrator;
    static int batteryLowVolume;
    static boolean ttsEnabled = true;
    static int batteryLowMode;
    static boolean soundEnabled = true;
    static boolean showNotifications = true;
    static int batteryPercent;
    static boolean keepScreenOn = true;
    /**
     * The level for which the battery notification was last redrawn, so the receiver redraws only
     * when the percentage actually changes.
     */
    static int lastBatteryLevel;
	/**
	 * True from the moment announceMorning fires the morning alarm. While it is set the morning
	 * alarm cannot trigger again, applyVolume leaves the stream to the forced ramp calls, and the
	 * call listener and onSpeechFinished keep the morning sound and speech going.
	 */
	static boolean morningAlarmActive;
    static boolean chimeSpeaking;
    /**
     * Mirrors toggle_schedule_on. When false, nextScheduleTime and getNextScheduleLabel return
     * nothing and checkEvents skips the schedule check in process.
     */
    public static boolean scheduleLoaded;
    public static Intent serviceIntent;
    /**
     * True while a schedule alarm is ringing. It steers onSpeechFinished, the call listener,
     * stopVibration and scheduleNext toward the schedule at scheduleIndex.
     */
    static boolean alertMode;
    /**
     * Default shared preferences. Several methods reassign this field from whatever context they
     * receive; each reassignment reads the application's default preference file.
     */
    static SharedPreferences prefs;
    /**
     * Set while a screen or shake announcement is holding the raised time-TTS volume. A second
     * announcement inside that window raises the volume again but leaves savedTtsVolume alone, so
     * the restore returns to the level from before the first one.
     */
    static boolean screenSpeaking;
    static boolean morningHeadset = true;
    public static SoundPool soundPool;
    static int morningIndex;
    public static boolean headsetOnly;
    /**
     * Pool on the voice-call stream used for short clips while a headset is connected;
     * loadAlertSound releases and replaces it for each clip.
     */
    public static SoundPool chimeSoundPool;
    /**
     * Index in alarmStore of the schedule alarm that is ringing now. process sets it to -1 on a
     * chimePlaying pass.
     */
    static int scheduleIndex;
    static int volumeStep = 1;
    /**
     * Preference keys for the seven per-day morning toggles, Monday first, matching the index used
     * for weekdayTimes and weekdayFlags.
     */
    static String[] morningToggleKeys = {"toggle_morning_mon", "toggle_morning_tue", "toggle_morning_wed",
            "toggle_morning_thu", "toggle_morning_fri", "toggle_morning_sat", "toggle_morning_sun"};
    /**
     * Default per-day morning times packed as hour*100 + minute, Monday first; loadPreferences
     * reads 630 back as 6:30 and 900 as 9:00.
     */
    static int[] morningDefaultTimes = {630, 700, 700, 700, 700, 900, 900};
    static boolean[] morningDefaultToggles = {true, true, true, true, true, false, false};
    /**
     * Default on/off state of the eleven interval slots; only the sixth slot, minute 30 in
     * middleDefaultMinutes, starts enabled.
     */
    static boolean[] middleDefaultOn = {false, false, false, false, false, true, false, false, false, false, false};
    static int[] middleDefaultMinutes = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    /**
     * Preference keys per interval slot, indexed 0 to 10 like middleEnabledSlots: the enabled flag
     * here, the minute and the custom spoken text in the next two arrays.
     */
    static String[] middleOnKeys = {"config_middle_on0", "config_middle_on1", "config_middle_on2", "config_middle_on3", "config_middle_on4", "config_middle_on5", "config_middle_on6", "config_middle_on7", "config_middle_on8", "config_middle_on9", "config_middle_on10"};
    static String[] middleMinKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2",
            "config_middle_min3", "config_middle_min4", "config_middle_min5", "config_middle_min6",
            "config_middle_min7", "config_middle_min8", "config_middle_min9", "config_middle_min10"};
    static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2", "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6", "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"};
    static String[] chimeHourKeys = {"chime_tod_mon", "chime_tod_tue", "chime_tod_wed", "chime_tod_thu", "chime_tod_fri", "chime_tod_sat", "chime_tod_sun"};
    static int defaultChimeDow = 127;
    static int daytimeHours = 16776960;
    static int weekdayDefaultHours = 16777215;
    static int weekendDefaultHours = 16777215;
    static boolean firstStart = true;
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
    public static int ttsTimeType = 0;
    public static int morningRepeat = 1;
    public static int scheduleRepeat = 2;
    public static int chimeStyle = 0;
    public static int middleTtsType = 0;
    public static int timeTtsVolume = 50;
    public static int ttsTimeVolume = 50;
    public static boolean speakDate = true;
    public static boolean speakSeconds = false;
    public static boolean speakBattery = false;
    public static boolean speakMemo = false;
    public static boolean scheduleManner = true;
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
    public static int currentStream = -1;
    /**
     * Date and time patterns for SimpleDateFormat; aa is the AM/PM marker and E the short weekday
     * name.
     */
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
	/**
	 * Time of a pending morning snooze. pendingMorningTime reports it as slot 2, and
	 * announceMorning fires when the current hour and minute match it.
	 */
	public static Calendar customAlarmTime = null;
    public static Calendar[] morningTimes = new Calendar[7];
    public static Calendar scheduleAlarmTime = null;
    public static Calendar chimeTime = null;
    /**
     * Day-of-week schedule for the morning alarm. loadPreferences replaces its mask from
     * morning_dow or morning_dow_each_day depending on customSchedule; 127 has all seven low bits
     * set.
     */
    public static Schedule morningDaySchedule = new Schedule("morning_dow", PClockService.defaultMorningDow);
    /**
     * Interval slot state filled by loadPreferences: which of the eleven slots is on and at which
     * minute of the hour each one fires.
     */
    public static boolean[] middleEnabledSlots = new boolean[11];
    public static int lastMiddleIndex = -1;
    public static int scheduleTtsType = 0;
    public static int currentMiddleIndex = -1;
    public static int[] middleSlotMinutes = new int[11];
    public static String[] middleTts = new String[11];
    /**
     * Like the line above, this depends on defaultChimeDow being declared earlier in the class. Moving
     * it below would pass 0 instead of 127.
     */
    public static Schedule chimeDaySchedule = new Schedule("chime_dow", PClockService.defaultChimeDow);
    /**
     * One hour mask per weekday, Monday at index 0, created and filled by loadPreferences; the
     * entries stay null until that first call.
     */
    public static HourMask[] chimeTodSettings = new HourMask[7];
    /**
     * allHours is declared further down the class, so during static initialization this qualified
     * read still gives its default 0. loadPreferences then sets hourMask on these four masks from
     * preferences, which is what the later hour checks read.
     */
    public static HourMask ttsTodWeekdays = new HourMask("tts_tod_weekdays", PClockService.allHours);
    public static HourMask ttsTodWeekend = new HourMask("tts_tod_weekend", PClockService.allHours);
    public static HourMask batteryTodWeekdays = new HourMask("battery_tod_weekdays", PClockService.allHours);
    public static HourMask batteryTodWeekend = new HourMask("battery_tod_weekend", PClockService.allHours);
    /**
     * Created by the first loadPreferences and reloaded on every later call. Most schedule code
     * indexes it directly and relies on it being non-null.
     */
    static AlarmStore alarmStore = null;
    static boolean receiversRegistered = false;
    /**
     * The three low-battery thresholds in percent, 20, 15 and 10 by default, each paired with its
     * own battery_already_low flag.
     */
    static int[] batteryLowLevels = new int[3];
    /**
     * Set to the running service instance in onCreate and onStartCommand. Static code casts it
     * back to PClockService, so it has to hold the service and nothing else.
     */
    public static Context appContext = null;
    /**
     * Plug type seen on the previous discharging broadcast, so that a switch of plug type is acted
     * on once.
     */
    static int lastPlugState = 0;
    /**
     * 0 unplugged; 1 and 2 are the two plugged values the receiver keeps, which BatteryManager
     * defines as AC and USB.
     */
    static int plugType = 0;
    static boolean schedulePending = false;
	/**
	 * Nonzero while a pending repeat time stored in chimeDeadline is waiting; pendingChimeTime
	 * clears it.
	 */
	static int chimePending;
    static boolean middlePending = false;
    static boolean batteryPending = false;
    static boolean screenPending = false;
    static int pendingCount = 0;
    static int pendingHour = -1;
    static int pendingMinute = -1;
    private static AudioManager audioManager = null;
    /**
     * True while the phone rings or is off hook, and also during a transient audio focus loss. The
     * chime, schedule, morning and battery paths all read it to stay quiet.
     */
    public static boolean phoneCallActive = false;
	static SensorManager sensorManager = null;
    private static final int[] shakeThresholds = {500, 1000, 1500, 2000, 2500};
	/**
	 * The single TextToSpeech instance, created by onStartCommand and shut down in onDestroy.
	 * Several paths read null as TTS not ready and add 500 ms to their delays.
	 */
	static TextToSpeech tts = null;
    static float ttsRate = 10.0F;
    static float ttsPitch = 10.0F;
   public static boolean ttsReady = false;
    // Plays each sound as soon as it has been loaded
    static SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Status 0 means the sample loaded. The clip then plays once at full pool volume, so
            // every load request is also the play request.
            if (status == 0) {
                soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    };
    /**
     * Registered in onCreate for call state changes. When a call ends it restarts the morning or
     * schedule alarm sound that the call interrupted.
     */
    static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // 0 idle, 1 ringing, 2 off hook
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    PClockService.phoneCallActive = true;
                }
            } else {
                PClockService.phoneCallActive = false;
                // The morning alarm restarts from the start: playMorningSound builds a new player
                // and vibration event 1 restarts its pattern.
                if (PClockService.morningAlarmActive) {
                    PClockService.playMorningSound(PClockService.appContext);
                    PClockService.vibrateForEvent(PClockService.appContext, 1, 0);
                }
                if (PClockService.alertMode) {
                    // The schedule sound resumes only when the device is idle (or scheduleManner is
                    // off) and the alarm is still active. Vibration resumes in every case.
                    if ((PClockService.isRingerNormal(PClockService.appContext) || !PClockService.scheduleManner)
                            && PClockService.alarmStore.isEnabled(PClockService.scheduleIndex)) {
                        PClockService.playScheduleSound(PClockService.appContext, PClockService.scheduleIndex);
                    }
                    PClockService.vibrateForEvent(PClockService.appContext, 3, PClockService.scheduleIndex);
                }
            }
        }
    };
    /**
     * Registered by updateAudioFocus. A transient loss is treated like a call and pauses both
     * alarm screens, while ducking or regaining focus resumes them. A permanent loss
     * (AUDIOFOCUS_LOSS) is ignored.
     */
    static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    PClockService.phoneCallActive = true;
                    PClockActivityMorning.pauseAlarmSound();
                    PClockActivitySchedule.pauseAlarmSound();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    PClockService.phoneCallActive = false;
                    PClockActivityMorning.resumeAlarmSound();
                    PClockActivitySchedule.resumeAlarmSound();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    PClockService.phoneCallActive = false;
                    PClockActivityMorning.resumeAlarmSound();
                    PClockActivitySchedule.resumeAlarmSound();
                    // Regaining focus rechecks whether focus is still needed, so it is abandoned
                    // if no alarm or chime is running anymore.
                    PClockService.updateAudioFocus(PClockService.appContext);
                }
            }
        }
    };
	/**
	 * Shake detection state: the time of the last accepted accelerometer sample and the axis
	 * values used to measure movement.
	 */
	private long lastUpdateTime;
    private float sensorX;
    private float sensorY;
    private float sensorZ;
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    private float shakeSpeed;
    public boolean shakeDetected = false;

    /**
     * Both Bluetooth headset actions update the same BLUETOOTH_CONNECT flag through
     * saveConnectionState kind 0, so either an audio link or a profile connection counts as a
     * connected headset.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -2);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    PClockService.this.saveConnectionState(context, 0, true);
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    PClockService.this.saveConnectionState(context, 0, false);
                }
            }
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -2);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    PClockService.this.saveConnectionState(context, 0, true);
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    PClockService.this.saveConnectionState(context, 0, false);
                }
            }
        }
    };
    /**
     * One receiver handles battery, screen, locale, time, time zone and wired headset broadcasts,
     * each registered with its own filter in registerReceivers. The action checks below are
     * independent of each other, and the battery status part at the end runs for every action.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast rewrites plugType. Only BATTERY_CHANGED carries the plugged extra,
            // so other actions read the default 0. Values other than 1 and 2, wireless charging
            // included, are stored as 0.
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
                    // The delay leaves room for a screen reader to speak first: 500 ms with
                    // config_tts_screen_talkback set, raised to 4500 ms when config_tts_screen_on
                    // is set too, which inside this branch it always is.
                    int delay = 0;
                    if (prefs.getBoolean("config_tts_screen_talkback", false)) {
                        delay = 500;
                        if (prefs.getBoolean("config_tts_screen_on", false)) {
                            delay = 4500;
                        }
                    }
                    try {
                        // new Handler() binds to the calling thread's Looper. If it cannot be
                        // created, the empty catch means nothing is spoken for this screen event.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first of overlapping announcements saves the current
                                // volume. A later one within the ten-second window raises it again
                                // without replacing savedTtsVolume, so the restore goes back to
                                // the level from before the first.
                                if (!screenSpeaking) {
                                    savedTtsVolume = applyVolume("config_tts_time_volume_type", context, false, ttsTimeVolume, false);
                                } else {
                                    applyVolume("config_tts_time_volume_type", context, false, ttsTimeVolume, false);
                                }
                                screenSpeaking = true;
                                // Mode 5 is the time announcement, which speakTime drops outside
                                // the hours of the weekday or weekend TTS mask, during a call, and
                                // in a non-normal ringer mode while config_tts_manner is on.
                                speakTime(context, 5, ttsTimeType);
                                try {
                                    // Ten seconds later the saved volume comes back and the
                                    // announcement window closes.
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
            }

            // Same flow as the screen-on announcement, gated by config_tts_screen_off instead.
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF") && prefs.getBoolean("config_tts_screen_off", false)) {
                int delay = 0;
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
                                savedTtsVolume = applyVolume("config_tts_time_volume_type", context, false, ttsTimeVolume, false);
                            } else {
                                applyVolume("config_tts_time_volume_type", context, false, ttsTimeVolume, false);
                            }
                            screenSpeaking = true;
                            speakTime(context, 5, ttsTimeType);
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
                // The service is stopped and started again, so onCreate reapplies the language and
                // reloads settings. API 26 and later require startForegroundService for this kind
                // of start.
                stopService(new Intent(context, PClockService.class));
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(context, PClockService.class));
                } else {
                    startService(new Intent(context, PClockService.class));
                }
            }
            // A clock or zone change clears the stored last-handled hour and minute, so
            // checkAlarms does not skip the new current minute as already done. scheduleNext then
            // re-arms the wake-up for the new time.
            if (intent.getAction().equals("android.intent.action.TIME_SET") || intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                try {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("alarm_hour", -1);
                    edit.putInt("alarm_min", -1);
                    edit.commit();
                } catch (Exception e) {
                }
                scheduleNext(context);
            }
            // HEADSET_PLUG with state 1 records a wired headset and state 0 clears it; any other
            // value leaves the stored flag as it was.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG") && intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 1) {
                    PClockService.this.saveConnectionState(context, 1, true);
                } else if (intent.getIntExtra("state", 0) == 0) {
                    PClockService.this.saveConnectionState(context, 1, false);
                }
            }
            // Seeds the level from any broadcast while it is still 0; the BATTERY_CHANGED branch
            // below overwrites it with the real level.
            if (batteryPercent == 0) {
                batteryPercent = intent.getIntExtra("level", 0);
            }

            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                batteryPercent = intent.getIntExtra("level", 0);
                // A batteryFullLevel of 100 disables this early check, and the full alert then
                // only comes from the BATTERY_STATUS_FULL branch.
                if (batteryFullLevel != 100 && batteryPercent >= batteryFullLevel) {
                    checkBatteryFull(context);
                }
                // Redraws the status icon only when the level changed, for example from 57 to 56,
                // and remembers the new level for the next comparison.
                if (alertLevel > 0 && batteryPercent != lastBatteryLevel) {
                    showBatteryNotification(context);
                    lastBatteryLevel = batteryPercent;
                }
            }
            SharedPreferences.Editor flag = prefs.edit();
            // Broadcasts without a status extra get BATTERY_STATUS_UNKNOWN and end in the last
            // branch, which cancels notification 9.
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
                    checkBatteryFull(context);
                }
                // chargingAnnounced keeps onChargingStarted to one call per charging spell; the
                // discharging branch resets it.
                if (!chargingAnnounced) {
                    chargingAnnounced = true;
                    onChargingStarted(context);
                }
            } else if (batStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                // Unplugging drops the remaining full-charge repeats and clears the full flag, so
                // the full alert can fire again on the next charge.
                batteryFullRepeat = 0;
                if (prefs.getBoolean("battery_already_full", false)) {
                    flag.putBoolean("battery_already_full", false);
                    flag.commit();
                }
                chargingAnnounced = false;
                onChargingStopped(context);
                // A plug type change seen while the status is discharging. A move to USB (2) is
                // handled like a new charge start, including the full-level check.
                if (lastPlugState != plugType) {
                    lastPlugState = plugType;
                    if (plugType == 2) {
                        onChargingStarted(context);
                    }
                    if (plugType == 2 && batteryFullLevel != 100 && batteryPercent >= batteryFullLevel) {
                        checkBatteryFull(context);
                    }
                }
                if (plugType == 0) {
                    onChargingStopped(context);
                }
                if (plugType == 0) {
                    cancelNotification(9);
                }
                // Check each low battery level once.
                if (batteryLowMode > 0) {
                    // The level is read again so the thresholds compare against this broadcast's
                    // value.
                    batteryPercent = intent.getIntExtra("level", 0);
                    boolean[] boolArray = new boolean[3];
                    for (int idx = 0; idx < 3; idx++) {
                        // Each flag is reread from preferences inside the loop, so flags that
                        // alertBatteryLow sets in the same pass stop a second alert. Example with
                        // thresholds 20, 15, 10 and level 14: index 0 alerts and marks 0 and 1, so
                        // index 1 then reads true and is skipped.
                        boolArray[idx] = prefs.getBoolean("battery_already_low" + idx, false);
                        if (batteryLowLevels[idx] >= batteryPercent && !boolArray[idx]) {
                            alertBatteryLow(context, idx);
                        }
                    }
                }
            } else if (batStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                // Nothing to do while not charging.
            } else if (batStatus == BatteryManager.BATTERY_STATUS_FULL) {
                // A full status alerts only once batteryPercent reaches batteryFullLevel, and
                // checkBatteryFull limits that to one alert per charge.
                if (batteryPercent >= batteryFullLevel) {
                    checkBatteryFull(context);
                }
            } else {
                cancelNotification(9);
            }
        }
    };

    // Finds the earliest and the second earliest upcoming event.
    public static void findNextAlarms(Context context) {
        // Slots are numbered by event type, so the array index doubles as the type passed to
        // getAlarmSummary; slots 0, 7 and 8 stay null.
        Calendar[] calendarArray = new Calendar[10];
        calendarArray[1] = nextMorningTime();
        calendarArray[2] = pendingMorningTime();
        calendarArray[3] = nextScheduleTime();
        calendarArray[4] = pendingChimeTime();
        calendarArray[5] = nextChimeTime();
        calendarArray[9] = nextAlarmTime();
        // nextMiddleTime(true) also writes its chosen minute to next_interval_min, which
        // announceChime reads back to know when the repeating interval is due.
        calendarArray[6] = nextMiddleTime(true);
        nextEventTime = null;
        secondEventTime = null;
        nextEventType = -1;
        secondEventType = -1;
        int index = 0;
        // The first non-null slot seeds the search. The next loop keeps the earliest, and because
        // after() is strict the lower slot wins when two times are equal.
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
                if (calendar != null && nextEventTime.after(calendar)) {
                    nextEventTime = calendarArray[i];
                    nextEventType = i;
                }
            }
        }
        // The second event is chosen the same way among the slots other than the first event's.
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
        if (secondEventType != -1) {
            for (; index < 10; index++) {
                if (index != nextEventType) {
                    Calendar calendar = calendarArray[index];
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
     * Fallback when the alarm screen cannot be drawn over other apps: posts a full-screen
     * notification whose id equals index (1 morning, 3 schedule, 5 chime). value is the schedule
     * index for type 3 and is not read for the others.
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
            builder.setOngoing(true);
        } else if (index == 3) {
            title = context.getString(R.string.str_config_schedule);
            intent = new Intent(context, PClockActivitySchedule.class);
            timeText += alarmStore.getMemo(value);

            // These extras repeat those of startAlarmActivity, so the schedule screen opened from
            // this notification gets the same alarm settings.
            intent.putExtra("ALARM_INDEX", value);
            intent.putExtra("ALARM_MEMO", alarmStore.getMemo(value));
            intent.putExtra("ALARM_SNOOZE", alarmStore.getSnooze(value));
            intent.putExtra("ALARM_SNOOZE_INTERVAL", alarmStore.getSnoozeInterval(value));
            intent.putExtra("ALARM_SNOOZE_REPEAT", alarmStore.getSnoozeRepeat(value));
            intent.putExtra("ALARM_LEN", alarmStore.getLength(value));
            intent.putExtra("ALARM_LENSEC", alarmStore.getLengthSeconds(value));
            intent.putExtra("ALARM_MATH", alarmStore.getMath(value));
            intent.putExtra("ALARM_SHAKING", alarmStore.getShaking(value));
            intent.putExtra("ALARM_PHOTO", alarmStore.getPhoto(value));
            builder = new NotificationCompat.Builder(context, PClockApplication.channelSchedule);
            builder.setOngoing(true);
        } else if (index == 5) {
            title = context.getString(R.string.str_config_chime);
            intent = new Intent(context, PClockActivityChime.class);
            builder = new NotificationCompat.Builder(context, PClockApplication.channelChime);
            builder.setOngoing(false);
        }
        if (builder != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
            // intent for the same screen, so a notification opens with the newest schedule's
            // settings.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle(title);
            builder.setContentText(timeText);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
            builder.setCategory("alarm");
            builder.setAutoCancel(true);
            // The full-screen intent lets the system open the alarm screen directly when it allows
            // it, which is the point of this path.
            builder.setFullScreenIntent(pendingIntent, true);
            PClockApplication.notificationManager.notify(index, builder.build());
        }
    }


    /**
     * chimePopup decides when the chime screen opens: 1 while power is connected, 2 always, 3 with
     * the screen on, 4 with the screen off.
     */
    public static int chimePopup = 1;
    /**
     * chimeDuringCall 2 lets chimes sound during a call; with 1, vibrateForEvent vibrates instead.
     */
    public static int chimeDuringCall = 1;


    public static String dateFormatPattern = "MMM d(E) HH:mm";
    public static String dateTimeFormat = "(E) h:mm aa";


    private float lastAccelX;

    /**
     * Interval lengths in minutes, as strings from a resource array; intervalIndex and
     * batteryIntervalTime are indices into it.
     */
    public static String[] intervalValues;
    public static int batteryIntervalTime;
    /**
     * Minute chosen by nextAlarmTime for the battery chime. chargeChimeMinute holds the same value
     * for checkChargeChime to match and is -1 before any pick.
     */
    public static int batteryAdjustedMinute = 0;
	public static int chargeChimeMinute = -1;


    /**
     * Set by onStartCommand when it creates the TTS engine. onInit reads it as the first
     * initialization, speaks a warm-up and clears it.
     */
    public  boolean sensorActive = false;
    static boolean defaultMorningEachDay;

    /**
     * Returns the default locale's AM and PM symbols joined by a slash, replaced by a fixed
     * Japanese pair when ClockUtils reports language code 3.
     */
    public static String getAmPmLabels(Context context) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] amPmStrings = dfs.getAmPmStrings();
        String amPm_labels = amPmStrings[0];
        amPm_labels +="/";
        amPm_labels += amPmStrings[1];

        if( ClockUtils.getLanguageCode(context) == 3 ) {
            amPm_labels = "午前/午後";
        }

        return amPm_labels;
    }


    // get next alarm time
    public static Calendar nextAlarmTime() {

        // Tries nextBatteryAlarm(0), then nextBatteryAlarm(1), and returns the first that yields a
        // minute within its hour, or null. The chosen minute is also left in batteryAdjustedMinute and
        // chargeChimeMinute.
        Calendar nextAlarm = null;
        Calendar now = Calendar.getInstance();

        for (int i = 0; i <= 1; i++) {
            nextAlarm = nextBatteryAlarm(i);

            if (nextAlarm != null) {
                // On the first pass (i == 0) only a result in the current hour is kept; any other
                // hour moves on to the second pass.
                if ((i == 0) && (nextAlarm.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY))) {
                    nextAlarm = null;
                    continue;
                }

                // The interval comes from the battery interval setting, not the chime interval. A
                // value of 0 or less yields no time from this pass.
                int interval = Integer.parseInt(intervalValues[batteryIntervalTime]);

                if(interval>0) {
                    //시간을 재구성 한다...
                    int minute = now.get(Calendar.MINUTE);

                    minute++; //현재 시간 분을 기준으로 항상 알람은 그 다음 시간 분에 울려야 하므로...
                    batteryAdjustedMinute = 0;

                    // Example: interval 15 at 10:07 gives minute 8, and the loop stops at 15, so
                    // the chime is set for 10:15. At 10:50 the loop reaches 60, which is rejected,
                    // and the second pass is tried.
                    if ((nextAlarm.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))) {
                        // The do-while adds at least one interval, so the earliest possible pick
                        // is the interval itself and never minute 0.
                        do {
                            batteryAdjustedMinute += interval;
                        } while (batteryAdjustedMinute < minute);

                        if(batteryAdjustedMinute < 60) {
                            nextAlarm.set(Calendar.MINUTE, batteryAdjustedMinute);
                            chargeChimeMinute = batteryAdjustedMinute;
                            return nextAlarm;
                        }
                    } else {
                        // In a later hour the alarm goes on the first step after the hour, e.g.
                        // minute 15 for interval 15, or on the hour for interval 60.
                        batteryAdjustedMinute += interval % 60;
                        nextAlarm.set(Calendar.MINUTE, batteryAdjustedMinute);
                        chargeChimeMinute = batteryAdjustedMinute;
                        return nextAlarm;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the two connection flags that saveConnectionState writes; true when a Bluetooth or a
     * wired headset is recorded.
     */
    public static boolean isHeadsetConnected(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        boolean bTConn = prefs.getBoolean("BLUETOOTH_CONNECT", false);
        boolean hSConn = prefs.getBoolean("HEADSET_CONNECT", false);

        if( bTConn || hSConn )
            return true;

        return false;
    }


    /**
     * Builds the sentence spoken for the current time. speakMode names the announcer (1 hourly
     * chime, 2 interval slot, 4 schedule, 5 screen or shake time, 6 repeating interval, 9
     * morning), and ttsFormat chooses how much of the date comes first. Korean text is assembled
     * here from word tables. Other languages take text from ClockUtils or a numeric form, wrapped
     * in the announcer's pre and post messages.
     */
    public static String buildSpokenTime(Context context, int speakMode, int ttsFormat) {

        String speakTime = "";
        String timeText;

        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m =  c.get(Calendar.MINUTE);
        // Separator placed between the pre message, the time and the post message; ClockUtils
        // supplies it per language.
        String amMarkerDelim = ClockUtils.getLanguageSpacer(context);

        if (ClockUtils.getLanguageCode(context) == 1) {   //korean

            SimpleDateFormat sdf1 = new SimpleDateFormat("M월 d일 EEE요일", Locale.KOREA);
            String _today = sdf1.format(new Date()).toString();

            sdf1 = new SimpleDateFormat("EEE요일",Locale.KOREA);

            String todayWeekday = sdf1.format(new Date()).toString();
            // The marker is taken from the 24-hour value before h is rewritten for 12-hour speech,
            // so 15:00 still gets the afternoon marker.
            String amPmHint = getAmMarkerKo(context, h);

            // 12-hour mode maps hour 0 to 12 and 13 to 23 onto 1 to 11. In 24-hour mode h indexes
            // the full 24-entry hours table directly.
            if (!ClockUtils.is24HourFormat(context)) {
                if (h == 0) {
                    h = 12;
                }

                if (h > 12) {
                    h -= 12;
                }
            }

            // Korean word tables: hours by index 0 to 23, minutesTens by tens digit and minutes by
            // units digit.
            String[] hours = { "영", "한", "두", "세", "네", "다섯", "여섯", "일곱", "여덟", "아홉" , "열", "열한", "열두",
                    "십삼", "십사", "십오", "십육", "십칠", "십팔", "십구" , "이십", "이십일", "이십이", "이십삼" };

            String[] minutesTens = { "영", "십", "이십", "삼십", "사십" , "오십", "육십" };
            String[] minutes = { "영", "일", "이", "삼", "사" , "오", "육", "칠", "팔", "구" };

            int ten, unit;

            // speakMode 1 always uses the on-the-hour wording, and every mode does at minute 0.
            // Formats 0 to 9 return at once without the pre and post messages, while format 10
            // falls through to them.
            if (speakMode == 1 || m == 0) { //매 정각...

                switch(ttsFormat) {

                    case 0:
                        speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 1:
                        speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 2:
                        speakTime = "오늘은 " + todayWeekday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 3:
                        speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 4:
                        speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 5:
                        speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 6:
                        speakTime = "현재시각은 " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 7:
                        speakTime = hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 8:
                        speakTime = hours[h] + " 시 정각.";
                        return speakTime;

                    case 9:
                        speakTime = hours[h] + " 시.";
                        return speakTime;

                    case 10:
                        timeText = ClockUtils.getChimeTimeText(context);
                        break;

                    default:
                        return speakTime;
                }

            } else {

                // only these speak modes are read out between the hours
                if (speakMode != 6 && speakMode != 2 && speakMode != 3 && speakMode != 4 && speakMode != 5
                        && speakMode != 8 && speakMode != 9) {
                    // Any other mode yields the empty string, which speakTime reports as nothing
                    // spoken.
                    return speakTime;
                }

                switch(ttsFormat) {

                    case 0:
                        if(m < 10) {
                            speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            // Minutes from 10 are split into tens and units: 37 gives tens word 3
                            // followed by units word 7, while 30 uses the tens word alone.
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit]  + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 1:
                        if(m < 10) {
                            speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 2:
                        if(m < 10) {
                            speakTime = "오늘은 " + todayWeekday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "오늘은 " + todayWeekday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "오늘은 " + todayWeekday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 3:
                        if(m < 10) {
                            speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 4:
                        if(m < 10) {
                            speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 5:
                        if(m < 10) {
                            speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 6:
                        if (m < 10) {
                            speakTime = "현재시각은 " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {

                            ten = m / 10;
                            unit = m % 10;

                            if (unit == 0) {
                                speakTime = "현재시각은 " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "현재시각은 " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 7:
                        if(m < 10) {
                            speakTime = hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 8:
                        if(m < 10) {
                            speakTime = hours[h] + " 시 " + minutes[m] + " 분.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " 분.";
                            } else {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분.";
                            }
                        }
                        return speakTime;

                    case 9:
                        // Format 9 between the hours takes its text from ClockUtils and then gets
                        // the pre and post messages below.
                        timeText = ClockUtils.getChimeText(context, speakMode);
                        break;

                    default:
                        return speakTime;
                }
            }

        } else if (ClockUtils.getLanguageCode(context) != 3 && ClockUtils.getLanguageCode(context) != 2) {

            // Languages other than codes 1, 2 and 3 take their wording from ClockUtils: chime text
            // between the hours and chime time text on the hour.
            if (speakMode != 1 && m != 0) {
                timeText = ClockUtils.getChimeText(context, speakMode);
            } else {
                timeText = ClockUtils.getChimeTimeText(context);
            }

        } else { // japanese / chinese

            String amPmHint;
            // Codes 3 and 2 share one numeric form and differ only in the marker: 3 uses
            // getAmMarkerJa, otherwise getAmMarkerZh.
            if (ClockUtils.getLanguageCode(context) == 3) {
                amPmHint = getAmMarkerJa(context, h);
            } else {
                amPmHint = getAmMarkerZh(context, h);
            }

            if(!ClockUtils.is24HourFormat(context)) {
                if (h == 0) {
                    h = 12;
                }

                if (h > 12) {
                    h -= 12;
                }
            }

            if (speakMode != 1 && m != 0) {
                // Example: 15:07 in 12-hour mode gives the marker followed by 3:07, or 3:07 alone
                // when TTS_AM_PM_MIDDLE is off. On the hour TTS_AM_PM_CHIME decides instead, and
                // the form is h:00.
                if (prefs.getBoolean("TTS_AM_PM_MIDDLE", true)) {
                    timeText = String.format("%s%d:%02d", amPmHint, h, m);
                } else {
                    timeText = String.format("%d:%02d", h, m);
                }
            } else {
                if (prefs.getBoolean("TTS_AM_PM_CHIME", true))
                    timeText = amPmHint + h + ":00";
                else
                    timeText = h + ":00";
            }
        }

        // Only paths that did not return above reach this point, so the fixed Korean formats never
        // get the pre and post messages.
        String preMsg = getTtsPreMessage(context, prefs, speakMode);
        String postMsg = getTtsPostMessage(context, prefs, speakMode);

        // With empty pre and post messages the result still carries the separators on both sides
        // of timeText.
        speakTime = preMsg + amMarkerDelim + timeText + amMarkerDelim + postMsg;

        return speakTime;
    }

	static boolean alarmRunning;
	static int dayCount = 7;
    public static boolean chimeOn;
	static int wakeLockSelection;
    /**
     * Mirrors toggle_middle_on. It gates nextChimeAlarm, nextMiddleTime and the interval checks in
     * announceChime.
     */
    public static boolean intervalEnabled;
	static int defaultWeekendHour = 9;
	static int currentScheduleIndex;
	static int defaultDowMask = 127;
	/**
	 * Index into intervalValues for the repeating interval. When the value there is 0 or less,
	 * nextMiddleTime uses the fixed slots, and announceChime requires an index above 0 for the
	 * repeating interval.
	 */
	public static int intervalIndex;
	/**
	 * Repeat type of the schedule that nextScheduleTime found last. getAlarmSummary uses type 7 to
	 * show a lunar date under a Korean locale.
	 */
	static int nextScheduleType;
	public static int incomingCalls;
	/**
	 * Mirrors config_morning_snooze; when false, pendingMorningTime drops any pending snooze.
	 */
	static boolean morningSnooze = true;
	static boolean chimeTimerEnabled = true;
	/**
	 * True when each weekday has its own morning time in weekdayTimes. False uses alarmCalendar on
	 * weekdays and holidayTime on weekends.
	 */
	public static boolean customSchedule;
	/**
	 * Holiday switches: morningHolidayOff makes morning alarms skip days that isHoliday accepts,
	 * and quietEnabled does the same for schedule alarms.
	 */
	public static boolean morningHolidayOff;
	public static boolean quietEnabled;
    public static int chimeRingerMode = 1;
    /**
     * Default minute for each of the eleven slots; playMiddleChime also uses it as the number in a
     * slot's default spoken text.
     */
    static int[] minuteOptions = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
	static int defaultTodWeekdayHours = 0xFFFFFF;
	public static int clockStyle = 0;
	public static int temperatureUnit = 1;
	/**
	 * Schedule speech repeat counter. process loads it from the repeat-times array,
	 * repeatScheduleSpeech decrements it on every pass, and 0 means the schedule sound plays next.
	 */
	public static int defaultMode = 1;
	public static int defaultLevel = 50;
    /**
     * When true, battery speech and sounds follow the ringer mode and call state; false lets them
     * play regardless.
     */
    public static boolean batteryManner = true;
    public static boolean backgroundSetting = false;
    public static boolean etcIcon = false;
	/**
	 * Records whether updateNotification last showed a status notification.
	 */
	public static boolean dailyFlagSet = false;
	public static boolean scheduleHeadset = true;
	public static boolean batteryHeadset = true;
	/**
	 * weekdayFlags holds the per-day morning toggles and weekdayTimes the per-day morning times,
	 * both Monday first.
	 */
	public static boolean[] weekdayFlags = new boolean[7];
	/**
	 * Weekday and weekend morning times; only their hour and minute are read.
	 */
	public static Calendar alarmCalendar = null;
	public static Calendar holidayTime = null;
	public static Calendar[] weekdayTimes = new Calendar[7];
	/**
	 * Time of a pending repeat of the current schedule alarm. pendingChimeTime reports it as slot
	 * 4, and process treats a match with the current hour and minute as a repeat of
	 * currentScheduleIndex.
	 */
	public static Calendar chimeDeadline = null;
	/**
	 * Minute that nextMiddleTime last computed for the repeating interval.
	 */
	public static int adjustedMinute = 0;
	static int rootingVerified = 0;
	static float speechRate = 10.0f;
	static float speechPitch = 10.0f;

    /**
     * Next top-of-hour chime: today's next allowed hour if one is left, otherwise the first
     * allowed hour of the next chime day. Returns null when chimes are off, no chime day exists or
     * that day has no hour set.
     */
    public static Calendar nextChimeTime() {
        Calendar now = Calendar.getInstance();

        if (!chimeOn)
            return null;

        // 1) 오늘 또는 가장 가까운 유효한 날짜 찾기
        Calendar base = chimeDaySchedule.getNextDate(0);
        if (base == null) return null;

        // 초/밀리초 정규화
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);

        // 오늘이면서 아직 남은 "다음 시간"이 있으면 그걸 사용
        if (now.get(Calendar.DAY_OF_MONTH) == base.get(Calendar.DAY_OF_MONTH)) {
            // Converts Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-first index:
            // Monday (2) gives 0 and Sunday (1) gives 6, matching chimeTodKeys.
            int dow = ((base.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7;
            int nextHour = chimeTodSettings[dow].nextHour();
            // Today's result is used only when the current hour is below the hour nextHour
            // returns; otherwise the search moves on to the next chime day.
            if (now.get(Calendar.HOUR_OF_DAY) < nextHour) {
                base.set(Calendar.HOUR_OF_DAY, nextHour);
                base.set(Calendar.MINUTE, 0);
                return base;
            }
        }

        // 2) 다음 유효 날짜로 넘어가서 첫 시각 세팅(addDays=1)
        base = chimeDaySchedule.getNextDate(1);
        if (base == null) return null;

        int dow = ((base.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7;
        int firstHour = chimeTodSettings[dow].firstHour();
        // firstHour returns -1 when the mask has no hour set, and then no chime time can be given.
        if (firstHour == -1) return null;

        base.set(Calendar.HOUR_OF_DAY, firstHour);
        base.set(Calendar.MINUTE, 0);
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);
        return base;
    }

    /**
     * Next interval chime: either the repeating interval (every N minutes within chime hours) or
     * the nearest enabled fixed slot. It tries the current chime hour first (t = 0) and then the
     * next one (t = 1). isTrigger stores the repeating minute in next_interval_min so
     * announceChime can match it.
     */
    public static Calendar nextMiddleTime(boolean isTrigger) {
        Calendar now = Calendar.getInstance();

        if (!intervalEnabled)
            return null;

        int[] addTimes = { 0, 1 };

        for (int t : addTimes) {
            Calendar date = PClockService.nextChimeAlarm(t);
            if (date == null) continue;

            // 오늘(t == 0)은 현재 시각과 같은 시간만 처리
            if (t == 0 && date.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY))
                continue;

            int interval = Integer.parseInt(intervalValues[intervalIndex]);
            if (interval > 0) {
                // Example: interval 20 at 10:41 gives currentMinute 42. The loop stops at 60,
                // which is rejected, so the next chime hour is tried, where the minute becomes 20.
                int currentMinute = now.get(Calendar.MINUTE) + 1;
                adjustedMinute = 0;

                if (date.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                    while (adjustedMinute < currentMinute) {
                        adjustedMinute += interval;
                    }

                    if (adjustedMinute >= 60)
                        continue;
                } else {
                    // In a later hour the first interval step is used, for example minute 20 for
                    // an interval of 20.
                    adjustedMinute = interval;
                }

                date.set(Calendar.MINUTE, adjustedMinute);

                if (isTrigger && appContext != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
                    // commit writes synchronously. onSharedPreferenceChanged ignores this key,
                    // which keeps every scheduleNext from triggering another reload and
                    // reschedule.
                    prefs.edit().putInt("next_interval_min", adjustedMinute).commit();
                }

                return date;
            }
            // 지정된 분 슬롯 중 가장 가까운 것 선택
            int currentMinute = now.get(Calendar.MINUTE) + 1;
            int bestIdx = -1;
            int bestDiff = 60 * 24 * 7; //가능한 차이의 최대값

            for (int i = 0; i < 11; i++) {
                if (middleEnabledSlots[i]) {
                    int min = middleSlotMinutes[i] + (t * 60); //다음 시간이면 60분 더함

                    if (currentMinute <= min) {
                        int diff = min - currentMinute;

                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestIdx = i;
                        }
                    }
                }
            }

            if (bestIdx != -1) {
                // Only the minute is set; for t = 1 date already points at the next chime hour.
                date.set(Calendar.MINUTE, middleSlotMinutes[bestIdx]);
                return date;
            }
        }
        return null;
    }

	/**
	 * Resolves a media URI to a file path by reading the MediaStore DATA column of the first row.
	 */
	public static String getFilePath(Context context, Uri uri) {
		String[] proj = {MediaStore.Audio.Media.DATA};
		Cursor cursor
			= context.getContentResolver().query(uri, proj, null, null, null);
		// The query must return at least one row; the cursor is closed even when it does not.
		try {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(proj[0]));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Next morning alarm: the next allowed day, skipping holidays while morningHolidayOff is set,
	 * at that day's configured time. If today's time has already passed, the search starts again
	 * from the next allowed day.
	 */
	public static Calendar nextMorningTime()
	{
		Calendar date = null;
		Calendar now = Calendar.getInstance();
		Calendar morning = Calendar.getInstance();
							
		if(morningFeatureOn)
		{
			date = morningDaySchedule.getNextDate(0);
			  if(date == null)
				  return null;
			  int x = 1;
				// Each holiday moves the search on by asking getNextDate for a growing offset.
				while (morningHolidayOff && isHoliday(date)) 
				{
					date = morningDaySchedule.getNextDate(x);
					x++;
				}
			  if(customSchedule)
			  {
				  // Monday-first index into weekdayTimes, the same mapping as nextChimeTime.
				  int idx = (((date.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7);
				  date.set(Calendar.HOUR_OF_DAY, weekdayTimes[idx].get(Calendar.HOUR_OF_DAY));
				  morning = weekdayTimes[idx];
			  }
			  else
			  {
				  if(isWeekend(date))
				  {
					  date.set(Calendar.HOUR_OF_DAY, holidayTime.get(Calendar.HOUR_OF_DAY));
					  morning = holidayTime;
				  }
				  else
				  {
					  date.set(Calendar.HOUR_OF_DAY, alarmCalendar.get(Calendar.HOUR_OF_DAY));
					  morning = alarmCalendar;
				  }
			  }
			  date.set(Calendar.MINUTE, morning.get(Calendar.MINUTE));
			  date.set(Calendar.SECOND, 0);
			  date.set(Calendar.MILLISECOND, 0);
			  // Only a time strictly in the future is returned; a time equal to now falls through
			  // to the next day.
			  if(now.before(date))
				  return date;
			
			  date = morningDaySchedule.getNextDate(1);
			  if(date == null)
				  return null;
			   x = 1;

		while (morningHolidayOff && isHoliday(date)) 
		{
			date = morningDaySchedule.getNextDate(x);
			x++;
		}
			if(customSchedule)
			 {
				 int idx = (((date.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7);
				 date.set(Calendar.HOUR_OF_DAY, weekdayTimes[idx].get(Calendar.HOUR_OF_DAY));
				 morning = weekdayTimes[idx];
			 }
			 else
			 {
				 if(isWeekend(date))
				 {
					 date.set(Calendar.HOUR_OF_DAY, holidayTime.get(Calendar.HOUR_OF_DAY));
					 morning = holidayTime;
				 }
				 else
				 {
					 date.set(Calendar.HOUR_OF_DAY, alarmCalendar.get(Calendar.HOUR_OF_DAY));
					 morning = alarmCalendar;
				 }
			 }
			 date.set(Calendar.MINUTE, morning.get(Calendar.MINUTE));
			 date.set(Calendar.SECOND, 0);
			 date.set(Calendar.MILLISECOND, 0);
			  return date;
		
		}
		  return null;	
	}

	public static Calendar pendingMorningTime() {
		Calendar now = Calendar.getInstance();

		// The pending time is returned only while morningSnooze is set, morningPending is nonzero
		// and customAlarmTime is still ahead. In every other case morningPending is reset. A null
		// Calendar is never reported as being ahead.
		if (!morningSnooze || morningPending == 0)
			morningPending = 0;
		else if (now.before(customAlarmTime))
			return customAlarmTime;

		morningPending = 0;
		return null;

	}

	/**
	 * Next schedule alarm across every enabled entry of alarmStore, returning the soonest time
	 * that is not in the past. For repeat types 3 to 7 it first moves each entry's stored date
	 * forward with ClockUtils.computeNextDate and writes it back, so this call changes alarmStore.
	 */
	public static Calendar nextScheduleTime() {
		Calendar now = Calendar.getInstance();
		Calendar nearest = Calendar.getInstance();

		if (!scheduleLoaded)
			return null;

		int x;

		int index = -1;
		int maxDiffMin = Integer.MAX_VALUE;

		for (int i = 0; i < alarmStore.getCount(); i++) {
			if (!alarmStore.isEnabled(i))
				continue;

			int repeatType = alarmStore.getRepeatType(i);
			if (repeatType == 3 || repeatType == 4 || repeatType == 5 || repeatType == 6 || repeatType == 7) {
				int storedDate = alarmStore.getDate(i);
				int storedTime = alarmStore.getTime(i);
				int repeatValue = alarmStore.getRepeatValue(i);
				int nextDate = ClockUtils.computeNextDate(
					appContext, repeatType, storedDate, storedTime, repeatValue, false);
				alarmStore.setDate(i, nextDate);
			}

			Schedule sch = new Schedule(alarmStore.getDate(i));
			// Current time packed as hour*100 + minute and compared with the entry's packed time:
			// at 14:05 (1405) an entry at 1430 asks for offset 0, and one at 1400 asks for offset
			// 1.
			int remTime = now.get(Calendar.HOUR_OF_DAY) * 100
				+ now.get(Calendar.MINUTE);

			Calendar date;
			if (remTime < alarmStore.getTime(i))
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 0,
					alarmStore.getRepeatValue(i));
			else
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 1,
					alarmStore.getRepeatValue(i));

			// When no date can be resolved the stored date is used as it stands: year*10000 +
			// month*100 + day, with the month placed straight into Calendar.MONTH.
			if (date == null) {
				int sd = alarmStore.getDate(i);
				date = Calendar.getInstance();
				date.set(Calendar.YEAR, sd / 10000);
				date.set(Calendar.MONTH, (sd % 10000) / 100);
				date.set(Calendar.DATE, sd % 100);
			}
			// One-time entries (repeat type 0) are never moved off a holiday.
			if (alarmStore.getRepeatType(i) != 0) {
				x = 1;
				while (quietEnabled && isHoliday(date)) {
					date = sch.resolveDate(appContext, alarmStore.getRepeatType(i),
						x, alarmStore.getRepeatValue(i));
					x++;
				}
			}
			date.set(Calendar.HOUR_OF_DAY, alarmStore.getHour(i));
			date.set(Calendar.MINUTE, alarmStore.getMinute(i));
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);

			// Whole minutes ahead; a negative value means the time has passed and the entry is
			// skipped. Ties keep the lower index because the comparison is strict.
			int diffMin = (int) (((date.getTimeInMillis() - now
				.getTimeInMillis()) / 1000) / 60);
			if (diffMin < 0)
				continue;
			if (diffMin < maxDiffMin) {
				maxDiffMin = diffMin;
				index = i;
				nearest = date;
			}
		}

		if (index != -1) {
			nextScheduleType = alarmStore.getRepeatType(index);
			return nearest;
		}

		return null;
	}


	/**
	 * Stored as tenths: 10 gives 1.0 and 15 gives 1.5. speakText applies the current rate and
	 * pitch on every call.
	 */
	public static void loadTtsPitch() {
		int value = prefs.getInt("key_tts_pitch", 10);
		speechPitch = (float) (value / 10.0);
	}

	public static void loadTtsSpeed() {
		int value = prefs.getInt("key_tts_speed", 10);
		speechRate = (float) (value / 10.0);
	}

	/**
	 * Text spoken before the time for each announcer type: 1 chime, 2 interval slot, 4 schedule, 5
	 * screen or shake, 6 repeating interval, 7 battery, 9 morning. Any other type gets none, and
	 * only battery has a non-empty default.
	 */
	public static String getTtsPreMessage(Context ctx,
		SharedPreferences prefs, int type) {
		String msg = "";
		String key;

		if (type == 1) {
			key = "config_chime_tts_pre_msg";
		} else if (type == 6) {
			key = "config_interval_tts_pre_msg";
		} else if (type == 2) {
			key = "config_middle_tts_pre_msg";
		} else if (type == 5) {
			key = "config_tts_time_tts_pre_msg";
		} else if (type == 7) {
			key = "config_battery_tts_pre_msg";
			msg = prefs.getString(key, ctx.getString(R.string.str_tts_battery_level_pre));
			return msg;

		} else if (type == 4) {
			key = "config_schedule_tts_pre_msg";

		} else if (type == 9) {
			key = "config_morning_tts_pre_msg";

		} else {
			return msg;
		}

		msg = prefs.getString(key, "");

		return msg;
	}

	/**
	 * Counterpart of getTtsPreMessage for the text after the time, with the same type mapping and
	 * the same battery-only default.
	 */
	public static String getTtsPostMessage(Context ctx,
		SharedPreferences prefs, int type) {
		String msg = "";
		String key;

		if (type == 1) {
			key = "config_chime_tts_post_msg";
		} else if (type == 6) {
			key = "config_interval_tts_post_msg";
		} else if (type == 2) {
			key = "config_middle_tts_post_msg";
		} else if (type == 5) {
			key = "config_tts_time_tts_post_msg";
		} else if (type == 7) {
			key = "config_battery_tts_post_msg";
			msg = prefs.getString(key, ctx.getString(R.string.str_tts_battery_level_post));
			return msg;
		} else if (type == 4) {
			key = "config_schedule_tts_post_msg";
		} else if (type == 9) {
			key = "config_morning_tts_post_msg";
		} else {
			return msg;
		}

		msg = prefs.getString(key, "");

		return msg;
	}

	/**
	 * Returns chimeDeadline while chimeTimerEnabled is on, chimePending is nonzero and the
	 * deadline is still ahead; in every other case it clears chimePending and returns null.
	 */
	public static Calendar pendingChimeTime() {
		Calendar now = Calendar.getInstance();

		if (!chimeTimerEnabled || chimePending == 0) {
			chimePending = 0;
		} else {
			if (now.before(chimeDeadline)) {
				return chimeDeadline;
			}
		}

		chimePending = 0;
		return null;
	}

	/**
	 * True when the mobile or the Wi-Fi network reports connected; other network types are not
	 * checked.
	 */
	public final static boolean isNetworkConnected(final Context context) {
		if (context == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo mobileInfo = cm
			.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean connectedFor3G = mobileInfo != null ? mobileInfo
			.isConnected() : false;
		NetworkInfo wifiInfo = cm
			.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean connectedForWifi = wifiInfo != null ? wifiInfo.isConnected()
			: false;

		if (connectedFor3G || connectedForWifi)
			return true;

		return false;
	}

	/**
	 * Memo of the schedule alarm that fired last (currentScheduleIndex), or the empty string when
	 * it has none.
	 */
	public static String getSelectedLabel() {
		String label = alarmStore.getMemo(currentScheduleIndex);
		if (label != null && label.length() > 0)
			return label;
		return "";
	}

	/**
	 * Same search as nextScheduleTime, but it returns the memo of the soonest entry and leaves the
	 * stored dates unchanged.
	 */
	public static String getNextScheduleLabel() {
		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();

		if (!scheduleLoaded)
			return "";

		int x;

		int index = -1;
		int maxDiffMin = Integer.MAX_VALUE;

		for (int i = 0; i < alarmStore.getCount(); i++) {
			if (!alarmStore.isEnabled(i))
				continue;

			Schedule sch = new Schedule(alarmStore.getDate(i));

			int remTime = now.get(Calendar.HOUR_OF_DAY) * 100
				+ now.get(Calendar.MINUTE);
			if (remTime < alarmStore.getTime(i))
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 0,
					alarmStore.getRepeatValue(i));
			else
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 1,
					alarmStore.getRepeatValue(i));

			if (date == null) {
				int sd = alarmStore.getDate(i);
				date = Calendar.getInstance();
				date.set(Calendar.YEAR, sd / 10000);
				date.set(Calendar.MONTH, (sd % 10000) / 100);
				date.set(Calendar.DATE, sd % 100);
			}
			if (alarmStore.getRepeatType(i) != 0) {
				x = 1;
				while (quietEnabled && isHoliday(date)) {
					date = sch.resolveDate(appContext, alarmStore.getRepeatType(i),
						x, alarmStore.getRepeatValue(i));
					x++;
				}
			}

			date.set(Calendar.HOUR_OF_DAY, alarmStore.getHour(i));
			date.set(Calendar.MINUTE, alarmStore.getMinute(i));
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);

			int diffMin = (int) (((date.getTimeInMillis() - now
				.getTimeInMillis()) / 1000) / 60);
			if (diffMin < 0)
				continue;
			if (diffMin < maxDiffMin) {
				maxDiffMin = diffMin;
				index = i;
			}
		}

		if (index != -1)
			return alarmStore.getMemo(index);

		return "";
	}

	/**
	 * Returns true when READ_PHONE_STATE is granted or not needed (before API 23). Otherwise it
	 * asks for the permission with request code 3 and returns false; ctx is cast to Activity for
	 * that, so callers must pass an activity.
	 */
	public static boolean checkPhonePermission(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				// The rationale toast appears only when the system reports that an explanation is
				// due, which is after an earlier refusal.
				if (ActivityCompat.shouldShowRequestPermissionRationale(
					(Activity) ctx, Manifest.permission.READ_PHONE_STATE)) {
					Toast.makeText(ctx,
						ctx.getString(R.string.str_permission_phone),
						Toast.LENGTH_LONG).show();
				}

				ActivityCompat.requestPermissions(
					((Activity) ctx),
					new String[]{
						Manifest.permission.READ_PHONE_STATE
					},
					3);

				return false;
			}
		}
	}

	/**
	 * Maps a clip family and an index to a raw resource: 1, 2 and 5 are numbered hour sets (index
	 * hour - 1, 0 to 11), 6 chime strikes, 7 the four ready sounds, 8 the seven schedule name
	 * clips, 9 and 10 the full and low battery clips. Unknown families give -1, and an index past
	 * its array throws.
	 */
	public static int getRawSoundResource(int type, int index) {

		int res_id = -1;

		int[] idx_eng = new int[]{
			R.raw.eng_01_b,
			R.raw.eng_02_b,
			R.raw.eng_03_b,
			R.raw.eng_04_b,
			R.raw.eng_05_b,
			R.raw.eng_06_b,
			R.raw.eng_07_b,
			R.raw.eng_08_b,
			R.raw.eng_09_b,
			R.raw.eng_10_b,
			R.raw.eng_11_b,
			R.raw.eng_12_b,
		};

		int[] idx_kor = new int[]{
			R.raw.kor_01_b,
			R.raw.kor_02_b,
			R.raw.kor_03_b,
			R.raw.kor_04_b,
			R.raw.kor_05_b,
			R.raw.kor_06_b,
			R.raw.kor_07_b,
			R.raw.kor_08_b,
			R.raw.kor_09_b,
			R.raw.kor_10_b,
			R.raw.kor_11_b,
			R.raw.kor_12_b,
		};

		int[] baby = new int[]{
			R.raw.baby_01_c,
			R.raw.baby_02_c,
			R.raw.baby_03_c,
			R.raw.baby_04_c,
			R.raw.baby_05_c,
			R.raw.baby_06_c,
			R.raw.baby_07_c,
			R.raw.baby_08_c,
			R.raw.baby_09_c,
			R.raw.baby_10_c,
			R.raw.baby_11_c,
			R.raw.baby_12_c,
		};

		int[] quiet = new int[]{
			R.raw.c_ready1,
			R.raw.c_ready2,
			R.raw.c_ready3,
			R.raw.c_ready4,
		};
		
		int[] chime = new int[]{
				R.raw.c_bell,
				R.raw.c_ding,
				R.raw.c_cuckoo,
		};
		
		int[] m_custom = new int[]{
				R.raw.m_getup,
				R.raw.m_lunch,
				R.raw.m_tea,
				R.raw.m_meet,
				R.raw.m_academy,
				R.raw.m_night,
				R.raw.m_allnight,
		};
		
		int[] bat_full = new int[]{
				R.raw.bat_full_kor1,
				R.raw.bat_full_kor2,
				R.raw.bat_full_kor3,
				};
		
		int[] bat_low = new int[]{
				R.raw.bat_low_kor1,
				R.raw.bat_low_kor2,
				R.raw.bat_low_kor3,
				};

		if (type == 1) {
			res_id = idx_eng[index];
		} else if (type == 2) {
			res_id = idx_kor[index];
		} else if (type == 5) {
			res_id = baby[index];
		} else if (type == 6) {
			res_id = chime[index];
		} else if (type == 7) {
			res_id = quiet[index];
		} else if (type == 8) {
			res_id = m_custom[index];
		} else if (type == 9) {
			res_id = bat_full[index];
		} else if (type == 10) {
			res_id = bat_low[index];
		}

		return res_id;
	}

	/**
	 * True when any display is not in STATE_OFF; if the query fails the screen is treated as on.
	 */
	public static boolean isScreenOn(Context ctx) {
		try {
			DisplayManager displayManager = (DisplayManager)ctx.getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : displayManager.getDisplays()) {
			    if ((display.getState() != Display.STATE_OFF)) {
					return true;
			    }
			}
			return false;
		}catch(Exception e) {
			return true;
		}
	}

	/**
	 * Same pattern as checkPhonePermission for READ_EXTERNAL_STORAGE, with request code 1.
	 */
	public static boolean checkStoragePermission(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			if (ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(
					(Activity) ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Toast.makeText(ctx,
						ctx.getString(R.string.str_permission_storage),
						Toast.LENGTH_LONG).show();
				}

				ActivityCompat.requestPermissions(
					((Activity) ctx),
					new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE
					},
					1);

				return false;
			}
		}
	}

	/**
	 * True when the top task belongs to the stock launcher package, to this app or to any
	 * installed home app; any failure, including an empty task list, gives false.
	 */
	public static boolean isLauncherForeground(Context ctx) {
		try {
			String packageName = ((ActivityManager)ctx.getSystemService(
				Context.ACTIVITY_SERVICE)).getRunningTasks(1)
				.get(0).topActivity.getPackageName();

			if (packageName.equals("com.android.launcher")) {
				return true;
			} else if (packageName.equals("wan.pclock")) {
				return true;
			} else {
				return isHomeApp(ctx, packageName);
			}
		} catch (Exception ignore) {
			return false;
		}
	}

	/**
	 * Prefixes the time with a date from ClockUtils.formatLunarDate. The date is packed as
	 * year*10000 + month*100 + day with the 0-based Calendar month, the same packing the schedule
	 * fallback in nextScheduleTime reads.
	 */
	public static String getTimeText(Context ctx, Calendar c, int format) {
		if (c == null) {
			return "";
		}
	
		int lunarDate = c.get(Calendar.YEAR) * 10000
			+ c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE);

		return ClockUtils.formatLunarDate(ctx, lunarDate, false, false)
			+ formatTime(ctx, c, 2);
	}

	/**
	 * Holiday test in three parts: eight fixed solar month/day pairs (sol_m and sol_d read by the
	 * same index), six lunar month/day pairs, and the day before lunar 1/1.
	 */
	public static boolean isHoliday(Calendar date) {
		int sol_m[] = {1, 3, 5, 6, 8, 10, 10, 12};
		int sol_d[] = {1, 1, 5, 6, 15, 3, 9, 25};

		// The month is made 1-based here to match the tables.
		int y = date.get(Calendar.YEAR);
		int m = date.get(Calendar.MONTH) + 1;
		int d = date.get(Calendar.DAY_OF_MONTH);

		for (int i = 0; i < 8; i++) {
			if ((m == sol_m[i]) &&
				(d == sol_d[i])) {
				return true;
			}
		}
		
		// convertFromSolar returns its result through the static fields lunarMonth and lunarDay, so
		// read them before any other call.
		LunarCalendar.convertFromSolar(y, m, d);
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;

		if (m == 1 && d == 1) {
			return true;
		}
		
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;
		if (m == 1 && d == 2) {
			return true;
		}
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;
		if (m == 8 && d == 14) {
			return true;
		}
		
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;
		if (m == 8 && d == 15) {
			return true;
		}

		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;		
		if (m == 8 && d == 16) {
			return true;
		}

		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;		
		if (m == 4 && d == 8) {
			return true;
		} else {
			// 다음 날이 음력 설날이면 (설 전날) 휴일
			date.add(Calendar.DATE, 1);
			y = date.get(Calendar.YEAR);
			m = date.get(Calendar.MONTH) + 1;
			d = date.get(Calendar.DATE);

			// The date is moved back at once, so the caller's Calendar is left as it was passed
			// in.
			date.add(Calendar.DATE, -1);
		
			LunarCalendar.convertFromSolar(y, m, d);
			m = LunarCalendar.lunarMonth;
			d = LunarCalendar.lunarDay;

			if (m == 1 && d == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Medium-style localized date followed by the short weekday in parentheses; month is 0-based
	 * as in Calendar.
	 */
	static String formatDateText(Context ctx, int year, int month, int date) {
		Calendar c = Calendar.getInstance();

		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, date);

		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM,
			Locale.getDefault());
		SimpleDateFormat timePattern = new SimpleDateFormat("(EEE)",
			Locale.getDefault());

		Date time = c.getTime();
		String head = df.format(time);
		String tail = timePattern.format(time);

		return head + tail;
	}


    static int serviceMode = 1;
    static boolean defaultHolidayOff;
    static int defaultWeekdayHour = 7;
    static int defaultWeekdayMinute;
    public static int chimeMode;
    static int defaultWeekendMinute;
    public static int chimeCuckoo;
    static int defaultEachDayDow = 127;
    /**
     * Battery chime mode: 1 always, 2 while plugged in, 3 while unplugged. 0 or less turns the
     * battery chime off.
     */
    public static int batteryIntervalSetting;
    public static String intervalSound;
    /**
     * Ready sound played before chime, interval or schedule speech: 0 none, 1 to 4 pick one of the
     * four ready clips.
     */
    public static int chimeReady;
    public static int middleReady;
    public static int scheduleReady;
    static String morningSoundUri;
    static String batteryFullSound;
    static String batteryAltSoundFile;
    /**
     * Mirrors config_noti_on; showAlarmNotification posts nothing while it is false.
     */
    static boolean alertActive;
    static int batteryState;
    /**
     * 1 speaks text, 2 plays the chosen sound, 3 to 5 play voice clip 0 to 2 of the full family; 0
     * disables the full alert.
     */
    static int batteryFullMode;
    static int previousBatteryFullLevel;
    /**
     * True while full-charge repeats are in progress; loadPreferences keeps batteryFullRepeat only
     * while it is set.
     */
    static boolean fullRepeatFlag;
    static boolean serviceFlag;
    /**
     * Minutes between full-charge repeats.
     */
    static int batteryFullInterval;
    static boolean morningVibrate = true;
    static int batteryValue;
    static int currentIndex;
    static boolean[] morningDefaultEnabled = {true, true, true, true, true, false, false};
    static boolean[] defaultDayFlags = {false, false, false, false, false, true, false, false, false, false, false};
    static String[] chimeTodKeys = {"chime_tod_mon", "chime_tod_tue", "chime_tod_wed", "chime_tod_thu",
            "chime_tod_fri", "chime_tod_sat", "chime_tod_sun"};
    static int defaultChimeTodHours = 16776960;
    static int defaultTodWeekendHours = 16777215;
    static boolean defaultScheduleOn = true;
    public static boolean dailyVolumeEnabled = false;
    public static boolean scheduleAlarmFlag = false;
    public static int pendingBatteryVolume = 0;
    public static int morningRampTarget = 50;
    public static int chimeVolumeSetting = 50;
    public static boolean chimeToast = false;
    public static int chimeHeadsetMode = 0;
    public static boolean chimeVibrate = false;
    public static boolean middleVibrate = false;
    public static boolean batteryVibrate = false;
    public static int intervalType = 0;
    public static int middleType = 0;
    public static int chimeTtsType = 0;
    public static int intervalTtsType = 0;
    public static int morningTtsType = 0;
    public static int chimeMusicActive = 2;
    public static boolean ttsTimeHeadset = true;
    public static int scheduleDuringCall = 1;
    public static int morningVibratePattern = 7;
    public static int chimeVibratePattern = 6;
    public static int middleVibratePattern = 5;
    public static int scheduleVibratePattern = 11;
    public static int batteryVibratePattern = 2;
    public static String timeFormat = "HH:mm";
    public static String[] middleSounds = new String[11];
    static boolean fullRepeatSet = false;
    /**
     * Cached result of isHeadsetConnected, refreshed in loadPreferences and saveConnectionState
     * and read by every headset rule.
     */
    static boolean headsetConnected = false;
    private float accelY;
    private float accelZ;
    private float curY;
    private float curZ;

    /**
     * True when packageName handles the HOME intent category; false for a null context.
     */
    public static boolean isHomeApp(Context context, String packageName) {
        List<ResolveInfo> homeApps;
        if (context != null) {
            homeApps = context.getPackageManager().queryIntentActivities(
                new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"),
                PackageManager.MATCH_DEFAULT_ONLY);
            Iterator homeIterator = homeApps.iterator();
            while (true) {
                if (!homeIterator.hasNext()) {
                    return false;
                }
                if (packageName.equals(((ResolveInfo) homeIterator.next()).activityInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refreshes the status notification with id 13. With etcIcon an ongoing notification shows the
     * next two events; with backgroundSetting the service is put into the foreground under id 13.
     */
    public static void updateNotification(Context context, boolean b) {
        Intent intent = new Intent(context, PClockLite.class);
        int sdkInt = Build.VERSION.SDK_INT;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                sdkInt >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;

        try {
            if (etcIcon || backgroundSetting) {
                // This runs before the summaries, which read nextEventTime, nextEventType,
                // secondEventTime and secondEventType.
                findNextAlarms(context);
                String title = getAlarmSummary(context, nextEventTime, nextEventType, 0);
                String text = getAlarmSummary(context, secondEventTime, secondEventType, 0);
                // An empty title means findNextAlarms found no event, so the app name and a
                // no-event text are shown instead.
                if (title.equals("")) {
                    title = context.getString(wan.pclock.R.string.str_app_name);
                    text = context.getString(wan.pclock.R.string.str_config_no_event);
                }
                NotificationCompat.Builder builder;
                if (etcIcon) {
                    builder = sdkInt >= 26
                            ? new NotificationCompat.Builder(context, PClockApplication.notificationChannelId).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(false).setOngoing(true)
                            .setContentIntent(contentIntent).setContentTitle(title).setContentText(text)
                            : new NotificationCompat.Builder(context).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(false).setOngoing(true)
                            .setContentIntent(contentIntent).setContentTitle(title).setContentText(text);
                    notification = builder.build();
                } else if (backgroundSetting) {
                    builder = sdkInt >= 26
                            ? new NotificationCompat.Builder(context, PClockApplication.notificationChannelId).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MIN)
                            .setContentIntent(contentIntent).setContentTitle(title).setContentText(text)
                            : new NotificationCompat.Builder(context).setWhen(0L)
                            .setSmallIcon(wan.pclock.R.drawable.noti).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MIN)
                            .setContentIntent(contentIntent).setContentTitle(title).setContentText(text);
                    notification = builder.build();
                }
            }
            if (!etcIcon) {
                // Without etcIcon the status notification is removed; the foreground call below
                // may post id 13 again.
                PClockApplication.notificationManager.cancel(13);
            }
        } catch (Exception e) {
        }

        try {
            Context serviceContext = PClockService.appContext;
            // appContext is the service, so stopForeground on it drops the current foreground
            // notification before the new state is applied.
            if (serviceContext != null) {
                ((PClockService) serviceContext).stopForeground(true);
            }
            if (backgroundSetting) {
                // From API 26 the foreground notification is a title-only one; earlier versions
                // reuse the summary notification built above.
                if (Build.VERSION.SDK_INT >= 26) {
                    Notification foregroundNotification = new NotificationCompat.Builder(appContext,
                            PClockApplication.notificationChannelId)
                            .setContentTitle(context.getString(wan.pclock.R.string.str_app_name))
                            .setSmallIcon(wan.pclock.R.drawable.noti)
                            .setContentIntent(contentIntent).build();
                    ((PClockService) appContext).startForeground(13, foregroundNotification);
                } else {
                    ((PClockService) appContext).startForeground(13, notification);
                }
            } else if (etcIcon) {
                PClockApplication.notificationManager.notify(13, notification);
            }
        } catch (Exception e) {
        }

        dailyFlagSet = etcIcon || backgroundSetting;
    }

    /**
     * True when no app is playing music on the device.
     */
    public static boolean isMusicStopped(Context context) {
        return !((AudioManager) context.getSystemService(AUDIO_SERVICE)).isMusicActive();
    }

    /**
     * Formats an hour and minute of today with the long time pattern (type 2) when b is set,
     * otherwise with the short one (type 3).
     */
    static String formatTime(Context context, int hour, int minute, boolean b) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        return formatTime(context, calendar, b ? 2 : 3);
    }

    public static boolean isRingerNormal(Context context) {
        return ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isRingerVibrate(Context context) {
        return ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * True when the schedule entry has its own TTS text.
     */
    public static boolean hasTtsText(int mode) {
        return !alarmStore.getTtsText(mode).equals("");
    }

    /**
     * Cancels the single pending wake-up and drops both references; scheduleAlarm calls it before
     * arming a new one.
     */
    public static void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
        }
        if (alarmIntent != null) {
            alarmIntent.cancel();
            alarmIntent = null;
        }
    }

    public static boolean shouldChime(Context context) {
        // && binds tighter than ||, so this is two separate cases. When headsetConnected is false, the
        // call rule and the ringer rule both apply. When it is true, a chimeHeadsetMode of 0 also
        // lifts the ringer rule, and any chimeHeadsetMode above 1 blocks the chime completely.
        return !headsetConnected && (!phoneCallActive || chimeDuringCall == 2) && (isRingerNormal(context) || chimeRingerMode == 2) || headsetConnected && (!phoneCallActive || chimeDuringCall == 2) && (isRingerNormal(context) || chimeRingerMode == 2 || chimeHeadsetMode == 0) && chimeHeadsetMode <= 1;
    }

    /**
     * Reads the EXIF orientation from the URI's path as a file. If that fails, as for a content
     * URI, or the orientation is not a rotation, the bitmap is returned unchanged.
     */
    public static Bitmap rotateByExif(Bitmap bitmap2, Uri uri) {
        float f;
        int attributeInt = 0;
        try {
            attributeInt = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception var5) {
        }
        if (attributeInt == ExifInterface.ORIENTATION_ROTATE_180) {
            f = 180.0f;
        } else if (attributeInt == ExifInterface.ORIENTATION_ROTATE_90) {
            f = 90.0f;
        } else if (attributeInt == ExifInterface.ORIENTATION_ROTATE_270) {
            f = 270.0f;
        } else {
            return bitmap2;
        }
        return rotateBitmap(bitmap2, f);
    }

    public static boolean isWeekend(Calendar calendar) {
        int i = calendar.get(Calendar.DAY_OF_WEEK);
        return i == Calendar.SUNDAY || i == Calendar.SATURDAY;
    }

    /**
     * Returns a new bitmap rotated by f degrees, with filtering.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap2, float f) {
        Matrix matrix = new Matrix();
        matrix.postRotate(f);
        return Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
    }

    /**
     * Reads every setting into the static fields. It runs on each start, from onCreate and on each
     * preference change; it also reloads alarmStore and rebuilds the chime hour masks, so anything
     * that reads them must run after it.
     */
    public static void loadPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // headsetConnected holds the headset state at load time, not a date check. shouldChime reads
        // it until the next load.
        headsetConnected = isHeadsetConnected(context);
        morningFeatureOn = prefs.getBoolean("toggle_morning_on", defaultMorningOn);

        // Days for the morning alarm are kept under a separate key when each day has its own time
        customSchedule = prefs.getBoolean("toggle_morning_each_day", defaultMorningEachDay);
        if (!customSchedule) {
            morningDaySchedule.mask = prefs.getInt("morning_dow", defaultMorningDow);
        } else {
            morningDaySchedule.mask = prefs.getInt("morning_dow_each_day", defaultEachDayDow);
        }
        alarmCalendar = Calendar.getInstance();
        // With no stored values the time is 7:00 (defaultWeekdayHour = 7, defaultWeekdayMinute = 0), and
        // holidayTime below defaults to 9:00.
        alarmCalendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour-1", defaultWeekdayHour));
        alarmCalendar.set(Calendar.MINUTE, prefs.getInt("min-1", defaultWeekdayMinute));
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);
        holidayTime = Calendar.getInstance();
        holidayTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour-2", defaultWeekendHour));
        holidayTime.set(Calendar.MINUTE, prefs.getInt("min-2", defaultWeekendMinute));
        holidayTime.set(Calendar.SECOND, 0);
        holidayTime.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 7; i++) {
            weekdayTimes[i] = Calendar.getInstance();
            // each_time is hour*100 + minute: 700 sets 7:00 and 630 sets 6:30.
            int time = prefs.getInt("each_time" + i, morningDefaultTimes[i]);
            weekdayTimes[i].set(Calendar.HOUR_OF_DAY, time / 100);
            weekdayTimes[i].set(Calendar.MINUTE, time % 100);
            weekdayTimes[i].set(Calendar.SECOND, 0);
            weekdayTimes[i].set(Calendar.MILLISECOND, 0);
            weekdayFlags[i] = prefs.getBoolean(morningToggleKeys[i], morningDefaultEnabled[i]);
        }
        morningHolidayOff = prefs.getBoolean("toggle_morning_holiday_off", defaultHolidayOff);
        quietEnabled = prefs.getBoolean("toggle_schedule_holiday_off", defaultHolidayOff);
        dailyVolumeEnabled = prefs.getBoolean("config_morning_volume_up", false);
        scheduleAlarmFlag = prefs.getBoolean("config_schedule_volume_up", false);
        morningRampTarget = prefs.getInt("config_morning_volume", 50);
        morningVibrate = prefs.getBoolean("config_morning_vibrate", true);
        morningHeadset = prefs.getBoolean("config_morning_headset", true);
        morningSoundUri = prefs.getString("config_morning_sound", context.getString(wan.pclock.R.string.str_config_unset));
        morningSnooze = prefs.getBoolean("config_morning_snooze", true);
        // List preferences store numbers as strings, so each one is parsed; a non-numeric value
        // throws here.
        morningVibratePattern = Integer.parseInt(prefs.getString("config_morning_vibrate_pattern", context.getString(wan.pclock.R.string.str_morning_vibrate_pattern_dialog_default_value)));
        chimeOn = prefs.getBoolean("toggle_chime_on", true);
        intervalEnabled = prefs.getBoolean("toggle_middle_on", true);
        chimeToast = prefs.getBoolean("config_chime_toast", false);
        chimeVolumeSetting = prefs.getInt("config_chime_volume", 50);
        middleVolume = prefs.getInt("config_middle_volume", 50);
        chimeVibrate = prefs.getBoolean("config_chime_vibrate", false);
        middleVibrate = prefs.getBoolean("config_middle_vibrate", false);
        batteryVibrate = prefs.getBoolean("config_battery_vibrate", false);
        chimeStyle = Integer.parseInt(prefs.getString("config_chime_type", context.getString(wan.pclock.R.string.str_chime_type_dialog_default_value)));
        intervalType = Integer.parseInt(prefs.getString("config_interval_type", context.getString(wan.pclock.R.string.str_interval_type_dialog_default_value)));
        middleType = Integer.parseInt(prefs.getString("config_middle_type", context.getString(wan.pclock.R.string.str_middle_type_dialog_default_value)));
        chimeTtsType = Integer.parseInt(prefs.getString("config_chime_tts_type", context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value)));
        intervalTtsType = Integer.parseInt(prefs.getString("config_interval_tts_type", context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value)));
        middleTtsType = Integer.parseInt(prefs.getString("config_middle_tts_type", context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value)));
        scheduleTtsType = Integer.parseInt(prefs.getString("config_schedule_tts_type", context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value)));
        morningTtsType = Integer.parseInt(prefs.getString("config_morning_tts_type", context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value)));
        ttsTimeType = Integer.parseInt(prefs.getString("config_tts_time_type", context.getString(wan.pclock.R.string.str_tts_type_dialog_default_value)));
        chimePopup = Integer.parseInt(prefs.getString("config_chime_popup", context.getString(wan.pclock.R.string.str_config_chime_popup_default_value)));
        chimeRingerMode = Integer.parseInt(prefs.getString("config_chime_ringer", context.getString(wan.pclock.R.string.str_config_chime_ringer_default_value)));
        chimeMusicActive = Integer.parseInt(prefs.getString("config_chime_music_active", context.getString(wan.pclock.R.string.str_config_chime_otherapp_default_value)));
        chimeDuringCall = Integer.parseInt(prefs.getString("config_chime_during_call", context.getString(wan.pclock.R.string.str_config_chime_ringer_default_value)));
        chimeHeadsetMode = Integer.parseInt(prefs.getString("config_chime_headset_int", context.getString(wan.pclock.R.string.str_config_chime_headset_default_value)));
        chimeDaySchedule.mask = prefs.getInt("chime_dow", defaultChimeDow);
        for (int i = 0; i < chimeTodKeys.length; i++) {
            // A new mask object per weekday replaces the old one on every load.
            chimeTodSettings[i] = new HourMask(chimeTodKeys[i], defaultChimeTodHours);
            chimeTodSettings[i].hourMask = prefs.getInt(chimeTodKeys[i], defaultChimeTodHours);
        }
        ttsTodWeekdays.hourMask = prefs.getInt("tts_tod_weekdays", defaultTodWeekdayHours);
        ttsTodWeekend.hourMask = prefs.getInt("tts_tod_weekend", defaultTodWeekendHours);
        batteryTodWeekdays.hourMask = prefs.getInt("battery_tod_weekdays", defaultTodWeekdayHours);
        batteryTodWeekend.hourMask = prefs.getInt("battery_tod_weekend", defaultTodWeekendHours);
        chimeMode = Integer.parseInt(prefs.getString("config_chime_voice", context.getString(wan.pclock.R.string.str_config_chime_voice_dialog_default_value)));
        // chimeMode values above 2 fall back to 0, the family-1 voice set in announceChime.
        if (chimeMode > 2) {
            chimeMode = 0;
        }
        chimeCuckoo = Integer.parseInt(prefs.getString("config_chime_cuckoo", context.getString(wan.pclock.R.string.str_config_chime_cuckoo_dialog_default_value)));
        chimeSound = prefs.getString("config_chime_sound", context.getString(wan.pclock.R.string.str_config_unset));

        String readySoundDefault = context.getString(wan.pclock.R.string.str_config_ready_sound_dialog_default_value);
        chimeReady = Integer.parseInt(prefs.getString("config_chime_ready", readySoundDefault));
        middleReady = Integer.parseInt(prefs.getString("config_middle_ready", readySoundDefault));
        scheduleReady = Integer.parseInt(prefs.getString("config_schedule_ready", readySoundDefault));
        chimeVibratePattern = Integer.parseInt(prefs.getString("config_chime_vibrate_pattern", context.getString(wan.pclock.R.string.str_chime_vibrate_pattern_dialog_default_value)));
        middleVibratePattern = Integer.parseInt(prefs.getString("config_middle_vibrate_pattern", context.getString(wan.pclock.R.string.str_middle_vibrate_pattern_dialog_default_value)));
        batteryVibratePattern = Integer.parseInt(prefs.getString("config_battery_vibrate_pattern", context.getString(wan.pclock.R.string.str_battery_vibrate_pattern_dialog_default_value)));
        for (int i = 0; i < 11; i++) {
            middleEnabledSlots[i] = prefs.getBoolean(middleOnKeys[i], defaultDayFlags[i]);
            middleSlotMinutes[i] = prefs.getInt(middleMinKeys[i], minuteOptions[i]);
            middleSounds[i] = prefs.getString("config_middle_sound" + i, context.getString(wan.pclock.R.string.str_config_unset));
        }
        String intervalTimeDefault = context.getString(wan.pclock.R.string.str_interval_time_dialog_default_value);
        intervalIndex = Integer.parseInt(prefs.getString("config_interval_setting", intervalTimeDefault));
        intervalSound = prefs.getString("config_interval_sound", context.getString(wan.pclock.R.string.str_config_unset));
        // The array has to be loaded before nextMiddleTime or nextAlarmTime parse an interval from
        // it.
        intervalValues = context.getResources().getStringArray(wan.pclock.R.array.str_interval_setting_options_minutes);
        batteryIntervalSetting = Integer.parseInt(prefs.getString("config_battery_interval_setting", intervalTimeDefault));
        batteryIntervalTime = Integer.parseInt(prefs.getString("config_battery_interval_time", context.getString(wan.pclock.R.string.str_battery_interval_time_default_value)));
        scheduleLoaded = prefs.getBoolean("toggle_schedule_on", defaultScheduleOn);
        scheduleManner = prefs.getBoolean("config_schedule_manner", true);
        scheduleHeadset = prefs.getBoolean("config_schedule_headset", true);
        scheduleVibratePattern = Integer.parseInt(prefs.getString("config_schedule_vibrate_pattern", context.getString(wan.pclock.R.string.str_schedule_vibrate_pattern_dialog_default_value)));
        scheduleDuringCall = Integer.parseInt(prefs.getString("config_schedule_during_call", context.getString(wan.pclock.R.string.str_config_chime_ringer_default_value)));
        if (alarmStore == null) {
            alarmStore = new AlarmStore(context);
        }

        alarmStore.load();
        alertActive = prefs.getBoolean("config_noti_on", false);
        alertLevel = Integer.parseInt(prefs.getString("config_battery_type", context.getString(wan.pclock.R.string.str_battery_type_default_value)));
        batteryFullMode = Integer.parseInt(prefs.getString("config_battery_full", context.getString(wan.pclock.R.string.str_battery_full_default_value)));
        // Modes above 2 play voice clips and are kept only under ClockUtils.isKoreanLocale;
        // elsewhere, and for any value above 5, the mode falls back to 1.
        if (batteryFullMode > 5 || batteryFullMode > 2 && !ClockUtils.isKoreanLocale(context)) {
            batteryFullMode = 1;
        }
        if (!fullRepeatSet) {
            batteryFullRepeat = prefs.getInt("config_battery_full_repeat", 1);
        }
        batteryFullInterval = prefs.getInt("config_battery_full_interval", 5);
        // This keeps the level from the previous call before it is reloaded, so previousBatteryFullLevel
        // is 0 on the first call.
        previousBatteryFullLevel = batteryFullLevel;
        batteryFullLevel = prefs.getInt("config_battery_full_level_int", 100);
        // Outside a running repeat sequence the repeat count is cleared; onChargingStarted reloads
        // it when charging begins.
        if (!fullRepeatFlag) {
            batteryFullRepeat = 0;
        }
        batteryLowMode = Integer.parseInt(prefs.getString("config_battery_low", context.getString(wan.pclock.R.string.str_battery_low_default_value)));
        // Same fallback rule as batteryFullMode, applied to the low-battery alert.
        if (batteryLowMode > 5 || batteryLowMode > 2 && !ClockUtils.isKoreanLocale(context)) {
            batteryLowMode = 1;
        }
        batteryLowLevels[0] = prefs.getInt("config_battery_low_level_int", 20);
        batteryLowLevels[1] = prefs.getInt("config_battery_low_level_int2", 15);
        batteryLowLevels[2] = prefs.getInt("config_battery_low_level_int3", 10);
        batteryVolume = prefs.getInt("config_battery_volume", 50);
        batteryManner = prefs.getBoolean("config_battery_manner", true);
        batteryHeadset = prefs.getBoolean("config_battery_headset", true);
        etcIcon = prefs.getBoolean("config_etc_icon", false);
        backgroundSetting = prefs.getBoolean("key_background_setting", false);
        batteryFullSound = prefs.getString("config_battery_full_sound", context.getString(wan.pclock.R.string.str_config_unset));
        batteryAltSoundFile = prefs.getString("config_battery_low_sound", context.getString(wan.pclock.R.string.str_config_unset));
        ttsTimeVolume = prefs.getInt("config_tts_time_volume", 50);
        ttsTimeHeadset = prefs.getBoolean("config_tts_time_headset", true);
    }

    /**
     * Hour strikes still to play. rampVolumeStep counts it down, and scheduleNext wakes every
     * second while it is above 0.
     */
    static int chimeStep;
    /**
     * Morning stream level as reported by applyVolume when the morning alarm set its volume.
     */
    public static int savedVolume;
    static boolean languageChanged;
    static boolean batteryFullFlag;
    static boolean scheduleEnabled;
    static int middleStep;
    /**
     * Set when a chime or interval announcement starts and cleared by its 10 s cleanup;
     * announceChime does nothing while it is set.
     */
    static boolean chimeBusy;
    static boolean audioFocusHeld;
    public static SoundPool shortSoundPool;


    /**
     * morningRampEnabled and morningRampStep hold the morning volume ramp started by
     * playMorningSound; scheduleRampStarted and scheduleRampStep do the same for schedules.
     */
    public static boolean morningRampEnabled = false;
    public static int morningRampStep = 0;

    public static boolean scheduleRampStarted = false;
    public static int scheduleRampStep = 0;


    public static int dailyVolumeCount = 0;
    public static int dailyVolumeCount2 = 0;


    /**
     * Players for the morning, schedule and battery sounds; each play method resets and releases
     * its old player before making a new one.
     */
    public static MediaPlayer mediaPlayer = null;
    public static MediaPlayer scheduleMediaPlayer = null;
    public static MediaPlayer batteryPlayer = null;


    private float lastAccelY, lastAccelZ;


    //************************************************
    // Summary text of the next alarm
    //************************************************
    public static String getAlarmSummary(Context context, Calendar calendar, int type, int mode) {
        // Builds '[label] time' for a notification line from a findNextAlarms slot type. Type -1
        // gives the empty string, which callers treat as no event.
        String myTmpMessage = "";
        String myTimeString;
        String myAlarmName = "";

        switch (type) {
            case 1:
                myAlarmName = context.getString(R.string.str_config_morning_short);
                break;
            case 2:
                myAlarmName = context.getString(R.string.str_config_snooze_short);
                break;
            case 3:
                myAlarmName = context.getString(R.string.str_config_schedule_short);
                break;
            case 4:
                myAlarmName = context.getString(R.string.str_config_snooze_short);
                break;
            case 5:
                myAlarmName = context.getString(R.string.str_config_chime_short);
                break;
            case 6:
                myAlarmName = context.getString(R.string.str_config_interval_short);
                break;
            case 9:
                myAlarmName = context.getString(R.string.str_battery);
                break;
            default:
                myAlarmName = "";
                break;
        }

        if(type != -1) {
            myTmpMessage = "[" + myAlarmName + "] ";

            switch (type) {
                case 3:
                case 4:
                    // Under a Korean locale, a repeat type 7 schedule shows its date through
                    // getTimeText; type 4 is checked the same way.
                    if (ClockUtils.isKoreanLocale(context) && PClockService.nextScheduleType == 7) {
                        myTimeString = getTimeText(context, calendar, mode);
                    } else {
                        myTimeString = formatTime(context, calendar, mode);
                    }
                    break;
                default:
                    myTimeString = formatTime(context, calendar, mode);
                    break;
            }
            myTmpMessage += myTimeString;
        }
        return myTmpMessage;
    }

    //************************************************
    // safety call for NotificationManager
    //************************************************
    public static void notifyById(int type, Notification notify) {
        // Wraps notify so that a missing manager or a rejected notification does not propagate.
        try {
            PClockApplication.notificationManager.notify(type, notify);
        } catch (Exception ignored) {
        }
    }

    //************************************************
    // Opens the alarm screen, or falls back to a notification when overlays are not allowed
    //************************************************
    public static void startAlarmActivity(final Context context, int type, int index) {
        // The screen is woken first so that either the activity or the full-screen notification is
        // visible.
        wakeUpDevice(context);
        // From API 29 the code treats the overlay permission as what allows the activity start;
        // without it the notification path is used.
        if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(context)) {
            showNotification(context, type, index);
            // On this path nothing else ends the chime session, so it is ended after five seconds.
            if (type == 5) {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PClockActivityChime.finishChime(context);
                        }
                    }, 5000L);
                } catch (Exception ignored) {
                    PClockActivityChime.finishChime(context);
                }
            }
        } else {
            Intent intent;
            // Type 1 opens the morning screen, 3 the schedule screen with its settings as extras,
            // and 5 the chime screen.
            if (type == 1) {
                intent = new Intent(context, PClockActivityMorning.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } else if (type == 3) {
                intent = new Intent(context, PClockActivitySchedule.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("ALARM_INDEX", index);
                intent.putExtra("ALARM_MEMO", alarmStore.getMemo(index));
                intent.putExtra("ALARM_SNOOZE", alarmStore.getSnooze(index));
                intent.putExtra("ALARM_SNOOZE_INTERVAL", alarmStore.getSnoozeInterval(index));
                intent.putExtra("ALARM_SNOOZE_REPEAT", alarmStore.getSnoozeRepeat(index));
                intent.putExtra("ALARM_LEN", alarmStore.getLength(index));
                intent.putExtra("ALARM_LENSEC", alarmStore.getLengthSeconds(index));
                intent.putExtra("ALARM_MATH", alarmStore.getMath(index));
                intent.putExtra("ALARM_SHAKING", alarmStore.getShaking(index));
                intent.putExtra("ALARM_PHOTO", alarmStore.getPhoto(index));
            } else if (type == 5) {
                intent = new Intent(context, PClockActivityChime.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } else {
                intent = null;
            }
            try {
                // NEW_TASK is required because context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    //************************************************
    public static void playBatterySoundDelayed(final Context context, final boolean full) {
        // Waits five seconds before the battery sound; if no Handler can be created on this
        // thread, the sound plays at once.
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PClockService.playBatterySound(context, full);
                }
            }, 5000L);
        } catch (Exception ignored) {
            playBatterySound(context, full);
        }
    }

    //************************************************
    public static void playBatterySound(Context context, boolean full) {
        // Always starts from a fresh player; an earlier battery sound is stopped and released
        // first.
        try {
            if (batteryPlayer != null) {
                try {
                    batteryPlayer.reset();
                    batteryPlayer.release();
                    batteryPlayer = null;
                } catch (Exception ignored) {
                }
            }

            batteryPlayer = new MediaPlayer();
            // full selects batteryFullSound, otherwise batteryAltSoundFile.
            String uriString = full ? batteryFullSound : batteryAltSoundFile;
            uriString = RingtonePicker.resolveUnsetUri(context, uriString, 0);
            int vType = RingtonePicker.getStreamType(prefs, "config_battery_volume_type");
            RingtonePicker.applyVolumeStreamType("config_battery_volume_type", RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context, batteryPlayer, uriString);
            batteryPlayer.setLooping(false);
        } catch (Exception e) {
            // On a bad file a toast is shown and the default sound from RingtonePicker is used
            // instead.
            try {
                Toast.makeText(context, context.getString(R.string.str_sound_file_error), Toast.LENGTH_LONG).show();
                String uriString = RingtonePicker.getDefaultSoundUri(context, 0);
                RingtonePicker.setDataSourceSafely(context, batteryPlayer, uriString);
                batteryPlayer.setLooping(false);
            } catch (Exception ex) {
                // nop
            }
        }
        batteryPlayer.start();
    }

    //************************************************
    // Schedule alarm: looping and auto stop
    //************************************************
    static void startScheduleAutoStop(final Context context) {
        // Loops unless the entry's length option is the last entry of the auto-stop array, which
        // plays once. Only then does completion fire, showing the timeout toast and snoozing the
        // alarm.
        final Resources resources = context.getResources();
        final String[] scheduleAutoStopOptionsEntries = resources.getStringArray(R.array.str_schedule_auto_stop_options);
        final int scheduleAutoStopOption = alarmStore.getLength(scheduleIndex);
        boolean loopOption = true;
        if (scheduleAutoStopOption == (scheduleAutoStopOptionsEntries.length - 1)) {
            loopOption = false;
        }
        scheduleMediaPlayer.setLooping(loopOption);
        scheduleMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                if (scheduleAutoStopOption == (scheduleAutoStopOptionsEntries.length - 1)) {
                    Toast.makeText(context, context.getString(R.string.str_auto_stop_timeout), Toast.LENGTH_LONG).show();
                    PClockActivitySchedule.snoozeAlarm(context, scheduleIndex);
                }
            }
        });
    }

    //************************************************
    // Schedule alarm sound
    //************************************************
    public static void playScheduleSound(final Context context, int aIndex) {

        // With the ramp setting the volume starts at 0 once per alarm and scheduleVolumeStep
        // raises it; without it the entry's own volume is applied.
        if (scheduleAlarmFlag) {
            if (!scheduleRampStarted) {
                scheduleRampStep = 0;
                scheduleVolume = 0;
                scheduleRampStarted = true;
                applyVolume("config_schedule_volume_type", context, false, 0, false);
                scheduleVolumeStep(context);
            }
        } else {
            applyVolume("config_schedule_volume_type", context, false, alarmStore.getVolume(scheduleIndex), false);
        }

        try {
            if(scheduleMediaPlayer != null) {
                try {
                    scheduleMediaPlayer.reset();
                    scheduleMediaPlayer.release();
                    scheduleMediaPlayer = null;
                } catch(Exception e) {
                    //nop
                }
            }
            scheduleMediaPlayer = new MediaPlayer();

            String uriString = alarmStore.getSoundPath(aIndex);
            // An unset sound resolves to a default through RingtonePicker, kind 0.
            uriString = RingtonePicker.resolveUnsetUri(context, uriString, 0);
            int vType = RingtonePicker.getStreamType(prefs,"config_schedule_volume_type");
            RingtonePicker.applyVolumeStreamType("config_schedule_volume_type", RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context, scheduleMediaPlayer, uriString);
            startScheduleAutoStop(context);
        } catch (Exception ex) {
            // Second try: the default sound. Third try: the bundled maca clip through
            // MediaPlayer.create.
            try {
                // Fall back to the default alarm sound; the toast is posted to the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.str_sound_file_error), Toast.LENGTH_LONG).show();
                    }
                });
                String uriString = RingtonePicker.getDefaultSoundUri(context, 0);
                RingtonePicker.setDataSourceSafely(context, scheduleMediaPlayer, uriString);
                startScheduleAutoStop(context);
            } catch (Exception e5) {
                try {
                    scheduleMediaPlayer.reset();
                    // MediaPlayer.create returns a player that is already prepared.
                    scheduleMediaPlayer = MediaPlayer.create(context, R.raw.maca);
                    startScheduleAutoStop(context);
                    scheduleMediaPlayer.prepare();
                } catch (Exception ignored) {
                }
            }
        }
        scheduleMediaPlayer.start();
    }

    /**
     * Turns the battery status notification (id 10) on for a positive level and off otherwise.
     */
    public static void updateSnoozeState(Context context, int level) {
        alertLevel = level;
        if (level > 0) {
            showBatteryNotification(context);
        } else {
            cancelNotification(10);
        }
    }

    //************************************************
    static void endChimeSession(Context ctx) {

        // Does nothing while an hour strike countdown is running; rampVolumeStep does the same
        // cleanup when the count reaches zero.
        if (chimeStep == 0) {

            chimeBusy = false;

            applyVolume("config_chime_volume_type",
                    ctx,
                    false,
                    chimeVolume,
                    false);

            cancelNotification(5);
            stopVibration();

        }
    }

    //************************************************
    // AM/PM labels
    //************************************************
    public static String getAmPmLabel(int hour) {
        DateFormatSymbols symbols = new DateFormatSymbols();
        final String[] ampmStrings = symbols.getAmPmStrings();
        // 0-11 is AM, 12-23 is PM
        if (hour < 12) {
            return ampmStrings[0];
        } else {
            return ampmStrings[1];
        }
    }

    /**
     * Chinese markers, empty in 24-hour mode; the Korean and Japanese variants below follow the
     * same rule.
     */
    public static String getAmMarkerZh(Context context, int hour) {
        if (ClockUtils.is24HourFormat(context)) return "";
        if (hour < 12) {
            return "上午";
        } else {
            return "下午";
        }
    }

    public static String getAmMarkerKo(Context context, int hour) {
        if (ClockUtils.is24HourFormat(context)) return "";
        if (hour < 12) {
            return "오전";
        } else {
            return "오후";
        }
    }

    public static String getAmMarkerJa(Context context, int hour) {
        if (ClockUtils.is24HourFormat(context)) return "";
        if (hour < 12) {
            return "午前";
        } else {
            return "午後";
        }
    }

    //************************************************
    // Chime / interval sound
    //************************************************
    public static void playChimeSound(final Context context, final boolean jihou, String uriString, int DefaultType) {
        if (chimePlayer != null) {
            try {
                chimePlayer.reset();
                chimePlayer.release();
                chimePlayer = null;
            } catch (Exception ignored) {
            }
        }

        chimePlayer = new MediaPlayer();
        chimePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (chimePlayer != null) {
                    try {
                        chimePlayer.reset();
                        chimePlayer.release();
                        chimePlayer = null;
                    } catch (Exception e2) {
                        //nop
                    }
                }

                // Restore the volume
                String volType;
                int volume;
                if (jihou) {
                    volType = "config_chime_volume_type";
                    volume = chimeVolume;
                } else {
                    volType = "config_middle_volume_type";
                    volume = chimeVolume;
                }
                applyVolume(volType, context, false, volume, false);

            }
        });
        try {
            // Falls back to the default when no sound is set
            uriString = RingtonePicker.resolveUnsetUri(context, uriString, 2);
            String vTypekey = jihou ? "config_chime_volume_type" : "config_middle_volume_type";
            int vType = RingtonePicker.getStreamType(prefs, vTypekey);
            RingtonePicker.applyVolumeStreamType(vTypekey, RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context, chimePlayer, uriString);
            chimePlayer.setLooping(false);
        } catch (Exception e) {
            try {
                Toast.makeText(context, context.getString(R.string.str_sound_file_error), Toast.LENGTH_LONG).show();
                String uriString2 = RingtonePicker.getDefaultSoundUri(context, 2);
                RingtonePicker.setDataSourceSafely(context, chimePlayer, uriString2);
                chimePlayer.setLooping(false);
            } catch (Exception ex) {
                // Last resort: the bundled cuckoo clip.
                try {
                    chimePlayer.reset();
                    chimePlayer = MediaPlayer.create(context, R.raw.c_cuckoo);
                    String vTypekey = jihou ? "config_chime_volume_type" : "config_middle_volume_type";
                    int vType = RingtonePicker.getStreamType(prefs, vTypekey);
                    RingtonePicker.applyVolumeStreamType(vTypekey, RingtonePicker.toStreamType(vType));
                    chimePlayer.setLooping(false);
                    chimePlayer.prepare();
                } catch (Exception e5) {
                    // nop
                }
            }
        }
        chimePlayer.start();
    }

    //************************************************
    // Morning alarm sound
    //************************************************
    public static void playMorningSound(Context context) {

        if (dailyVolumeEnabled) {
            // Like the schedule ramp: morning volume starts at 0 and morningVolumeStep raises it,
            // guarded by morningRampEnabled so a repeated call does not restart the ramp.
            if (!morningRampEnabled) {
                morningRampStep = 0;
                morningVolume = 0;
                morningRampEnabled = true;
                savedVolume = applyVolume("config_morning_volume_type", context, false, 0, false);
                morningVolumeStep(context);
            }
        } else {
            // savedVolume keeps the value returned by applyVolume, not the requested
            // morningRampTarget.
            savedVolume = applyVolume("config_morning_volume_type", context, false, morningRampTarget, false);
        }

        try {
            if(mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch(Exception e) {
                    //nop
                }
            }

            mediaPlayer = new MediaPlayer();

            // morningSoundUri comes from config_morning_sound; an unset value resolves to the
            // default alarm sound.
            String uriString = morningSoundUri;

            uriString = RingtonePicker.resolveUnsetUri(context, uriString, 0);
            int vType = RingtonePicker.getStreamType(prefs, "config_morning_volume_type");
            RingtonePicker.applyVolumeStreamType("config_morning_volume_type", RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context,mediaPlayer,uriString);

            // Looping and the auto-stop snooze are set up before start is called below.
            startMorningAutoStop(context);
        } catch (Exception ex) {
            try {
                Toast.makeText(context, context.getString(R.string.str_sound_file_error), Toast.LENGTH_LONG).show();
                // Default alarm sound
                String uriString = RingtonePicker.getDefaultSoundUri(context, 0);
                RingtonePicker.setDataSourceSafely(context, mediaPlayer, uriString);
                startMorningAutoStop(context);
            } catch (Exception e3) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer = MediaPlayer.create(context, R.raw.maca);
                    startMorningAutoStop(context);
                    mediaPlayer.prepare();
                } catch (Exception ignore) {
                    //nop
                }
            }

        }

        mediaPlayer.start();
    }

    //************************************************
    // Alarm notification
    //************************************************
    public static void showAlarmNotification(Context context, int type, int index) {
        // index carries the step: +100 auto stop timeout, +200 stopped by the next alarm
        int schStep = 0;
        // Example: 203 means schedule index 3 stopped by the next alarm (step 2), and 103 means
        // index 3 stopped by timeout (step 1).
        if (index >= 200) {
            index -= 200;
            schStep = 2;
        } else if (index >= 100) {
            index -= 100;
            schStep = 1;
        }

        // Nothing is posted unless config_noti_on is set; the index decoding above has already run
        // either way.
        if (!alertActive) return;

        Calendar cal = Calendar.getInstance();

        String myMessage = "";

        // Labels by type, 1 to 7; index 0 is never used.
        final int[] ALARM_NAME_ARRAY = { 0,
                R.string.str_config_morning_short,
                R.string.str_config_snooze_short,
                R.string.str_config_schedule_short,
                R.string.str_config_snooze_short,
                R.string.str_config_chime_short,
                R.string.str_config_middle_short,
                R.string.str_battery
        };

        if (type == 3) { //schedule
            String alarmName = alarmStore.getAlarm(index).memo;
            if (alarmName.equals("")) {
                alarmName = context.getString(R.string.str_config_schedule);
            }
            myMessage = "[" + alarmName + "]";
        } else {
            // Battery index 0 is the low label and 1 the full label.
            if (type == 9) {  // battery
                String[] ALARM_NAME_BATTERY = { context.getString(R.string.str_battery_low_short),
                        context.getString(R.string.str_battery_full_short)
                };
                myMessage = "[" + ALARM_NAME_BATTERY[index] + "] ";
            } else if (type == 2 || type == 4) { // snooze
                // For a snooze, index is the snooze length in minutes, so the time shown is now
                // plus that, for example 10:00 + 5 = 10:05.
                cal.add(Calendar.MINUTE, index);
                myMessage = "[" + context.getString(ALARM_NAME_ARRAY[type]) + "] ";
            } else {
                myMessage = "[" + context.getString(ALARM_NAME_ARRAY[type]) + "] ";
            }
            myMessage += formatTime(context, cal, 2);
        }

        String myMemo = "";
        // Message by step: 0 tap to close, 1 auto-stop timeout, 2 stopped by the next alarm.
        int[] ALARM_MESSAGE_ARRAY = {R.string.str_click_to_close_alarm, R.string.str_auto_stop_timeout, R.string.str_auto_stop_next_alarm};
        if (type == 3) { //schedule
            cal.set(Calendar.HOUR_OF_DAY,alarmStore.getHour(index));
            cal.set(Calendar.MINUTE,alarmStore.getMinute(index));
            myMemo = "[" + formatTime(context, cal, 2) + "] ";
            myMemo += context.getString(ALARM_MESSAGE_ARRAY[schStep]);
        } else {
            myMemo = context.getString(ALARM_MESSAGE_ARRAY[schStep]);
        }

        Intent intent;
        // Only a ringing morning or schedule alarm reopens its screen; finished ones open the main
        // clock screen.
        if ((type == 1) && (schStep == 0)) {  // morning alarm
            intent = new Intent(context, PClockActivityMorning.class);
        } else if ((type == 3) && (schStep == 0)) { // schedule alarm
            intent = new Intent(context, PClockActivitySchedule.class);
        } else {
            intent = new Intent(context, PClockLite.class);
        }

        int nFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            nFlags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, nFlags);
        NotificationCompat.Builder builder = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            builder = new NotificationCompat.Builder(context, PClockApplication.notificationChannelId);
        }else{
            builder = new NotificationCompat.Builder(context);
        }

        builder.setSmallIcon(R.drawable.noti);
        builder.setWhen(0L);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(myMessage);
        builder.setContentText(myMemo);

        // A ringing alarm stays in the shade until it is handled; the others clear when tapped.
        if (((type == 1) && (schStep == 0)) || ((type == 3) && (schStep == 0))) {  // ringing alarm
            builder.setAutoCancel(false);
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
        }

        Notification fnotif = builder.build();

        // Notification ids: 1 morning, 11 finished morning, 3 ringing schedule, 12 plus
        // ClockUtils.getRunCount for a finished schedule, 5 chime, 6 interval, 9 battery. Types 2
        // and 4 share the ids of 1 and 3.
        switch (type) {
            case 1:
            case 2:
                if (schStep == 0)
                    notifyById(1, fnotif);
                else
                    notifyById(11, fnotif);
                break;
            case 3:
            case 4:
                if (schStep == 0) { // schedule
                    notifyById(3, fnotif);
                } else { // snooze schedule
                    int runCount = ClockUtils.getRunCount(context);
                    notifyById(runCount + 12, fnotif);
                }
                break;
            case 5: // chime
                notifyById(5, fnotif);
                break;
            case 6: // middle
                notifyById(6, fnotif);
                break;
            case 9: // battery alert
                notifyById(9, fnotif);
                break;
        }
    }

    //************************************************
    // Loads a photo scaled down to the view's size
    //************************************************
    public static void loadImageInto(Context ctx, ImageView view, String photoUri) {
        // Decodes a photo at a power-of-two sample size, doubling it until the smaller side ratio
        // to the view drops to 1 or below, then rotates it by EXIF.
        if (view == null) return;
        // measure(0, 0) measures with unspecified bounds, so vw and vh are the view's wanted size
        // rather than its laid-out size.
        view.measure(0, 0);
        int vw = view.getMeasuredWidth();
        int vh = view.getMeasuredHeight();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            int sampleSize = 1;
            // Example for a 4000x3000 photo and a 500x500 view: ratios 8 and 6 lead to samples 2,
            // 4 and 8, where the decoded bounds are 500x375 and the smaller ratio 0.75 ends the
            // loop.
            while (sampleSize <= 32) {
                BitmapFactory.decodeFile(photoUri, opts);
                float wSampleSize = (float) opts.outWidth / (float) vw;
                float hSampleSize = (float) opts.outHeight / (float) vh;
                float maxSampleSize = Math.min(wSampleSize, hSampleSize);
                if (maxSampleSize <= 1.0f) break;
                sampleSize *= 2;
                opts.inSampleSize = sampleSize;
            }
        } catch (Exception ignored) {
            // nop
        }
        opts.inJustDecodeBounds = false;

        try {
            Uri uri = Uri.parse(photoUri);
            Bitmap bitmap = BitmapFactory.decodeFile(photoUri, opts);
            // A null result means photoUri is not a readable file path; it is then opened as a
            // content URI at a fixed quarter size.
            if (bitmap == null) {
                // Not a file path: read it through the content resolver
                AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
                opts = new BitmapFactory.Options();
                opts.inSampleSize = 4;
                bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
                        null, opts);
                fd.close();
            }
            if (bitmap == null) {
                view.setImageResource(R.drawable.icon_big);
            } else {
                view.setImageBitmap(rotateByExif(bitmap, uri));
            }
        } catch (Exception ignored) {
            view.setImageResource(R.drawable.icon_big);
        }
    }

    //************************************************
    // Morning alarm: looping and auto stop
    //************************************************
    static void startMorningAutoStop(final Context context) {
        final Resources resources = context.getResources();
        final String[] myAlarmAutoStopOptionsEntries = resources.getStringArray(R.array.str_morning_auto_stop_options);
        final String myAlarmAutoStopDefValue = resources.getString(R.string.str_auto_stop_dialog_default_value);
        // The auto-stop choice is read from config_morning_length as an index into the morning
        // auto-stop array.
        final int myAlarmAutoStopPreset = Integer.parseInt( prefs.getString("config_morning_length", myAlarmAutoStopDefValue));

        // The last option plays the sound once instead of looping
        boolean loopOption = true;
        if (myAlarmAutoStopPreset == (myAlarmAutoStopOptionsEntries.length - 1)) loopOption = false;

        mediaPlayer.setLooping(loopOption);
        final boolean looping = loopOption;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                // A looping player never completes, so the
                // snooze only runs for the play-once option.
                if (!looping) {
                    Toast.makeText(context, context.getString(R.string.str_auto_stop_timeout), Toast.LENGTH_LONG).show();
                    PClockActivityMorning.snooze(context);
                }
            }
        });
    }

    //************************************************
    // Short alert sounds through SoundPool
    //************************************************
    public static void loadAlertSound(Context context, int id, int mode, int soundType) {

        // Plays a short clip from getRawSoundResource as soon as it loads. soundType selects the
        // stream setting used for the pool when the clip does not go to the headset.
        int resourceFile = getRawSoundResource(id, mode);
        // Whether the sound may go through the voice-call pool depends on the id. Id 8 follows
        // scheduleHeadset, ids 9 and 10 follow batteryHeadset, ids up to 7 need chimeHeadsetMode
        // 0, and ids above 10 are always false.
        boolean useVoiceCall = (id == 8) ? scheduleHeadset : ((id != 9) && (id != 10) ? ((id <= 7) && (chimeHeadsetMode == 0)) : batteryHeadset);

        // Ids above 7 always pass. Ids up to 7 need no holiday, no active call unless
        // chimeDuringCall is 2, and an audible ringer unless chimeRingerMode is 2. On a holiday,
        // chimeHeadsetMode must also be 0 or 1.
        if ((id > 7)
                || ((id <= 7) && !headsetConnected && (!phoneCallActive || chimeDuringCall == 2)
                        && (isRingerNormal(context) || chimeRingerMode == 2))
                || (headsetConnected && (!phoneCallActive || chimeDuringCall == 2)
                        && (isRingerNormal(context) || chimeRingerMode == 2 || chimeHeadsetMode == 0)
                        && chimeHeadsetMode <= 1)) {

            // With a headset connected and the id's headset rule met, the clip goes to a pool on
            // the voice-call stream; otherwise it goes to a pool on the configured stream. In the
            // headset case the gate above allows any id only while chimeHeadsetMode is 0 or 1.
            if (headsetConnected && useVoiceCall) {

                // The old pool is released first, so only one pool of each kind is held.
                if (chimeSoundPool != null) {
                    chimeSoundPool.release();
                    chimeSoundPool = null;
                }

                chimeSoundPool = new SoundPool(3, AudioManager.STREAM_VOICE_CALL, 0);

                // The shared listener plays each sample once loaded, so load is the play request.
                chimeSoundPool.setOnLoadCompleteListener(loadCompleteListener);
                chimeSoundPool.load(context, resourceFile, 1);
            } else {
                int vType = RingtonePicker.getVolumeType(prefs, soundType);
                new SoundPool(3, RingtonePicker.toStreamType(vType), 0);

                if (shortSoundPool != null) {
                    shortSoundPool.release();
                    shortSoundPool = null;

                }
                shortSoundPool = new SoundPool(3, RingtonePicker.toStreamType(vType), 0);


                shortSoundPool.setOnLoadCompleteListener(loadCompleteListener);

                shortSoundPool.load(context, resourceFile, 1);
            }
        }

    }

    static String statusText;
    static String statusTitle;
    public static int batteryStatus;
    public static int batteryPlugged;
    static int lastBatteryPercent;
    public static Intent alarmBroadcastIntent;
    static int shakeCount;
    static int shakeThreshold;
    static int shakeMode = 1;
    // hour bit masks: all 24 bits set
    static int allHours = 16777215;
    public static int alarmSnoozeCount = 0;
    public static int alarmSnoozeMinutes = 0;
    public static int alarmSnoozeLimit = 0;
    public static boolean showStatusNotification = true;
    public static Calendar alertTime = null;
    static boolean chimePlaying = false;
    static boolean morningForced = false;
    static int vibrateLevel = 0;
    private float lastAcceleration;

    /**
     * Sets the stream selected by the preference key to volume percent and returns the stream's
     * previous level in percent, which callers keep for the restore. For volume types
     * RingtonePicker marks as using the current volume, only applyVolumeStreamType runs and the
     * current level is returned. While a morning ramp runs, only forced calls change the stream.
     */
    public static int applyVolume(String key, Context context, boolean force, int volume, boolean playSound) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        int volumeType = RingtonePicker.getStreamType(prefs, key);
        AudioManager manager;
        if (RingtonePicker.usesCurrentVolume(volumeType)) {
            RingtonePicker.applyVolumeStreamType(key, RingtonePicker.toStreamType(volumeType));
            manager = audioManager;
        } else {
            // By operator precedence this is force || !morningAlarmActive || (!dailyVolumeEnabled &&
            // morningRampTarget == 0). In every other case the stream is only read below.
            if (force || !morningAlarmActive || !dailyVolumeEnabled && morningRampTarget == 0) {
                int previousPercent = 50;
                if (context != null) {
                    // Out-of-range input becomes 50, so restoring a saved value of -1 sets 50
                    // percent.
                    if (volume < 0 || volume > 100) {
                        volume = 50;
                    }
                    if (audioManager == null) {
                        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    }
                    if (audioManager != null) {
                        // The play-sound flag is cleared below when playSound is false.
                        int flags = AudioManager.FLAG_PLAY_SOUND;
                        // Under headsetConnected, a request for stream type 4 (STREAM_ALARM) is
                        // applied to stream 0 (STREAM_VOICE_CALL) instead.
                        if (headsetConnected && RingtonePicker.toStreamType(volumeType) == AudioManager.STREAM_ALARM) {
                            // the voice call stream is set to 70% of the requested level
                            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            // Example: level 10 of a maximum of 15 gives 66.
                            previousPercent = (int) ((float) streamVolume / streamMaxVolume * 100.0F);
                            // Example with a maximum of 15 and volume 50: (7.5 + 0.5) * 0.7 = 5.6,
                            // so 5. Any positive request yields at least 1.
                            int newVolume = (int) ((streamMaxVolume * volume * 0.01 + 0.5) * 0.7);
                            if (volume > 0 && newVolume == 0) {
                                newVolume = 1;
                            }
                            if (!playSound) {
                                flags = 0;
                            }
                            try {
                                // The stream is changed only while isRingerNormal holds, and a failed
                                // set is ignored. The old percent is returned either way.
                                if (isRingerNormal(context)) {
                                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newVolume, flags);
                                }
                            } catch (Exception unused) {
                            }
                        } else {
                            int streamVolume = audioManager.getStreamVolume(RingtonePicker.toStreamType(volumeType));
                            int streamMaxVolume = audioManager.getStreamMaxVolume(RingtonePicker.toStreamType(volumeType));
                            previousPercent = (int) ((float) streamVolume / streamMaxVolume * 100.0F);
                            // Example with a maximum of 15 and volume 50: 7.5 becomes 7.
                            int newVolume = (int) (streamMaxVolume * volume * 0.01);
                            if (volume > 0 && newVolume == 0) {
                                newVolume = 1;
                            }
                            if (!playSound) {
                                flags = 0;
                            }
                            try {
                                if (isRingerNormal(context)) {
                                    audioManager.setStreamVolume(RingtonePicker.toStreamType(volumeType), newVolume, flags);
                                }
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
                // previousPercent stays 50 when no manager was available.
                return previousPercent;
            }
            // Unforced calls during a morning ramp only read the level, which leaves the ramp in
            // control of that stream.
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            manager = audioManager;
            if (manager == null) {
                return -1;
            }
        }
        // Current level in percent, for example 10 of 15 gives 66.
        return (int) ((float) manager.getStreamVolume(RingtonePicker.toStreamType(volumeType))
                / audioManager.getStreamMaxVolume(RingtonePicker.toStreamType(volumeType)) * 100.0F);
    }

    /**
     * Arms the single wake-up for today at hour:minute:second, where -1 means the current value.
     * Without exact-alarm permission it does nothing. After arming it leaves the foreground and
     * releases the wake lock, since this tick's work is done.
     */
    public static void scheduleAlarm(Context context, int hour, int minute, int second) {
        if (!ClockUtils.canScheduleExactAlarm(context)) {
            return;
        }
        Calendar currentTime = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        if (hour == -1) {
            hour = currentTime.get(Calendar.HOUR_OF_DAY);
        }
        if (minute == -1) {
            minute = currentTime.get(Calendar.MINUTE);
        } else if (minute == -2) {
            // -2 for minute means the next minute; at minute 59 this becomes 60 and carries into
            // the hour below.
            minute = currentTime.get(Calendar.MINUTE) + 1;
        }
        // -1: now, -2: one second later, -3: three seconds later, below -3: that many seconds later
        if (second == -1) {
            second = currentTime.get(Calendar.SECOND);
        } else if (second == -2) {
            second = currentTime.get(Calendar.SECOND) + 1;
        } else if (second == -3) {
            second = currentTime.get(Calendar.SECOND) + 3;
        } else if (second < -3) {
            // Example: second -10 at 12 seconds gives 22.
            second = currentTime.get(Calendar.SECOND) - second;
        }
        // Seconds past 59 become the next minute at second 0, so -3 at second 58 lands on the next
        // minute's :00.
        if (second >= 60) {
            minute++;
            second = 0;
        }
        if (minute == 60) {
            hour++;
            minute = 0;
        }
        if (hour == 24) {
            hour = 0;
        }
        // Midnight is pushed to hour 24, which the lenient Calendar turns into tomorrow 00:00.
        // resetAlarmTime uses 0:00 for no event today, so that wake-up falls on the next midnight.
        if (hour == 0 && minute == 0 && second == 0) {
            hour = 24;
        }
        currentTime.set(Calendar.HOUR_OF_DAY, hour);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, second);
        currentTime.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to the next minute, keeping the chosen second. Example:
        // target 10:15:00 at 10:15:30 becomes 10:16:00.
        if (!currentTime.after(now)) {
            currentTime.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            currentTime.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            currentTime.add(Calendar.MINUTE, 1);
        }
        try {
            cancelAlarm();
            alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // The same intent with request code 0 every time, so FLAG_UPDATE_CURRENT keeps reusing
            // one PendingIntent.
            alarmBroadcastIntent = new Intent(context,
                    PClockAlarmBroadcastReceiver.class);
            // API 31+ requires a mutability flag to accompany FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= 31)
                alarmIntent = PendingIntent.getBroadcast(
                        context, 0, alarmBroadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            else
                alarmIntent = PendingIntent.getBroadcast(
                        context, 0, alarmBroadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            // setExactAndAllowWhileIdle also fires in Doze.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        currentTime.getTimeInMillis(),
                        alarmIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        currentTime.getTimeInMillis(),
                        alarmIntent);
            }
        } catch (Exception unused) {
            // If arming fails, scheduleNext is tried again.
            scheduleNext(context);
        }
        if (Build.VERSION.SDK_INT >= 26
                && appContext != null)
            ((PClockService) appContext)
                    .stopForeground(true);
        // Releases the wake lock that onStartCommand acquires for each tick.
        WakeLockManager
                .releaseWakeLock(context);
    }

    /**
     * Re-arms the wake-up after a tick. With no hour strikes, morning ramp or schedule ramp
     * running, it wakes at the next event's minute today (or midnight) and refreshes the battery
     * and status notifications a second later. While any of those runs it wakes one second later
     * to drive it. Widgets are told to refresh either way.
     */
    public static void scheduleNext(Context context) {
        try {
            if (chimeStep <= 0
                    && (!morningAlarmActive || !dailyVolumeEnabled)
                    && (!alertMode || !scheduleAlarmFlag)) {
                // resetAlarmTime runs findNextAlarms, which also stores the interval minute that
                // announceChime matches.
                resetAlarmTime(context);
                scheduleAlarm(context, alarmHour, alarmMinute,
                        0);
                if (alertLevel > 0)
                    try {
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
                if (etcIcon || backgroundSetting)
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
                // One second later: minute -1 keeps the current minute and second -2 adds one
                // second.
                scheduleAlarm(context, -1, -1, -2);
            }
        } catch (Exception unused) {
            scheduleAlarm(context, -1, -1, -2);
        }
        sendWidgetUpdate(context);
    }

    /**
     * One hour strike per tick: plays a strike (family 6, chimeCuckoo picks the sound) and counts
     * chimeStep down. Example: at 3 o'clock chimeStep is 3, giving three strikes on three ticks,
     * each re-armed about a second apart by scheduleNext.
     */
    public static void rampVolumeStep(Context context) {
        // During a call the middle sound plays only with chimeDuringCall 2.
        if (!phoneCallActive || chimeDuringCall == 2)
            if (shouldChime(context))
                loadAlertSound(context, 6, chimeCuckoo, 1);
        chimeStep--;
        // When the countdown hits zero, chimeBusy, the chime volume, notification 5 and the
        // vibration are reset 10 s later.
        if (chimeStep == 0) {
            // scheduleNext runs here and again below; with chimeStep at 0 both return to the
            // normal next-event wake-up.
            scheduleNext(context);
            try {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        chimeBusy = false;
                        applyVolume(
                                "config_chime_volume_type",
                                context, false,
                                chimeVolume,
                                false);
                        cancelNotification(5);
                        stopVibration();
                    }
                }, 10000L);
            } catch (Exception unused) {
                chimeBusy = false;
                applyVolume("config_chime_volume_type",
                        context, false,
                        chimeVolume, false);
                cancelNotification(5);
                stopVibration();
            }
        }
        scheduleNext(context);
    }

    /**
     * Posts the ongoing status notification (id 10), whose small icon shows the battery level and
     * whose text lists the next two events. It is skipped on KILL_COMP, with no icon style, or
     * before any level is known.
     */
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
                context, nextEventTime,
                nextEventType, 0);
        String smallText = getAlarmSummary(context,
                secondEventTime, secondEventType, 0);
        if (notificationText.equals(""))
        {
            notificationText = context.getString(
                    R.string.str_app_name);
            smallText = context.getString(
                    R.string.str_config_no_event);
        }
        String[] colorCodes = { "c_w", "o_w", "r_w", "c_r",
                "c_p", "c_g", "c_b", "o_p", "o_y",
                "o_c", "o_b" };
        // Example: alertLevel 2 and 45 percent give bat_o_w_045; getIdentifier returns 0 when no
        // such drawable exists.
        String graphicName = String.format(
                "bat_%s_%03d",
                colorCodes[alertLevel - 1],
                Integer.valueOf(batteryPercent));
        int resId = context.getResources().getIdentifier(
                graphicName, "drawable",
                context.getPackageName());
        Intent launchIntent = new Intent(context,
                PClockLite.class);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= 31)
            contentIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            contentIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new NotificationCompat.Builder(context,
                        PClockApplication.notificationChannelId)
                : new NotificationCompat.Builder(context);
        // setWhen(0) hides the time, and ongoing keeps it from being swiped away.
        builder.setSmallIcon(resId).setWhen(0L).setAutoCancel(false)
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .setContentTitle(notificationText)
                .setContentText(smallText);
        notifyById(10, builder.build());
    }

    /**
     * One tick of the morning volume ramp: every fifth call, the first included, raises the volume
     * by 10 up to 100. It is forced so applyVolume changes the stream although the morning alarm
     * is active. From 0, calls 1, 6, 11 and on give 10, 20, 30, reaching 100 on call 46.
     */
    public static void morningVolumeStep(Context context) {
        if (morningRampStep % 5 == 0) {
            morningRampStep = 0;
            if (morningVolume < 100)
                morningVolume += 10;
            if (morningVolume > 100)
                morningVolume = 100;
            applyVolume(
                    "config_morning_volume_type",
                    context, true,
                    morningVolume, false);
        }
        morningRampStep++;
        scheduleNext(context);
    }

    /**
     * Speaks the current time for an announcer mode. Returns true when there was text to speak,
     * whether or not the engine accepted it.
     */
    public static boolean speakTime(Context context, int mode,
                                    int alarmType) {
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        ClockUtils.ignoreMessage(context,
                "TIME ="
                        + currentHour
                        + ":"
                        + now.get(Calendar.MINUTE));
        if (mode == 1)
            now.set(Calendar.MINUTE, 0);
        // The else-if chain belongs to the mode 5 test, so the call and ringer checks apply to
        // that mode only.
        if (mode == 5)
            if (isWeekend(now) && !ttsTodWeekend
                    .isHourSet(currentHour)
                    || !isWeekend(now) && !ttsTodWeekdays
                            .isHourSet(currentHour))
                return false;
            else if (phoneCallActive)
                return false;
            else if (!isRingerNormal(context)
                    && prefs.getBoolean(
                            "config_tts_manner", true))
                return false;
        String messageText = buildSpokenTime(
                context, mode, alarmType);
        // appContext is the service instance, which owns the TTS speak method.
        if (messageText.length() > 0) {
            ((PClockService) appContext)
                    .speakMessage(messageText,
                            mode);
            return true;
        }
        return false;
    }

    /**
     * Same ramp for the schedule alarm, but unforced, so applyVolume changes the stream only when
     * its morning-alarm condition allows.
     */
    public static void scheduleVolumeStep(Context context) {
        if (scheduleRampStep % 5 == 0) {
            scheduleRampStep = 0;
            if (scheduleVolume < 100)
                scheduleVolume += 10;
            if (scheduleVolume > 100)
                scheduleVolume = 100;
            applyVolume(
                    "config_schedule_volume_type",
                    context, false,
                    scheduleVolume, false);
        }
        scheduleRampStep++;
        scheduleNext(context);
    }

    /**
     * Drives the per-tick work started earlier: morning ramp, schedule ramp and hour strikes. Each
     * of them calls scheduleNext, so a true result tells checkAlarms not to call it again.
     */
    public static boolean runPendingTasks(Context context) {
        boolean taskRan = false;
        if (dailyVolumeEnabled && morningRampEnabled) {
            taskRan = true;
            morningVolumeStep(context);
        }
        if (scheduleAlarmFlag
                && scheduleRampStarted) {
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
     * Starts the vibration pattern for an event: 1 morning, 3 schedule, 5 chime, 6 interval, 9
     * battery. vibrateLevel records the running pattern. Battery, chime and interval are skipped
     * while any pattern numbered up to their own runs, the schedule only for 1 and 2, and the
     * morning pattern always starts. Patterns come from ChimePatterns with a built-in fallback.
     */
    public static void vibrateForEvent(Context context,
                                       int eventType, int alarmIndex) {
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        switch (eventType) {
        case 1:
            // Event 1 vibrates when the morning vibrate setting is on, or when morningRampTarget is 0 and daily volume
            // is off.
            if (!morningVibrate && (morningRampTarget != 0
                    || dailyVolumeEnabled))
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[morningVibratePattern],
                        ChimePatterns.chimeFlags[morningVibratePattern]);
            } catch (Exception unused) {
                // The fallback repeats from index 0 until cancelled, as alarm patterns do.
                vibrator.vibrate(new long[] { 500,
                    1000, 300,
                    1000 }, 0);
            }
            vibrateLevel = 1;
            break;
        case 3:
            // Event 3 vibrates when any of these holds: the entry is set to vibrate, its volume is
            // 0, the ringer vibrates under scheduleManner, or a call is active with
            // scheduleDuringCall 1.
            if (!alarmStore.isVibrate(alarmIndex)
                    && alarmStore.getVolume(
                            alarmIndex) != 0
                    && (!isRingerVibrate(context)
                            || !scheduleManner)
                    && (!phoneCallActive
                            || scheduleDuringCall != 1))
                break;
            if (vibrateLevel != 0
                    && vibrateLevel < 3)
                break;
            try {
                vibrator.vibrate(ChimePatterns.chimeDurations[scheduleVibratePattern], ChimePatterns.chimeFlags[scheduleVibratePattern]);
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
            if (vibrateLevel != 0
                    && vibrateLevel <= 9)
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[batteryVibratePattern],
                        ChimePatterns.chimeFlags[batteryVibratePattern]);
            } catch (Exception unused) {
                // -1 plays the fallback once.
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
            // Here vibration stands in for sound. It runs when chime vibration is on, the chime
            // volume is 0, a call is active with chimeDuringCall 1, the ringer vibrates with
            // chimeRingerMode 1, music plays under chimeMusicActive 1 (unless the ringer is not
            // normal and chimeRingerMode is below 1), or a headset is on with chimeHeadsetMode 2.
            if (!chimeVibrate
                    && chimeVolumeSetting != 0
                    && (!phoneCallActive
                            || chimeDuringCall != 1)
                    && (!isRingerVibrate(context)
                            || chimeRingerMode != 1)
                    && (chimeMusicActive != 1
                            || isMusicStopped(context)
                            || !isRingerNormal(context)
                            && (isRingerNormal(context)
                                    || chimeRingerMode < 1))
                    && (!headsetConnected
                            || chimeHeadsetMode != 2))
                break;
            if (vibrateLevel != 0
                    && vibrateLevel <= 5)
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[chimeVibratePattern],
                        ChimePatterns.chimeFlags[chimeVibratePattern]);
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
            // Same rule for the interval chime, using middleVibrate and middleVolume.
            if (!middleVibrate
                    && middleVolume != 0
                    && (!phoneCallActive
                            || chimeDuringCall != 1)
                    && (!isRingerVibrate(context)
                            || chimeRingerMode != 1)
                    && (chimeMusicActive != 1
                            || isMusicStopped(context)
                            || !isRingerNormal(context)
                            && (isRingerNormal(context)
                                    || chimeRingerMode < 1))
                    && (!headsetConnected
                            || chimeHeadsetMode != 2))
                break;
            if (vibrateLevel != 0
                    && vibrateLevel <= 6)
                break;
            try {
                vibrator.vibrate(
                        ChimePatterns.chimeDurations[middleVibratePattern],
                        ChimePatterns.chimeFlags[middleVibratePattern]);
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

    /**
     * Plays the hourly chime sound: the shared chimeSound, or with chimeStyle 2 the sound saved
     * for that hour under chime_sound_each plus the hour.
     */
    public static void playChime(Context context, int hour) {
        String soundUri = chimeSound;
        if (chimeStyle == 2) {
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

    /**
     * Stops the vibration unless it belongs to an alarm still ringing: the morning pattern (1)
     * while morningAlarmActive, the schedule pattern (3) while alertMode.
     */
    public static void stopVibration() {
        if (vibrator != null) {
            if (morningAlarmActive
                    && vibrateLevel == 1
                    || alertMode
                            && vibrateLevel == 3)
                return;
            vibrator.cancel();
            vibrator = null;
            vibrateLevel = 0;
        }
    }

    /**
     * Broadcasts the update action to both widget providers.
     */
    public static void sendWidgetUpdate(Context context) {
        Intent widgetIntent = new Intent(context,
                PClockWidgetControl.class);
        widgetIntent.setAction(
                "wan.pclock.ACTION_UPDATE");
        context.sendBroadcast(widgetIntent);
        context.sendBroadcast(new Intent(context, PClockWidgetControl3x2.class).setAction("wan.pclock.ACTION_UPDATE"));
    }

    /**
     * Plays the recorded clip for hour 1 to 12 (index hour - 1): chimeMode 1 uses family 5, 2 uses
     * family 2, and anything else family 1.
     */
    public static void announceChime(Context context,
                                     int hour) {
        if (chimeMode == 1)
            loadAlertSound(context, 5, hour - 1, 1);
        else if (chimeMode == 2)
            loadAlertSound(context, 2, hour - 1, 1);
        else
            loadAlertSound(context, 1, hour - 1, 1);
    }

    /**
     * Sets alarmHour and alarmMinute from the next event when it falls today; otherwise 0:00,
     * which scheduleAlarm turns into the next midnight, so the day still rolls over with a
     * wake-up.
     */
    public static void resetAlarmTime(Context context) {
        findNextAlarms(context);
        Calendar now = Calendar.getInstance();
        // Day, month and year are all compared, so the same day number in another month does not
        // count.
        if (nextEventType != -1
                && now.get(Calendar.DAY_OF_MONTH) == nextEventTime
                        .get(Calendar.DAY_OF_MONTH)
                && now.get(Calendar.MONTH) == nextEventTime
                        .get(Calendar.MONTH)
                && now.get(Calendar.YEAR) == nextEventTime
                        .get(Calendar.YEAR)) {
            alarmHour = nextEventTime.get(Calendar.HOUR_OF_DAY);
            alarmMinute = nextEventTime.get(Calendar.MINUTE);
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

    /**
     * Next battery chime hour from the weekday or weekend hour mask, with minute 0; nextAlarmTime
     * then picks the minute.
     */
    public static Calendar nextBatteryAlarm(int skipDays) {
        Calendar now = Calendar.getInstance();
        Calendar nextAlarm = Calendar.getInstance();
        if (batteryIntervalSetting <= 0
                || batteryIntervalTime <= 0)
            return null;
        nextAlarm.set(Calendar.SECOND, 0);
        nextAlarm.set(Calendar.MILLISECOND, 0);
        // Both calendars are fresh here, so the test holds unless midnight passes between the two
        // getInstance calls.
        if (now.get(Calendar.DAY_OF_MONTH) == nextAlarm.get(Calendar.DAY_OF_MONTH)) {
            boolean isWeekend = isWeekend(now);
            int currentHour = now.get(Calendar.HOUR_OF_DAY);
            if (isWeekend) {
                if (currentHour <= batteryTodWeekend
                        .hourAfter(skipDays)) {
                    nextAlarm.set(Calendar.HOUR_OF_DAY, batteryTodWeekend
                            .hourAfter(skipDays));
                    nextAlarm.set(Calendar.MINUTE, 0);
                    return nextAlarm;
                }
            } else if (currentHour <= batteryTodWeekdays
                    .hourAfter(skipDays)) {
                nextAlarm.set(Calendar.HOUR_OF_DAY, batteryTodWeekdays
                        .hourAfter(skipDays));
                nextAlarm.set(Calendar.MINUTE, 0);
                return nextAlarm;
            }
            // No allowed hour is left today, so the first hour of the next day is taken.
            nextAlarm.add(Calendar.DATE, 1);
        }
        int hour;
        boolean isWeekend = isWeekend(nextAlarm);
        if (isWeekend)
            hour = batteryTodWeekend.firstHour();
        else
            hour = batteryTodWeekdays.firstHour();
        if (hour == -1)
            return null;
        nextAlarm.set(Calendar.HOUR_OF_DAY, hour);
        nextAlarm.set(Calendar.MINUTE, 0);
        nextAlarm.set(Calendar.SECOND, 0);
        nextAlarm.set(Calendar.MILLISECOND, 0);
        return nextAlarm;
    }

    /**
     * Holds transient audio focus while any alarm, chime or the stopwatch ticker is active and
     * gives it up otherwise. audioFocusHeld keeps each request or abandon to a single call.
     */
    public static void updateAudioFocus(Context context) {
        if (chimePlaying || morningForced || morningAlarmActive
                || alertMode || chimeBusy
                || PClockActivityStopwatch.ticker != null) {
            if (audioManager == null)
                audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
            try {
                if (!audioFocusHeld) {
                    audioManager
                            .requestAudioFocus(
                                    audioFocusListener,
                                    AudioManager.STREAM_VOICE_CALL,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    audioFocusHeld = true;
                }
            } catch (Exception unused) {
            }
        } else {
            if (audioManager == null)
                audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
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
     * Next interval chime hour: like nextChimeTime, but gated by intervalEnabled and using
     * hourAfter(skipDays) for today.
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
            nextAlarm.set(Calendar.SECOND, 0);
            nextAlarm.set(Calendar.MILLISECOND, 0);
            if (now.get(Calendar.DAY_OF_MONTH) == nextAlarm
                    .get(Calendar.DAY_OF_MONTH)) {
                // Calendar.DAY_OF_WEEK mapped to a Monday-based index
                int todIndex = (nextAlarm.get(Calendar.DAY_OF_WEEK)
                        + 7 - 2) % 7;
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                if (currentHour <= chimeTodSettings[todIndex]
                        .hourAfter(skipDays)) {
                    nextAlarm.set(Calendar.HOUR_OF_DAY,
                            chimeTodSettings[todIndex]
                                    .hourAfter(skipDays));
                    nextAlarm.set(Calendar.MINUTE, 0);
                    return nextAlarm;
                }
            }
            nextAlarm = chimeDaySchedule
                    .getNextDate(1);
            if (nextAlarm == null) {
                return null;
            } else {
                int todIndex = (nextAlarm.get(Calendar.DAY_OF_WEEK)
                        + 7 - 2) % 7;
                int hour = chimeTodSettings[todIndex]
                        .firstHour();
                if (hour == -1)
                    return null;
                nextAlarm.set(Calendar.HOUR_OF_DAY, hour);
                nextAlarm.set(Calendar.MINUTE, 0);
                nextAlarm.set(Calendar.SECOND, 0);
                nextAlarm.set(Calendar.MILLISECOND, 0);
                return nextAlarm;
            }
        }
        return null;
    }

   /**
    * Morning speech repeats left. announceMorning loads it from the repeat-times array and
    * repeatMorningSpeech counts it down; at 0 the morning sound plays.
    */
   static int morningRepeatsLeft = 1;
	static int receiverEventCount;
	static int configMode;
	static int chimeDayMask = 127;
	static int alarmDayMask = 127;
	static String lastSpokenText;
	public static int displayStyle;
	public static int displayOption = 0;
	static int pendingEventCount;
	static int eventIndex;
	static boolean serviceStarted;
	static boolean chimeSoundOn = true;
	static boolean chimeVibrateOn = true;
	static boolean speechPaused;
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
	public static int repeatCount = 1;
	public static int retryCount = 2;
	public static boolean autoStart = true;
	public static int dayLimit = 7;
	public static int hourLimit = 6;
   /**
    * -1 when no battery volume is held. The first battery alert stores the level it replaced, so
    * the delayed restore can return to it.
    */
   public static int batteryVolumeSaved = -1;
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
	 * Makes checkAlarms handle the current minute even when it was already handled.
	 */
	static boolean forceAlarmCheck = false;
	/**
	 * Last handled hour and minute, as read from alarm_hour and alarm_min.
	 */
	static int lastAlarmHour = -1;
	static int lastAlarmMinute = -1;
	private float lastX;
	private float lastY;
	private float lastZ;
	private float currentX;
	private float currentY;
	private float currentZ;

	/**
	 * Formats calendar with a pattern chosen by type and language. Other languages use types 0, 1,
	 * 2, 3 and 5; Korean, Japanese and Chinese use 0 to 3. The locale comes from TTS_LANG, and
	 * this call also reassigns the static prefs.
	 */
	public static String formatTime(Context context, Calendar calendar, int type) {
		if (calendar == null) {
			return "";
		}
		boolean korean = ClockUtils.isKoreanLanguage(context);
		String pattern = null;
		if (!korean && !ClockUtils.isJapaneseLanguage(context) && !ClockUtils.isChineseLanguage(context)) {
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
		Locale locale = ClockUtils.parseLocale((prefs = PreferenceManager.getDefaultSharedPreferences(context))
				.getString("TTS_LANG", Locale.getDefault().toString()));
		String text = new SimpleDateFormat(pattern, locale).format(calendar.getTime());
		try {
			// Japanese text gets AM and PM replaced by the escaped strings.
			if (ClockUtils.isJapaneseLanguage(context) && text.contains("AM")) {
				text = text.replace("AM", "\u5348\u524d");
			}
			if (ClockUtils.isJapaneseLanguage(context) && text.contains("PM")) {
				text = text.replace("PM", "\u5348\u5f8c");
			}
		} catch (Exception e1) {}
		return text;
	}

	/**
	 * Reloads the two icon flags and refreshes the status notification, passing whether its
	 * visibility changed.
	 */
	public void updateIconSettings() {
		boolean wasShown = etcIcon || backgroundSetting;
		etcIcon = prefs.getBoolean("config_etc_icon", false);
		backgroundSetting = prefs.getBoolean("key_background_setting", false);
		updateNotification(appContext, wasShown != (etcIcon || backgroundSetting));
	}

	/**
	 * Registers the runtime receivers on the application context, one filter per action, then
	 * seeds the battery level and plug state from the sticky battery broadcast. onInitComplete
	 * calls it only while receiversRegistered is false.
	 */
	public void registerReceivers(Context context) {
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.TIME_SET"));
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.TIMEZONE_CHANGED"));
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		context.getApplicationContext()
				.registerReceiver(bluetoothReceiver,
				new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
		context.getApplicationContext()
				.registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED"));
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
		// The cached flag is recomputed from both stored flags, so removing one headset keeps it
		// true while the other is still recorded.
		headsetConnected = isHeadsetConnected(context);
	}

	/**
	 * Starts shake detection on the first accelerometer; a second call does nothing while
	 * sensorManager is set.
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
	 * all true announces the repeating interval once; otherwise each slot flagged in selected is
	 * announced.
	 */
	public void speakMiddleItems(Context context, boolean all, boolean[] selected) {
		if (all) {
			playMiddleChime(context, true, -1);
		} else {
			for (int index = 0; index < 11; index++) {
				if (selected[index]) {
					playMiddleChime(context, false, index);
				}
			}
		}
	}

	/**
	 * alarm_hour, alarm_min and alarm_day are stored only when an event was handled. Because they are
	 * kept in preferences, the same minute of the same day does not fire twice even if the service
	 * restarts. When nothing is handled the next check is scheduled here. When something is handled,
	 * the handler schedules it.
	 */
	public void checkAlarms() {
		// Ramp and strike ticks count as handled, since each of them has already called
		// scheduleNext.
		boolean handled = runPendingTasks(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		// Day key is year*1000 + day of year, so day 45 gives year*1000 + 45.
		int day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		lastAlarmHour = prefs.getInt("alarm_hour", -1);
		lastAlarmMinute = prefs.getInt("alarm_min", -1);
		// run the checks only once per minute of a day unless forced
		if (!(lastAlarmHour == hour && lastAlarmMinute == minute && prefs.getInt("alarm_day", -1) == day) || forceAlarmCheck) {
			handled = checkEvents(this, now, hour, minute);
			if (handled) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("alarm_hour", hour);
				editor.putInt("alarm_min", minute);
				editor.putInt("alarm_day", day);
				editor.commit();
			}
		}
		if (!handled) {
			scheduleNext(this);
		}
	}

	/**
	 * The counter is decremented before playback. A playback that returns false or throws counts
	 * as done and starts the next repeat. Starting from 3, this gives three plays, and then
	 * playMorningSound runs once the counter reaches 0.
	 */
	public void repeatMorningSpeech(Context context) {
		// Each call uses one repeat before speaking.
		morningRepeatsLeft--;
		String memo = prefs.getString("config_morning_memo", context.getString(R.string.str_memo));
		// With TTS on and no memo the time is spoken (mode 9); with a memo, the memo is spoken
		// instead. With TTS off the morning sound plays.
		if (prefs.getBoolean("config_morning_tts", true) && memo.equals("")) {
			try {
				if (!speakTime(context, 9, morningTtsType) && morningAlarmActive) {
					if (morningRepeatsLeft != 0) {
						repeatMorningSpeech(context);
					} else {
						playMorningSound(context);
					}
				}
			} catch (Exception e1) {
				if (morningAlarmActive) {
					if (morningRepeatsLeft != 0) {
						repeatMorningSpeech(context);
					} else {
						playMorningSound(context);
					}
				}
			}
			return;
		}
		if (prefs.getBoolean("config_morning_tts", true) && !memo.equals("")) {
			try {
				if (!speakText(memo, 4) && morningAlarmActive) {
					if (morningRepeatsLeft != 0) {
						repeatMorningSpeech(context);
					} else {
						playMorningSound(context);
					}
				}
			} catch (Exception e1) {
				if (morningAlarmActive) {
					if (morningRepeatsLeft != 0) {
						repeatMorningSpeech(context);
					} else {
						playMorningSound(context);
					}
				}
			}
			return;
		}
		if (!morningAlarmActive) {
			return;
		}
		playMorningSound(context);
	}

	public void stopService() {
		stopSelf();
	}

	/**
	 * Runs each event check for the minute and ORs the results. With scheduleLoaded, the schedule
	 * check runs even when an earlier check handled the minute.
	 */
	public boolean checkEvents(Context context, Calendar calendar, int hour, int minute) {
		boolean handled = false;
		if (morningFeatureOn && !morningAlarmActive) {
			handled |= announceMorning(context, calendar, hour, minute);
		}
		if (chimeOn || intervalEnabled || !chimeMuted) {
			handled |= announceChime(context, calendar, hour, minute);
		}
		if (batteryIntervalSetting > 0 && batteryIntervalTime > 0) {
			// handled is passed on so a battery chime in the same minute waits 3 s behind other
			// speech.
			handled |= checkChargeChime(context, calendar, hour, minute, handled);
		}
		return scheduleLoaded ? handled | process(context, calendar, hour, minute) : handled;
	}

	/**
	 * Starts morning speech; when nothing could be spoken, the repeat path runs at once instead of
	 * waiting for onSpeechFinished.
	 */
	public void startMorningSpeech(Context context) {
		try {
			if (!speakTime(context, 9, morningTtsType) && morningAlarmActive) {
				repeatMorningSpeech(context);
			}
		} catch (Exception e1) {
			if (morningAlarmActive) {
				repeatMorningSpeech(context);
			}
		}
	}

	public void unregisterSystemReceiver() {
		if (batteryReceiver != null) {
			getApplicationContext().unregisterReceiver(batteryReceiver);
		}
	}

	/**
	 * battery_already_full limits the full alert to one per charge; the discharge branch and a
	 * raised batteryFullLevel clear it.
	 */
	void checkBatteryFull(Context context) {
		SharedPreferences preferences = prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (batteryFullMode > 0 && !preferences.getBoolean("battery_already_full", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("battery_already_full", true);
			editor.commit();
			alertBatteryFull(context);
		}
	}

	/**
	 * The branch depends on the alarm's own TTS flag and the name. With TTS on and an empty name, a
	 * speech clip plays. A default name with voice clips enabled plays its recorded clip. Any other
	 * name is spoken through TTS. With TTS off, the schedule sound plays.
	 */
	public void repeatScheduleSpeech(Context context, int schedule) {
		// Each call uses one of the repeats counted in defaultMode.
		defaultMode--;
		int[] defaultNames = {R.string.str_config_schedule1_name, R.string.str_config_schedule2_name,
				R.string.str_config_schedule3_name, R.string.str_config_schedule4_name,
				R.string.str_config_schedule5_name, R.string.str_config_schedule6_name,
				R.string.str_config_schedule7_name};
		String name = alarmStore.getMemo(schedule);
		if (!alarmStore.getTts(schedule) || !name.equals("")) {
			if (alarmStore.getTts(schedule) && !name.equals("")) {
				int nameIndex;
				// Finds which of the seven default schedule names matches; 7 means none does.
				for (nameIndex = 0; nameIndex < 7 && !name.equals(getString(defaultNames[nameIndex])); nameIndex++) {}
				// a default schedule name has its own recorded voice clip
				if (nameIndex < 7 && ClockUtils.isKoreanLanguage(context)) {
					loadAlertSound(context, 8, nameIndex, 4);
					try {
						// Example: a repeat interval of 10 s gives a delay of 13000 ms, which
						// leaves room for the clip.
						int seconds = alarmStore.getRepeatInterval(scheduleIndex);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (PClockService.alertMode) {
									if (PClockService.defaultMode != 0) {
										PClockService.this.repeatScheduleSpeech(context, schedule);
									} else if (PClockService.alarmStore.hasSound(schedule)) {
										PClockService.playScheduleSound(context, schedule);
									}
								}
							}
						}, seconds * 1000 + 3000);
						return;
					} catch (Exception e1) {
						if (!alertMode) {
							return;
						}
						if (defaultMode != 0) {
							repeatScheduleSpeech(context, schedule);
							return;
						}
						if (!alarmStore.hasSound(schedule)) {
							return;
						}
					}
				} else {
					try {
						// speakText returns true when the text was queued; onSpeechFinished then
						// drives the next repeat.
						if (!speakText(name, 4) && alertMode) {
							if (defaultMode != 0) {
								repeatScheduleSpeech(context, schedule);
								return;
							}
							if (alarmStore.hasSound(schedule)) {
								playScheduleSound(context, schedule);
								return;
							}
						}
						return;
					} catch (Exception e1) {
						if (!alertMode) {
							return;
						}
						if (defaultMode != 0) {
							repeatScheduleSpeech(context, schedule);
							return;
						}
						if (!alarmStore.hasSound(schedule)) {
							return;
						}
					}
				}
			} else if (!alertMode || !alarmStore.hasSound(schedule)) {
				return;
			}
			playScheduleSound(context, schedule);
			return;
		}
		try {
			// TTS on with an empty name: the time is spoken for the schedule (mode 4).
			if (!speakTime(context, 4, scheduleTtsType) && alertMode) {
				repeatScheduleSpeech(context, schedule);
			}
		} catch (Exception e1) {
			if (alertMode) {
				repeatScheduleSpeech(context, schedule);
			}
		}
	}

	public void unregisterHeadsetReceiver() {
		if (bluetoothReceiver != null) {
			getApplicationContext().unregisterReceiver(bluetoothReceiver);
		}
	}

	/**
	 * Repeats itself every batteryFullInterval while repeats remain and the level is still at
	 * or above batteryFullLevel, using one repeat per pass. An interval of 5 gives a delay of 5 *
	 * 60 * 1000 = 300000 ms. The next pass is posted before the counter is decremented.
	 */
	void alertBatteryFull(Context context) {
		if (PClockService.batteryFullRepeat > 0 && batteryPercent >= batteryFullLevel) {
			Toast.makeText(getApplicationContext(), context.getString(R.string.str_battery_full), Toast.LENGTH_LONG).show();
			showAlarmNotification(context, 9, 1);
			// A batteryVolumeSaved of -1 means no volume is held. Only the first alert stores the volume
			// it replaces, so a later restore returns to the volume from before the alert and not
			// to batteryVolume.
			if (batteryVolumeSaved == -1) {
				batteryVolumeSaved = applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			} else {
				applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			}
			// Sound needs a nonzero volume, no call unless batteryManner is off, and a normal
			// ringer unless batteryManner is off with repeats left.
			if (batteryVolume != 0 && (!isInCall(context) || !batteryManner)
					&& (isRingerNormal(context) || !batteryManner && PClockService.batteryFullRepeat > 0)) {
				if (PClockService.batteryFullRepeat > 0) {
					try {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								PClockService.this.alertBatteryFull(context);
							}
						}, batteryFullInterval * 60 * 1000);
					} catch (Exception e1) {
						alertBatteryFull(context);
					}
				}
				int repeatsLeft = PClockService.batteryFullRepeat;
				if (repeatsLeft > 0) {
					fullRepeatFlag = true;
					PClockService.batteryFullRepeat = repeatsLeft - 1;
					// Type 1 speaks the full text and type 2 plays the chosen sound (as the settings
					// screen offers them). Any other type plays voice clip type - 3, so type 3 maps
					// to clip 0. The vibration follows config_battery_vibrate.
					int alertType = PClockService.batteryFullMode;
					vibrateForEvent(context, 9, 0);
					if (alertType == 1) {
						speakBatteryLevel(true);
					} else if (alertType == 2) {
						playBatterySoundDelayed(context, true);
					} else {
						Calendar now = Calendar.getInstance();
						int hour = now.get(Calendar.HOUR_OF_DAY);
						// Voice clips are also limited to the hours set in the battery hour mask.
						if (isWeekend(now) && !batteryTodWeekend.isHourSet(hour)
								|| !isWeekend(now) && !batteryTodWeekdays.isHourSet(hour)) {
							return;
						}
						try {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									PClockService.loadAlertSound(context, 9, PClockService.batteryFullMode - 3, 3);
								}
							}, 5000L);
						} catch (Exception e1) {
							try {
								loadAlertSound(context, 9, PClockService.batteryFullMode - 3, 3);
							} catch (Exception e2) {}
						}
					}
				} else {
					fullRepeatFlag = false;
				}
				if (refreshNotification) {
					cancelNotification(9);
				}
			} else {
				cancelNotification(9);
			}
			// Ten seconds later notification 9 and any clip are cleared, and the volume is
			// restored unless speech is still running.
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PClockService.cancelNotification(9);
						PClockService.stopAlertSound();
						TextToSpeech speech = PClockService.tts;
						if (speech == null || !speech.isSpeaking()) {
							PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.batteryVolumeSaved, false);
							PClockService.batteryVolumeSaved = -1;
						}
					}
				}, 10000L);
			} catch (Exception e1) {
				cancelNotification(9);
				stopAlertSound();
				TextToSpeech speech = PClockService.tts;
				if (speech == null || !speech.isSpeaking()) {
					applyVolume("config_battery_volume_type", context, false, batteryVolumeSaved, false);
					batteryVolumeSaved = -1;
				}
			}
		}
	}

	public void startScheduleSpeech(Context context, int schedule) {
		try {
			if (!speakTime(context, 4, scheduleTtsType) && alertMode) {
				repeatScheduleSpeech(context, schedule);
			}
		} catch (Exception e1) {
			if (alertMode) {
				repeatScheduleSpeech(context, schedule);
			}
		}
	}

	/**
	 * Unregisters the shake listener; startSensor can then register again.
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
	 * scheduleNext itself, because checkAlarms skips that call when an event was handled.
	 */
	public boolean checkChargeChime(Context context, Calendar calendar, int hour, int minute, boolean delayed) {
		int mode = batteryIntervalSetting;
		boolean chimed = false;
		// mode 1: always, mode 2: while plugged in, mode 3: while unplugged
		boolean due = (mode == 1 && batteryIntervalTime > 0 && minute == chargeChimeMinute)
				|| (mode == 2 && (plugType == 1 || plugType == 2) && batteryIntervalTime > 0 && minute == chargeChimeMinute)
				|| (mode == 3 && plugType == 0 && batteryIntervalTime > 0 && minute == chargeChimeMinute);
		if (due) {
			if (batteryVolumeSaved == -1) {
				batteryVolumeSaved = applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			} else {
				applyVolume("config_battery_volume_type", context, false, batteryVolume, false);
			}
			int delay;
			if (delayed) {
				// 3 s when another event already used this minute, so the battery speech follows
				// it.
				delay = 3000;
			} else {
				delay = 0;
			}
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PClockService.this.speakBatteryStatus(false, false);
					}
				}, delay);
			} catch (Exception e1) {
				speakBatteryStatus(false, false);
			}
			try {
				Handler handler = new Handler();
				Runnable restore = new Runnable() {
					@Override
					public void run() {
						TextToSpeech speech = PClockService.tts;
						if (speech == null || !speech.isSpeaking()) {
							PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.batteryVolumeSaved, false);
							PClockService.batteryVolumeSaved = -1;
						}
						PClockService.scheduleNext(context);
					}
				};
				// The restore runs 10 s after the speech was posted: at 10000 ms, or at 13000 ms
				// when delayed.
				delay += 10000;
				handler.postDelayed(restore, delay);
			} catch (Exception e1) {
				TextToSpeech speech = PClockService.tts;
				if (speech == null || !speech.isSpeaking()) {
					applyVolume("config_battery_volume_type", context, false, batteryVolumeSaved, false);
					batteryVolumeSaved = -1;
				}
				scheduleNext(context);
			}
			chimed = true;
		}
		return chimed;
	}

	/**
	 * Every threshold at or above the current batteryPercent is marked as already low, so crossing
	 * several thresholds at once gives a single alert. With thresholds {30, 15, 5} and
	 * batteryPercent 12, indices 0 and 1 are marked.
	 */
	void alertBatteryLow(Context context, int level) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int index = 0; index < 3; index++) {
			if (batteryLowLevels[index] >= batteryPercent) {
				editor.putBoolean("battery_already_low" + index, true);
			}
		}
		editor.commit();
		Toast.makeText(getApplicationContext(), context.getString(R.string.str_battery_low), Toast.LENGTH_LONG).show();
		// Notification 9 shows the low label (battery index 0).
		showAlarmNotification(context, 9, 0);
		// The cleanup is posted before the volume is raised below, so it fires 10 s after this
		// call.
		try {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PClockService.cancelNotification(9);
					PClockService.stopAlertSound();
					TextToSpeech speech = PClockService.tts;
					if (speech == null || !speech.isSpeaking()) {
						PClockService.applyVolume("config_battery_volume_type", context, false, PClockService.batteryVolumeSaved, false);
						PClockService.batteryVolumeSaved = -1;
					}
				}
			}, 10000L);
		} catch (Exception e1) {
			cancelNotification(9);
			stopAlertSound();
			TextToSpeech speech = PClockService.tts;
			if (speech == null || !speech.isSpeaking()) {
				applyVolume("config_battery_volume_type", context, false, batteryVolumeSaved, false);
				batteryVolumeSaved = -1;
			}
		}
		// A battery volume of 0, or a non-normal ringer under batteryManner, skips the sound and
		// cancels the notification at once.
		int volume = batteryVolume;
		if (volume != 0) {
			if (batteryVolumeSaved == -1) {
				batteryVolumeSaved = applyVolume("config_battery_volume_type", context, false, volume, false);
			} else {
				applyVolume("config_battery_volume_type", context, false, volume, false);
			}
			if (isRingerNormal(context) || !batteryManner) {
				int alertType = PClockService.batteryLowMode;
				vibrateForEvent(context, 9, 0);
				if (alertType == 1) {
					speakBatteryLevel(false);
				} else if (alertType == 2) {
					playBatterySoundDelayed(context, false);
				} else {
					Calendar now = Calendar.getInstance();
					int hour = now.get(Calendar.HOUR_OF_DAY);
					if (isWeekend(now) && !batteryTodWeekend.isHourSet(hour)
							|| !isWeekend(now) && !batteryTodWeekdays.isHourSet(hour)) {
						return;
					}
					try {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								PClockService.loadAlertSound(context, 10, PClockService.batteryLowMode - 3, 3);
							}
						}, 5000L);
					} catch (Exception e1) {
						try {
							loadAlertSound(context, 10, PClockService.batteryLowMode - 3, 3);
						} catch (Exception e2) {}
					}
				}
				// Without refreshNotification the notification is left for the delayed cleanup.
				if (!refreshNotification) {
					return;
				}
			}
		}
		cancelNotification(9);
	}
   static int repeatCountSinceReset;
   public static int volumeLevel;
   public static int alertType;
   static int batteryLevel;
   static boolean settingsLoaded;
   static boolean firstRun = true;
   static int batteryFullCount;
   static boolean chargingConnected;
   // hour masks, one bit per hour of the day
   static int defaultChimeHours = 16776960;
   public static int morningSoundType = 0;
   public static boolean batteryFull = false;
   public static boolean batteryLow = false;
   public static boolean lockScreenEnabled = false;
   public static int voiceType = 1;
   public static String dateFormatTimeFirst = "h:mm aa d MMM(E)";
   public static String dateFormatDateFirst = "MMM d(E) h:mm aa";
   public static String dayTimeFormat = "(E) h:mm aa";
   public static String dayAmPmFormat = "(E) aa h:mm";
   public static int nextIntervalMinutes = -1;
   static boolean chimeForced = false;
   public boolean sensorRegistered = false;

   /**
    * Runs once per charging spell, since charging_say and discharging_say alternate. It reloads
    * the full-charge repeat settings, may open the table clock, and with config_battery_say speaks
    * the battery status and restores the volume after 15 s.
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
               // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
               // context.
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(intent);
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
               }, 15000L);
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
    * Handles the hourly chime and the interval chimes for this minute. It returns true when one
    * fired and then arranges the next scheduleNext itself. chimeBusy blocks overlapping chimes
    * until the 10 s cleanup.
    */
   public boolean announceChime(final Context context, Calendar currentTime, final int chimeHour, int minute) {
      int chimeMinute;
      // When chimeForced is set, the call is treated as the top of the hour, and the day and
      // hour schedules below are bypassed.
      if (chimeForced) {
         chimeMinute = 0;
      } else {
         chimeMinute = minute;
      }

      // isDueToday on the chime day schedule decides the day; the hour mask for the weekday is
      // checked below.
      if (chimeForced || chimeDaySchedule.isDueToday()) {
         prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
         int chimeType = chimeStyle;
         // chimeStyle picks the top-of-hour style, and each style applies only at minute 0. 5
         // plays the recorded voice, 0 strikes the hour, 1 or 2 plays the sound file,
         // and 3 or 4 speaks the time.
         final boolean chimeVoice = chimeType == 5 && chimeMinute == 0;
         boolean chimeBell = chimeType == 0 && chimeMinute == 0;
         final boolean chimeSoundFile = (chimeType == 1 || chimeType == 2) && chimeMinute == 0;
         final boolean chimeSpeech = (chimeType == 3 || chimeType == 4) && chimeMinute == 0;

         final boolean[] chimeIntervals = new boolean[11];
         for (int i = 0; i < 11; ++i) {
            // A slot fires when intervals are on, the slot is enabled and its minute equals this
            // minute.
            chimeIntervals[i] = intervalEnabled && middleEnabledSlots[i] && chimeMinute == middleSlotMinutes[i];
         }

         int nextInterval = prefs.getInt("next_interval_min", -1);
         nextIntervalMinutes = nextInterval;
         // The repeating interval fires at the minute stored by nextMiddleTime, or at any minute
         // when none is stored (-1).
         final boolean chimeNextInterval = intervalEnabled && intervalIndex > 0
               && (chimeMinute == nextInterval || nextInterval == -1);

         // day of the week with Monday as 0
         int dayIndex = (currentTime.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7;
         if ((chimeForced || chimeTodSettings[dayIndex].isHourSet(chimeHour))
               && (chimeForced || chimeOn && chimeMinute == 0 || chimeIntervals[0] || chimeIntervals[1]
               || chimeIntervals[2] || chimeIntervals[3] || chimeIntervals[4] || chimeIntervals[5] || chimeIntervals[6]
               || chimeIntervals[7] || chimeIntervals[8] || chimeIntervals[9] || chimeIntervals[10] || chimeNextInterval)
               && !chimeBusy) {
            chimeBusy = true;
            // A nonzero chimeVolume from the last chime is kept as saved_volume; if this call
            // reads 0 below, that value is used for the restore instead.
            if (chimeVolume != 0) {
               SharedPreferences.Editor editor = prefs.edit();
               editor.putInt("saved_volume", chimeVolume);
               editor.commit();
            }

            String key;
            int volume;
            if (chimeMinute == 0) {
               key = "config_chime_volume_type";
               volume = chimeVolumeSetting;
            } else {
               key = "config_middle_volume_type";
               volume = middleVolume;
            }

            chimeVolume = applyVolume(key, context, false, volume, false);
            if (chimeVolume == 0) {
               prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
               chimeVolume = prefs.getInt("saved_volume", 50);
            }

            // 12-hour form: 0 gives 12 and 15 gives 3.
            int hour = chimeHour == 0 ? 12 : chimeHour;
            final int hour12 = hour > 12 ? hour - 12 : hour;

            // A toast shows the time when enabled, or when the sound is held back by music
            // (chimeMusicActive 3) or by the ringer (chimeRingerMode 3).
            if (chimeToast || chimeMusicActive == 3 && !isMusicStopped(context) || chimeRingerMode == 3 && !isRingerNormal(context)) {
               Toast.makeText(this.getApplicationContext(), formatTime(context, chimeHour, chimeMinute, true), Toast.LENGTH_SHORT).show();
            }

            // Interval branch: notification 6, interval vibration, an optional ready sound, then
            // the slot announcements.
            if (!chimeForced && chimeMinute != 0) {
               showAlarmNotification(context, 6, 0);
               vibrateForEvent(appContext, 6, 0);
               // Interval speech needs every one of these: no call (unless chimeDuringCall is
               // 2), silent mode or chimeRingerMode 2, a positive middle volume, music stopped or
               // chimeMusicActive 2, and a middleReady sound selected.
               if (!(phoneCallActive && chimeDuringCall != 2 || !isRingerNormal(context) && chimeRingerMode != 2
                     || middleVolume <= 0 || chimeMusicActive != 2 && !isMusicStopped(context) || middleReady <= 0)) {
                  if (middleVolume > 0) {
                     if (middleReady == 1) {
                        loadAlertSound(context, 7, 0, 2);
                     } else if (middleReady == 2) {
                        loadAlertSound(context, 7, 1, 2);
                     } else if (middleReady == 3) {
                        loadAlertSound(context, 7, 2, 2);
                     } else if (middleReady == 4) {
                        loadAlertSound(context, 7, 3, 2);
                     }
                  }

                  int delay;
                  // Ready clip 3 is given 2000 ms and the others 1500 ms, plus 500 ms while TTS is
                  // not yet created.
                  if (middleReady == 3) {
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
                           PClockService.this.speakMiddleItems(context, chimeNextInterval, chimeIntervals);
                        }
                     }, delay);
                     // Returning here skips the direct call below; the announcement then runs from
                     // the Handler.
                     return true;
                  } catch (Exception e) {
                  }
               }

               this.speakMiddleItems(context, chimeNextInterval, chimeIntervals);
            } else {
               // Hourly branch: speech (styles 3, 4), voice clip (5) or sound file (1, 2) need
               // shouldChime, a positive chime volume and either music stopped or chimeMusicActive
               // 2.
               if ((chimeSpeech || chimeVoice || chimeSoundFile) && shouldChime(context) && chimeVolumeSetting > 0
                     && (chimeMusicActive == 2 || isMusicStopped(context))) {
                  boolean posted = false;
                  if (chimeReady > 0) {
                     if (chimeReady == 1) {
                        loadAlertSound(context, 7, 0, 1);
                     } else if (chimeReady == 2) {
                        loadAlertSound(context, 7, 1, 1);
                     } else if (chimeReady == 3) {
                        loadAlertSound(context, 7, 2, 1);
                     } else if (chimeReady == 4) {
                        loadAlertSound(context, 7, 3, 1);
                     }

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
                              if (chimeSpeech) {
                                 // The instance playChime(context, hour12, chimeHour) speaks; the
                                 // two-argument static playChime plays the sound file.
                                 PClockService.this.playChime(context, hour12, chimeHour);
                              } else if (chimeVoice) {
                                 PClockService.announceChime(context, hour12);
                              } else if (chimeSoundFile) {
                                 PClockService.playChime(context, chimeHour);
                              }
                           }
                        }, delay);
                        posted = true;
                     } catch (Exception e) {
                     }
                  }

                  if (!posted) {
                     if (chimeSpeech) {
                        this.playChime(context, hour12, chimeHour);
                     } else if (chimeVoice) {
                        announceChime(context, hour12);
                     } else if (chimeSoundFile) {
                        playChime(context, chimeHour);
                     }
                  }
               }

               // Style 0 plays nothing here. It records the 12-hour value, and rampVolumeStep then
               // plays one strike a second that many times.
               if (chimeBell && shouldChime(context) && chimeVolumeSetting > 0
                     && (chimeMusicActive == 2 || isMusicStopped(context))) {
                  boolean posted = false;
                  if (chimeReady > 0) {
                     if (chimeReady == 1) {
                        loadAlertSound(context, 7, 0, 1);
                     } else if (chimeReady == 2) {
                        loadAlertSound(context, 7, 1, 1);
                     } else if (chimeReady == 3) {
                        loadAlertSound(context, 7, 2, 1);
                     } else if (chimeReady == 4) {
                        loadAlertSound(context, 7, 3, 1);
                     }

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
                              // Sets the strike count that rampVolumeStep counts down;
                              // scheduleNext then switches to one-second wake-ups.
                              PClockService.chimeStep = hour12;
                              PClockService.scheduleNext(context);
                           }
                        }, delay);
                        posted = true;
                     } catch (Exception e) {
                     }
                  }

                  if (!posted) {
                     chimeStep = hour12;
                     scheduleNext(context);
                  }
               }

               showAlarmNotification(context, 5, 0);
               // Vibration needs chimeMusicActive of at least 1 or music stopped, and no headset
               // or chimeHeadsetMode 2.
               if (chimeMusicActive >= 1 || isMusicStopped(context)) {
                  if (!headsetConnected || chimeHeadsetMode == 2) {
                     vibrateForEvent(appContext, 5, 0);
                  }
               }

               if (chimeVolumeSetting > 0 && (chimeMusicActive == 2 || isMusicStopped(context))) {
                  // Popup rule: 1 while power is connected, 2 always, 3 with the screen on, 4 with
                  // the screen off. The popup path returns without calling scheduleNext here.
                  if (chimePopup == 2 || chimePopup == 1 && isPowerConnected(context)
                        || chimePopup == 3 && isScreenOn(context) || chimePopup == 4 && !isScreenOn(context)) {
                     startAlarmActivity(context, 5, 0);
                     return true;
                  }
               }

               // Without a popup the next wake-up is armed now and the chime session ends 10 s
               // later.
               scheduleNext(context);
               try {
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        PClockService.endChimeSession(context);
                     }
                  }, 10000L);
                  return true;
               } catch (Exception e) {
               }

               endChimeSession(context);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Mirror of onChargingStarted for unplugging: clears the full-charge repeats, may close the
    * table clock, and speaks the status with a restore after 10 s.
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
    * Speaks, and may toast, the battery level text (pre message, ClockUtils.getProgressFormat,
    * post message). force skips the hour-mask check; an active call always blocks it.
    */
   public void speakBatteryStatus(boolean showToast, boolean force) {
      Calendar now = Calendar.getInstance();
      int hour = now.get(Calendar.HOUR_OF_DAY);
      if ((isWeekend(now) && !batteryTodWeekend.isHourSet(hour) || !isWeekend(now) && !batteryTodWeekdays.isHourSet(hour)) && !force) {
         return;
      }

      if (phoneCallActive) {
         return;
      }

      try {
         String prefix = getTtsPreMessage(this, prefs, 7);
         String suffix = getTtsPostMessage(this, prefs, 7);
         String separator = ClockUtils.getLanguageSpacer(this.getApplicationContext());
         String message = prefix + separator + ClockUtils.getProgressFormat() + separator + suffix;
         if (message.length() > 0) {
            if (showToast || prefs.getBoolean("config_battery_toast", true)) {
               Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

            // This reduces to: speak with a headset plugged in, otherwise only in silent mode
            // unless batteryManner is off.
            if (!headsetConnected && (isRingerNormal(this) || !batteryManner) || headsetConnected) {
               // Without a headset it speaks only with a normal ringer or with batteryManner off;
               // with a headset it always speaks.
               this.speakMessage(message, 3);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Fires the morning alarm when this minute matches today's configured time, a pending snooze
    * time, or morningForced, on an allowed non-holiday day. It sets the volume, starts speech or
    * sound, posts the notification, vibrates and opens the alarm screen, then returns true.
    */
   public boolean announceMorning(final Context context, Calendar currentTime, int nowHour, int nowMinute) {
      boolean dayAllowed = !(morningHolidayOff && isHoliday(currentTime));
      if (morningForced || morningDaySchedule.isDueToday() && dayAllowed) {
         Calendar weekendTime = holidayTime;
         // Without per-day times, weekends use holidayTime and weekdays alarmCalendar; with them,
         // the day's entry in weekdayTimes is used.
         boolean weekendMatch = !customSchedule && isWeekend(currentTime) && weekendTime != null
               && weekendTime.get(Calendar.HOUR_OF_DAY) == nowHour && weekendTime.get(Calendar.MINUTE) == nowMinute;

         Calendar weekdayTime = alarmCalendar;
         boolean weekdayMatch = !customSchedule && !isWeekend(currentTime) && weekdayTime != null
               && weekdayTime.get(Calendar.HOUR_OF_DAY) == nowHour && weekdayTime.get(Calendar.MINUTE) == nowMinute;

         // day of the week with Monday as 0
         int dayIndex = (currentTime.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7;
         Calendar dayTime = weekdayTimes[dayIndex];
         boolean dayMatch = customSchedule && dayTime != null
               && dayTime.get(Calendar.HOUR_OF_DAY) == nowHour && dayTime.get(Calendar.MINUTE) == nowMinute;

         Calendar customTime = customAlarmTime;
         boolean customMatch = customTime != null && customTime.get(Calendar.HOUR_OF_DAY) == nowHour && customTime.get(Calendar.MINUTE) == nowMinute;

         boolean forced = morningForced;
         // morningAlarmActive stops a second trigger while set. This method only ever sets it to true.
         if ((forced || weekendMatch || weekdayMatch || dayMatch || customMatch) && !morningAlarmActive) {
            morningAlarmActive = true;
            // A snooze match alone counts repeats; any scheduled or forced start resets both
            // counters.
            if (!forced && !weekendMatch && !weekdayMatch && !dayMatch) {
               if (customMatch) {
                  ++repeatCount;
                  ++repeatCountSinceReset;
               }
            } else {
               repeatCount = 0;
               repeatCountSinceReset = 0;
            }

            // Forced, so it applies although morningAlarmActive is now set.
            savedVolume = applyVolume("config_morning_volume_type", context, true, morningRampTarget, false);
            int morningVolumeType = RingtonePicker.getStreamType(prefs, "config_morning_volume_type");
            // Reduces to: ramp on, an alarm-like stream, or a positive target. With a non-alarm
            // stream at 0 and no ramp no sound starts, and only vibration and the screen remain.
            if (dailyVolumeEnabled || RingtonePicker.isAlarmLikeType(morningVolumeType)
                  || morningRampTarget > 0 && !RingtonePicker.isAlarmLikeType(morningVolumeType)) {
               String[] repeatTimes = context.getResources().getStringArray(R.array.str_schedule_repeat_options_times);
               // The preference is an index into the repeat-times array. An index past its end
               // gives morningRepeatsLeft -1, and non-numeric text throws NumberFormatException here.
               int repeatIndex = Integer.parseInt(prefs.getString("config_morning_repeat", "0"));
               if (repeatIndex < repeatTimes.length) {
                  morningRepeatsLeft = Integer.parseInt(repeatTimes[repeatIndex]);
               } else {
                  morningRepeatsLeft = -1;
               }

               if (!phoneCallActive) {
                  if (prefs.getBoolean("config_morning_type", false)) {
                     this.startMorningSpeech(context);
                  } else {
                     this.playMorningSound(context);
                  }
               }

               // The ramp needs the one-second tick, which scheduleNext starts.
               if (dailyVolumeEnabled) {
                  scheduleNext(context);
               }
            }

            showAlarmNotification(context, 1, 0);
            if (!phoneCallActive) {
               vibrateForEvent(appContext, 1, 0);
            }

            startAlarmActivity(context, 1, 0);
            return true;
         }
      }

      return false;
   }

   /**
    * Speaks the full or low battery text after 5 s, with a toast, when no call is active and the
    * hour is set in the battery mask.
    */
   public void speakBatteryLevel(boolean full) {
      Calendar now = Calendar.getInstance();
      int hour = now.get(Calendar.HOUR_OF_DAY);
      if (phoneCallActive) {
         return;
      }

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
      if (isWeekend(now) && !batteryTodWeekend.isHourSet(hour) || !isWeekend(now) && !batteryTodWeekdays.isHourSet(hour)) {
         return;
      }

      try {
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  Toast.makeText(PClockService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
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

   /**
    * Puts the service in the foreground at once on API 26 and later, registers the preference
    * listener, applies the language, loads settings, listens for call state and follows the shake
    * setting.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      appContext = this;
      if (Build.VERSION.SDK_INT >= 26) {
         this.startForeground(13, new NotificationCompat.Builder(this, PClockApplication.notificationChannelId)
               .setContentTitle(this.getString(R.string.str_app_name))
               .setSmallIcon(R.drawable.noti).build());
      }

      prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
      prefs.registerOnSharedPreferenceChangeListener(this);
      PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
      lastAlarmHour = -1;
      lastAlarmMinute = -1;
      this.loadPreferences(this);

      try {
         ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
      } catch (Exception e) {
      }

      if (prefs.getBoolean("config_tts_shake", false)) {
         this.startSensor();
      } else {
         this.stopSensor();
      }
   }

   /**
    * Stops TTS, unregisters the listeners and the shake sensor, then re-arms the wake-up so one
    * stays pending, and releases the wake lock.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      TextToSpeech speaker = tts;
      if (speaker != null) {
         speaker.stop();
         tts.shutdown();
         tts = null;
      }

      try {
         prefs.unregisterOnSharedPreferenceChangeListener(this);
         this.stopSensor();
         ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      } catch (Exception e) {
      }

      scheduleNext(this);
      WakeLockManager.releaseWakeLock(this);
   }

	static int scheduleRepeatCount;
	static int repeatTotal;
	public static int scheduleSavedVolume;
	static boolean prevAlertActive;
	static int prevAlertLevel;
	static int lastSpeechType;
	static boolean updatePending;
	static boolean restartPending;
	static boolean widgetEnabled = true;
	static int previousScheduleIndex; // previous schedule index
	public static SoundPool mSoundPool;
	public static int prevNumber = -1;
	public static int currentNumber = -1;
	public static int widgetOption = 0;
	public static boolean noticeFlag = false;
	public static boolean vibrateFlag = false;
	public static int displayLevel = 6;
	public static String dateFormat12 = "MMM d(E) h:mm aa";
	public static String dateFormat24 = "MMM d(E) HH:mm";
	public static String weekdayTimeFormat12 = "(E) h:mm aa";
	public static Calendar alarmTime = null;
	static boolean forceAllSchedules = false;
	private static final int[] sensorThresholds = {500, 1000, 1500, 2000, 2500};

	private float speed;
	private float curX;

    /**
     * TextToSpeech init callback. On success it installs the completion listener, applies TTS_LANG
     * (falling back to the default locale and saving that) and loads rate and pitch. The first
     * initialization speaks a blank warm-up and waits 500 ms before onInitComplete.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }
                @Override
                public void onError(String utteranceId) {
                }
                @Override
                public void onDone(String utteranceId) {
                    // Every utterance uses the same id, so each finished utterance reaches
                    // onSpeechFinished.
                    onSpeechFinished();
                }
            });
            try {
                Locale mLocale = ClockUtils.parseLocale(prefs.getString("TTS_LANG", Locale.getDefault().toString()));
                int set = tts.setLanguage(mLocale);
                if(set == TextToSpeech.LANG_MISSING_DATA || set == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
                    tts.setLanguage(Locale.getDefault());
                    SharedPreferences.Editor conf = prefs.edit();
                    // The fallback language is written back, so the next start does not retry the
                    // missing one.
                    conf.putString("TTS_LANG", tts.getLanguage().toString());
                    conf.commit();
                }
                loadTtsSpeed(); //load speech rate
                loadTtsPitch(); //load speech pitch
            } catch(Exception e) {
            }
        } else {
            Toast.makeText(this, getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
        }
        if(sensorActive) {
            sensorActive = false;
            speakText(" ", 8); // warm up the TTS engine
            try {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onInitComplete();
                    }
                }, 500);
            } catch(Exception ex) {
                onInitComplete();
            }
        } else
            onInitComplete();
    }

	/**
	 * Shake detection: samples at least 100 ms apart, speed = |sum of axis changes| / interval in
	 * ms * 10000. Example: a change of 1.5 over 150 ms gives 100. Above the threshold chosen by
	 * config_tts_level it announces the time like the screen events.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized(this) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			    long currentUpdateTime = System.currentTimeMillis();
			    long timeInterval=(currentUpdateTime-lastUpdateTime);
			    
			    if(timeInterval>100) { //100ms
			        lastUpdateTime=currentUpdateTime;
			        curX = event.values[0];
			        curY = event.values[1];
			        curZ = event.values[2];
			        // Compared against the previous accepted sample only; samples closer than 100
			        // ms return before the previous values are updated.
			        speed = Math.abs(curX + curY + curZ - lastAccelX - lastAccelY - lastAccelZ) / timeInterval * 10000;
			        String defaultLevel = getString(R.string.str_config_tts_level_default_value);
			        // config_tts_level indexes sensorThresholds, 0 to 4 for 500 to 2500.
			        if(speed > sensorThresholds[Integer.parseInt(prefs.getString("config_tts_level", defaultLevel))] && prefs.getBoolean("config_tts_shake", false)) {
			        	if(!screenSpeaking)
			        		savedTtsVolume = applyVolume("config_tts_time_volume_type", this, false, ttsTimeVolume, false);
			        	else
			        		applyVolume("config_tts_time_volume_type", this, false, ttsTimeVolume, false); // keep the volume saved by the first shake
				        screenSpeaking = true;
				        speakTime(this, 5, ttsTimeType);
				        try {
				        	new Handler().postDelayed(new Runnable() {
				        		public void run() {
				        			applyVolume("config_tts_time_volume_type", PClockService.this, false, savedTtsVolume, false);
				        			screenSpeaking = false;
				        		}
							}, 10000); //10 seconds
				        } catch(Exception ex) {
				        	applyVolume("config_tts_time_volume_type", this, false, savedTtsVolume, false);
				        	screenSpeaking = false;
				        }
			        }
			    } else
			    	return;
			    
			    lastAccelX = event.values[0];
			    lastAccelY = event.values[1];
			    lastAccelZ = event.values[2];
			}
        }
	}

	/**
	 * Reacts to setting changes. Bookkeeping keys the service writes are ignored; icon, TTS speed,
	 * pitch and shake keys get their own update; and every other key reloads all settings and
	 * re-arms the wake-up.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) { 
		if (key.equals("APP_LOG"))
			return;
		if (key.equals("adfit_cached_time"))
			return;
		// alarm_min, alarm_day and next_interval_min are written by the service during ticks.
		// next_interval_min is written by every scheduleNext through nextMiddleTime, so reacting
		// to it would reschedule again without end.
		if(key.equals("guide") || key.equals("run") || key.equals("alarm_min") || key.equals("alarm_day") || key.equals("next_interval_min")) {
			return;
		}
		// The battery state flags the service writes itself are bookkeeping too: a reload here
		// would zero the full-charge repeat count that charging has just armed.
		if(key.startsWith("battery_already_") || key.equals("charging_say") || key.equals("discharging_say"))
			return;
		if(key.equals("config_etc_icon") || key.equals("key_background_setting"))
			updateIconSettings();
		else if(key.equals("key_tts_speed"))
			loadTtsSpeed();
		else if(key.equals("key_tts_pitch"))
			loadTtsPitch();
		else if(key.equals("config_tts_shake")) {
    		if(prefs.getBoolean("config_tts_shake", false))
    			startSensor();
    		else
    			stopSensor();
		}
		// Runs for every other key, including those handled just above; the next alarm follows.
		loadPreferences(this);
		scheduleNext(this);
		// Raising the full level re-arms the full alert. The write goes to a battery_already_ key,
		// which the filter above skips, so it does not come back here.
		if(batteryFullLevel > previousBatteryFullLevel) {
			SharedPreferences.Editor conf = prefs.edit();
			conf.putBoolean("battery_already_full", false);
			conf.commit();
		}
		// Edge-triggered: the status notification changes only when the switch or the level style
		// changed.
		if(alertActive != prevAlertActive) {
			updateSnoozeState(this, alertLevel);
			prevAlertActive = alertActive;
		}
		if(alertLevel != prevAlertLevel) {
			updateSnoozeState(this, alertLevel);
			prevAlertLevel = alertLevel;
		}
	}

	//Long-running service that lasts until explicitly stopped with stopService or stopSelf
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The wake lock keeps the CPU up for this tick; scheduleAlarm releases it.
        WakeLockManager.acquireWakeLock(this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(13, new NotificationCompat.Builder(this, PClockApplication.notificationChannelId).setContentTitle(this.getString(R.string.str_app_name)).setSmallIcon(R.drawable.noti).build());
		}
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // KILL_COMP stops the service and ends the process; START_NOT_STICKY keeps the system from
        // restarting it.
        if(prefs.getBoolean("KILL_COMP", false)) {
            try {
                stopSelf();
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch(Exception ex) {
            }
            return START_NOT_STICKY;
        }
        super.onStartCommand(intent, flags, startId);
        appContext = this;
        loadPreferences(this); // load global public variables at the service startup
		
        // The first start creates the engine and continues from onInit; later starts go straight
        // to onInitComplete.
        if(tts == null) {
            sensorActive = true;
            tts = new TextToSpeech(getApplicationContext(), this);
        } else
        	onInitComplete();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Handles schedule alarms for this minute. A chimePlaying state, a repeat of the current
     * schedule (chimeDeadline matches) or a new matching entry makes a schedule ring: volume,
     * optional ready sound, speech or sound, notification, vibration and screen. One-time entries
     * are then disabled and repeat types 3 to 7 move to their next date. Returns whether a
     * schedule rang.
     */
    public boolean process(Context context, Calendar now, int nextHour, int nextMinute) {
		boolean alertFlag = false;
		// schedules are blocked during quiet time
		boolean timeFlag = !(quietEnabled && isHoliday(now));
		
		boolean chimeFlag = false;
		if(chimeDeadline != null) {
			// Only hour and minute are compared; the date of chimeDeadline is not.
			if(chimeDeadline.get(Calendar.HOUR_OF_DAY) == nextHour && chimeDeadline.get(Calendar.MINUTE) == nextMinute) {
				chimeFlag = true;
			}
		}
	    	
		if(chimePlaying) {
			scheduleRepeatCount = 0;
			repeatTotal = 0;
			scheduleIndex = -1;
			alertMode = true;
			previousScheduleIndex = -1;
			alertFlag = true;
		} else if(!chimeFlag) {
			// Every matching schedule overwrites scheduleIndex, so the last match in store order
			// wins. previousScheduleIndex keeps the previous index. A repeatWeek of 0 means no weekday
			// filter. forceAllSchedules ignores the minute.
			for(int i = 0; i < alarmStore.getCount(); i++) {
				Schedule schedule = new Schedule(alarmStore.getDate(i));
				if(alarmStore.isEnabled(i) && // Is OnOff set?
						(alarmStore.getDate(i) == 0 || schedule.isDueToday()) &&
						timeFlag &&
						alarmStore.getHour(i) == nextHour &&
						(alarmStore.getMinute(i) == nextMinute || forceAllSchedules)) {
					if(alertMode) { // cancel the notification of the previous schedule
						try {
							// The earlier alarm's notification is replaced by its
							// stopped-by-next-alarm form (index + 200).
							showAlarmNotification(context, 3, scheduleIndex + 200);
						} catch(Exception ex) {
						}
					}
					alertMode = true;
					previousScheduleIndex = scheduleIndex;
					scheduleIndex = i;
					scheduleRepeatCount = 0;
					repeatTotal = 0;
					currentScheduleIndex = i;
					alertFlag = true;
				}
			}
		} else {
			// A repeat keeps the current schedule. Because previousScheduleIndex equals scheduleIndex, its
			// volume is not applied again.
			scheduleRepeatCount++;
			repeatTotal++;
			scheduleIndex = currentScheduleIndex;
			alertMode = true;
			previousScheduleIndex = scheduleIndex;
			alertFlag = true;
		}
		if(alertFlag) {
			// The volume is applied only when the schedule changed, so a repeat keeps the level
			// already set.
			if(previousScheduleIndex != scheduleIndex)
				scheduleSavedVolume = applyVolume("config_schedule_volume_type", context, false, alarmStore.getVolume(scheduleIndex), false);
			// Audio is skipped during a call unless scheduleDuringCall is 2, and in silent ringer modes
			// unless scheduleManner is off. Notification, vibration and screen below still run.
			if((!phoneCallActive || scheduleDuringCall == 2) && (isRingerNormal(context) || !scheduleManner)) {
				if(alarmStore.getTts(scheduleIndex)) {
					String[] values = context.getResources().getStringArray(R.array.str_schedule_repeat_options_times);
					int repTime = alarmStore.getRepeatTimes(scheduleIndex);
					// defaultMode becomes the number of speech repeats, or -1 when the setting
					// index is past the array.
					defaultMode = (repTime < values.length) ? Integer.parseInt(values[repTime]) : -1;
					int scheduleStage = scheduleReady;
					if(scheduleStage > 0) {
						switch(scheduleStage) {
						case 1:
							loadAlertSound(context, 7, 0, 4);
							break;
						case 2:
							loadAlertSound(context, 7, 1, 4);
							break;
						case 3:
							loadAlertSound(context, 7, 2, 4);
							break;
						case 4:
							loadAlertSound(context, 7, 3, 4);
							break;
						}
						int delay = (scheduleStage == 3) ? 2000 : 1500; //wait until sound finished
						if(tts == null) {
							delay += 500;
						}
						try {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
										startScheduleSpeech(context, scheduleIndex);
									else
										repeatScheduleSpeech(context, scheduleIndex);														
								}
							}, delay); 
						} catch (Exception e) {
							if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
								startScheduleSpeech(context, scheduleIndex);
							else
								repeatScheduleSpeech(context, scheduleIndex);														
						}
					} else if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
						startScheduleSpeech(context, scheduleIndex);
					else
						repeatScheduleSpeech(context, scheduleIndex);														
					// The schedule ramp needs the one-second tick.
					if(scheduleAlarmFlag)
						scheduleNext(context);
				} else {
					int scheduleStage = scheduleReady;
					if(scheduleStage > 0) {
						switch(scheduleStage) {
						case 1:
							loadAlertSound(context, 7, 0, 4);
							break;
						case 2:
							loadAlertSound(context, 7, 1, 4);
							break;
						case 3:
							loadAlertSound(context, 7, 2, 4);
							break;
						case 4:
							loadAlertSound(context, 7, 3, 4);
							break;
						}
						int delay = (scheduleStage == 3) ? 2000 : 1500; //wait until sound finished
						if(tts == null) {
							delay += 500;
						}
						try {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
										startScheduleSpeech(context, scheduleIndex);
									else if(alarmStore.hasSound(scheduleIndex))
										playScheduleSound(context, scheduleIndex);
								}
							}, delay); 
						} catch (Exception e) {
							if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex)) {
								startScheduleSpeech(context, scheduleIndex);
							} else if(alarmStore.hasSound(scheduleIndex))
								playScheduleSound(context, scheduleIndex);
						}
					} else if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex)) {
						startScheduleSpeech(context, scheduleIndex);
					} else if(alarmStore.hasSound(scheduleIndex)) {
						playScheduleSound(context, scheduleIndex);
					}
					if(scheduleAlarmFlag)
						scheduleNext(context);
				}
			}
			try {
				showAlarmNotification(context, 3, scheduleIndex);
			} catch(Exception ex) {
			}
			vibrateForEvent(appContext, 3, scheduleIndex);
			startAlarmActivity(context, 3, scheduleIndex);
            int repType = alarmStore.getRepeatType(scheduleIndex);
            // Repeat type 0 is one-time and is switched off after it rings.
            if(repType == 0) {
				alarmStore.setEnabled(scheduleIndex, false);
			} else if(repType == 3 || repType == 4 || repType == 5 || repType == 6 || repType == 7) {
                int nextDate = ClockUtils.computeNextDate(context, repType, alarmStore.getDate(scheduleIndex), alarmStore.getTime(scheduleIndex), alarmStore.getRepeatValue(scheduleIndex), false);
				alarmStore.setDate(scheduleIndex, nextDate);
			}
		}

		return alertFlag;
    }

    public boolean speakMessage(String message, int type) {
    	return speakText(message, type);
    }

    /**
     * Queues text on the TTS engine with the rate, pitch and stream for the announcer type.
     * Returns false when there is no engine, on an error result or on an exception.
     */
    public boolean speakText(String text, int type) {
		if(tts != null) {
			// a repeated shake request while still speaking stops the repetition
			if(tts.isSpeaking() && lastSpeechType == type && type == 5) {
				lastSpeechType = -1;
				return false;
			}
			lastSpeechType = type;
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_ID");
			int vtype = RingtonePicker.getVolumeType(prefs, type);
			int streamType = RingtonePicker.toStreamType(vtype);
			// Alarm-stream speech goes to the voice-call stream when a headset is connected and
			// the announcer's headset setting allows it.
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, (streamType == AudioManager.STREAM_ALARM && headsetConnected && (
					(type == 4 && scheduleHeadset) || 
					(type == 1 && chimeHeadsetMode == 0) || 
					(type == 2 && chimeHeadsetMode == 0) || 
					(type == 6 && chimeHeadsetMode == 0) ||
					(type == 3 && batteryHeadset) ||
					(type == 5 && ttsTimeHeadset))
					) ? String.valueOf(AudioManager.STREAM_VOICE_CALL) : String.valueOf(streamType));
			tts.setSpeechRate(speechRate);
			tts.setPitch(speechPitch);
			try {
				// QUEUE_ADD lets this text follow anything still being spoken.
				int result = tts.speak(text, TextToSpeech.QUEUE_ADD, myHashAlarm);

				if(result == TextToSpeech.SUCCESS) {
					ClockUtils.ignoreMessage(this, "SpchAftInit=SCCSS");
					ClockUtils.ignoreMessage(this, "Real Lang:" + tts.getLanguage().toString());
					ClockUtils.ignoreMessage(this, "MSG=" + text);
				}
				else if(result == TextToSpeech.ERROR) {
					ClockUtils.ignoreMessage(this, "SpchAftInit=ERROR");
					return false;
				}
				return true;
			} catch(Exception e) {
				ClockUtils.ignoreMessage(this, "SpeechAfterOnInit : Exception : m_TTS.speak : " + e.toString());
			}
		} else
			ClockUtils.ignoreMessage(this, "SpeechAfterOnInit : return false : m_TTS == null" );
		return false;
	}

    /**
     * Speaks the hourly chime when the chime rule allows, then sets the chime volume back after 10
     * s in every case. hour is the 12-hour value and min the 24-hour hour.
     */
    public void playChime(final Context context, int hour, int min) {
		// Holidays use the second condition, which also requires chimeHeadsetMode of 1 or less. A
		// chimeHeadsetMode of 0 bypasses the ringer check.
		if(!headsetConnected && (!phoneCallActive || chimeDuringCall == 2) && (isRingerNormal(context) || chimeRingerMode == 2)
				|| headsetConnected && (!phoneCallActive || chimeDuringCall == 2) && (isRingerNormal(context) || chimeRingerMode == 2 || chimeHeadsetMode == 0) && chimeHeadsetMode <= 1) {
    		if(chimeStyle == 4) {
    			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// chimeStyle 4 speaks the text saved for that 24-hour hour under chime_tts_each;
				// its default inserts the hour in the clock's format.
				int mHour = (ClockUtils.is24HourFormat(context)) ? min : hour;
    			speakMessage(prefs.getString("chime_tts_each" + min, context.getString(R.string.str_chime_tts_each, mHour)), 1);
    		} else {
                speakTime(context, 1, chimeTtsType);
    		}
        }
        try {
    		new Handler().postDelayed(new Runnable() {
    			public void run() {
    				applyVolume("config_chime_volume_type", context, false, chimeVolume, false);
    			}
			}, 10000); //10 seconds
        } catch(Exception ex) {
    		applyVolume("config_chime_volume_type", context, false, chimeVolume, false);
        }
    }

    /**
     * Called for every finished utterance. It closes a running chime screen and continues the
     * morning or schedule cycle: another repeat after the configured pause while repeats remain,
     * otherwise the alarm sound.
     */
    public void onSpeechFinished() {
		if(chimeBusy)
			PClockActivityChime.finishChime(this);
		// morningRepeatsLeft 0 plays the morning sound at once. Otherwise speech repeats after
		// config_morning_interval seconds.
		if(morningAlarmActive) {
			if(morningRepeatsLeft != 0) {
				// config_morning_interval is in seconds: 5 gives 5000 ms.
				int morningInterval = prefs.getInt("config_morning_interval", 0);
				try {
					// Posted on the main looper, so the repeat runs there whatever thread delivers
					// onDone.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							repeatMorningSpeech(PClockService.this);
						}
					}, morningInterval * 1000);
				} catch (Exception e) {
					repeatMorningSpeech(this);
				}
			} else
				playMorningSound(this);
		}
        if(alertMode) {
        	if(defaultMode != 0) {
        		int repeatInterval = alarmStore.getRepeatInterval(scheduleIndex);
        		try {
        			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        				public void run() {
        					repeatScheduleSpeech(PClockService.this, scheduleIndex);
        				}
						}, repeatInterval * 1000);
				} catch (Exception e) {
					repeatScheduleSpeech(this, scheduleIndex);
				}
        	} else {
        		if(alarmStore.hasSound(scheduleIndex))
        			playScheduleSound(this, scheduleIndex);
        	}
        }
    }
    
    /**
     * Announces the repeating interval (morning true) or slot i when the interval volume is
     * positive, music allows it and the call, ringer and headset rule passes. Ten seconds later it
     * ends the session: chimeBusy cleared, volume restored, notification 6 and vibration stopped,
     * wake-up re-armed.
     */
    public void playMiddleChime(final Context context, boolean morning, int i) {
	    String stime = "";
		if(middleVolume > 0 && (chimeMusicActive == 2 || isMusicStopped(context)) && 
				(!headsetConnected && (!phoneCallActive || chimeDuringCall == 2) && (isRingerNormal(context) || chimeRingerMode == 2)
				|| headsetConnected && (!phoneCallActive || chimeDuringCall == 2) && (isRingerNormal(context) || chimeRingerMode == 2 || chimeHeadsetMode == 0) && chimeHeadsetMode <= 1)) {
			// intervalType 0 speaks (mode 6) and 1 plays intervalSound; middleType 0 speaks (mode
			// 2), 1 plays the slot's sound and 2 speaks the slot's custom text.
			if(morning) {
				if(intervalType == 0)
					speakTime(context, 6, intervalTtsType);
				else if(intervalType == 1)
					playChimeSound(context, false, intervalSound, 6);
			} else {
				if(middleType == 0)
					speakTime(context, 2, middleTtsType);
				else if(middleType == 1)
					playChimeSound(context, false, middleSounds[i], 2);
				else if(middleType == 2) {
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// The default custom text is the slot's default minute followed by the
					// str_minutes string.
					stime = prefs.getString(middleTtsKeys[i], minuteOptions[i] + getString(R.string.str_minutes));
					speakMessage(stime, 2);
				}
			}
        }
        try {
    		new Handler().postDelayed(new Runnable() {
    			public void run() {
    				chimeBusy = false;
    				applyVolume("config_middle_volume_type", context, false, chimeVolume, false);
					cancelNotification(6);
					stopVibration();
    				scheduleNext(context);
    			}
			}, 10000); //10 seconds
        } catch(Exception ex) {
			chimeBusy = false;
			applyVolume("config_middle_volume_type", context, false, chimeVolume, false);
			cancelNotification(6);
			stopVibration();
			scheduleNext(context);
        }
    }

    public void cancelAllNotifications() {
        try {
            PClockApplication.notificationManager.cancelAll();
        } catch(Exception e) {
        }
    }

    /**
     * Build switches: this build is the Google Play one, opens the market link directly and shows
     * the update dialog only when the network is up.
     */
    public static final boolean tStoreBuild = false;
    public static final boolean showStoreChooser = false;
    public static final boolean forceUpdateDialog = false;

    /**
     * The per-tick entry that onStartCommand reaches once the TTS engine is ready: the runtime
     * receivers are registered once, the shake sensor follows config_tts_shake, the status
     * notification is refreshed, and then this minute's events are handled.
     */
    void onInitComplete() {
        if (!receiversRegistered) {
            receiversRegistered = true;
            registerReceivers(this);
        }
        if (prefs.getBoolean("config_tts_shake", false)) {
            startSensor();
        } else {
            stopSensor();
        }
        updateIconSettings();
        checkAlarms();
    }

    /**
     * Turns the screen on before an alarm screen starts; the lock times out by itself.
     */
    static void wakeUpDevice(Context context) {
        // Only while wakeScreen is set.
        if (!wakeScreen) {
            return;
        }
        try {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock screenLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PClock::AlarmScreen");
            // acquire with a timeout releases the lock by itself after 10 s.
            screenLock.acquire(10000L);
        } catch (Exception e) {
        }
    }

    /**
     * True for any nonzero plugType. refreshBatteryState stores the raw plugged value, so other
     * plug kinds also count until the receiver's next broadcast.
     */
    static boolean isPowerConnected(Context context) {
        return plugType != 0;
    }

    static boolean isInCall(Context context) {
        return phoneCallActive;
    }

    /**
     * Ends the battery alert sound and its short clip pool.
     */
    static void stopAlertSound() {
        if (batteryPlayer != null) {
            try {
                batteryPlayer.reset();
                batteryPlayer.release();
            } catch (Exception e) {
            }
            batteryPlayer = null;
        }
        if (shortSoundPool != null) {
            shortSoundPool.release();
            shortSoundPool = null;
        }
    }

    /**
     * Seeds the battery level and plug state from the sticky battery broadcast, so they are known
     * before the first change arrives.
     */
    static void refreshBatteryState(Context context) {
        // registerReceiver with a null receiver only returns the sticky battery intent.
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            // Example: level 45 of scale 50 gives 90.
            batteryPercent = level * 100 / scale;
        }
        plugType = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    /**
     * Nothing queues events before the receivers are registered, so there is nothing to replay.
     */
    static void processPendingEvents(Context context) {
        pendingEventCount = 0;
    }

    /**
     * Voice input uses the online recognizer, so it is offered only with a network connection.
     */
    public static boolean isVoiceInputEnabled(Context context) {
        return isNetworkConnected(context);
    }

    static final String ACTION_AIRPLANE_START = "wan.pclock.ACTION_AIRPLANE_START";
    static final String ACTION_AIRPLANE_END = "wan.pclock.ACTION_AIRPLANE_END";

    /**
     * Arms (true) or cancels (false) the night airplane window from the air_* settings: one alarm
     * at the start time that turns airplane mode on and one at the end time that turns it off.
     */
    public static void scheduleAirplaneMode(Context context, boolean enabled) {
        // Both alarms are cancelled first, so calling with false, or without exact-alarm
        // permission, leaves none armed.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent start = airplaneIntent(context, ACTION_AIRPLANE_START);
        PendingIntent end = airplaneIntent(context, ACTION_AIRPLANE_END);
        manager.cancel(start);
        manager.cancel(end);
        if (!enabled || !ClockUtils.canScheduleExactAlarm(context)) {
            return;
        }
        // Defaults are 23:00 for the start and 7:00 for the end.
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                nextTimeOfDay(pref.getInt("air_start_hour", 23), pref.getInt("air_start_min", 0)), start);
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                nextTimeOfDay(pref.getInt("air_end_hour", 7), pref.getInt("air_end_min", 0)), end);
    }

    static PendingIntent airplaneIntent(Context context, String action) {
        Intent intent = new Intent(context, PClockAlarmBroadcastReceiver.class).setAction(action);
        // Request codes 1 and 2 keep the two PendingIntents apart, and their actions differ too.
        return PendingIntent.getBroadcast(context, action.equals(ACTION_AIRPLANE_START) ? 1 : 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Next occurrence of hour:minute: today if it is still ahead, otherwise tomorrow. Example: at
     * 22:00, 23:00 is today and 7:00 is tomorrow.
     */
    static long nextTimeOfDay(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (!time.after(Calendar.getInstance())) {
            time.add(Calendar.DATE, 1);
        }
        return time.getTimeInMillis();
    }

    /**
     * Runs when a window alarm fires: sets the platform airplane setting, announces the change and
     * arms the window for the next day.
     */
    static void onAirplaneAlarm(Context context, boolean on) {
        // Failures, such as missing permission to write global settings, are ignored, and the
        // window is re-armed either way.
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            Intent changed = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            changed.putExtra("state", on);
            context.sendBroadcast(changed);
        } catch (Exception e) {
        }
        // config_air_on decides whether the next day's window is armed.
        scheduleAirplaneMode(context, PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("config_air_on", false));
    }
}
