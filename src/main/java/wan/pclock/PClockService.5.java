package wan.pclock;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import java.text.DateFormatSymbols;
import java.util.Calendar;

public class PClockService extends Service
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        SensorEventListener,
        TextToSpeech.OnInitListener
{

    static int chimeStep;
    static int lastHour;
    static String morningSoundUri;
    static int nextScheduleType;
    static String lastMessage;
    static String batteryAltSoundFile;
    public static int morningVolume;
    public static int chimeVolume;
    public static int batteryVolume;
    public static int alarmVolume;
    static boolean alertActive;
    static int alertLevel; // 0: none, otherwise a battery alert is pending
    static boolean batteryLowFlag;
    static boolean batteryFullFlag;
    static boolean scheduleEnabled;
    static boolean batteryRunning = true;
    static boolean batteryEnabled = true;
    static boolean chimeEnabled = true;
    static int middleStep;
    static boolean middleEnabled;
    static boolean chimeBusy;
    static SharedPreferences prefs;
    static boolean audioFocusHeld;
    public static SoundPool shortSoundPool;
    public static SoundPool chimeSoundPool;
    static int scheduleIndex;

    static int[] morningDefaultTimes = { 630, 700, 700, 700, 700,
            900, 900 };

    static String[] middleTtsKeys = { "config_middle_tts0", "config_middle_tts1", "config_middle_tts2", "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6", "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10" };

    static boolean defaultScheduleOn = true;
    public static int alarmHour = -1;
    public static int alarmMinute = -1;

    public static boolean dailyVolumeEnabled = false;
    public static int dismissCount = 0;
    public static boolean chimeOverride = false;
    public static int chimeStage2 = 0;

    public static boolean scheduleAlarmFlag = false;
    public static int pendingBatteryVolume = 0;
    public static boolean scheduleRampStarted = false;
    public static int scheduleRampStep = 0;
    public static int morningRampTarget = 50;

    public static int batteryTtsMode = 0;

    public static int dailyVolumeCount = 0;
    public static int dailyVolumeCount2 = 0;
    public static int chimeRepeat = 0;
    public static int batteryRepeat = 0;
    public static int middleRepeat = 0;

    public static int chimeDisplayMode = 1;
    public static int chimeAlarmMode = 1;

    public static boolean chimeSoundEnabled = true;
    public static boolean alarmSpeakFlag = true;
    public static int batteryChimeIndex = 11;

    public static MediaPlayer mediaPlayer = null;
    public static MediaPlayer chimePlayer = null;
    public static MediaPlayer mediaPlayer3 = null;
    public static MediaPlayer batteryPlayer = null;

    public static String dateTimeFormat = "(E) h:mm aa";
    public static String timeFormat = "HH:mm";

    static AlarmStore alarmStore = null;

    public static boolean phoneCallActive = false;
    static boolean holidayToday = false;

    // Plays each sound as soon as it has been loaded
    static SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // A status of 0 means the sample loaded. It is played at full left and right volume,
            // priority 0, no loop and normal rate, so calling load() is enough to sound it.
            if (status == 0) {
                soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    };

    private long lastUpdateTime;

    private float lastAccelX, lastAccelY, lastAccelZ;

    public boolean sensorActive = false;

    //************************************************
    // Summary text of the next alarm
    //************************************************
    public static String getAlarmSummary(Context context, Calendar calendar, int type, int mode) {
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

        // Type -1 gives an empty string. Any other unlisted type still gets the "[] " prefix with
        // an empty name.
        if(type != -1) {
            myTmpMessage = "[" + myAlarmName + "] ";

            switch (type) {
                case 3:
                case 4:
                    // Schedule and snooze entries use getTimeText only for the Korean locale when
                    // the next schedule type is 7.
                    if (ClockUtils.isKoreanLocale(context) && PClockService.nextScheduleType == 7) {
                        myTimeString = getTimeText(context, calendar, mode);
                    } else {
                        myTimeString = getClockTimeText(context, calendar, mode);
                    }
                    break;
                default:
                    myTimeString = getClockTimeText(context, calendar, mode);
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
        // Failures from the notification manager are dropped, so callers never see an exception
        // from posting.
        try {
            PClockApplication.notificationManager.notify(type, notify);
        } catch (Exception ignored) {
        }
    }

    //************************************************
    // Opens the alarm screen, or falls back to a notification when overlays are not allowed
    //************************************************
    public static void startAlarmActivity(final Context context, int type, int index) {
        wakeUpDevice(context);
        // From API 29 an activity cannot be launched over other apps without the overlay
        // permission. The alarm is then shown only as a notification.
        if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(context)) {
            notifyAlarmWithoutOverlay(context, type, index);
            if (type == 5) {
                try {
                    // new Handler() needs a Looper on the calling thread. Without one it throws
                    // and the chime finishes at once instead of after 5 seconds.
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
            if (type == 1) {
                intent = new Intent(context, PClockActivityMorning.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } else if (type == 3) {
                intent = new Intent(context, PClockActivitySchedule.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // For schedule alarms the extras are read from alarmStore at this index, so the
                // index must refer to a stored alarm.
                intent.putExtra("ALARM_INDEX", index);
                intent.putExtra("ALARM_MEMO", alarmStore.getMemo(index));
                intent.putExtra("ALARM_SNOOZE", alarmStore.getSnooze(index));
                intent.putExtra("ALARM_SNOOZE_INTERVAL", alarmStore.getSnoozeInterval(index));
                intent.putExtra("ALARM_SNOOZE_REPEAT", alarmStore.getSnoozeRepeat(index));
                intent.putExtra("ALARM_LEN", alarmStore.getLengthMinutes(index));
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
                // Types other than 1, 3 and 5 leave intent null, so no activity opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    //************************************************
    public static void playBatterySoundDelayed(final Context context, final boolean full) {
        try {
            // Same Looper rule as for the chime: on a thread without one the sound plays
            // immediately instead of after 5 seconds.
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
        try {
            if (batteryPlayer != null) {
                try {
                    // The previous player is reset and released before a new one is made, so only
                    // one battery player exists at a time.
                    batteryPlayer.reset();
                    batteryPlayer.release();
                    batteryPlayer = null;
                } catch (Exception ignored) {
                }
            }

            batteryPlayer = new MediaPlayer();
            // full selects lastMessage, otherwise batteryAltSoundFile.
            String uriString = full ? lastMessage : batteryAltSoundFile;
            uriString = RingtonePicker.resolveUnsetUri(context, uriString, 0);
            int vType = RingtonePicker.getStreamType(prefs, "config_battery_volume_type");
            RingtonePicker.applyVolumeStreamType("config_battery_volume_type", RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context, batteryPlayer, uriString);
            batteryPlayer.setLooping(false);
        } catch (Exception e) {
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
        final Resources resources = context.getResources();
        final String[] scheduleAutoStopOptionsEntries = resources.getStringArray(R.array.str_schedule_auto_stop_options);
        final int scheduleAutoStopOption = alarmStore.getLengthMinutes(scheduleIndex);
        boolean loopOption = true;
        // Only the last auto-stop option plays the sound once. With five entries, a stored value
        // of 4 disables looping, and only then does the completion listener below snooze the
        // alarm.
        if (scheduleAutoStopOption == (scheduleAutoStopOptionsEntries.length - 1)) {
            loopOption = false;
        }
        mediaPlayer3.setLooping(loopOption);
        mediaPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
    public static void playScheduleSound(final Context context0, int aIndex) {

        if (scheduleAlarmFlag) {
            // The ramp starts once per ringing. Volume begins at 0 and scheduleVolumeStep raises
            // it, while repeated calls during the same ring leave the ramp alone until
            // scheduleRampStarted is cleared.
            if (!scheduleRampStarted) {
                scheduleRampStep = 0;
                pendingBatteryVolume = 0;
                scheduleRampStarted = true;
                applyVolume("config_schedule_volume_type", context0, false, 0, false);
                scheduleVolumeStep(context0);
            }
        } else {
            int s = alarmStore.getVolume(scheduleIndex);
            applyVolume("config_schedule_volume_type", context0, false, s, false);
        }

        try {
            if(mediaPlayer3 != null) {
                try {
                    mediaPlayer3.reset();
                    mediaPlayer3.release();
                    mediaPlayer3 = null;
                } catch(Exception e) {
                    //nop
                }
            }
            mediaPlayer3 = new MediaPlayer();

            String uriString = alarmStore.getSoundPath(aIndex);
            uriString = RingtonePicker.resolveUnsetUri(context0, uriString, 0);
            int vType = RingtonePicker.getStreamType(prefs,"config_schedule_volume_type");
            RingtonePicker.applyVolumeStreamType("config_schedule_volume_type", RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context0, mediaPlayer3, uriString);
            startScheduleAutoStop(context0);
        } catch (Exception ex) {
            try {
                // Fall back to the default alarm sound; the toast is posted to the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(context0, context0.getString(R.string.str_sound_file_error), Toast.LENGTH_LONG).show();
                    }
                });
                String uriString = RingtonePicker.getDefaultSoundUri(context0, 0);
                RingtonePicker.setDataSourceSafely(context0, mediaPlayer3, uriString);
                startScheduleAutoStop(context0);
            } catch (Exception e5) {
                // Last fallback after both the chosen and the default sound fail: the bundled raw
                // resource.
                try {
                    mediaPlayer3.reset();
                    mediaPlayer3 = MediaPlayer.create(context0, R.raw.maca);
                    startScheduleAutoStop(context0);
                    mediaPlayer3.prepare();
                } catch (Exception ignored) {
                }
            }
        }
        mediaPlayer3.start();
    }

    public static void updateSnoozeState(Context context, int level) {
        alertLevel = level;
        // A positive level shows the battery notification. Zero or below clears it and resets
        // alertLevel.
        if (level > 0) {
            showBatteryNotification(context);
        } else {
            cancelNotification(10);
        }
    }

    //************************************************
    static void endChimeSession(Context ctx) {

        // Cleanup runs only when chimeStep is 0. While steps remain, the volume, notification 5
        // and vibration are left as they are.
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
        // Uses the default locale's AM/PM strings; index 0 is AM and 1 is PM.
        DateFormatSymbols symbols = new DateFormatSymbols();
        final String[] ampmStrings = symbols.getAmPmStrings();
        // 0-11 is AM, 12-23 is PM
        if (hour < 12) {
            return ampmStrings[0];
        } else {
            return ampmStrings[1];
        }
    }

    public static String getAmMarkerZh(Context context, int hour) {
        // Returns an empty marker in 24-hour mode, so callers can always concatenate the result.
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
                // The finished player is released here, so chimePlayer is null between chimes.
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
                // Both branches restore chimeVolume; only the stream key differs.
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
                // Last fallback for the chime: the bundled cuckoo resource, with the stream type
                // applied again for the new player.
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
    public static void playMorningSound(Context context3) {

        if (dailyVolumeEnabled) {
            // Like the schedule ramp: morning volume starts at 0 and morningVolumeStep raises it,
            // guarded by chimeOverride so a repeated call does not restart the ramp.
            if (!chimeOverride) {
                chimeStage2 = 0;
                dismissCount = 0;
                chimeOverride = true;
                morningVolume = applyVolume("config_morning_volume_type", context3, false, 0, false);
                morningVolumeStep(context3);
            }
        } else {
            // morningVolume keeps the value returned by applyVolume, not the requested
            // morningRampTarget.
            morningVolume = applyVolume("config_morning_volume_type", context3, false, morningRampTarget, false);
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

            String uriString = morningSoundUri;

            uriString = RingtonePicker.resolveUnsetUri(context3, uriString, 0);
            int vType = RingtonePicker.getStreamType(prefs, "config_morning_volume_type");
            RingtonePicker.applyVolumeStreamType("config_morning_volume_type", RingtonePicker.toStreamType(vType));
            RingtonePicker.setDataSourceSafely(context3,mediaPlayer,uriString);

            startMorningAutoStop(context3);
        } catch (Exception ex) {
            try {
                Toast.makeText(context3, context3.getString(R.string.str_sound_file_error), Toast.LENGTH_LONG).show();
                // Default alarm sound
                String uriString = RingtonePicker.getDefaultSoundUri(context3, 0);
                RingtonePicker.setDataSourceSafely(context3, mediaPlayer, uriString);
                startMorningAutoStop(context3);
            } catch (Exception e3) {
                // Same three-step fallback as the schedule sound: chosen sound, default alarm
                // sound, then the bundled resource.
                try {
                    mediaPlayer.reset();
                    mediaPlayer = MediaPlayer.create(context3, R.raw.maca);
                    startMorningAutoStop(context3);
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
        // Worked example of the encoding: 105 decodes to index 5 with step 1, 203 to index 3 with
        // step 2, and anything under 100 keeps step 0. Decoding runs before the alertActive check,
        // and the step later picks the entry of ALARM_MESSAGE_ARRAY.
        if (index >= 200) {
            index -= 200;
            schStep = 2;
        } else if (index >= 100) {
            index -= 100;
            schStep = 1;
        }

        if (!alertActive) return;

        Calendar cal = Calendar.getInstance();

        String myMessage = "";

        // Indexed directly by type 1 to 7, where 5 is chime and 6 is middle. Type 9 is handled
        // separately, because it is outside this array.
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
            String alarmName = alarmStore.getAlarm(index).label;
            if (alarmName.equals("")) {
                alarmName = context.getString(R.string.str_config_schedule);
            }
            myMessage = "[" + alarmName + "]";
        } else {
            if (type == 9) {  // battery
                String[] ALARM_NAME_BATTERY = { context.getString(R.string.str_battery_low_short),
                        context.getString(R.string.str_battery_full_short)
                };
                // For battery alerts, index 0 is the low message and 1 is the full message.
                myMessage = "[" + ALARM_NAME_BATTERY[index] + "] ";
            } else if (type == 2 || type == 4) { // snooze
                // For snooze, index holds minutes rather than an alarm index, so the title shows
                // when the snooze rings. Index 10 at 7:00 shows 7:10.
                cal.add(Calendar.MINUTE, index);
                myMessage = "[" + context.getString(ALARM_NAME_ARRAY[type]) + "] ";
            } else {
                myMessage = "[" + context.getString(ALARM_NAME_ARRAY[type]) + "] ";
            }
            myMessage += getClockTimeText(context, cal, 2);
        }

        String myMemo = "";
        int[] ALARM_MESSAGE_ARRAY = {R.string.str_click_to_close_alarm, R.string.str_auto_stop_timeout, R.string.str_auto_stop_next_alarm};
        if (type == 3) { //schedule
            // The memo shows the alarm's own set time, not the current time used in the title.
            cal.set(Calendar.HOUR_OF_DAY,alarmStore.getHour(index));
            cal.set(Calendar.MINUTE,alarmStore.getMinute(index));
            myMemo = "[" + getClockTimeText(context, cal, 2) + "] ";
            myMemo += context.getString(ALARM_MESSAGE_ARRAY[schStep]);
        } else {
            myMemo = context.getString(ALARM_MESSAGE_ARRAY[schStep]);
        }

        Intent intent2;
        // Only a morning or schedule alarm that is still ringing (step 0) opens its alarm screen.
        // Timeouts and other types open the main screen.
        if ((type == 1) && (schStep == 0)) {  // morning alarm
            intent2 = new Intent(context, PClockActivityMorning.class);
        } else if ((type == 3) && (schStep == 0)) { // schedule alarm
            intent2 = new Intent(context, PClockActivitySchedule.class);
        } else {
            intent2 = new Intent(context, PClockLite.class);
        }

        int nFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 every PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            nFlags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means later calls for the same target activity
        // reuse one PendingIntent and overwrite its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent2, nFlags);
        NotificationCompat.Builder builder = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            builder = new NotificationCompat.Builder(context, PClockApplication.notificationChannelId);
        }else{
            builder = new NotificationCompat.Builder(context);
        }

        int nIcon = R.drawable.noti;
        builder.setSmallIcon(nIcon);
        builder.setWhen(0L);

        int myFlags = NotificationCompat.PRIORITY_MAX;
        builder.setPriority(myFlags);

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(myMessage);
        builder.setContentText(myMemo);

        // A ringing alarm stays ongoing and is not dismissed by a tap, so it can only be cleared
        // by stopping the alarm.
        if (((type == 1) && (schStep == 0)) || ((type == 3) && (schStep == 0))) {  // ringing alarm
            builder.setAutoCancel(false);
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
        }

        Notification fnotif = builder.build();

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
                    // Each snoozed schedule notification gets its own id from the run count. The
                    // offset of 12 keeps it above the fixed ids 1 to 11 used here while the count
                    // is zero or more.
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
        if (view == null) return;
        // Measuring with 0 specs is unspecified mode, giving the view's wrap-content size rather
        // than its laid-out size.
        view.measure(0, 0);
        int vw = view.getMeasuredWidth();
        int vh = view.getMeasuredHeight();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            int sampleSize = 1;
            // The bounds are decoded again at each doubled inSampleSize until the smaller width or
            // height ratio reaches 1. Example: a 4000x3000 photo in a 500x500 view gives ratios 8
            // and 6, then 4 and 3 at sample 2, then 2 and 1.5 at sample 4, then 1 and 0.75 at
            // sample 8, where the loop stops. The sample never grows past 64.
            while (sampleSize <= 32) {
                BitmapFactory.decodeFile(photoUri, opts);
                float wSampleSize = (float) opts.outWidth / (float) vw;
                float hSampleSize = (float) opts.outHeight / (float) vh;
                // The smaller ratio is used, so the decoded bitmap can stay larger than the view
                // along one side.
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
            // decodeFile returns null when the string is not a readable file path. The content
            // resolver is tried next, with a fixed sample size of 4.
            if (bitmap == null) {
                // Not a file path: read it through the content resolver
                AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
                opts = new BitmapFactory.Options();
                opts.inSampleSize = 4;
                bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
                        null, opts);
            }
            if (bitmap == null) {
                // If both decodes fail, the app icon is shown instead of an empty view.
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
        // The setting is stored as a string. A non-numeric value makes parseInt throw
        // NumberFormatException out of this method.
        final int myAlarmAutoStopPreset = Integer.parseInt( prefs.getString("config_morning_length", myAlarmAutoStopDefValue));

        // The last option plays the sound once instead of looping
        boolean loopOption = true;
        // With five entries in the options array, a stored value of 4 plays once. Every other
        // value loops until stopped elsewhere.
        if (myAlarmAutoStopPreset == (myAlarmAutoStopOptionsEntries.length - 1)) loopOption = false;

        mediaPlayer.setLooping(loopOption);
        final boolean setByDefault = loopOption;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                // setByDefault is true when looping. A looping player never completes, so the
                // snooze only runs for the play-once option.
                if (!setByDefault) {
                    Toast.makeText(context, context.getString(R.string.str_auto_stop_timeout), Toast.LENGTH_LONG).show();
                    PClockActivityMorning.snooze(context);
                }
            }
        });
    }

    //************************************************
    // Short alert sounds through SoundPool
    //************************************************
    public static void loadAlertSound(Context context, int id, int mode, int volumnTypekey) {

        int resourceFile = getRawSoundResource(id, mode);
        // Whether the sound may go through the voice-call pool depends on the id. Id 8 follows
        // chimeSoundEnabled, ids 9 and 10 follow alarmSpeakFlag, ids up to 7 need batteryTtsMode
        // 0, and ids above 10 are always false.
        boolean local_var = (id == 8) ? chimeSoundEnabled : ((id != 9) && (id != 10) ? ((id <= 7) && (batteryTtsMode == 0)) : alarmSpeakFlag);

        // Ids above 7 always pass. Ids up to 7 need no holiday, no active call unless
        // chimeAlarmMode is 2, and an audible ringer unless chimeDisplayMode is 2. On a holiday,
        // batteryTtsMode must also be 0 or 1.
        if ((id > 7)
                || ((id <= 7) && !holidayToday && (!phoneCallActive || chimeAlarmMode == 2)
                        && (isRingerAudible(context) || chimeDisplayMode == 2))
                || (holidayToday && (!phoneCallActive || chimeAlarmMode == 2)
                        && (isRingerAudible(context) || chimeDisplayMode == 2 || batteryTtsMode == 0)
                        && batteryTtsMode <= 1)) {

            if (holidayToday && local_var) {

                if (chimeSoundPool != null) {
                    chimeSoundPool.release();
                    chimeSoundPool = null;
                }

                // On a holiday with the flag set, the sound goes through the voice-call stream,
                // with at most 3 simultaneous streams.
                chimeSoundPool = new SoundPool(3, AudioManager.STREAM_VOICE_CALL, 0);

                chimeSoundPool.setOnLoadCompleteListener(loadCompleteListener);
                chimeSoundPool.load(context, resourceFile, 1);
            } else {
                int vType = RingtonePicker.getStreamTypeByIndex(prefs, volumnTypekey);
                new SoundPool(3, RingtonePicker.toStreamType(vType), 0);

                // Releasing the previous pool stops anything it is still playing, so a new short
                // sound cuts off the last one.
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

}
