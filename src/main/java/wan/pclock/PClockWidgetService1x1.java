/*
 * Runs an Android service that keeps a 131×131 analog clock image for the 1x1 home-screen widget,
 * painting a board background, an animated princess sprite and shadowed hands. Drawing state such
 * as clockCanvas, clockPaint, the centre and the image id tables is inherited from ClockResources
 * and shared by the static helpers, so only one frame is drawn at a time. onCreate registers a
 * preference listener and a screen receiver, runs initialize and starts a ClockThread, and
 * onStartCommand goes foreground on Android O and later. Each updateWidget call picks the click
 * target, builds a fresh bitmap, advances the board and princess indices, draws a frame once
 * initialization has run, and pushes the views to the widget. Screen broadcasts pause or resume
 * the thread.
 */
package wan.pclock;

import android.app.KeyguardManager;
import android.app.Notification;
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

// -- 1x1 size

public class PClockWidgetService1x1 extends ClockResources implements SharedPreferences.OnSharedPreferenceChangeListener {

    // -- Call states
    static boolean initPending = true;
    /**
     * Set from the keyguard state on start and on screen-on, and set to true on user-present;
     * redraws happen only while both this and clockActive are true.
     */
    static boolean screenUnlocked = true;
    public static boolean clockActive = true;
    /**
     * onSharedPreferenceChanged reloads settings only while this is true, and it clears the flag
     * on the first change it handles.
     */
    static boolean prefsPending = true;
    static boolean initialized = false;
    // -- Board and princess index
    static int boardIndex, boardChangeMode, princessIndex, princessChangeMode;
    /**
     * showSeconds adds the second hand to each frame, and secondSound plays the tick at the start
     * of each frame.
     */
    static boolean showSeconds, secondSound;
    public static SharedPreferences prefs;
    /**
     * Created in initialize, so playSound needs initialize to have run first.
     */
    public static SoundPool soundPool;
    public static int tickSoundId;
    public static int widgetCount;
    // -- For widget usage
    public static PendingIntent clickPendingIntent = null;
    public static Intent clickIntent = null;
    /**
     * Static so that onStartCommand and the receiver reach the same thread; onDestroy sets it to
     * null, and onStartCommand then builds a new one.
     */
    private static ClockThread clockThread = null;
    /**
     * A non-null value means the receiver is registered, which stops registerScreenReceiver from
     * registering it a second time.
     */
    ScreenReceiver mScreenReceiver = null;
    /**
     * Set to the service in onCreate; the static refreshState and updateWidget pass it to
     * PClockService.isLauncherForeground, so they need onCreate to have run.
     */
    static Context appContext;

