package wan.pclock;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Long-running service that is also the preference listener, the accelerometer listener and the
 * TTS init callback. Most state is static, so it is shared with every other user of this class in
 * the process.
 */
public class PClockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener, TextToSpeech.OnInitListener {

	static int chimeStage = 1; // 0: morning sound, otherwise morning speech
	static boolean batteryRunning = true;
	static int repeatCount2;
	static int dayCount2 = 7;
	static int repeatTotal;
	static int currentScheduleIndex; // last matched schedule index
	public static String intervalSound;
	public static int scheduleReady; // alert sound type played before a schedule
	static String statusText;
	public static int chimeVolume;
	public static int lastChimeType;
	public static int batteryVolume; // volume to restore after shake speech
	static boolean alertActive;
	static boolean prevAlertActive;
	static int alertLevel;
	static int lastBatteryLevel;
	static int lastSpeechType;
	static int batteryFullLevel;
	static boolean updatePending;
	static int batteryFullLevel2;
	static boolean restartPending;
	static boolean chimeTimerEnabled = true;
	static boolean widgetEnabled = true;
	static boolean middlePlaying;
	static boolean chimeBusy;
	static boolean alertMode;
	static SharedPreferences prefs;
	static boolean scheduleEnabled; // shake speech in progress
	static int hourCounter; // previous schedule index
	public static boolean quietEnabled;
	public static SoundPool mSoundPool;
	static int scheduleIndex;
	static int defaultMode = 1; // schedule repeat times
	/**
	 * These three key arrays and minuteOptions are parallel, with 11 entries each. The same index
	 * i picks the minute, its on key, its minute key and its TTS text key, so all four must stay
	 * the same length and order.
	 */
	static int[] minuteOptions = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55}; //middle time minutes
	static String[] middleOnKeys = {"config_middle_on0", "config_middle_on1", "config_middle_on2", "config_middle_on3", "config_middle_on4", "config_middle_on5", "config_middle_on6", "config_middle_on7", "config_middle_on8", "config_middle_on9", "config_middle_on10"}; //middle time repeat keys
	static String[] middleMinKeys = {"config_middle_min0", "config_middle_min1", "config_middle_min2", "config_middle_min3", "config_middle_min4", "config_middle_min5", "config_middle_min6", "config_middle_min7", "config_middle_min8", "config_middle_min9", "config_middle_min10"}; //middle time minute keys
	static String[] middleTtsKeys = {"config_middle_tts0", "config_middle_tts1", "config_middle_tts2", "config_middle_tts3", "config_middle_tts4", "config_middle_tts5", "config_middle_tts6", "config_middle_tts7", "config_middle_tts8", "config_middle_tts9", "config_middle_tts10"}; //middle time tts message keys
	static int byteLimit = Byte.MAX_VALUE, defaultTodWeekendColor = 0xFFFFFF;
	public static int prevNumber = -1;
	public static int currentNumber = -1;
	public static boolean displayFlag = false;
	public static int displayOption = 0;
	public static boolean scheduleAlarmFlag = false;
	public static int widgetOption = 0;
	public static boolean widgetFlag = false;
	public static int middleVolume = 50;
	public static int batteryTtsMode = 0;
	public static boolean noticeFlag = false;
	public static boolean soundFlag = false;
	public static boolean vibrateFlag = false;
	public static int chimeRepeat = 0;
	public static int intervalType = 0;
	public static int middleType = 0;
	public static int chimeStream = 0;
	public static int batteryRepeat = 0;
	public static int middleRepeat = 0;
	public static int amPmStyle = 0;
	public static int chimeMusicActive = 2;
	public static int chimeDisplayMode = 1;
	public static int chimeAlarmMode = 1;
	public static int defaultSpeed = 50;
	public static boolean chimeEnabled = true;
	public static boolean scheduleManner = true;
	public static boolean chimeSoundEnabled = true;
	public static boolean alarmSpeakFlag = true;
	public static boolean shakeSpeakFlag = true;
	public static int chimeHourMode = 1;
	public static int displayLevel = 6;
	public static String dateFormat12 = "MMM d(E) h:mm aa";
	public static String dateFormat24 = "MMM d(E) HH:mm";
	public static String shortDateFormat24 = "M.d.(E) HH:mm";
	public static String weekdayTimeFormat12 = "(E) h:mm aa";
	public static String timeFormat24 = "HH:mm";
	public static boolean[] weekdayFlags = new boolean[7];
	public static Calendar alarmTime = null;
	public static Calendar chimeTime = null; //holds next chime time
	public static String[] middleSounds = new String[11];
	static AlarmStore alarmStore = null;
	public static Context appContext = null;
	static boolean forceAllSchedules = false;
	static boolean chimeRunning = false;
	public static boolean phoneCallActive = false; // indicate if phone call is active
	/**
	 * Indexed by the integer stored in config_tts_level, which must parse to 0..4. A larger value
	 * throws in onSensorChanged.
	 */
	private static final int[] sensorThresholds = {500, 1000, 1500, 2000, 2500};
	static TextToSpeech tts = null;
	static float speechRate = 10.0F, speechPitch = 10.0F;
	static boolean holidayToday = false;

	private long lastUpdateTime;
	private float speed;
	private float lastAccelX;
	private float lastAccelY;
	private float lastAccelZ;
	private float curX;
	private float curY;
	private float curZ;
	public boolean sensorActive = false; // first TTS init still pending

    @Override
    public void onInit(int status) {
        // The utterance listener forwards onDone to onSpeechFinished. That call drives the morning
        // and schedule repeat chains, so those chains stop if init fails.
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
                    onSpeechFinished();
                }
            });
            // Any exception during language or rate setup is swallowed, and onInitComplete still
            // runs below.
            try {
                Locale mLocale = ClockUtils.parseLocale(prefs.getString("TTS_LANG", Locale.getDefault().toString()));
                int set = tts.setLanguage(mLocale);
                // Falls back to the device locale and saves it in TTS_LANG, so the next start does
                // not try the unsupported language again.
                if(set == TextToSpeech.LANG_MISSING_DATA || set == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
                    tts.setLanguage(Locale.getDefault());
                    SharedPreferences.Editor conf = prefs.edit();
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
        // sensorActive is true only right after onStartCommand created the engine. The first init
        // speaks a blank warm-up utterance and waits 500 ms before onInitComplete.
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

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor callbacks and the delayed restore share lastAccel and speed, so the update is
		// done under the service lock.
		synchronized(this) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			    long currentUpdateTime = System.currentTimeMillis();
			    long timeInterval=(currentUpdateTime-lastUpdateTime);
			    
			    // Samples closer than 100 ms apart are dropped without updating lastAccel, so the
			    // next delta is still measured from the last accepted sample.
			    if(timeInterval>100) { //100ms
			        lastUpdateTime=currentUpdateTime;
			        curX = event.values[0];
			        curY = event.values[1];
			        curZ = event.values[2];
			        // Change in the summed axes per millisecond, scaled by 10000. For example, a
			        // sum change of 3.0 over 200 ms gives 3 / 200 * 10000 = 150, below the lowest
			        // threshold of 500.
			        speed = Math.abs(curX + curY + curZ - lastAccelX - lastAccelY - lastAccelZ) / timeInterval * 10000;
			        String bstring = getString(R.string.str_config_tts_level_default_value);
			        if(speed > sensorThresholds[Integer.parseInt(prefs.getString("config_tts_level", bstring))] && prefs.getBoolean("config_tts_shake", false)) {
			        	if(!scheduleEnabled)
			        		batteryVolume = applyVolume("config_tts_time_volume_type", this, false, defaultSpeed, false);
			        	else
			        		applyVolume("config_tts_time_volume_type", this, false, defaultSpeed, false); // keep the volume saved by the first shake
				        scheduleEnabled = true;
				        speakTime(this, 5, amPmStyle);
				        try {
				        	// After 10 s the volume saved by the first shake is restored and the
				        	// flag cleared. If the Handler cannot be created, both happen at once.
				        	new Handler().postDelayed(new Runnable() {
				        		public void run() {
				        			applyVolume("config_tts_time_volume_type", PClockService.this, false, batteryVolume, false);
				        			scheduleEnabled = false;
				        		}
							}, 10000); //10 seconds
				        } catch(Exception ex) {
				        	applyVolume("config_tts_time_volume_type", this, false, batteryVolume, false);
				        	scheduleEnabled = false;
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

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) { 
		// Bookkeeping keys return early without reloading the global settings.
		if (key.equals("APP_LOG"))
			return;
		if (key.equals("adfit_cached_time"))
			return;
		if(key.equals("guide") || key.equals("run") || key.equals("alarm_min")) {
			return;
		}
		if(key.equals("config_etc_icon") || key.equals("key_background_setting"))
			refreshAppearance();
		else if(key.equals("key_tts_speed"))
			loadTtsSpeed();
		else if(key.equals("key_tts_pitch"))
			loadTtsPitch();
		else if(key.equals("config_tts_shake")) {
    		if(prefs.getBoolean("config_tts_shake", false))
    			startShakeSensor();
    		else
    			stopShakeSensor();
		}
		// Runs for every other key, including those handled just above.
		loadPreferences(this);
		// Raising the full level above the second level clears battery_already_full.
		if(batteryFullLevel > batteryFullLevel2) {
			SharedPreferences.Editor conf = prefs.edit();
			conf.putBoolean("battery_already_full", false);
			conf.commit();
		}
		// updateSnoozeState runs only when alertActive or alertLevel actually changed. If both
		// changed, it runs twice.
		if(alertActive != prevAlertActive) {
			updateSnoozeState(this, alertLevel);
			prevAlertActive = alertActive;
		}
		if(alertLevel != lastBatteryLevel) {
			updateSnoozeState(this, alertLevel);
			lastBatteryLevel = alertLevel;
		}
	}

	//Long-running service that lasts until explicitly stopped with stopService or stopSelf
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        WakeLockManager.acquireWakeLock(this);
		// From Android O on, a service started in the foreground must call startForeground soon
		// after starting, or the system stops it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification no = new NotificationCompat.Builder(this, PClockApplication.channelId).setContentTitle(this.getString(R.string.str_app_name)).setSmallIcon(R.drawable.noti).build();
			startForeground(13, no);
		}
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // KILL_COMP ends the whole process. START_NOT_STICKY keeps the system from restarting the
        // service.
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
		
        // The engine is static and created once per process. Later starts go straight to
        // onInitComplete.
        if(tts == null) {
            sensorActive = true;
            tts = new TextToSpeech(getApplicationContext(), this);
        } else
        	onInitComplete();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public boolean process(Context context, Calendar now, int nextHour, int nextMinute) {
		boolean alertFlag = false;
		// schedules are blocked during quiet time
		boolean timeFlag = !(quietEnabled && isQuietTime(now));
		
		boolean chimeFlag = false;
		// A chime time equal to the target hour and minute marks a repeat of the schedule already
		// playing, not a new match.
		if(chimeTime != null) {
			if(chimeTime.get(Calendar.HOUR_OF_DAY) == nextHour && chimeTime.get(Calendar.MINUTE) == nextMinute) {
				chimeFlag = true;
			}
		}
	    	
		if(chimeRunning) {
			repeatCount2 = 0;
			repeatTotal = 0;
			scheduleIndex = -1;
			alertMode = true;
			hourCounter = -1;
			alertFlag = true;
		} else if(!chimeFlag) {
			// Every matching schedule overwrites scheduleIndex, so the last match in store order
			// wins. hourCounter keeps the previous index. A repeatWeek of 0 means no weekday
			// filter. forceAllSchedules ignores the minute.
			for(int i = 0; i < alarmStore.getCount(); i++) {
				Schedule schedule = new Schedule(alarmStore.getRepeatWeek(i));
				if(alarmStore.isEnabled(i) && // Is OnOff set?
						(alarmStore.getRepeatWeek(i) == 0 || schedule.isDueToday()) &&
						timeFlag &&
						alarmStore.getHour(i) == nextHour &&
						(alarmStore.getMinute(i) == nextMinute || forceAllSchedules)) {
					if(alertMode) { // cancel the notification of the previous schedule
						try {
							showAlarmNotification(context, 3, scheduleIndex + 200);
						} catch(Exception ex) {
						}
					}
					alertMode = true;
					hourCounter = scheduleIndex;
					scheduleIndex = i;
					repeatCount2 = 0;
					repeatTotal = 0;
					currentScheduleIndex = i;
					alertFlag = true;
				}
			}
		} else {
			// A repeat keeps the current schedule. Because hourCounter equals scheduleIndex, its
			// volume is not applied again.
			repeatCount2++;
			repeatTotal++;
			scheduleIndex = currentScheduleIndex;
			alertMode = true;
			hourCounter = scheduleIndex;
			alertFlag = true;
		}
		if(alertFlag) {
			// Volume is applied only when a different schedule starts.
			if(hourCounter != scheduleIndex)
				lastChimeType = applyVolume("config_schedule_volume_type", context, false, alarmStore.getVolume(scheduleIndex), false);
			// Audio is skipped during a call unless chimeHourMode is 2, and in silent ringer modes
			// unless scheduleManner is off. Notification, vibration and screen below still run.
			if((!phoneCallActive || chimeHourMode == 2) && (isAudioAllowed(context) || !scheduleManner)) {
				if(alarmStore.isRepeatEnabled(scheduleIndex)) {
					String[] values = context.getResources().getStringArray(R.array.str_schedule_repeat_options_times);
					int repTime = alarmStore.getRepeatTimes(scheduleIndex);
					// A repeat-times index beyond the array gives -1. onSpeechFinished keeps
					// replaying while defaultMode is nonzero, so -1 repeats as well.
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
						// Gives the pre-alert sound time to finish. Stage 3 waits 2000 ms, the
						// others 1500 ms, plus 500 ms when no TTS engine exists, for example stage
						// 3 without TTS waits 2500 ms.
						int delay = (scheduleStage == 3) ? 2000 : 1500; //wait until sound finished
						if(tts == null) {
							delay += 500;
						}
						// new Handler() throws on a thread without a Looper. The catch then plays
						// at once with no delay.
						try {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
										playScheduleTts(context, scheduleIndex);
									else
										playScheduleTone(context, scheduleIndex);														
								}
							}, delay); 
						} catch (Exception e) {
							if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
								playScheduleTts(context, scheduleIndex);
							else
								playScheduleTone(context, scheduleIndex);														
						}
					} else if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex))
						playScheduleTts(context, scheduleIndex);
					else
						playScheduleTone(context, scheduleIndex);														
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
										playScheduleTts(context, scheduleIndex);
									else if(alarmStore.hasSound(scheduleIndex))
										playScheduleSound(context, scheduleIndex);
								}
							}, delay); 
						} catch (Exception e) {
							if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex)) {
								playScheduleTts(context, scheduleIndex);
							} else if(alarmStore.hasSound(scheduleIndex))
								playScheduleSound(context, scheduleIndex);
						}
					} else if(prefs.getBoolean("config_schedule_type", false) && hasTtsText(scheduleIndex)) {
						playScheduleTts(context, scheduleIndex);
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
			launchAlarmScreen(context, 3, scheduleIndex);
            // Repeat type 0 is one-shot and is disabled after firing. Types 3..7 store a computed
            // next date.
            int repType = alarmStore.getRepeatType(scheduleIndex);
            if(repType == 0) {
				alarmStore.setEnabled(scheduleIndex, false);
			} else if(repType == 3 || repType == 4 || repType == 5 || repType == 6 || repType == 7) {
                int nextDate = ClockUtils.computeNextDate(context, repType, alarmStore.getRepeatWeek(scheduleIndex), alarmStore.getRepeatDay(scheduleIndex), alarmStore.getDate(scheduleIndex), false);
				alarmStore.setNextDate(scheduleIndex, nextDate);
			}
		}

		return alertFlag;
    }

    public boolean speakMessage(String message, int type) {
    	return speakText(message, type);
    }

    public boolean speakText(String tts_time, int type) {
		if(tts != null) {
			// a repeated shake request while still speaking stops the repetition
			if(tts.isSpeaking() && lastSpeechType == type && type == 5) {
				lastSpeechType = -1;
				return false;
			}
			lastSpeechType = type;
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			// A constant utterance ID is needed for the progress listener to report onDone.
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_ID");
			int vtype = RingtonePicker.getVolumeType(prefs, type);
			int mode2 = RingtonePicker.toStreamType(vtype);
			// On an alarm stream on a holiday, the types whose flags are listed go to
			// STREAM_VOICE_CALL. Everything else uses the stream from the volume type.
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, (mode2 == AudioManager.STREAM_ALARM && holidayToday && (
					(type == 4 && chimeSoundEnabled) || 
					(type == 1 && batteryTtsMode == 0) || 
					(type == 2 && batteryTtsMode == 0) || 
					(type == 6 && batteryTtsMode == 0) ||
					(type == 3 && alarmSpeakFlag) ||
					(type == 5 && shakeSpeakFlag))
					) ? String.valueOf(AudioManager.STREAM_VOICE_CALL) : String.valueOf(mode2));
			tts.setSpeechRate(speechRate);
			tts.setPitch(speechPitch);
			try {
				// QUEUE_ADD plays this after any speech already queued.
				int result = tts.speak(tts_time, TextToSpeech.QUEUE_ADD, myHashAlarm);

				if(result == TextToSpeech.SUCCESS) {
					ClockUtils.ignoreMessage(this, "SpchAftInit=SCCSS");
					ClockUtils.ignoreMessage(this, "Real Lang:" + tts.getLanguage().toString());
					ClockUtils.ignoreMessage(this, "MSG=" + tts_time);
				}
				else if(result == TextToSpeech.ERROR) {
					ClockUtils.ignoreMessage(this, "SpchAftInit=ERROR");
					return false;
				}
				// Any result other than ERROR counts as spoken. The method returns false only on a
				// null engine, ERROR, an exception or a stopped shake repeat.
				return true;
			} catch(Exception e) {
				ClockUtils.ignoreMessage(this, "SpeechAfterOnInit : Exception : m_TTS.speak : " + e.toString());
			}
		} else
			ClockUtils.ignoreMessage(this, "SpeechAfterOnInit : return false : m_TTS == null" );
		return false;
	}

    public void playChime(final Context context, int hour, int min) {
		// Holidays use the second condition, which also requires batteryTtsMode of 1 or less. A
		// batteryTtsMode of 0 bypasses the ringer check.
		if(!holidayToday && (!phoneCallActive || chimeAlarmMode == 2) && (isAudioAllowed(context) || chimeDisplayMode == 2)
				|| holidayToday && (!phoneCallActive || chimeAlarmMode == 2) && (isAudioAllowed(context) || chimeDisplayMode == 2 || batteryTtsMode == 0) && batteryTtsMode <= 1) {
    		// Mode 4 speaks a custom per-minute text stored under chime_tts_each plus the minute.
    		if(chimeRepeat == 4) {
    			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int mHour = (ClockUtils.is24HourFormat(context)) ? min : hour;
    			String stime = context.getString(R.string.str_chime_tts_each, mHour);
    			speakMessage(prefs.getString("chime_tts_each" + min, stime), 1);
    		} else {
                speakTime(context, 1, chimeStream);
    		}
        }
        // The volume is restored 10 s later whether or not anything was spoken.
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
     * Called on the TTS callback thread, so delayed work is posted to the main looper.
     */
    public void onSpeechFinished() {
		if(chimeBusy)
			PClockActivityChime.close(this);
		// chimeStage 0 plays the morning sound at once. Otherwise speech repeats after
		// config_morning_interval seconds.
		if(middlePlaying) {
			if(chimeStage != 0) {
				int mr = prefs.getInt("config_morning_interval", 0);
				try {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							playMorningSpeech(PClockService.this);
						}
					}, mr * 1000);
				} catch (Exception e) {
					playMorningSpeech(this);
				}
			} else
				playMorningSound(this);
		}
        // This repeat chain runs after any utterance while alertMode is set. For example, an
        // interval of 30 replays the tone 30000 ms later.
        if(alertMode) {
        	if(defaultMode != 0) {
        		int sr = alarmStore.getRepeatInterval(scheduleIndex);
        		try {
        			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        				public void run() {
        					playScheduleTone(PClockService.this, scheduleIndex);
        				}
						}, sr * 1000);
				} catch (Exception e) {
					playScheduleTone(this, scheduleIndex);
				}
        	} else {
        		if(alarmStore.hasSound(scheduleIndex))
        			playScheduleSound(this, scheduleIndex);
        	}
        }
    }
    
    public void playMiddleChime(final Context context, boolean morning, int i) {
	    String stime = "";
		// Requires a positive middle volume, and either chimeMusicActive of 2 or no music playing,
		// plus the same call, ringer and holiday rules as playChime.
		if(middleVolume > 0 && (chimeMusicActive == 2 || isMusicStopped(context)) && 
				(!holidayToday && (!phoneCallActive || chimeAlarmMode == 2) && (isAudioAllowed(context) || chimeDisplayMode == 2)
				|| holidayToday && (!phoneCallActive || chimeAlarmMode == 2) && (isAudioAllowed(context) || chimeDisplayMode == 2 || batteryTtsMode == 0) && batteryTtsMode <= 1)) {
			if(morning) {
				if(intervalType == 0)
					speakTime(context, 6, batteryRepeat);
				else if(intervalType == 1)
					playChimeSound(context, false, intervalSound, 6);
			} else {
				if(middleType == 0)
					speakTime(context, 2, middleRepeat);
				else if(middleType == 1)
					playChimeSound(context, false, middleSounds[i], 2);
				else if(middleType == 2) {
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// The default text is the minute value plus the minutes string, for example i
					// = 2 gives 15 followed by that string.
					stime = prefs.getString(middleTtsKeys[i], minuteOptions[i] + getString(R.string.str_minutes));
					speakMessage(stime, 2);
				}
			}
        }
        // The cleanup runs 10 s later even if nothing played. It frees chimeBusy, restores the
        // volume, clears notification 6 and the vibration, and schedules the next event.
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

    /**
     * Failures while cancelling are swallowed.
     */
    public void cancelAllNotifications() {
        try {
            PClockApplication.notificationManager.cancelAll();
        } catch(Exception e) {
        }
    }

}
