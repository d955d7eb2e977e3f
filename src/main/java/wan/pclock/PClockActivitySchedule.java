/*
 * Runs the full-screen screen shown when a schedule alarm fires, and handles how it is closed or
 * snoozed. onCreate reads the alarm's settings from the intent extras, or uses fixed defaults when
 * there are none. It sets the window to show over the lock screen, then builds either the snooze
 * layout or the plain layout, with the clock, title, photo and colours. It can also start a
 * countdown that snoozes the alarm when it runs out. The buttons, the countdown and snoozeAlarm
 * set PClockService.chimePending and scheduleRepeatCount, then call dismissAlarm, which stops the
 * sound, reschedules and finishes the activity held in the static alarmActivity.
 */
package wan.pclock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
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

public class PClockActivitySchedule extends Activity implements View.OnClickListener {
    /**
     * Holds the instance that most recently ran onCreate, so that the static dismissAlarm can
     * finish it. If two alarm screens exist, the later one is the one finished.
     */
    private static Activity		alarmActivity;
    private RelativeLayout		background;
    private Button				closeButton;
    private Button				snoozeLeftButton;
    private Button				snoozeRightButton;
    private TextView 			titleView, timeView, ampmView;
    private ImageView			photoView;
    private PhoneStateListener	callListener;
    
	boolean						snooze;
	int							snoozeInterval, snoozeRepeat;
    /**
     * Static, so the static resumeAlarmSound and the countdown's onFinish use the index from the
     * latest onCreate.
     */
    static int					alarmIndex;
    String						memo, photoPath;
    int							lengthIndex, lengthSeconds;
    int							mathLevel, shakingCount;

	/**
	 * Counted down one per tick by autoCloseTimer. It is static so dismissAlarm can cancel the
	 * timer and reset the count to 0.
	 */
	static int					autoCloseSeconds;
    static CountDownTimer		autoCloseTimer;
    static SharedPreferences 	preferences;
    static WanAds				ads;

    // Full-Screen Alarm View
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // Language setting
	    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // The language is stored as a string. parseInt throws on a non-numeric value, and that
	    // would end onCreate here.
	    String lang = preferences.getString("config_language_type", "0");
	    PClockLanguage.applyLanguage(this, Integer.parseInt(lang));

	    // Alarm launcher starting
	    alarmActivity = this;	// Must be here. Don't move!!!
	    