    // -- Advance board and princess indices by their changing modes
    public static void advanceCounters() {

        // -- Get system time
        Calendar rightNow = Calendar.getInstance();
        // Board and princess indices move only when a call falls in second 0 (and in minute 0 and
        // hour 0 for the hourly and daily modes), so a second with no call skips that change.
        // Board stays in 0..18 and princess in 0..15.
        int day = rightNow.get(Calendar.DAY_OF_MONTH);
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int min = rightNow.get(Calendar.MINUTE);
        int sec = rightNow.get(Calendar.SECOND);

        switch (boardChangeMode) {
        // -- Changing mode: Never
        default:
        // Mode 0 and any unknown mode value leave the index unchanged.
        case 0:
            break;

        // -- Change per minute
        case 1:
            // Adds the current minute rather than 1: index 5 at 10:07:00 becomes (5 + 7) % 19 =
            // 12, and at minute 0 the index stays where it is.
            if (sec == 0)
                boardIndex = (boardIndex + min) % 19;
            break;

        // -- Change randomly per minute
        case 2:
            if (sec == 0) {
                Random random = new Random();
                // A step of 1..18 taken modulo 19 never lands on the current board: index 18 with
                // a draw of 0 gives (18 + 1) % 19 = 0.
                boardIndex = (boardIndex + 1 + random.nextInt(18)) % 19;
            }
            break;

        // -- Change per hour
        case 3:
            // Adds the hour of day, so at 00:00:00 the hour is 0 and the board does not move.
            if (sec == 0 && min == 0)
                boardIndex = (boardIndex + hour) % 19;
            break;

        // -- Change randomly per hour
        case 4:
            if (sec == 0 && min == 0) {
                Random random = new Random();
                boardIndex = (boardIndex + 1 + random.nextInt(18)) % 19;
            }
            break;

        // -- Change per day
        case 5:
            // Adds the day of month: index 3 on day 20 gives 23 % 19 = 4.
            if (sec == 0 && min == 0 && hour == 0)
                boardIndex = (boardIndex + day) % 19;
            break;

        // -- Change randomly per day
        case 6:
            if (sec == 0 && min == 0 && hour == 0) {
                Random random = new Random();
                boardIndex = (boardIndex + 1 + random.nextInt(18)) % 19;
            }
            break;
        }

        switch (princessChangeMode) {
        // -- Changing mode: Never
        default:
        case 0:
            break;

        // -- Change per minute
        case 1:
            // Princess index 10 at minute 9 gives (10 + 9) % 16 = 3.
            if (sec == 0)
                princessIndex = (princessIndex + min) % 16;
            break;

        // -- Change randomly per minute
        case 2:
            if (sec == 0) {
                Random random = new Random();
                // A step of 1..15 taken modulo 16 always picks a different princess.
                princessIndex = (princessIndex + 1 + random.nextInt(15)) % 16;
            }
            break;

        // -- Change per hour
        case 3:
            if (min == 0 && sec == 0)
                princessIndex = (princessIndex + hour) % 16;
            break;

        // -- Change randomly per hour
        case 4:
            if (min == 0 && sec == 0) {
                Random random = new Random();
                princessIndex = (princessIndex + 1 + random.nextInt(15)) % 16;
            }
            break;

        // -- Change per day
        case 5:
            if (hour == 0 && min == 0 && sec == 0)
                princessIndex = (princessIndex + day) % 16;
            break;

        // -- Change randomly per day
        case 6:
            if (hour == 0 && min == 0 && sec == 0) {
                Random random = new Random();
                princessIndex = (princessIndex + 1 + random.nextInt(15)) % 16;
            }
            break;
        }
    }

