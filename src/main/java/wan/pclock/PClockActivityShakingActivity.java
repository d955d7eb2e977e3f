/*
 * Runs a shake-to-dismiss challenge. onCreate builds a ShakingView, sets its mode and shake count
 * from the morning or schedule preferences, and starts its thread. Accelerometer readings arrive
 * in onSensorChanged, and a strong enough reading calls advance on the view. The Handler passed to
 * the view redraws it when the view posts a message. The sensor listener is registered only
 * between onResume and onPause, and the view's thread is stopped in onDestroy.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

public class PClockActivityShakingActivity extends Activity implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    ShakingView shakeView;

    SharedPreferences prefs;
    static Context activityContext;
    static WanAds ads;

    /**
     * disable Back
     */
    @Override
    public void onBackPressed() {
        /* nop */
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set language
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int languageType = Integer.parseInt(prefs.getString("config_language_type", "0"));
        PClockLanguage.applyLanguage(this, languageType);

        activityContext = this;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Created on the main thread, so invalidate runs on the UI thread when the view's thread
        // sends messages.
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                shakeView.invalidate();
            }
        };

        shakeView = new ShakingView(activityContext, handler);
        shakeView.setClickable(true);
        setContentView(R.layout.pclock_shaking);
        ads = new WanAds(this);
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.FrameLayoutShaking);
        frameLayout.addView(shakeView);
        try {
            if (PClockService.morningAlarmActive) {
                shakeView.mode = Integer.parseInt(prefs.getString("config_morning_math", "0"));
                shakeView.shakesNeeded = prefs.getInt("config_morning_shaking", 0);
            }
            // Checked after the morning case, so when both modes are active the schedule settings
            // are used.
            if (PClockService.alertMode) {
                shakeView.mode = Integer.parseInt(prefs.getString("config_schedule_math", "0"));
                shakeView.shakesNeeded = prefs.getInt("config_schedule_shaking", 0);
            }
        } catch (Exception ex) { }
        // A missing or 0 shakesNeeded falls back to 10, which gives a stepAngle of 36 degrees. This
        // also keeps the division below away from zero.
        if (shakeView.shakesNeeded == 0) shakeView.shakesNeeded = 10;
        shakeView.stepAngle = 360.0F / shakeView.shakesNeeded;
        shakeView.startThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shakeView.stopThread();
        // destroy ad
        try { if (ads != null) ads.destroyAd(); } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        ads.pauseAd();
        // The listener is removed while the screen is not in front and is registered again in
        // onResume.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.resumeAd();
        sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            shakeView.setAccelX(event.values[0]);
            shakeView.setAccelY(event.values[1]);
            shakeView.setAccelZ(event.values[2]);
            // The sum of the absolute axis values is about 9.8 m/s² at rest, so only a strong
            // shake passes 30. Each reading that passes advances the view once, so a long shake
            // can count several times.
            if (Math.abs(shakeView.accelZ)+Math.abs(shakeView.accelX)+Math.abs(shakeView.accelY) > 30.0F) {
                shakeView.advance();
                return;
            }
        }
    }
}
