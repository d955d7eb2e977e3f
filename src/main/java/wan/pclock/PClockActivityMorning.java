/*
 * Shows the full-screen alarm over the lock screen, with the current time, a photo, a close button
 * and, when snooze is on, two snooze buttons. The right button offers half the length of the left
 * one. onCreate reads preferences into static fields, builds the layout and starts an auto-stop
 * countdown whose onFinish calls snooze. It also listens for call state, so pauseAlarmSound and
 * resumeAlarmSound follow the phone. Each exit path sets PClockService.morningPending first and
 * then calls dismissAlarm, which uses it for the snooze time, schedules the next alarm and
 * finishes the screen held in morningActivity. The static methods read fields that onCreate fills,
 * so onCreate has to run before them.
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

/**
 * Full-screen alarm/snooze UI shown when an alarm fires.
 * Handles the countdown timer, dismiss challenges (math/shake), and snooze logic.
 */
public class PClockActivityMorning extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate; dismissAlarm calls finish on this instance rather than on the context it is
     * given, so dismissAlarm needs onCreate to have run first.
     */
    private static Activity morningActivity;
    /**
     * Read from preferences in onCreate, with defaults of 10 minutes and 3 repeats. snoozeInterval
     * is the base length, halved once per level of PClockService.repeatCount, and snoozeRepeat
     * caps PClockService.repeatCountSinceReset.
     */
    static int snoozeInterval, snoozeRepeat;
    /**
     * Seconds left on the auto-stop countdown; each onTick shows the value and then decrements it.
     */
    static int remainingSeconds;
    /**
     * The running auto-stop countdown; it is static so the static dismissAlarm can cancel it.
     */
    static CountDownTimer autoStopTimer;
    static SharedPreferences prefs;
    /**
     * Created in onCreate; onPause and onResume call it directly, so they rely on onCreate having
     * set it.
     */
    static WanAds ads;

    private RelativeLayout background;
    private TextView titleView;
    private TextView timeView;
    private TextView ampmView;
    private ImageView photoView;

    private Button snoozeLeftButton, snoozeRightButton;
    private Button closeButton;
    /**
     * Kept so onDestroy can unregister this same listener with LISTEN_NONE.
     */
    private PhoneStateListener callListener;

    /**
     * Index into the auto-stop options. Two special values turn the countdown off, and indexes
     * past the array use morningLengthSec.
     */
    int morningLength; // selected auto-stop option
    int morningLengthSec; // custom auto-stop length in seconds

    /**
     * Stops the alarm: clears the active flags, cancels the countdown, stops sound and vibration,
     * restores volume, sets customAlarmTime when morningPending is non-zero, schedules the next alarm
     * and finishes the screen. Callers set morningPending first; 0 means no snooze.
     */
    public static void dismissAlarm(Context context) {
        // The flags are cleared first, so pauseAlarmSound, resumeAlarmSound and onResume, which
        // all check morningAlarmActive, stop touching sound and vibration once closing has begun.
        PClockService.morningForced = false;
        PClockService.morningAlarmActive = false;
        PClockService.morningRampEnabled = false;

        // cancel auto-stop timer
        if (autoStopTimer != null) autoStopTimer.cancel();
        autoStopTimer = null;
        remainingSeconds = 0;

        // stop alarm sound
        if (PClockService.mediaPlayer != null) {
            // The player is reset, released and then nulled, so later checks elsewhere skip it.
            // Errors are ignored so that the rest of the shutdown still runs.
            try {
                PClockService.mediaPlayer.reset();
                PClockService.mediaPlayer.release();
                PClockService.mediaPlayer = null;
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            PClockService.applyVolume("config_morning_volume_type", context, false, PClockService.savedVolume, false);
            // Removes notification 1; snooze and the failed-timer path in onCreate post
            // notification 1 again after dismissAlarm returns.
            PClockService.cancelNotification(1);

            // Snooze support
            if (PClockService.morningSnooze && PClockService.morningPending != 0) {
                // The wait rounds up to a whole minute. With morningPending 5 at 7:00:40,
                // customAlarmTime becomes 7:06:00, so the real wait is between 5 and 6 minutes.
                PClockService.customAlarmTime = (Calendar)Calendar.getInstance().clone();
                PClockService.customAlarmTime.add(Calendar.MINUTE, PClockService.morningPending + 1);
                PClockService.customAlarmTime.set(Calendar.SECOND, 0);
                PClockService.customAlarmTime.set(Calendar.MILLISECOND, 0);
            }

            PClockService.stopVibration();

            PClockService.morningAlarmActive = false;

            // Called only after customAlarmTime has been set for a snooze.
            PClockService.scheduleNext(context);

        } catch (Exception e1) {
            // Scheduling also runs when volume, notification, snooze or vibration handling threw,
            // so the next alarm is still set.
            PClockService.scheduleNext(context);
        }

        // onDestroy of this screen calls scheduleNext again.
        morningActivity.finish();
    }

    /**
     * Called when the auto-stop countdown ends. It snoozes when snooze is enabled, not disabled,
     * and repeatCountSinceReset has not reached snoozeRepeat; otherwise it closes with morningPending 0.
     */
    public static void snooze(Context context) {
        try {
            if (PClockService.morningSnooze) {
                if (!PClockService.morningForced) {
                    if (PClockService.repeatCountSinceReset < snoozeRepeat) {
                        // The count shown is repeatCountSinceReset+1 out of snoozeRepeat, for
                        // example "(1/3)" on the first snooze with the default 3, followed by the
                        // length in minutes.
                        Toast.makeText(context, context.getString(R.string.str_config_snooze_short) + "(" + (PClockService.repeatCountSinceReset + 1) + "/" + snoozeRepeat + ")\n" + (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount)) + " " + context.getString(R.string.str_minutes), Toast.LENGTH_LONG).show();
                        // Length is snoozeInterval / 2^repeatCount, truncated to int. The
                        // decrement doubles the next snooze: with interval 10, level 0 gives 10
                        // minutes, then level -1 gives 20.
                        PClockService.morningPending = (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount));
                        PClockService.repeatCount--;
                    } else {
                        Toast.makeText(context, context.getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
                        PClockService.morningPending = 0;
                    }
                } else PClockService.morningPending = 0;
            } else {
                PClockService.morningPending = 0;
                Toast.makeText(context, context.getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
            }

            // dismissAlarm reads the morningPending chosen above, so it has to come after these
            // branches.
            dismissAlarm(context);
            // Posted after dismissAlarm, because dismissAlarm cancels notification 1.
            PClockService.showAlarmNotification(context, 1, 100);

        } catch (Exception ex) {}
    }

    /**
     * Used while a call rings or is active. Vibration is stopped and the vibrator nulled only in
     * vibrateLevel 1, which is the mode resumeAlarmSound restarts.
     */
    public static void pauseAlarmSound() {
        if (PClockService.morningAlarmActive && PClockService.mediaPlayer != null) PClockService.mediaPlayer.pause();
        if (PClockService.morningAlarmActive && PClockService.vibrateLevel == 1 && PClockService.vibrator != null) {
            PClockService.vibrator.cancel();
            PClockService.vibrator = null;
        }
    }

    /**
     * Reverses pauseAlarmSound when the call goes idle; vibration is restarted only in
     * vibrateLevel 1, through the service's appContext. onResume repeats the same steps.
     */
    public static void resumeAlarmSound() {
        if (PClockService.morningAlarmActive && PClockService.mediaPlayer != null) PClockService.mediaPlayer.start();
        if (PClockService.morningAlarmActive && PClockService.vibrateLevel == 1) {
            PClockService.vibrateForEvent(PClockService.appContext, 1, 0);
        }
    }

    /**
     * disable Back
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Handles close and both snooze buttons; each path that closes the alarm sets morningPending
     * before it calls dismissAlarm.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.buttonClose: {
                // Start the selected dismiss challenges; without any, close the alarm.
                int mathChallenge = Integer.parseInt(prefs.getString("config_morning_math", "0"));
                // Math and shaking are checked separately, so with both set, both challenge
                // screens start from one click. In that case this screen stays open and
                // dismissAlarm is not called here.
                if (mathChallenge > 0) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("config_morning_math", ""+mathChallenge);
                    prefsEditor.commit();
                    // show the math challenge
                    Intent newIntent = new Intent(this, PClockActivityMath.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(newIntent);
                }
                // The shaking challenge screen reads config_morning_shaking itself while the
                // morning alarm is active.
                int shakingChallenge = prefs.getInt("config_morning_shaking", 0);
                if (shakingChallenge > 0) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("config_morning_shaking", shakingChallenge);
                    prefsEditor.commit();
                    // show the shaking challenge
                    Intent newIntent = new Intent(this, PClockActivityShakingActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(newIntent);
                }
                // The alarm closes directly only when neither challenge is set.
                if (mathChallenge == 0 && shakingChallenge == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
                    // morningPending 0 makes dismissAlarm skip the snooze time. chimePending is
                    // cleared only when PClockService.alertMode is set.
                    if (PClockService.morningAlarmActive) PClockService.morningPending = 0;
                    if (PClockService.alertMode) PClockService.chimePending = 0;
                    dismissAlarm(this);
                }
                break;
            }
            case R.id.buttonSnoozeLeft: {
                // Rechecked on click because onCreate disabled the buttons at the limit, but
                // morningForced or repeatCountSinceReset may have changed since.
                if (PClockService.morningForced || PClockService.repeatCountSinceReset >= snoozeRepeat) {
                    // No snooze left: close without snoozing
                    PClockService.morningPending = 0;
                    dismissAlarm(this);
                    return;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.str_config_snooze_short) + "(" + (PClockService.repeatCountSinceReset + 1) + "/" + snoozeRepeat + ")\n" + (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount)) + " " + getString(R.string.str_minutes), Toast.LENGTH_LONG).show();
                // Uses the same length and repeatCount step as the countdown path in snooze, so
                // the next left offer is twice as long.
                PClockService.morningPending = (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount));
                PClockService.repeatCount--;
                dismissAlarm(this);
                break;
            }
            case R.id.buttonSnoozeRight: {
                if (PClockService.morningForced || PClockService.repeatCountSinceReset >= snoozeRepeat) {
                    // No snooze left: close without snoozing
                    PClockService.morningPending = 0;
                    dismissAlarm(this);
                    return;
                }
                // Offers snoozeInterval / 2^(repeatCount+1), half the left button: with interval
                // 10 and repeatCount 0 this is 5 minutes. repeatCount is left unchanged, so the
                // next left offer is again 10.
                Toast.makeText(getApplicationContext(), getString(R.string.str_config_snooze_short) + "(" + (PClockService.repeatCountSinceReset + 1) + "/" + snoozeRepeat + ")\n" + (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount+1)) + " " + getString(R.string.str_minutes), Toast.LENGTH_LONG).show();
                PClockService.morningPending = (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount+1));
                dismissAlarm(this);
                break;
            }
        }
    }

    /**
     * Order matters here: prefs, morningActivity and the snooze settings are set before any path
     * can reach dismissAlarm, and closeButton is found before the countdown that writes its label
     * starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window;
        WindowManager.LayoutParams windowParams;
        Display display;
        Calendar calendar;
        super.onCreate(savedInstanceState);
        // set language
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int languageType = Integer.parseInt(prefs.getString("config_language_type", "0"));
        PClockLanguage.applyLanguage(this, languageType);

        morningActivity = this;

        window = getWindow();
        windowParams = getWindow().getAttributes();
        // Assigning flags replaces every existing window flag with FLAG_DIM_BEHIND; the
        // lock-screen flags are added afterwards with addFlags.
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.dimAmount = 0.75F;
        window.setAttributes(windowParams);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // When this is on, the screen is also woken; otherwise the alarm shows over the lock
        // screen without FLAG_TURN_SCREEN_ON.
        boolean turnScreenOn = prefs.getBoolean("config_morning_turn_on", true);
        if (turnScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // From API 27 the window flags are backed by setShowWhenLocked and setTurnScreenOn; on
            // API 26 only the keyguard dismissal request is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                keyguardManager.requestDismissKeyguard(this, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                keyguardManager.requestDismissKeyguard(this, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }

        boolean useSnooze = prefs.getBoolean("config_morning_snooze", true);
        snoozeInterval = prefs.getInt("config_morning_snooze_interval", 10);
        snoozeRepeat = prefs.getInt("config_morning_snooze_repeat", 3);
        if (useSnooze) {
            setContentView(R.layout.pclock_snooze);
            snoozeLeftButton = (Button)findViewById(R.id.buttonSnoozeLeft);
            snoozeLeftButton.setOnClickListener(this);
            snoozeLeftButton.getBackground().setAlpha(200);
            // With the defaults (interval 10, repeat 3) and repeatCount 0 at the first alarm, the
            // left label reads "(1/3)" and 10 minutes, and the right label reads "(1/3)" and 5.
            snoozeLeftButton.setText(getString(R.string.str_config_snooze_short) + "(" + (PClockService.repeatCountSinceReset + 1) + "/" + snoozeRepeat + ")\n" + (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount)) + " " + getString(R.string.str_minutes));
            snoozeRightButton = (Button)findViewById(R.id.buttonSnoozeRight);
            snoozeRightButton.setOnClickListener(this);
            snoozeRightButton.getBackground().setAlpha(200);
            snoozeRightButton.setText(getString(R.string.str_config_snooze_short) + "(" + (PClockService.repeatCountSinceReset + 1) + "/" + snoozeRepeat + ")\n" + (int)(snoozeInterval/Math.pow(2,PClockService.repeatCount + 1)) + " " + getString(R.string.str_minutes));
            // When the time is 0 or the last time, special processing is performed.
            if ((int)(snoozeInterval/Math.pow(2,PClockService.repeatCount)) < 1 || PClockService.repeatCountSinceReset >= snoozeRepeat) {
                snoozeLeftButton.setText(getString(R.string.str_config_snooze_x_minutes));
                snoozeLeftButton.setEnabled(false);
            }
            // Truncation can make the length 0: with interval 1 and repeatCount 0, the right
            // button computes 1/2, which truncates to 0 and disables the button.
            if ((int)(snoozeInterval/Math.pow(2,PClockService.repeatCount+1)) < 1 || PClockService.repeatCountSinceReset >= snoozeRepeat) {
                snoozeRightButton.setText(getString(R.string.str_config_snooze_x_minutes));
                snoozeRightButton.setEnabled(false);
            }
        } else setContentView(R.layout.pclock_alarm);

        ads = new WanAds(this);

        background = (RelativeLayout)findViewById(R.id.alarmBackground);
        // buttonClose is looked up after either layout is set, so both layouts must contain it.
        closeButton = (Button)findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(this);
        closeButton.getBackground().setAlpha(200);
        titleView = (TextView)findViewById(R.id.textViewTitle);
        titleView.setText(getString(R.string.str_config_morning));
        timeView = (TextView)findViewById(R.id.textViewTime);
        ampmView = (TextView)findViewById(R.id.textViewAmPm);
        calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteOfHour = calendar.get(Calendar.MINUTE);
        // The time is formatted once when the screen opens and is not refreshed here.
        String timeStr = PClockService.formatTime(this, hourOfDay, minuteOfHour, false);
        timeView.setText(timeStr);
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Scales the time text to 40% of the display width; a failure leaves the default size.
        try { PClockLite.fitTextScale(timeView, (int)(display.getWidth() * 0.4)); }
        catch (Exception e) { }
        // In 12-hour format the am/pm label is shown and scaled to 15% of the width; in 24-hour
        // format it is removed and the time is centred.
        if (!ClockUtils.is24HourFormat(this)) {
            String ampm = PClockService.getAmPmLabel(hourOfDay);
            ampmView.setVisibility(View.VISIBLE);
            ampmView.setText(ampm);
            try { PClockLite.fitTextScale(ampmView, (int)(display.getWidth() * 0.15)); }
            catch (Exception e) { }
        } else {
            ampmView.setVisibility(View.GONE);
            timeView.setGravity(Gravity.CENTER);
        }
        background.setBackgroundColor(prefs.getInt("color_alarm_back", 0xFF000000));
        titleView.setTextColor(prefs.getInt("color_alarm_title", 0xCC6655CC));
        timeView.setTextColor(prefs.getInt("color_alarm_time", 0xCC995599));
        ampmView.setTextColor(prefs.getInt("color_alarm_ampm", 0xCCFF8833));
        String themeStr = getString(R.string.str_alarm_theme_dialog_default_value);
        int themeType = Integer.parseInt(prefs.getString("config_alarm_theme_type", themeStr));
        Typeface tf;
        // Theme values of 4 and above use the bundled number font; lower values use sans serif.
        if (themeType >= 4) {
            tf = Typeface.createFromAsset(getAssets(), "SpeakingAlarmClockNumberFont.ttf");
            if (tf != null) timeView.setTypeface(tf);
        } else {
            tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            if (tf != null) timeView.setTypeface(tf);
        }

        photoView = (ImageView)findViewById(R.id.imageViewPhoto);
        try {
            // MORNING_PHOTO takes priority, then ALARM_PHOTO; when both hold the unset string, the
            // app icon is shown.
            String uriString = prefs.getString("MORNING_PHOTO", getString(R.string.str_config_unset));
            if (uriString.equals(getString(R.string.str_config_unset))) {
                uriString = prefs.getString("ALARM_PHOTO", getString(R.string.str_config_unset));
            }
            if (!uriString.equals(getString(R.string.str_config_unset))) {
                PClockService.loadImageInto(this, photoView, uriString);
            } else photoView.setImageResource(R.drawable.icon_big);
        } catch (Exception ex) { }

        String autoStopDefault = getString(R.string.str_auto_stop_dialog_default_value);
        morningLength = Integer.parseInt(prefs.getString("config_morning_length", autoStopDefault));
        morningLengthSec = prefs.getInt("config_morning_length_sec", 0);
        String[] morningLengthSeconds = getResources().getStringArray(R.array.str_morning_auto_stop_options_seconds);
        // Example with 5 options: index 2 takes its seconds from entry 2, indexes 5 and 7 skip the
        // countdown entirely, and index 6 or 8 and above use morningLengthSec.
        if (morningLength != morningLengthSeconds.length && morningLength != morningLengthSeconds.length + 2) {
            if (morningLength < morningLengthSeconds.length) {
                remainingSeconds = Integer.parseInt(morningLengthSeconds[morningLength]);
            } else {
                remainingSeconds = morningLengthSec;
            }

            try {
                // The timer runs for remainingSeconds+1 seconds and ticks each second; for
                // example, 60 gives a 61000 ms timer.
                autoStopTimer = new CountDownTimer((remainingSeconds+1)*1000, 1000) {
                    public void onTick(long l) {
                        String closeAlarmStr = getString(R.string.str_auto_close_alarm);
                        // Shows the remaining seconds as hh:mm:ss; 3725 seconds shows as 01:02:05.
                        closeButton.setText(closeAlarmStr + " [" + String.format("%02d",remainingSeconds/3600) + ":" + String.format("%02d",remainingSeconds%3600/60) + ":" + String.format("%02d",remainingSeconds%60) + "]");
                        remainingSeconds--;
                    }
                    public void onFinish() {
                        // When the time runs out, the alarm takes the countdown path in snooze: it
                        // snoozes if snoozes are left and closes otherwise.
                        snooze(PClockActivityMorning.this);
                    }
                };
            } catch (Exception ex) {
                // the timer could not be created, close the alarm immediately
                try {
                    // Uses the same length rule and repeatCount step as the snooze buttons.
                    if (useSnooze) {
                        if (PClockService.repeatCountSinceReset >= snoozeRepeat) {
                            PClockService.morningPending = 0;
                        } else {
                            PClockService.morningPending = (int) (snoozeInterval / Math.pow(2, PClockService.repeatCount));
                            PClockService.repeatCount--;
                        }
                    } else {
                        PClockService.morningPending = 0;
                        Toast.makeText(getApplicationContext(), getString(R.string.str_close_alarm), Toast.LENGTH_SHORT).show();
                    }
                    dismissAlarm(this);
                    PClockService.showAlarmNotification(this, 1, 100);
                } catch (Exception e) { }
            }

            // without a timer, close the alarm right away
            if (autoStopTimer != null) {
                autoStopTimer.start();
            } else {
                try {
                    dismissAlarm(this);
                    PClockService.showAlarmNotification(this, 1, 100);
                } catch (Exception e) { }
            }
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Ringing and off-hook both pause the alarm, and idle resumes it; the listener is
            // stored so onDestroy can remove it.
            telephonyManager.listen(callListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            resumeAlarmSound();
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            pauseAlarmSound();
                            break;
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recreated screen starts its own countdown, so this screen's countdown ends here.
        if (isChangingConfigurations() && autoStopTimer != null) {
            autoStopTimer.cancel();
            autoStopTimer = null;
        }
        try {
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) { }
        // Runs on every destroy, including a configuration change, even though dismissAlarm has
        // already scheduled.
        PClockService.scheduleNext(this);
        // destroy ad
        try { if (ads != null) ads.destroyAd(); } catch (Exception e) {}
        // Audio focus and the wake lock are handled last, after the alarm state has been updated.
        PClockService.updateAudioFocus(this);
        WakeLockManager.releaseWakeLock(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ads.pauseAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        ads.resumeAd();
        // Restarts sound and vibration like resumeAlarmSound while the alarm is active, for
        // example when this screen comes back to the front.
        if (PClockService.morningAlarmActive && PClockService.mediaPlayer != null) PClockService.mediaPlayer.start();
        if (PClockService.morningAlarmActive && PClockService.vibrateLevel == 1) {
            PClockService.vibrateForEvent(PClockService.appContext, 1, 0);
        }
    }
}