    // -- Draw a thick line
    public static void drawThickLine(float x1, float y1, int x2, int y2) {
        // Eight copies offset by one pixel around the line give a band about three pixels wide. It
        // uses the shared clockCanvas and clockPaint as they are, so the caller must set the colour and make
        // sure clockCanvas is not null.
        clockCanvas.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1, clockPaint);
        clockCanvas.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1, clockPaint);
        clockCanvas.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1, clockPaint);
        clockCanvas.drawLine(x1 - 1, y1 + 1, x2 - 1, y2 + 1, clockPaint);
        clockCanvas.drawLine(x1, y1 + 1, x2, y2 + 1, clockPaint);
        clockCanvas.drawLine(x1, y1 - 1, x2, y2 - 1, clockPaint);
        clockCanvas.drawLine(x1 + 1, y1, x2 + 1, y2, clockPaint);
        clockCanvas.drawLine(x1 - 1, y1, x2 - 1, y2, clockPaint);
    }

    /**
     * Plays at full left and right volume with priority 0, no loop and normal rate.
     */
    public static void playSound(int sound) {
        soundPool.play(sound, 1, 1, 0, 0, 1);
    }

    // -- Refresh active flag and redraw
    public static void refreshState() {

        // -- Get active flag
        clockActive = PClockService.isLauncherForeground(appContext);

        // Re-reads whether the launcher is in front before redrawing; the time-change and screen
        // receivers call this.
        if (screenUnlocked && clockActive) {
            updateWidget(appContext);
        }
    }

    // -- Draw background
    public static void drawBackground(Context context) {

        // Decodes the board image for boardIndex on every call and paints it at the origin. Any
        // exception, such as a decode failure or an index outside boardImageIds, is caught, and
        // the background stays as the new bitmap left it.
        Resources res = context.getResources();

        try {
            Bitmap bg = BitmapFactory.decodeResource(res, boardImageIds[boardIndex]);

            if (bg != null) {
                if (clockCanvas != null) {
                    clockCanvas.drawBitmap(bg, 0, 0, null);
                }
            }
        }
        catch (Exception e) {
        }
    }

    // -- Update hands and sound
    public static void drawFrame(Context context) {

        // Order sets the layering: background first, the princess over it, then the hands on top.
        if (secondSound) {
            playSound(tickSoundId);
        }
        drawBackground(context);
        drawPrincess(context);
        drawHands(context);
    }

    // -- Draw all the hands
    public static void drawHands(Context context) {

        // Angles are in radians, with 3.14 and 1.57 standing in for pi and pi/2. Subtracting 1.57
        // turns angle 0 from pointing right to pointing at 12, and because canvas y grows downward
        // the hands turn clockwise.
        double newX, newY, theta;

        if (clockCanvas == null) {
            return;
        }

        // -- Get time
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int min = rightNow.get(Calendar.MINUTE);
        int sec = rightNow.get(Calendar.SECOND);

        // -- Update hour hand
        theta = (hour * 30 + min / 2) * 3.14f / 180.0f - 1.57f;
        // At 15:30, 15 * 30 + 30 / 2 = 465 degrees, the same as 105. Theta ≈ 0.26 rad gives cos *
        // 30 ≈ 29 and sin * 30 ≈ 7.8, so the tip lands at about (93, 72) from centre (65, 65). min
        // / 2 is integer division, so the hand steps one degree every two minutes.
        newX = Math.cos(theta) * hourHandLength;
        newX = newX + centerX;
        newY = Math.sin(theta) * hourHandLength;
        newY = newY + centerY;

        // -- For shadow
        clockPaint.setAntiAlias(true);
        // The shadow sits one pixel down and right and is drawn first, so the hand covers most of
        // it.
        clockPaint.setColor(shadowColor);
        drawThickLine(centerX + 1, centerY + 1, (int) newX + 1, (int) newY + 1);

        // -- For hour hands
        clockPaint.setColor(hourHandColor);
        drawThickLine(centerX, centerY, (int) newX, (int) newY);
        // A thin line in handLineColor runs down the middle of each thick hand.
        clockPaint.setColor(handLineColor);
        clockCanvas.drawLine(centerX, centerY, (int) newX, (int) newY, clockPaint);

        // -- Update minute hand
        theta = min * 3.14f / 30.0f - 1.57f;
        // Six degrees per minute: minute 15 gives 15 * 3.14 / 30 - 1.57 ≈ 0, pointing right at 3.
        newX = Math.cos(theta) * minuteHandLength;
        newX = newX + centerX;
        newY = Math.sin(theta) * minuteHandLength;
        newY = newY + centerY;

        clockPaint.setColor(shadowColor);
        drawThickLine(centerX + 1, centerY + 1, (int) newX + 1, (int) newY + 1);

        clockPaint.setColor(minuteHandColor);
        drawThickLine(centerX, centerY, (int) newX, (int) newY);
        clockPaint.setColor(handLineColor);
        clockCanvas.drawLine(centerX, centerY, (int) newX, (int) newY, clockPaint);

        // The second hand and its shadow are single lines, without the thickening used for the
        // other hands.
        if (showSeconds) {
            // -- Update second hand
            theta = sec * 3.14f / 30.0f - 1.57f;
            newX = Math.cos(theta) * secondHandLength;
            newX = newX + centerX;
            newY = Math.sin(theta) * secondHandLength;
            newY = newY + centerY;

            // -- Shadow, then the hand
            clockPaint.setColor(shadowColor);
            clockCanvas.drawLine(centerX + 1, centerY + 1, (int) newX + 1, (int) newY + 1, clockPaint);
            clockPaint.setColor(secondHandColor);
            clockCanvas.drawLine(centerX, centerY, (int) newX, (int) newY, clockPaint);
        }
    }

    // -- Draw princess
    public static void drawPrincess(Context context) {
        // When the default locale language is Arabic, princessIndex is forced to 15, and index 15
        // draws no princess. Each other call shows the next sprite frame, so the princess animates
        // once per redraw.
        Resources res = context.getResources();
        if (Locale.getDefault().getLanguage().equals("ar")) {
            princessIndex = 15;
        }

        if (princessIndex != 15) {
            // The modulo keeps the frame within the current sprite's frame count, even right after
            // princessIndex switches to a sprite with fewer frames: with 4 frames, frame 3 wraps
            // to 0.
            princessFrame = (princessFrame + 1) % princessFrameCounts[princessIndex];
            try {
                princessBitmap = BitmapFactory.decodeResource(res, princessImageIds[princessIndex][princessFrame]);
                if (princessBitmap != null) {
                    if (clockCanvas != null) {
                        clockCanvas.drawBitmap(princessBitmap, princessLeft, princessTop, null);
                    }
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * True when the keyguard is not restricting input, meaning no lock screen is showing.
     */
    public static boolean isUnlocked(Context parent) {
        KeyguardManager keyguardManager = (KeyguardManager) parent.getSystemService(Context.KEYGUARD_SERVICE);
        return !keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * List settings are stored as strings and parsed with Integer.parseInt, which throws
     * NumberFormatException on text that is not a number. Indices at or above 19 for the board or
     * 16 for the princess fall back to the defaults from string resources.
     */
    public static void loadPreferences(Context parent) {
        // -- Extract board index setting from resource
        prefs = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());

        String defValue = parent.getString(R.string.str_config_board_dialog_default_value);
        String v = prefs.getString("config_board", defValue);
        boardIndex = Integer.parseInt(v);

        if (boardIndex >= 19) {
            v = defValue;
            boardIndex = Integer.parseInt(v);
        }

        // -- Extract board changing mode setting from resource
        // -- 0: Never, 1: Per minute, 2: Randomly per minute
        // -- 3: Per hour, 4: Randomly per hour, 5: Per day, 6: Randomly per day
        v = prefs.getString("config_board_change", "1");
        // An unset mode defaults to "1", the per-minute change.
        boardChangeMode = Integer.parseInt(v);

        // -- Extract princess index setting from resource
        defValue = parent.getString(R.string.str_config_princess_dialog_default_value);
        v = prefs.getString("config_princess", defValue);
        princessIndex = Integer.parseInt(v);

        if (princessIndex >= 16) {
            v = defValue;
            princessIndex = Integer.parseInt(v);
        }

        // -- Extract princess changing mode setting from resource
        // -- 0: Never, 1: Per minute, 2: Randomly per minute
        // -- 3: Per hour, 4: Randomly per hour, 5: Per day, 6: Randomly per day
        v = prefs.getString("config_princess_change", "1");
        princessChangeMode = Integer.parseInt(v);

        // -- Extract second update setting from resource
        showSeconds = prefs.getBoolean("config_second_update", true);
        // -- Extract second sound setting from resource
        secondSound = prefs.getBoolean("config_second_sound", false);
    }

    /**
     * Rebuilds everything on each call: a new bitmap, canvas and paint replace the shared ones.
     * The click target takes the morning-alarm screen first, then the schedule screen in alert
     * mode, and otherwise the main activity.
     */
    public static void updateWidget(Context context) {
        // -- Pick the activity opened on click
        if (PClockService.morningAlarmActive) {
            clickIntent = new Intent(context, PClockActivityMorning.class);
        }
        else if (PClockService.alertMode) {
            clickIntent = new Intent(context, PClockActivitySchedule.class);
        }
        else {
            clickIntent = new Intent(context, PClockLite.class);
        }
        // Request code 0 with FLAG_IMMUTABLE, so the click intent cannot be modified by whoever
        // receives it.
        clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pclock_widget);
        views.setOnClickPendingIntent(R.id.imageview, clickPendingIntent);

        // -- Draw bitmap
        clockBitmap = Bitmap.createBitmap(131, 131, Bitmap.Config.ARGB_8888);

        clockCanvas = new Canvas(clockBitmap);
        clockPaint = new Paint();

        views.setImageViewBitmap(R.id.imageview, clockBitmap);
        // -- Get active flag
        clockActive = PClockService.isLauncherForeground(appContext);
        // Counters advance before drawing, so a change made at second 0 shows up in this same
        // frame.
        advanceCounters();
        // -- Draw the frame once initialized
        if (!initPending) {
            // Until initialize has cleared initPending, the widget gets the blank new bitmap.
            drawFrame(context);
        }

        // Updating by component applies these views to every placed instance of PClockWidget1x1.
        appWidgetManager.updateAppWidget(new ComponentName(context, PClockWidget1x1.class), views);
    }

    // -- Initialize 1x1
    public void initialize(Context context) {

        // initPending is static, so this runs once per process and later calls return right away.
        if (!initPending) {
            return;
        }

        // -- Stop initialization
        initPending = false;

        // -- init bitmap size
        bitmapWidth = 131;
        bitmapHeight = 131;
        // -- init princess size
        princessWidth = 40;
        princessHeight = 61;
        // -- Set gap
        princessLeft = (bitmapWidth - princessWidth) / 2;
        // The princess is centred: left = (131 - 40) / 2 = 45 and top = (131 - 61) / 2 = 35.
        princessTop = (bitmapHeight - princessHeight) / 2;

        // -- Set X,Y center
        centerX = bitmapWidth / 2;
        // Integer division puts the centre at (65, 65), and the longest hand, at 45, stays inside
        // the bitmap.
        centerY = bitmapHeight / 2;

        // -- Init hand lengths
        hourHandLength = 30.0f; // Hour hand length
        minuteHandLength = 40.0f; // Minute hand length
        secondHandLength = 45.0f; // Second hand length

        // Allows up to five streams on the music stream; the tick sample is loaded once here and
        // played by id.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        if (soundPool != null) {
            tickSoundId = soundPool.load(context, R.raw.c_second, 3);
        }

        // -- Initialize animation frame indices
        princessFrame = 0;

        // -- Load default settings
        loadPreferences(context);
        // Depends on appContext, which onCreate sets before it calls initialize.
        clockActive = PClockService.isLauncherForeground(appContext);
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so this one is
     * registered from code rather than from the manifest.
     */
    void registerScreenReceiver(Context context) {

        if (mScreenReceiver == null) {

            // -- Register screen on/off/unlock intent receiver
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenReceiver = new ScreenReceiver();
            registerReceiver(mScreenReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must come before initialize and before any static redraw, since both read appContext.
        appContext = PClockWidgetService1x1.this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        registerScreenReceiver(this);
        initialize(this);
        // The thread starts only after initialize has set the geometry and loaded the preferences.
        clockThread = new ClockThread(new ClockTask());

        if (clockThread != null) {
            clockThread.start();
        }
    }

    @Override
    public void onDestroy() {

        // The listener, the receiver and the clock thread are released; onCreate registers them again.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        // Clearing the static reference makes the next onStartCommand build a fresh thread instead
        // of resuming the one that was stopped.
        if (clockThread != null) {
            clockThread.quit();
            clockThread = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Reloads every setting whatever key changed, then redraws only when the screen is
        // unlocked and the launcher is in front.
        if (prefsPending) {

            // -- OK, update the performed flag
            prefsPending = false;

            // -- Preform the preferences
            loadPreferences(this);

            if (screenUnlocked && clockActive) {
                updateWidget(this);
            }
        }
    }

    /**
     * On Android O and later the service shows a notification through the channel named in
     * PClockApplication and goes foreground, with 13 as the notification id. The keyguard state is
     * then re-read and the frame is drawn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // -- Set notification to foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, PClockApplication.notificationChannelId);
            builder.setContentTitle(getString(R.string.str_app_name));
            builder.setContentText(getString(R.string.str_widget_working));
            builder.setSmallIcon(R.drawable.noti);

            final Notification notification = builder.build();
            startForeground(13, notification);
        }

        super.onStartCommand(intent, flags, startId);
        screenUnlocked = isUnlocked(this);
        // -- Get active flag
        clockActive = PClockService.isLauncherForeground(appContext);

        if (screenUnlocked && clockActive) {
            updateWidget(this);
        }

        // A null thread means onDestroy has stopped it, so a new one is built; otherwise the
        // existing thread is simply resumed.
        if (clockThread == null) {
            clockThread = new ClockThread(new ClockTask());
            clockThread.start();
        }
        else {

            // -- Update every hand
            clockThread.setPaused(false);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // passed then may be null, and here it only goes to super.
        return START_STICKY;
    }

    /**
     * Unlock and screen-on resume the clock thread, screen-off pauses it, and time or timezone
     * changes redraw at once.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // -- Phone is being unlocked
                screenUnlocked = true;
                refreshState();
                // refreshState runs before this check, so a redraw happens even when no thread
                // exists.
                if (clockThread == null) {
                    return;
                }

                // -- Update every hand
                clockThread.setPaused(false);
            }
            else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // -- First need to check if the phone is locked
                screenUnlocked = isUnlocked(context);
                // If the screen turns on while the lock screen is still up, nothing is drawn and
                // the thread stays paused until user-present arrives.
                if (!screenUnlocked) {
                    return;
                }

                refreshState();
                if (clockThread == null) {
                    return;
                }

                // -- Update every hand
                clockThread.setPaused(false);
            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Only pauses the thread and leaves screenUnlocked unchanged; the next screen-on
                // event re-checks the keyguard.
                if (clockThread != null) {
                    clockThread.setPaused(true);
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // Redraws right away with the new time and leaves the thread's paused state
                // unchanged.
                refreshState();
            }
        }
    }
}
