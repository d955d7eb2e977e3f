/*
 * Full-screen desk clock that hosts a TableClockView. onCreate builds the view and passes it a
 * handler, which the view messages to show or hide the system bars. onResume reads the table-clock
 * settings into the view's fields and starts its drawing thread, and onPause and onDestroy stop
 * it. The static instance lets closeTableClock finish the open clock from outside.
 */
package wan.pclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen desk clock hosting TableClockView. Opened from the main screen, or by the service
 * when charging starts; the service closes it through closeTableClock when power is removed.
 */
public class PClockActivityTableClockActivity extends Activity {

	/**
	 * The open desk clock, or null. onDestroy clears it only if it still points to this activity.
	 */
	static PClockActivityTableClockActivity instance = null;

	// key_burn_interval index -> seconds between moves, 0 = no move
	static final int[] burnIntervals = {0, 6, 30, 60, 300};
	/**
	 * Indexed by key_table_clock_rotation_type: 0 follows the sensor's default, 1 is portrait, 2
	 * is landscape.
	 */
	static final int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};

	TableClockView clockView;
	SharedPreferences prefs;

	// the view reports 1 when its settings icon shows and 0 while it is hidden: the system bars
	// follow it
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 == 1 shows the bars again. Any other value hides the navigation and status bars
			// in sticky immersive mode, so a swipe shows them only for a moment.
			getWindow().getDecorView().setSystemUiVisibility(msg.arg1 == 1 ? View.SYSTEM_UI_FLAG_VISIBLE
					: View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};

	public static void closeTableClock() {
		if (instance != null)
			instance.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The view gets the handler, so its messages land on the main thread, where the window can
		// be changed.
		clockView = new TableClockView(this, handler);
		// touches must reach the view's MOVE and UP for the brightness drag
		clockView.setClickable(true);
		setContentView(clockView);
		// Starts at the saved brightness, or 50 if none has been saved.
		clockView.setIntBrightness(prefs.getInt("table_clock_brightness", 50));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the settings screen is opened over this one, so they are read again here
		applySettings();
		clockView.startThread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopped whenever the activity leaves the foreground and started again in onResume, so
		// nothing draws in the background.
		clockView.stopThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopped here too, in case the activity is destroyed without a pause having stopped it.
		clockView.stopThread();
		if (instance == this)
			instance = null;
	}

	void applySettings() {
		// The stored preference strings must parse as integers within each array's range, or
		// parseInt or the array lookup throws.
		setRequestedOrientation(orientations[Integer.parseInt(prefs.getString("key_table_clock_rotation_type", "0"))]);
		clockView.is12Hour = !ClockUtils.is24HourFormat(this);
		clockView.showAmPm = prefs.getBoolean("key_table_clock_ampm_on", true);
		// The LED tile size comes straight from the stored index.
		clockView.tileSize = Integer.parseInt(prefs.getString("key_table_clock_led_type", "0"));
		clockView.setTextFont(Integer.parseInt(prefs.getString("key_table_clock_text_font", "0")));
		int interval = burnIntervals[Integer.parseInt(prefs.getString("key_burn_interval", "1"))];
		clockView.shouldMove = interval > 0;
		// When moving is off, the view keeps its previous moveInterval.
		if (interval > 0)
			clockView.moveInterval = interval;
		// The stored index is shifted by one. For example, the default "1" gives a step of 2.
		clockView.moveStep = Integer.parseInt(prefs.getString("key_burn_distance", "1")) + 1;
		clockView.showLunar = prefs.getBoolean("key_table_clock_lunar_on", false);
		clockView.showDate = true;
		clockView.showBattery = true;
		clockView.textColor = 0xFF00D8FF;
		clockView.backgroundColor = Color.BLACK;
		// Positions are recalculated after every setting has been applied, because the font, tile
		// size and flags above all feed into them.
		clockView.resetTimePositions();
		clockView.resetDateX();
	}
}
