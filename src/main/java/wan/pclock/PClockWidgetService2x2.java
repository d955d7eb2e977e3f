/*
 * Renders an analog clock into a 131-pixel square bitmap and pushes it to the 2x2 home-screen
 * widgets from a service. The service and its drawing state are held in static fields shared by
 * the service instance, its screen receiver and the static drawing methods. onCreate registers a
 * preference listener and a screen receiver, runs init once, and starts a ClockThread built around
 * an UpdateTask. Each updateWidget call creates a new bitmap, canvas and paint, advances the board
 * and princess choices with advanceState, draws board, princess and hands in that order, and sends
 * the RemoteViews.
 */
package wan.pclock;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class PClockWidgetService2x2 extends ClockResources implements SharedPreferences.OnSharedPreferenceChangeListener {
	static Context appContext;
	static boolean initialized;
	/**
	 * Stays true until init runs; while it is true, updateWidget skips drawAll and the widget
	 * receives an empty bitmap.
	 */
	static boolean needsInit = true;
	/**
	 * Together with clockActive, this gates every redraw; the screen receiver and onStartCommand
	 * set it from the keyguard state.
	 */
	static boolean unlocked = true;
	public static int widgetCount;
	public static SharedPreferences prefs;
	public static SoundPool soundPool;
	public static int tickSoundId;
	static int boardIndex;
	static int boardChangeMode;
	static int princessIndex;
	static int princessChangeMode;
	static boolean secondSound;
	static boolean secondUpdate;
	public static Intent clickIntent;
	public static PendingIntent clickPendingIntent;
	/**
	 * onSharedPreferenceChanged acts only while this is true, and clears it when it does.
	 */
	static boolean prefsReady = true;
	private static ClockThread clockThread;
	public static boolean clockActive = true;

	/**
	 * Each mode sets how often an index changes: modes 1 and 2 at each minute boundary (second 0),
	 * 3 and 4 each hour, 5 and 6 at midnight. Odd modes step by the current minute, hour or day,
	 * and even modes step by a random amount. Any other mode value leaves the index as it is.
	 */
	public static void advanceState() {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		Random r;

		switch (boardChangeMode) {
		case 1:
			// Example: index 5 at 10:07:00 gives (5+7)%19 = 12; at minute 0 the index does not
			// change.
			if (second == 0) boardIndex = (boardIndex + minute) % 19;
			break;
		case 2:
			if (second == 0) {
				r = new Random();
				// The offset runs from 1 to 18, so the result never equals the old index modulo
				// 19; for example, index 5 with nextInt 17 gives (5+1+17)%19 = 4.
				boardIndex = (boardIndex + 1 + r.nextInt(18)) % 19;
			}
			break;
		case 3:
			if (second == 0 && minute == 0) boardIndex = (boardIndex + hour) % 19;
			break;
		case 4:
			if (second == 0 && minute == 0) {
				r = new Random();
				boardIndex = (boardIndex + 1 + r.nextInt(18)) % 19;
			}
			break;
		case 5:
			// Example: index 4 at midnight starting day 3 gives (4+3)%19 = 7.
			if (second == 0 && hour == 0 && minute == 0) boardIndex = (boardIndex + day) % 19;
			break;
		case 6:
			if (second == 0 && hour == 0 && minute == 0) {
				r = new Random();
				boardIndex = (boardIndex + 1 + r.nextInt(18)) % 19;
			}
			break;
		}

		switch (princessChangeMode) {
		case 1:
			if (second == 0) princessIndex = (princessIndex + minute) % 16;
			break;
		case 2:
			if (second == 0) {
				r = new Random();
				// Same scheme over 16 princesses: the offset runs from 1 to 15, so the new index
				// always differs from the old one.
				princessIndex = (princessIndex + 1 + r.nextInt(15)) % 16;
			}
			break;
		case 3:
			if (minute == 0 && second == 0) princessIndex = (princessIndex + hour) % 16;
			break;
		case 4:
			if (minute == 0 && second == 0) {
				r = new Random();
				princessIndex = (princessIndex + 1 + r.nextInt(15)) % 16;
			}
			break;
		case 5:
			if (hour == 0 && minute == 0 && second == 0) princessIndex = (princessIndex + day) % 16;
			break;
		case 6:
			if (hour == 0 && minute == 0 && second == 0) {
				r = new Random();
				princessIndex = (princessIndex + 1 + r.nextInt(15)) % 16;
			}
			break;
		}
    }

	/**
	 * Draws the segment eight times, shifted one pixel toward each neighbouring pixel, which gives
	 * a stroke about three pixels wide; the centre line itself is drawn separately by the caller.
	 */
	public static void drawThickLine(float x0, float y0, int x1, int y1) {
		clockCanvas.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1, clockPaint);
		clockCanvas.drawLine(x0 - 1, y0 - 1, x1 - 1, y1 - 1, clockPaint);
		clockCanvas.drawLine(x0 + 1, y0 - 1, x1 + 1, y1 - 1, clockPaint);
		clockCanvas.drawLine(x0 - 1, y0 + 1, x1 - 1, y1 + 1, clockPaint);
		clockCanvas.drawLine(x0, y0 + 1, x1, y1 + 1, clockPaint);
		clockCanvas.drawLine(x0, y0 - 1, x1, y1 - 1, clockPaint);
		clockCanvas.drawLine(x0 + 1, y0, x1 + 1, y1, clockPaint);
		clockCanvas.drawLine(x0 - 1, y0, x1 - 1, y1, clockPaint);
	}
	
	public static void playSound(int soundId) {
		// Plays at full left and right volume with priority 0, no loop and normal rate.
		soundPool.play(soundId, 1, 1, 0, 0, 1);
	}

	public static void refreshWidget() {
		// Redraws only when the device is unlocked and the launcher is in the foreground.
		clockActive = PClockService.isLauncherForeground(appContext);
		if (unlocked && clockActive) updateWidget(appContext);
	}

	public static void drawBoard(Context context) {
		Resources res = context.getResources();
		Bitmap board;


		try {
            // The board is decoded from resources on every draw; any exception is swallowed, which
            // leaves the canvas without a board for that frame.
            board = BitmapFactory.decodeResource(res, boardImageIds[boardIndex]);
            if (board != null && clockCanvas != null)
            	clockCanvas.drawBitmap(board, 0, 0, null);
		}
		catch(Exception e) {};
	}

	public static void drawAll(Context context) {
		// The order sets the layering: the board is the background, the princess goes over it, and
		// the hands go on top. The tick sound plays once per draw when enabled.
		if (secondSound) playSound(tickSoundId);
		drawBoard(context);
		drawPrincess(context);
		drawHands(context);
	}

	public static void drawHands(Context context) {
		int x, y;
		double a;
		
		if (clockCanvas == null) return; 
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		// The hour hand moves 30 degrees per hour plus half a degree per minute, converted to
		// radians with 3.14; subtracting 1.57 makes 0 point up. Example: 15:30 gives 450+15 = 465
		// degrees, which cos and sin treat the same as 105 degrees, so the hand sits just past 3
		// o'clock.
		a = ((hour * 30 + minute / 2) * 3.14F / 180) - 1.57F;
		x = (int) (hourHandLength * Math.cos(a) + centerX);
		y = (int) (hourHandLength * Math.sin(a) + centerY);
		clockPaint.setAntiAlias(true);
		clockPaint.setColor(shadowColor);
		// Each hand is drawn in three passes: a shadow shifted one pixel down-right, the thick
		// coloured body, then a thin centre line.
		drawThickLine(centerX + 1, centerY + 1, x + 1, y + 1);
		clockPaint.setColor(hourHandColor);
		drawThickLine(centerX, centerY, x, y);
		clockPaint.setColor(handLineColor);
		clockCanvas.drawLine(centerX, centerY, x, y, clockPaint);
		// 3.14/30 radians is 6 degrees per minute.
		a = (minute * 3.14F / 30) - 1.57F;
		x = (int) (minuteHandLength * Math.cos(a) + centerX);
		y = (int) (minuteHandLength * Math.sin(a) + centerY);
		clockPaint.setColor(shadowColor);
		drawThickLine(centerX + 1, centerY + 1, x + 1, y + 1);
		clockPaint.setColor(minuteHandColor);
		drawThickLine(centerX, centerY, x, y);
		clockPaint.setColor(handLineColor);
		clockCanvas.drawLine(centerX, centerY, x, y, clockPaint);
		// The second hand is drawn only when per-second updates are enabled, and only as a thin
		// line with a shadow.
		if (secondUpdate) {
			a = (second * 3.14F / 30) - 1.57F;
			x = (int) (secondHandLength * Math.cos(a) + centerX);
			y = (int) (secondHandLength * Math.sin(a) + centerY);
			clockPaint.setColor(shadowColor);
			clockCanvas.drawLine(centerX + 1, centerY + 1, x + 1, y + 1, clockPaint);
			clockPaint.setColor(secondHandColor);
			clockCanvas.drawLine(centerX, centerY, x, y, clockPaint);
		}
	}

	public static void drawPrincess(Context context) {
		Resources res = context.getResources();

		// Arabic locale forces index 15, for which no princess image is drawn
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equals("ar")) princessIndex = 15;
		if (princessIndex != 15) {
			// The frame advances by one on each draw and wraps at the frame count of the current
			// princess. Because the modulo is applied before use, the frame stays in range even
			// right after princessIndex switches to a princess with fewer frames.
			princessFrame = (princessFrame + 1) % princessFrameCounts[princessIndex];
			try {
                princessBitmap = BitmapFactory.decodeResource(res, princessImageIds[princessIndex][princessFrame]);
				if (princessBitmap != null && clockCanvas != null)
					clockCanvas.drawBitmap(princessBitmap, princessLeft, princessTop, null);
			}
			catch(Exception e) {};
		}
	}

	public static boolean isUnlocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns true when the keyguard is not in restricted input mode.
        return !km.inKeyguardRestrictedInputMode();
	}

	/**
	 * Choices are stored as strings and parsed with Integer.parseInt, so a non-numeric value
	 * throws NumberFormatException. An index at or above 19 boards or 16 princesses falls back to
	 * the default held in resources, and change modes default to 1.
	 */
	public static void loadPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String defValue = context.getString(R.string.str_config_board_dialog_default_value);
		boardIndex = Integer.parseInt(prefs.getString("config_board", defValue));
		if (boardIndex >= 19) boardIndex = Integer.parseInt(defValue);
		boardChangeMode = Integer.parseInt(prefs.getString("config_board_change", "1"));
		defValue = context.getString(R.string.str_config_princess_dialog_default_value);
		princessIndex = Integer.parseInt(prefs.getString("config_princess", defValue));
		if (princessIndex >= 16) princessIndex = Integer.parseInt(defValue);
		princessChangeMode = Integer.parseInt(prefs.getString("config_princess_change", "1"));
		secondUpdate = prefs.getBoolean("config_second_update", true);
		secondSound = prefs.getBoolean("config_second_sound", false);
	}

	public static void updateWidget(Context context)
	{
		// A tap opens the morning alarm screen while that alarm is active, the schedule screen in
		// alert mode, and the main activity otherwise.
		if (PClockService.morningAlarmActive) clickIntent = new Intent(context, PClockActivityMorning.class);
		else if (PClockService.alertMode) clickIntent = new Intent(context, PClockActivitySchedule.class);
		else clickIntent = new Intent(context, PClockLite.class);
		clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);

		ComponentName thisWidget;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		thisWidget = new ComponentName(context, PClockWidget2x2.class);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pclock_widget);
		remoteViews.setOnClickPendingIntent(R.id.imageview, clickPendingIntent);

		// The new 131-pixel bitmap matches the size set in init. All drawing below happens before
		// updateAppWidget sends the views.
		clockBitmap = Bitmap.createBitmap(131, 131, Bitmap.Config.ARGB_8888);
		clockCanvas = new Canvas(clockBitmap);
		clockPaint = new Paint();
		remoteViews.setImageViewBitmap(R.id.imageview, clockBitmap);

		clockActive = PClockService.isLauncherForeground(appContext);
		// The indices advance before drawing, so a change at a minute boundary appears in the same
		// frame.
		advanceState();
		if (!needsInit) drawAll(context);	
		manager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Runs only once, guarded by needsInit. The princess is centred at (131-40)/2 = 45 and
	 * (131-61)/2 = 35, and the hands pivot at 65,65.
	 */
	public void init(Context context) {
		if (!needsInit) return;
		needsInit = false;
		bitmapWidth = 131;
		bitmapHeight = 131;
		princessWidth = 40;
		princessHeight = 61;
		princessLeft = (bitmapWidth - princessWidth) / 2;
		princessTop = (bitmapHeight - princessHeight) / 2;
		centerX = bitmapWidth / 2;
		centerY = bitmapHeight / 2;
		hourHandLength = 30;
		minuteHandLength = 40;
		secondHandLength = 45;
		// The pool allows up to five streams on the music stream; the tick sound loads with
		// priority 3.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		if (soundPool != null)
			tickSoundId = soundPool.load(context, R.raw.c_second, 3);
		princessFrame = 0;
		loadPreferences(context);
		clockActive = PClockService.isLauncherForeground(appContext);
	}

	/**
	 * Handles five broadcasts. User-present and screen-on (only when unlocked) redraw the widget
	 * and then fall through to resume the thread. Screen-off pauses the thread, and time or
	 * timezone changes only redraw.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				unlocked = true;
				refreshWidget();
				if (clockThread == null) return;
			}
			else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// The assignment records the lock state; while still locked, the receiver returns
				// without redrawing or resuming.
				if ((unlocked = isUnlocked(appContext)) == false) return;
				refreshWidget();
				if (clockThread == null) return;
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (clockThread != null) clockThread.setPaused(true);
				return;
			}
			else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
					intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				refreshWidget();
				return;
			}
			else return;
			// Reached only from the user-present and screen-on branches, after checking that the
			// thread exists.
			clockThread.setPaused(false);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (prefsReady) {
			prefsReady = false;
			loadPreferences(this);
            // Redraws under the same unlock and foreground gate as refreshWidget.
            if (unlocked && clockActive) updateWidget(this);
		}
	}
    
	ScreenReceiver screenReceiver = null;
	
	void registerScreenReceiver(Context context) {
		// The null check prevents registering twice; onDestroy clears the field so a later
		// onCreate can register again.
		if (screenReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// appContext must be set before init and the other static methods pass it to
		// isLauncherForeground.
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
		registerScreenReceiver(this);
		init(this);
		clockThread = new ClockThread(new UpdateTask());
		if (clockThread != null) clockThread.start();
	}

	@Override
	public void onDestroy() {
		// The listener, the receiver and the thread are released; onCreate registers them again.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (screenReceiver != null) {
			this.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (clockThread != null) {
			clockThread.quit();
			clockThread = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, PClockApplication.notificationChannelId);
			builder.setContentTitle(getString(R.string.str_app_name));
			builder.setContentText(getString(R.string.str_widget_working));
			builder.setSmallIcon(R.drawable.noti);
			// On Android O and later, the service runs in the foreground with notification id 13
			// and text saying the widget is working.
			startForeground(13, builder.build());
		}

		super.onStartCommand(intent, flags, startId);
		unlocked = isUnlocked(this);
		clockActive = PClockService.isLauncherForeground(appContext);
		if (unlocked && clockActive) updateWidget(this);
		// Recreates the thread if onDestroy cleared it, and otherwise resumes a paused one.
		if (clockThread == null) {
			clockThread = new ClockThread(new UpdateTask());
			clockThread.start();
		}
		else clockThread.setPaused(false);
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}
}
