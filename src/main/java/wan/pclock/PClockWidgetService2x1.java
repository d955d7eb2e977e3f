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

/**
 * Widget service for the 2x1 clock: it keeps static drawing state shared with ClockResources and
 * repaints the widget image through updateWidget whenever the device is unlocked and clockActive
 * is true.
 */
public class PClockWidgetService2x1 extends ClockResources implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Cleared by initialize. While it is still true, updateWidget publishes an empty bitmap
	 * instead of calling drawFrame.
	 */
	static boolean firstRun = true;		// Widget initial run

	// Flag to check whether we are currently unlocked
	static boolean unlocked = true;

	/**
	 * Static so that the receiver and onStartCommand can pause, resume or recreate the single
	 * running thread; null means no thread is running.
	 */
	private static ClockThread clockThread; // Update thread for widget
	public static boolean clockActive = true;

	/**
	 * Created in initialize. drawFrame plays tickSoundId from it on every frame when secondSound
	 * is on.
	 */
	public static SoundPool soundPool;
	public static int tickSoundId;

	// Clock preferences
	static int boardIndex;
	/**
	 * Values 1 to 6 choose a rule in advanceIndexes; any other value leaves boardIndex unchanged.
	 */
	static int boardChangeMode;
	static int princessIndex;
	static int princessChangeMode;
	/**
	 * When false, drawHands skips the second hand.
	 */
	static boolean secondUpdate;
	static boolean secondSound;

	// Preferences are reloaded on the first change only
	static boolean prefsReloading = true;

	/**
	 * Static, so the field is reassigned by both onCreate and loadPreferences.
	 */
	public static SharedPreferences prefs;

	/**
	 * Null means no receiver is registered; registerClockReceiver and onDestroy rely on this to
	 * register at most once and unregister only once.
	 */
	ClockEventReceiver receiver = null; // For receiving broadcasted intents

	// The number of 2x1 widgets on the home screen
	public static int widgetCount;
	
	
	// Service context
	static Context appContext;

	/**
	 * Rebuilt on every updateWidget call, so a tap always opens whichever screen matches the alarm
	 * state at the last repaint.
	 */
	public static Intent clickIntent;
	
	public static PendingIntent clickPendingIntent;
	
	static boolean initialized;

	/**
	 * The order matters: preferences and the receiver are set up first, then initialize loads
	 * sizes, sound and preferences, and only then does the thread start, so it never runs against
	 * unloaded state.
	 */
	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Stored statically so that static methods such as refreshState and updateWidget can reach
		// a Context.
		appContext = PClockWidgetService2x1.this;

		// Read clock preferences
		prefs = PreferenceManager
				.getDefaultSharedPreferences (getApplicationContext ());
		prefs.registerOnSharedPreferenceChangeListener (this);

		// Register intents
		registerClockReceiver (this);

		// Load graphics and state variables
		initialize (this);
		
		// Initialize and start the clock thread
		clockThread = new ClockThread (new TickScheduler ());

		if (clockThread != null)
			clockThread.start ();
	}

	/**
	 * Nulling clockThread after quit lets a later onStartCommand see null and start a fresh
	 * thread.
	 */
	@Override
	public void onDestroy ()
	{
		// Unregister the preference listener and the receiver; onCreate registers them again.
		prefs.unregisterOnSharedPreferenceChangeListener (this);

		if (receiver != null) {
			unregisterReceiver (receiver);
			receiver = null;
		}
		
		if (clockThread != null) {
			clockThread.quit ();
			clockThread = null;
		}
	}
	
	// Called when shared preferences change
	@Override
	public void onSharedPreferenceChanged (
			android.content.SharedPreferences sharedPreferences, String key)
	{
		// After the first change this flag stays false within this class, so later preference
		// changes are not reloaded here.
		if (prefsReloading) {
			prefsReloading = false;
			loadPreferences (PClockWidgetService2x1.this);

			if (unlocked && clockActive)
				updateWidget (this);
		}
	}

	// Load current preferences
	static void loadPreferences (Context context)
	{
		// Retrieve stored preferences
		prefs = PreferenceManager.getDefaultSharedPreferences (context
				.getApplicationContext ());

		// The list preferences are stored as strings and parsed to int. A non-numeric stored value
		// would make parseInt throw.
		String defaultBoardIndex = context
						.getString (R.string.str_config_board_dialog_default_value);
		
		boardIndex = Integer.parseInt (prefs
				.getString ("config_board", defaultBoardIndex));
		
		// 19 is the number of boards, the same modulus advanceIndexes uses. For example, a stored
		// "25" falls back to the default index.
		if (boardIndex >= 19)
			// Board does not exist, so return to the default
			boardIndex = Integer
					.parseInt (defaultBoardIndex);
	
		boardChangeMode = Integer.parseInt (prefs.getString (
				"config_board_change",
				"1"));

		String defaultPrincessIndex = context
						.getString (R.string.str_config_princess_dialog_default_value);
		
		princessIndex = Integer
				.parseInt (prefs.getString ("config_princess",
						defaultPrincessIndex));
		
		// 16 princess slots, matching the modulus in advanceIndexes. Index 15 is the slot
		// drawPrincess treats as no princess.
		if (princessIndex >= 16)
			// Princess does not exist, so return to the default
			princessIndex = Integer
					.parseInt (defaultPrincessIndex);
	
		princessChangeMode = Integer.parseInt (prefs.getString (
				"config_princess_change",
				"1"));

		secondUpdate = prefs
				.getBoolean ("config_second_update", true);
		
		secondSound = prefs.getBoolean ("config_second_sound", false);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// From Android O on, the service is made foreground with a notification on the app's
		// channel, using notification id 13.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Builder builder
					= new NotificationCompat.Builder (appContext,
							PClockApplication.notificationChannelId);

			builder.setContentTitle (this.getString (R.string.str_app_name));
			builder.setContentText (this.getString (R.string.str_widget_working));
			builder.setSmallIcon (R.drawable.noti);

			startForeground (13, builder.build ());
		}

		super.onStartCommand (intent, flags, startId);

		// The lock and launcher state are sampled again on every start, because broadcasts may
		// have been missed while the service was stopped.
		unlocked = isUnlocked (this);
		clockActive = PClockService.isLauncherForeground (appContext);

		if (unlocked && clockActive)
			updateWidget (this);
		
		// Recreates the thread when onDestroy cleared it; otherwise it wakes a thread that was
		// paused by SCREEN_OFF.
		if (clockThread == null) {
			clockThread = new ClockThread (new TickScheduler ());
			clockThread.start ();
		}

		else
			clockThread.setPaused (false);

		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	void registerClockReceiver (Context context)
	{
		if (receiver == null) {
			IntentFilter filter = new IntentFilter ();
			filter.addAction (Intent.ACTION_USER_PRESENT);
			filter.addAction (Intent.ACTION_TIME_CHANGED);
			filter.addAction (Intent.ACTION_TIMEZONE_CHANGED);
			filter.addAction (Intent.ACTION_SCREEN_ON);
			filter.addAction (Intent.ACTION_SCREEN_OFF);
	
			receiver = new ClockEventReceiver ();
	
			registerReceiver (receiver, filter);
		}
	}
	
	/**
	 * USER_PRESENT, and SCREEN_ON while unlocked, repaint and then fall through to the final
	 * resume. SCREEN_OFF only pauses. Time and timezone changes only repaint.
	 */
	private class ClockEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			
			if (action.equals (Intent.ACTION_USER_PRESENT)) {
				unlocked = true;
				refreshState ();
				
				if (clockThread == null)
					return;
			}
			
			else if (action.equals (Intent.ACTION_SCREEN_ON)) {
				// The screen can come on with the keyguard still showing. In that case the thread
				// stays paused until USER_PRESENT arrives.
				unlocked = PClockWidgetService2x1.isUnlocked (appContext);
				
				if (!unlocked)
					return;

				refreshState ();
				
				if (clockThread == null)
					return;
			}
			
			else if (action.equals (Intent.ACTION_SCREEN_OFF)) {
				// Pause the clock update thread
				if (clockThread != null)
					clockThread.setPaused (true);
				
				return;
			}

			else if (intent.getAction ().equals (Intent.ACTION_TIME_CHANGED)
					|| intent.getAction ().equals (
							Intent.ACTION_TIMEZONE_CHANGED)) {
				refreshState ();
				return;
			}

			else
				return;
			
			// Tell the clock update thread to exit from wait and refresh 
			clockThread.setPaused (false);	
		}
	}

	
	// Draws the board, the princess and the hands
	public static void drawFrame (Context context)
	{
		// The tick plays once per drawn frame, so it only sounds as often as frames are drawn.
		if (secondSound)
			playSound (tickSoundId);
		
		drawBackground (context);
		drawPrincess (context);
		drawHands (context);
	}

	public static void playSound (int soundId)
	{
		// Full volume on both channels, priority 0, loop 0 (play once) and normal rate 1.0.
		soundPool.play (soundId, 1.0F, 1.0F, 0, 0, 1.0F);
	}

	// Draw the current board as the background
	public static void drawBackground (Context context)
	{
		Resources res = context.getResources ();

		try {
			// The board is decoded from resources on every frame and drawn at the origin. Any
			// exception is swallowed, so the princess and the hands are still drawn.
			Bitmap board = BitmapFactory.decodeResource (res,
					boardImageIds[boardIndex]);

			if (board != null && clockCanvas != null)
				clockCanvas.drawBitmap (board, 0.0F, 0.0F, null);
		}

		catch (Exception e) {
			// Drawing failures are ignored
		}
	}

	// Draw a thick line as eight one-pixel shifted copies around the given one
	public static void drawThickLine (float x0, float y0, int x1, int y1)
	{
		// Each copy is offset by one pixel in x, y or both, which gives a line about three pixels
		// wide. The caller draws the thin centre line separately.
		clockCanvas.drawLine (x0 + 1.0F, y0 + 1.0F, x1 + 1, y1 + 1, clockPaint);
		clockCanvas.drawLine (x0 - 1.0F, y0 - 1.0F, x1 - 1, y1 - 1, clockPaint);
		clockCanvas.drawLine (x0 + 1.0F, y0 - 1.0F, x1 + 1, y1 - 1, clockPaint);
		clockCanvas.drawLine (x0 - 1.0F, y0 + 1.0F, x1 - 1, y1 + 1, clockPaint);
		clockCanvas.drawLine (x0, y0 + 1.0F, x1, y1 + 1, clockPaint);
		clockCanvas.drawLine (x0, y0 - 1.0F, x1, y1 - 1, clockPaint);
		clockCanvas.drawLine (x0 + 1.0F, y0, x1 + 1, y1, clockPaint);
		clockCanvas.drawLine (x0 - 1.0F, y0, x1 - 1, y1, clockPaint);
	}
	
	public static void drawHands (Context context)
	{
		if (clockCanvas == null)
			return;

		Calendar cal = Calendar.getInstance ();

		int currHour = cal.get (Calendar.HOUR_OF_DAY);
		int currMinute = cal.get (Calendar.MINUTE);
		int currSecond = cal.get (Calendar.SECOND);

		double radX,  radY,  dirX,  dirY;
		int hourX, minuteX, secondX;
		int hourY, minuteY, secondY;
		
		// Degrees on the dial: 30 per hour plus half a degree per minute, using integer division.
		// HOUR_OF_DAY above 11 adds a whole turn, which cos and sin absorb.
		radX = (currHour * 30) + (currMinute / 2);
		// Degrees are converted to radians, and about a quarter turn is subtracted so that 0
		// points up. At 3:00, 90 degrees gives roughly 0 rad, so hourX = 65 + 30 = 95 and hourY =
		// 65.
		radY = (float) radX * 3.14F / 180.0F - 1.57F;
		
		radX = Math.cos (radY);
		dirX = hourHandLength;
		radX = (radX * dirX) + centerX;
		hourX = (int) (radX);
		
		radY = Math.sin (radY); 
		dirY = hourHandLength;
		radY = (radY * dirY) + centerY;
		hourY = (int) (radY);

		clockPaint.setAntiAlias (true);

		// Each hand is drawn three times: a shadow offset by one pixel, the thick coloured body,
		// then a thin line along the middle.
		clockPaint.setColor (shadowColor);
		drawThickLine (centerX + 1.0F, centerY + 1.0F, hourX + 1, hourY + 1);
		clockPaint.setColor (hourHandColor);
		drawThickLine (centerX, centerY, hourX, hourY);
		clockPaint.setColor (handLineColor);
		clockCanvas.drawLine (centerX, centerY, hourX, hourY, clockPaint);

		// 6 degrees per minute, expressed as pi/30 radians. At minute 15, radY is about 0 and the
		// hand points right to x = 65 + 40 = 105.
		radX = currMinute * 3.14F / 30.0F;
		radY = (float) radX - 1.57F;
		
		radX = Math.cos (radY);
		dirX = minuteHandLength;
		radX = (radX * dirX) + centerX;
		minuteX = (int) (radX);
		
		radY = Math.sin (radY);
		dirY = minuteHandLength;
		radY = (radY * dirY) + centerY;
		minuteY = (int) (radY);

		clockPaint.setColor (shadowColor);
		drawThickLine (centerX + 1.0F, centerY + 1.0F, minuteX + 1, minuteY + 1);
		clockPaint.setColor (minuteHandColor);
		drawThickLine (centerX, centerY, minuteX, minuteY);
		clockPaint.setColor (handLineColor);
		clockCanvas.drawLine (centerX, centerY, minuteX, minuteY, clockPaint);

		if (secondUpdate) {
			radX = currSecond * 3.14F / 30.0F;
			radY = (float) radX - 1.57F;
			
			radX = Math.cos (radY);
			dirX = secondHandLength;
			radX = (radX * dirX) + centerX;
			secondX = (int) (radX);

			radY = Math.sin (radY);
			dirY = secondHandLength;
			radY = (radY * dirY) + centerY;
			secondY = (int) (radY);
			  
			// The second hand is drawn thin: a one-pixel shadow offset, then the coloured line.
			clockPaint.setColor (shadowColor);
			clockCanvas.drawLine (centerX + 1.0F, centerY + 1.0F, secondX + 1,
					secondY + 1, clockPaint);
			clockPaint.setColor (secondHandColor);
			clockCanvas.drawLine (centerX, centerY, secondX, secondY, clockPaint);
		}
	}

	// Draw the princess
	public static void drawPrincess (Context context)
	{
		// Load the princess resource
		Resources res = context.getResources ();

		// Under an Arabic default locale, the static princessIndex is overwritten with 15. The
		// stored preference is left untouched until the next loadPreferences.
		if (Locale.getDefault ().getLanguage ().equals ("ar"))
			// Arabic locale: no princess is drawn
			princessIndex = 15;
		
		// The frame index cycles through the princess's frame count. With 4 frames, frame 3 wraps
		// to 0.
		if (princessIndex != 15) {
			// Load the next animation frame
			princessFrame = (princessFrame + 1) % princessFrameCounts[princessIndex];
		
			try {
				princessBitmap = BitmapFactory.decodeResource (res,
						princessImageIds[princessIndex][princessFrame]);
					
				if (princessBitmap != null && clockCanvas != null)
					clockCanvas.drawBitmap (princessBitmap, princessLeft, princessTop, null);
			}
		
			catch (Exception e) {
				// Drawing failures are ignored
			}
		}
	}

	public static boolean isUnlocked (Context context)
	{
		KeyguardManager kgMgr = (KeyguardManager) 
				context.getSystemService(Context.KEYGUARD_SERVICE);
				
		// inKeyguardRestrictedInputMode is true while the keyguard is shown, so the result is true
		// only when unlocked.
		return ! (kgMgr.inKeyguardRestrictedInputMode ());
	}
	
	/**
	 * A morning alarm takes priority over alert mode, and PClockLite is the fallback target.
	 */
	public static void updateWidget (Context context)
	{
		// For clicking the widget to open the application
		clickIntent = PClockService.morningAlarmActive ?
				new Intent (context,
						PClockActivityMorning.class) :
				PClockService.alertMode ?
						new Intent (context,
								PClockActivitySchedule.class) :
						new Intent (context,
								PClockLite.class);
		
		clickPendingIntent = PendingIntent.getActivity (context, 0,
				clickIntent, PendingIntent.FLAG_IMMUTABLE);

		AppWidgetManager mAppWidgetManager = AppWidgetManager
				.getInstance (context);

		RemoteViews mRemoteView = new RemoteViews (context.getPackageName (),
				R.layout.pclock_widget);

		mRemoteView.setOnClickPendingIntent (R.id.imageview, clickPendingIntent);

		// The bitmap size must match bitmapWidth and bitmapHeight set in initialize.
		clockBitmap = Bitmap.createBitmap (131, 
				131, Bitmap.Config.ARGB_8888);
		clockCanvas = new Canvas (clockBitmap);
		clockPaint = new Paint ();

		// The bitmap is attached before it is drawn into. Drawing still finishes before
		// updateAppWidget sends the views.
		mRemoteView.setImageViewBitmap (R.id.imageview, clockBitmap);
			
		clockActive = PClockService.isLauncherForeground (appContext);

		// Indexes advance before drawing, so a board or princess change shows on the same frame.
		advanceIndexes ();

		if (! firstRun)
			drawFrame (context);
		
		// All 2x1 widget instances receive the same views, because the update targets the provider
		// component rather than individual widget ids.
		mAppWidgetManager.updateAppWidget (new ComponentName (context,
				PClockWidget2x1.class), mRemoteView);
	}

	/**
	 * Static entry point for broadcasts. It skips repainting while locked or while the launcher is
	 * not in front.
	 */
	public static void refreshState()
	{
		clockActive = PClockService.isLauncherForeground (appContext);

		if (unlocked && clockActive)
			updateWidget (appContext);
	}
	
	// Change the board and the princess according to the change modes
	public static void advanceIndexes ()
	{
		Calendar c = Calendar.getInstance();

		int day = c.get (Calendar.DAY_OF_MONTH);
		int hour = c.get (Calendar.HOUR_OF_DAY);
		int minute = c.get (Calendar.MINUTE);
		Random rg;
		
		int second = c.get (Calendar.SECOND);
		
		// Modes 1, 3 and 5 step by the current minute, hour or day at the start of each minute,
		// hour or day. For example, board 5 at 10:07:00 becomes (5 + 7) % 19 = 12. Modes 2, 4 and
		// 6 jump randomly at the same moments.
		switch (boardChangeMode) {
		case 1:
			if (second == 0)
				boardIndex = (boardIndex + minute) % 19;

			break;  
			
		case 2:
			if (second == 0) {
				rg = new Random ();
				// Adding 1 to 18 before taking % 19 means the random pick never repeats the
				// current board.
				boardIndex = (boardIndex + 1 + rg.nextInt (18)) %
						19;
			}
			
			break;
			
		case 3:
			if (second == 0 && minute == 0)
				boardIndex = (boardIndex + hour) % 19;

			break;
			
		case 4:
			if (second == 0 && minute == 0) {
				rg = new Random ();
				boardIndex = (boardIndex + 1 + rg.nextInt (18)) %
						19;
			}
			
			break;
			
		case 5:
			if (second == 0 && hour == 0 && minute == 0)
				boardIndex = (boardIndex + day) % 19;

			break;

		case 6:
			if (second == 0 && hour == 0 && minute == 0) {
				rg = new Random ();
				boardIndex = (boardIndex + 1 + rg.nextInt (18)) %
						19;
			}
			
			break;
		}
		
		switch (princessChangeMode) {
		case 1:
			if (second == 0)
				princessIndex = (princessIndex + minute) % 16;

			break;
			
		case 2:
			if (second == 0) {
				rg = new Random ();
				// As with boards, adding 1 to 15 modulo 16 always yields a different princess.
				princessIndex = (princessIndex + 1 + 
						rg.nextInt (15)) %
								16;
			}
			
			break;
			
		case 3:
			if (minute == 0 && second == 0)
				princessIndex = (princessIndex + hour) % 16;

			break; 

		case 4:
			if (minute == 0 && second == 0) {
				rg = new Random ();
				princessIndex = (princessIndex + 1 + 
						rg.nextInt (15)) %
								16;
			}
			
			break;
			
		case 5:
			if (hour == 0 && minute == 0 && second == 0)
				princessIndex = (princessIndex + day) % 16;

			break; 

		case 6:
			if (hour == 0 && minute == 0 && second == 0) {
				rg = new Random ();
				princessIndex = (princessIndex + 1 + 
						rg.nextInt (15)) %
								16;
			}
			
			break;
		}
	}


	/**
	 * Guarded by the static firstRun flag, so it runs at most once per process even when onCreate
	 * runs again.
	 */
	public void initialize (Context context)
	{
		if (! firstRun)
			return;

		firstRun = false;

		bitmapWidth = 131;
		bitmapHeight = 131;

		princessWidth = 40;
		princessHeight = 61;

		// With a 131 pixel clock and a 40 by 61 princess this gives princessLeft = 45 and princessTop = 35, which
		// centres the princess; the centre is at 65, 65.
		princessLeft = (bitmapWidth - princessWidth) / 2;
		princessTop = (bitmapHeight - princessHeight) / 2;

		// Integer division puts the centre at 65, 65.
		centerX = bitmapWidth / 2;
		centerY = bitmapHeight / 2;
		// Hand lengths in pixels. They stay inside the 65 pixel radius, so the second hand at 45
		// leaves a margin around it.
		hourHandLength = 30.0F;
		minuteHandLength = 40.0F;
		secondHandLength = 45.0F;

		// Initialize sound stuff
		soundPool = new SoundPool (5, AudioManager.STREAM_MUSIC, 0);

		if (soundPool != null) {
			tickSoundId = soundPool.load (context,
					R.raw.c_second, 3);
		}

		princessFrame = 0;

		// Preferences are loaded here as well, since the change listener reloads only on the first
		// change.
		loadPreferences (context);

		clockActive = PClockService.isLauncherForeground (appContext);
	}
	
	/**
	 * Started-only service: binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