	    // Retrieving the value using its keys
        //   the extras can be null, so be careful
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
			alarmIndex = extras.getInt("ALARM_INDEX");
		    memo = extras.getString("ALARM_MEMO");
        	snooze = extras.getBoolean("ALARM_SNOOZE");
        	snoozeInterval = extras.getInt("ALARM_SNOOZE_INTERVAL");
        	snoozeRepeat = extras.getInt("ALARM_SNOOZE_REPEAT");
        	lengthIndex = extras.getInt("ALARM_LEN");
        	lengthSeconds = extras.getInt("ALARM_LENSEC");
        	mathLevel = extras.getInt("ALARM_MATH");
        	shakingCount = extras.getInt("ALARM_SHAKING");
        	photoPath = extras.getString("ALARM_PHOTO");
		} else {
			// Fallbacks when the intent has no extras. Index -1 makes the later notification id -1
			// + 100 = 99.
			alarmIndex = -1;
		    memo = "";
        	snooze = false;
        	snoozeInterval = 10;
        	snoozeRepeat = 3;
        	lengthIndex = 6;
        	lengthSeconds = 10;
        	mathLevel = 0;
        	shakingCount = 0;
        	// Using the "unset" string sends the photo lookup below on to the global ALARM_PHOTO
        	// preference.
        	photoPath = getString(R.string.str_config_unset);
		}
        
		// Full-Screen Activity Style user Direct by config
        Window wind = this.getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Assigning flags replaces every existing window flag with FLAG_DIM_BEHIND alone. A
        // dimAmount of 0.75 darkens what lies behind the window. The addFlags calls below add to
        // this.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.75f;
        wind.setAttributes(lp);
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Both branches show over the lock screen, dismiss the keyguard and keep the screen on.
        // Only this branch also turns the screen on.
        if (preferences.getBoolean("config_schedule_turn_on", true)) {
            wind.addFlags((WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                | (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                | (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                | (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            // From API 27 the activity methods setShowWhenLocked and setTurnScreenOn are used. On
            // API 26 only requestDismissKeyguard is called. Below API 26 the window flags alone
            // apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Show and turn on before lock screen on Android O API 27.
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                keyguardManager.requestDismissKeyguard(this, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            wind.addFlags((WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                | (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                | (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Show before lock screen on Android O API 27.
                setShowWhenLocked(true);
                keyguardManager.requestDismissKeyguard(this, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }
        
        // Set Top Window for Snooze Key
		if (snooze) {
	        // Set Alarm Layout of UI (Snooze)
	        setContentView(R.layout.pclock_snooze);

			  // Display Snooze Left Button Top widget of Activity
			  snoozeLeftButton = (Button) findViewById(R.id.buttonSnoozeLeft);
			  snoozeLeftButton.setOnClickListener(this);
			  // alpha: 0-255
			  snoozeLeftButton.getBackground().setAlpha(200);
			  // The left button offers snoozeInterval / 2^scheduleRepeatCount minutes, truncated. With 10
			  // minutes and scheduleRepeatCount 0 it shows 10; with scheduleRepeatCount -1 it shows 20.
			  snoozeLeftButton.setText(getString(R.string.str_config_snooze_short)
			  			+ "(" + (PClockService.repeatTotal + 1) + "/" + snoozeRepeat + ")\n"
			  			+ (int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount)) + " "
			  			+ getString(R.string.str_minutes));

			  // Display Snooze Right Button Top widget of Activity
			  snoozeRightButton = (Button) findViewById(R.id.buttonSnoozeRight);
			  snoozeRightButton.setOnClickListener(this);
			  // alpha: 0-255
			  snoozeRightButton.getBackground().setAlpha(200);
			  // The right button uses one more halving than the left: with 10 minutes and
			  // scheduleRepeatCount 0 it shows 5.
			  snoozeRightButton.setText(getString(R.string.str_config_snooze_short)
			  			+ "(" + (PClockService.repeatTotal + 1) + "/" + snoozeRepeat + ")\n"
			  			+ (int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount + 1)) + " "
			  			+ getString(R.string.str_minutes));
			  // Button Enable or Disable by making sure all snoozes completed
			  if (((int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount))) < 1 ||
								PClockService.repeatTotal == snoozeRepeat) {
				  // Disabled when the halved interval truncates below 1 minute or every repeat is
				  // used. For example, 10 minutes with scheduleRepeatCount 4 gives 10/16 = 0.625,
				  // which truncates to 0.
				  snoozeLeftButton.setText(getString(R.string.str_config_snooze_x_minutes));
				  snoozeLeftButton.setEnabled(false);
			  }
			  if (((int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount + 1))) < 1 ||
					  			PClockService.repeatTotal == snoozeRepeat) {
				  // The right button reaches 0 one step earlier. With 10 minutes and
				  // scheduleRepeatCount 3 it gives 10/16, which is 0 and disabled, while the left
				  // button still offers 10/8 = 1.
				  snoozeRightButton.setText(getString(R.string.str_config_snooze_x_minutes));
				  snoozeRightButton.setEnabled(false);
			  }
		} else {
			// Set Alarm Layout of UI (Not Snooze)
			setContentView(R.layout.pclock_alarm);
		}

        // Ad Banner Management
        ads = new WanAds(this);
        
		background = (RelativeLayout) findViewById(R.id.alarmBackground);
		
        // Display OK Button Bottom of the Activity
        closeButton = (Button) findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(this);
        // alpha: 0-255
        closeButton.getBackground().setAlpha(200);
        
        // Title Text View
        titleView = (TextView) findViewById(R.id.textViewTitle);

        // Time Text View
        timeView = (TextView) findViewById(R.id.textViewTime);
        // Apm Text View
        ampmView = (TextView) findViewById(R.id.textViewAmPm);
        
        // Set the clock UI
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is 0–23. The same value feeds both the time text and the AM/PM label.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String time = PClockService.formatTime(this,
        		hour, calendar.get(Calendar.MINUTE), false);
        timeView.setText(time);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Text size adj
        try {
            // Scales the time text to 40% of the screen width, for example 432 px on a 1080 px
            // display. A failure is ignored and the text keeps its layout size.
            PClockLite.fitTextScale(timeView, (int)(display.getWidth() * 0.40));
        } catch (Exception e) {}
        
        // Apm Text View
        if (!ClockUtils.is24HourFormat(this)) {
            String ampm = PClockService.getAmPmLabel(hour);
        	ampmView.setVisibility(View.VISIBLE);
        	ampmView.setText(ampm);
            // Text size adj
            try {
                // The AM/PM label gets 15% of the width, which is 162 px on a 1080 px display.
                PClockLite.fitTextScale(ampmView, (int)(display.getWidth() * 0.15));
            } catch (Exception e) {}
        } else {
        	// In 24-hour mode there is no AM/PM label, so the time alone is centred.
        	ampmView.setVisibility(View.GONE);
            timeView.setGravity(Gravity.CENTER);
		}
        
	    // Set the Title Text message
	    if (!memo.equals("")) {
	    	// A non-empty memo replaces the default schedule title.
	    	titleView.setText(memo);
		} else {
			titleView.setText(getString(R.string.str_config_schedule));
		}
	    
        // Look & Theme setting
        background.setBackgroundColor(preferences.getInt("color_alarm_back", 0xFF000000));
        // Colours are ARGB ints. The 0xCC alpha is 204 of 255, so the text is about 80% opaque
        // over the opaque black default background.
        titleView.setTextColor(preferences.getInt("color_alarm_title", 0xCC6655CC));
        timeView.setTextColor(preferences.getInt("color_alarm_time", 0xCC995599));
        ampmView.setTextColor(preferences.getInt("color_alarm_ampm", 0xCCFF8833));
    	int themeNo;
    	
    	// Time font by theme
	    String defaultTheme = getString(R.string.str_alarm_theme_dialog_default_value);
	    // The theme number is stored as a string. Themes 4 and above use the bundled number font
	    // from assets, and the rest use sans-serif.
	    themeNo = Integer.parseInt(preferences.getString("config_alarm_theme_type", defaultTheme));
	    if (themeNo >= 4) {
			Typeface timeFont =	Typeface.createFromAsset(getAssets(), "SpeakingAlarmClockNumberFont.ttf");
			if (timeFont != null) {
		        timeView.setTypeface(timeFont);
			}
	    } else {
			Typeface timeFont =	Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			if (timeFont != null) {
		        timeView.setTypeface(timeFont);
			}
	    }
	    
	    // ImageView
	    photoView = (ImageView) findViewById(R.id.imageViewPhoto);
	    // If the intent gives no photo, the global ALARM_PHOTO preference is tried. If that is
	    // also unset, the app icon is shown. Any exception while loading is ignored.
	    try {
			if (photoPath.equals(getString(R.string.str_config_unset))) {
				photoPath = preferences.getString("ALARM_PHOTO", getString(R.string.str_config_unset));
			}
			if (!photoPath.equals(getString(R.string.str_config_unset))) {
				PClockService.loadImageInto(this, photoView, photoPath);
			} else {
				photoView.setImageResource(R.drawable.icon_big);
			}
	    } catch (Exception e) {}

	    // Auto-close Alarm Timer
		final String[] presetSeconds = getResources().getStringArray(R.array.str_schedule_auto_stop_options_seconds);
        // lengthIndex is an index into presetSeconds. With 5 entries, indexes 0-4 are preset
        // seconds, 5 and 7 start no timer, and 6 or 8+ use lengthSeconds.
        if (lengthIndex != presetSeconds.length &&
        	lengthIndex != presetSeconds.length + 2) {
    	    // Preset lengths come from the string array and are parsed as seconds. Other indexes
    	    // use the custom lengthSeconds.
    	    if (lengthIndex < presetSeconds.length) {
            	autoCloseSeconds = Integer.parseInt(presetSeconds[lengthIndex]);
			} else {
    		    // Custom length in seconds
				autoCloseSeconds = lengthSeconds;
			}
	        // The timer runs for autoCloseSeconds + 1 seconds and ticks every second. For example,
	        // 30 seconds gives a total of 31000 ms.
	        try {
	        	// Negative tick count is not supported, so adding 1 sec
	        	autoCloseTimer = new CountDownTimer((autoCloseSeconds + 1) * 1000, 1000) {
		    		public void onTick(long millisUntilFinished) {
		    			// Shows the remaining time as HH:MM:SS from the counter, then decrements
		    			// it. For example, 3725 shows 01:02:05. The counter is kept separately
		    			// from millisUntilFinished.
		    			closeButton.setText(getString(R.string.str_auto_close_alarm) + " [" + String.format("%02d",(autoCloseSeconds / 3600)) + ":" + 
										String.format("%02d",((autoCloseSeconds % 3600) / 60)) + ":" + 
										String.format("%02d", autoCloseSeconds % 60) + "]");
		    			autoCloseSeconds--;
		    		}
		
		    		public void onFinish() {
		    			// When the countdown runs out, the alarm is treated like a timed-out
		    			// snooze, using the static alarmIndex.
		    			snoozeAlarm(PClockActivitySchedule.this, alarmIndex);
		    		}
		    	};
			} catch (Exception e) {
				// If the timer cannot be built, this branch reproduces snoozeAlarm's bookkeeping
				// from the activity's own fields and then dismisses the alarm.
				try {
					if (snooze) {
						if (PClockService.repeatTotal == snoozeRepeat) {
							PClockService.chimePending = 0;
						} else {
							// For example, 10 / 2^0 = 10 minutes. Lowering the count to -1 makes
							// the next interval 20.
							PClockService.chimePending = (int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount));
							PClockService.scheduleRepeatCount--;
						}
					} else {
						PClockService.chimePending = 0;
						Toast.makeText(getApplicationContext(), getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
					}
					dismissAlarm(this);
					PClockService.showAlarmNotification(this, 3, alarmIndex + 100);
				} catch (Exception ex2) {}
			}
	        // The timer is started only when a timer object is held. Otherwise the alarm is
	        // dismissed at once and notification alarmIndex + 100 is shown.
	        if (autoCloseTimer != null) {
	        	autoCloseTimer.start();
	        } else {
		        try {
		        	dismissAlarm(this);
		        	PClockService.showAlarmNotification(this, 3, alarmIndex + 100);
		        } catch (Exception e) {}
	        }
	    }

        try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The listener is kept in callListener so onDestroy can unregister it with
			// LISTEN_NONE. Ringing and off-hook states pause the sound. The idle state does
			// nothing here.
			telephonyManager.listen(callListener = new PhoneStateListener() {
			    public void onCallStateChanged(int state, String incomingNumber) {
			        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
			       	 	pauseAlarmSound();
			        }
			    }
			}, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {}
    }
    
    /**
     * Unregisters the call listener, reschedules, destroys the ad, updates audio focus and
     * releases the wake lock. This runs whether or not dismissAlarm was reached.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        try {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {}

		// Scheduling here also covers the activity ending without passing through dismissAlarm.
		PClockService.scheduleNext(this);
        
        try {
            if (ads != null) ads.destroyAd();
        } catch (Exception e){}
        
        PClockService.updateAudioFocus(this);
        WakeLockManager.releaseWakeLock(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // ads is assigned in onCreate, which runs before any onPause.
        ads.pauseAd();
    }

    @Override
    public void onResume() {
        super.onResume();

        ads.resumeAd();
        
        // Restarts the sound paused by pauseAlarmSound, but only while alertMode is still set.
        // dismissAlarm clears alertMode and nulls the player, so nothing restarts after a dismiss.
        if (PClockService.alertMode && PClockService.scheduleMediaPlayer != null) {
			PClockService.scheduleMediaPlayer.start();
        }
        if (PClockService.alertMode && PClockService.vibrateLevel == 3) {
    		PClockService.vibrateForEvent(PClockService.appContext, 3, alarmIndex);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
	    	case R.id.buttonClose:
	    		// Store the math level for the math screen
	    		if (mathLevel > 0) {
	        		// commit writes synchronously, so the value is stored before the math screen
	        		// starts. The level is saved as a string.
	        		SharedPreferences.Editor editor = preferences.edit();
	        		editor.putString("config_schedule_math", mathLevel + "");
	        		editor.commit();
	        		Intent intent = new Intent(PClockActivitySchedule.this, PClockActivityMath.class);
	        		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        		startActivity(intent);
	    		}
	    		// Store the shaking count for the shaking screen
	    		if (shakingCount > 0) {
	        		SharedPreferences.Editor editor = preferences.edit();
	        		editor.putInt("config_schedule_shaking", shakingCount);
	        		editor.commit();
	        		// If both a math level and a shaking count are set, both screens are started.
	        		Intent intent = new Intent(PClockActivitySchedule.this, PClockActivityShakingActivity.class);
	        		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        		startActivity(intent);
	    		}
	    		// When either challenge is set, the method returns before dismissAlarm, so this
	    		// click does not dismiss the alarm.
	    		if (mathLevel == 0 && shakingCount == 0) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
					// A pending morning alarm and a pending chime are both cleared, so
					// dismissAlarm sets no new deadline.
					if (PClockService.morningAlarmActive) PClockService.morningPending = 0;
					if (PClockService.alertMode) {
						PClockService.chimePending = 0;
					}
				} else {
					return;
				}
				break;
	        case R.id.buttonSnoozeLeft:
	        	// The left snooze counts only when no chime is playing and repeats remain.
	        	// Otherwise chimePending 0 means no follow-up deadline is set.
	        	if (!PClockService.chimePlaying && PClockService.repeatTotal != snoozeRepeat) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.str_config_snooze_short) +
				        "\n" + (int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount)) + " " +
			            getString(R.string.str_minutes), Toast.LENGTH_LONG).show();
					PClockService.chimePending = (int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount));
					// Decrementing scheduleRepeatCount doubles the next left-snooze interval: 10 minutes
					// becomes 20.
					PClockService.scheduleRepeatCount--;
	        	} else {
					PClockService.chimePending = 0;
	        	}
				break;
	        case R.id.buttonSnoozeRight:
	        	// The right snooze is gated the same way. The toast shows the halved interval that
	        	// chimePending receives.
	        	if (!PClockService.chimePlaying && PClockService.repeatTotal != snoozeRepeat) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.str_config_snooze_short) +
			        	"(" + (PClockService.repeatTotal + 1) + "/" + snoozeRepeat + ")\n" +
			        	(int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount + 1)) + " " +
			        	getString(R.string.str_minutes), Toast.LENGTH_LONG).show();
					// The right snooze leaves scheduleRepeatCount unchanged, so the same halved option is
					// offered again next time.
					PClockService.chimePending = (int)(snoozeInterval / Math.pow(2d, PClockService.scheduleRepeatCount + 1));
	        	} else {
					PClockService.chimePending = 0;
	        	}
				break;
	        default:
				return;
        }
        // Reached only by the three button cases after they set chimePending. Any other view id
        // returned earlier.
        dismissAlarm(this);
    }
    
	/**
	 * The back key is swallowed, so only the buttons or the countdown end the alarm screen.
	 */
	@Override
	public void onBackPressed() {
		// Do Nothing.
		return;
    }

	/**
	 * Requires onCreate to have run at least once, because alarmActivity is assigned only there.
	 * It clears the alert flags first, so onResume and pauseAlarmSound stop acting on the player.
	 */
	public static void dismissAlarm(Context context) {
		PClockService.chimePlaying = false;
		PClockService.alertMode = false;
		PClockService.scheduleRampStarted = false;

        if (autoCloseTimer != null) autoCloseTimer.cancel();
        autoCloseTimer = null;
        // Resetting the counter keeps a later countdown from starting with leftover seconds.
        autoCloseSeconds = 0;

        // Stop the MediaPlayer
        if (PClockService.scheduleMediaPlayer != null) {
        	try {
	            // The player is reset, released and nulled so later checks of scheduleMediaPlayer skip
	            // it.
	            PClockService.scheduleMediaPlayer.reset();
	            PClockService.scheduleMediaPlayer.release();
	            PClockService.scheduleMediaPlayer = null;
        	} catch (Exception e) {}
        }
	    
	    try {
			// Restore Volumes
			PClockService.applyVolume("config_schedule_volume_type", context, false, PClockService.scheduleSavedVolume, false);

			// Clear the Alert Status Bar
			PClockService.cancelNotification(3);

			// The next chime is due chimePending + 1 minutes from now. For example, 10:00 with 10
			// gives 10:11. It is set only when the chime timer is enabled.
			if (PClockService.chimeTimerEnabled && PClockService.chimePending != 0) {
				PClockService.chimeDeadline = (Calendar)Calendar.getInstance().clone();
				PClockService.chimeDeadline.add(Calendar.MINUTE, PClockService.chimePending + 1);
			}

	        PClockService.stopVibration();
	        PClockService.phoneCallActive = false;

			// Scheduling runs in both the success path and the exception path, so a failure above
			// still schedules the next alarm.
			PClockService.scheduleNext(context);
		} catch (Exception e) {
			PClockService.scheduleNext(context);
		}
        alarmActivity.finish();
	}

	/**
	 * Static, so it reads the snooze settings from alarmStore by index instead of the activity
	 * fields. Without snooze, or with every repeat used, it closes with chimePending 0. Otherwise
	 * it sets interval / 2^scheduleRepeatCount and lowers the count.
	 */
	public static void snoozeAlarm(Context context, int index) {
		try {
			if (PClockService.alarmStore.getSnooze(index)) {
				if (!PClockService.chimePlaying) {
					if (PClockService.repeatTotal != PClockService.alarmStore.getSnoozeRepeat(index)) {
						Toast.makeText(context, context.getString(R.string.str_config_snooze_short) +
							"(" + (PClockService.repeatTotal + 1) + "/" + PClockService.alarmStore.getSnoozeRepeat(index) + ")\n" +
							(int)(PClockService.alarmStore.getSnoozeInterval(index) / Math.pow(2d, PClockService.scheduleRepeatCount)) + " " +
							context.getString(R.string.str_minutes), Toast.LENGTH_LONG).show();
						// For example, a 10-minute interval with count 0 gives 10. The count then
						// becomes -1, doubling the next snooze to 20.
						PClockService.chimePending = (int)(PClockService.alarmStore.getSnoozeInterval(index) / Math.pow(2d, PClockService.scheduleRepeatCount));
						PClockService.scheduleRepeatCount--;
					} else {
						Toast.makeText(context, context.getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
						PClockService.chimePending = 0;
					}
				} else {
					PClockService.chimePending = 0;
				}
			} else {
				PClockService.chimePending = 0;
				Toast.makeText(context, context.getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
			}
			dismissAlarm(context);
			// The notification id is the alarm index plus 100, matching the other calls in
			// onCreate.
			PClockService.showAlarmNotification(context, 3, index + 100);
		} catch (Exception e) {}
    }

	/**
	 * Pauses the player and cancels the vibration only while alertMode is set. The vibrator is
	 * nulled after cancel.
	 */
	public static void pauseAlarmSound() {
		if (PClockService.alertMode && PClockService.scheduleMediaPlayer != null) {
			PClockService.scheduleMediaPlayer.pause();
		}
		if (PClockService.alertMode && PClockService.vibrateLevel == 3) {
	        if (PClockService.vibrator != null) {
	            PClockService.vibrator.cancel();
	            PClockService.vibrator = null;
	        }
		}
    }

	/**
	 * The counterpart to pauseAlarmSound. It restarts the player and the level-3 vibration for the
	 * static alarmIndex, under the same alertMode check.
	 */
	public static void resumeAlarmSound() {
		if (PClockService.alertMode && PClockService.scheduleMediaPlayer != null) {
			PClockService.scheduleMediaPlayer.start();
		}
		if (PClockService.alertMode && PClockService.vibrateLevel == 3) {
    		PClockService.vibrateForEvent(PClockService.appContext, 3, alarmIndex);
		}
	}
}
