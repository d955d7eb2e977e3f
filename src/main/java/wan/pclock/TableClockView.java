/*
 * Draws a full-screen digital table clock (time, optional AM/PM, date, battery and charging icon)
 * onto a SurfaceView from a background thread that redraws once per frameDelay. Everything is
 * drawn in a fixed logical space of 240x400 in portrait or 400x240 in landscape, and the canvas is
 * scaled to the real surface size. surfaceChanged sets that scale, clears the cached text
 * positions and starts the thread; drawTime and drawDate then measure the text once to fit it and
 * cache the results until the next reset. Touches show a settings icon and a brightness bar for
 * four seconds, vertical drags change window brightness, and the icon's visibility is reported to
 * the owner through the Handler.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class TableClockView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;
	Context context;
	Canvas canvas;
	Paint paint, datePaint;
	Thread drawThread;
	/**
	 * Milliseconds the draw thread sleeps between frames.
	 */
	public int frameDelay = 1000;
	/**
	 * Static, so each new view overwrites the bitmaps shared by all instances.
	 */
	public static Bitmap ledBitmap;
	public static Bitmap settingIcon;
	public static Bitmap chargingIcon;
	
	// longer screen side divided by the shorter one
	float screenRatio;
	/**
	 * Ratio of real surface pixels to logical pixels, set in surfaceChanged and applied to the
	 * canvas in drawFrame and to touch coordinates in onTouchEvent.
	 */
	float scaleX = 1f;
	float scaleY = 1f;
	/**
	 * Logical drawing size; all positions below are in these units, not in screen pixels.
	 */
	int logicalWidth = 240;
	int logicalHeight = 400;
	int surfaceWidth  = 240;
	int surfaceHeight = 400;
	float tileScale = 1f;
	
	/**
	 * Last step applied by shiftPosition, always moveDirX or moveDirY times moveStep.
	 */
	int moveDeltaX = 0;
	int moveDeltaY = 0;
	
	/**
	 * Current displacement of the clock from its centred layout, added to every text and icon
	 * position that moves with the clock.
	 */
	int offsetX = 0;
	int offsetY = 0;
	
	/**
	 * Logical pixels moved per step on each axis.
	 */
	int moveStep = 2;
	
	private boolean isPortrait;
	
	Handler handler;
	
	// configuration
	boolean is12Hour;
	boolean showSeconds;
	boolean showAmPm;
	boolean shouldMove;
	/**
	 * Seconds between moves; a move happens when the seconds since midnight are a multiple of
	 * this.
	 */
	int moveInterval = 6;
	/**
	 * Tile scale for the LED overlay; 0 disables the overlay in drawContent.
	 */
	int tileSize;
	int textColor;
	int backgroundColor;
	
	// internal names -> 0:lightfont 1:boldfont 2:numberfont 3:DEFAULT 4:DEFAULT_BOLD 5:SERIF 6:MONOSPACE
	int fontIndex;
	
	// XY Positions and sizes
	int dateX;
	int timeX;
	int timeY;
	int timeStartY; // for calculating AM/PM text position
	int startBrightness;
	private float lastTouchY, currentTouchY;
	
	// sizes
	private int unit;
	private int dateTextSize;
	private int timeTextSize;
	private int batteryTextSize;
	private int ampmTextSize;
	
	int spareB;
	/**
	 * Horizontal text scale found by getTimeX, used by getDateX as its starting scale.
	 */
	float timeScaleX;
	float dateScaleX;
	boolean showDate;
	boolean showBattery;
	boolean showLunar;
	
	// movement
	int movementInterval;
	
	// pref
	SharedPreferences prefs;

	// random
	Random random;
	
	// base sizes
	int baseUnit = 5;
	/**
	 * Portrait sizes are 15, 50, 15 and 20 logical pixels; setOrientationValues multiplies them by
	 * screenRatio in landscape.
	 */
	int baseDateSize = baseUnit*3;
	int baseTimeSize = baseUnit*10;
	int baseBatterySize = baseUnit*3;
	int baseAmPmSize = baseUnit*4;
	
	
	// Typeface
	Typeface numberFont;
	Typeface boldFont;
	Typeface lightFont;
	
	// touch events
	boolean showSettingsIcon = false;
	boolean showBrightnessBar = false;
	
	// message to parent
	boolean messageSent = true;
	
	/**
	 * Shared by the three text-measuring methods, each of which overwrites it.
	 */
	private final Rect textBounds = new Rect();
	
	// TableClockView constructor
	public TableClockView(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
		random = new Random();
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		// Created but not started here; startThread starts it once the surface has a size.
		drawThread = new Thread(this);
		
		// get screen information
		WindowManager wm = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Example: a 1080x1920 display gives 1920/1080 = 1.78.
		int longSide = screenWidth > screenHeight ? screenWidth : screenHeight;
		int shortSide = screenWidth < screenHeight ? screenWidth : screenHeight;
		screenRatio = (float) longSide / (float) shortSide;
		
		// initial
		paint = new Paint();
	    paint.setAntiAlias(true);
	    datePaint = new Paint();
	    datePaint.setAntiAlias(true);
		
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // Lets the system reclaim the decoded pixel data under memory pressure on platforms that
	    // honour this flag.
	    options.inPurgeable = true;
		ledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.tableclock_led, options);
		settingIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_setting, options);
		chargingIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.tableclock_charging, options);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		// Orientation is read only here; surfaceChanged reuses the stored isPortrait value.
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// portrait mode : 240 400
			setOrientationValues(true);
		}
		else {
			// landscape mode: 400 240
			setOrientationValues(false);
		}
		
		numberFont = Typeface.createFromAsset(this.context.getAssets(), "SpeakingAlarmClockNumberFont.ttf");
		boldFont = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Bold.ttf");
		lightFont = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Light.ttf");
	}
	
	// adjust brightness up or down by deltaY/700. 1.0 is maximum
	public void adjustBrightness(float deltaY) {
		Activity a = (Activity) getContext();
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		float brightness = lp.screenBrightness;
		// A downward drag (positive deltaY) dims the screen, and 700 pixels of drag span the whole
		// range. Example: brightness 0.5 and a 35 pixel drag down give 0.45, clamped to 0..1.
		float updatedBrightness = brightness - (deltaY/700f);
		if (updatedBrightness > 1.0f)
			updatedBrightness = 1.0f;
		if (updatedBrightness < 0.0f)
			updatedBrightness = 0.0f;
		lp.screenBrightness = updatedBrightness;
		a.getWindow().setAttributes(lp);
	}
	
	// check and randomly move clock by once per moving interval
	int lastMoveTime;
	int moveDirX;
	int moveDirY;
	/**
	 * Moves the clock one diagonal step every moveInterval seconds and reflects it back from the
	 * edges of an allowed box, so a static image does not stay in one place.
	 */
	public void shiftPosition() {
		Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // convert time to seconds from start of day
        int now = hour*3600 + minute*60 + second;
        // Frames come about once a second, so lastMoveTime stops a second move if two frames fall
        // in the same matching second.
        if ( now % moveInterval == 0 && lastMoveTime != now) {
			// get another direction
        	int tryDirX = moveDirX;
        	int tryDirY = moveDirY;
			// Draws -1, 0 or 1 per axis until both are non-zero and the pair differs from the last
			// direction, so each move is diagonal and changes direction. On the first call both
			// are 0, so the loop always runs.
			while ((tryDirX == 0 || tryDirY == 0) || (tryDirX == moveDirX && tryDirY == moveDirY)) {
				tryDirX = (int)(Math.random()*3d)-1;
				tryDirY = (int)(Math.random()*3d)-1;
			}
			moveDirX = tryDirX;
			moveDirY = tryDirY;
			moveDeltaX = moveDirX*moveStep;
			moveDeltaY = moveDirY*moveStep;
			lastMoveTime = now;
			offsetX += moveDeltaX;
			offsetY += moveDeltaY;
			int deltaX = 0;
			int deltaY = 0;
			// bounce back from the limits of the allowed area
			if (isPortrait) {
				// Portrait box is ±2 units horizontally and ±10 vertically. An overshoot is
				// clamped and then subtracted again, reflecting it: with unit 5, offsetX 9 plus 2
				// gives 11, deltaX 1, so offsetX ends at 9.
				if (offsetX > 2*unit) {
					deltaX = offsetX - 2*unit;
					offsetX = 2*unit;
				}
				if (offsetX < -2*unit) {
					deltaX = offsetX + 2*unit;
					offsetX = -2*unit;
				}
				if (offsetY > 10*unit) {
					deltaY = offsetY - 10*unit;
					offsetY = 10*unit;
				}
				if (offsetY < -10*unit) {
					deltaY = offsetY + 10*unit;
					offsetY = -10*unit;
				}
				offsetX -= deltaX;
				offsetY -= deltaY;
				// The second clamp keeps the result in range when the overshoot is larger than the
				// box allows.
				if (offsetX > 2*unit)
					offsetX = 2*unit;
				if (offsetX < -2*unit)
					offsetX = -2*unit;
				if (offsetY > 10*unit)
					offsetY = 10*unit;
				if (offsetY < -10*unit)
					offsetY = -10*unit;
			}
			else {
				// Landscape box is ±3 units horizontally, and 3 units down to 2 units up
				// vertically, handled the same way as portrait.
				if (offsetX > 3*unit) {
					deltaX = offsetX - 3*unit;
					offsetX = 3*unit;
				}
				if (offsetX < -3*unit) {
					deltaX = offsetX + 3*unit;
					offsetX = -3*unit;
				}
				if (offsetY > 3*unit) {
					deltaY = offsetY - 3*unit;
					offsetY = 3*unit;
				}
				if (offsetY < -2*unit) {
					deltaY = offsetY + 2*unit;
					offsetY = -2*unit;
				}
				offsetX -= deltaX;
				offsetY -= deltaY;
				if (offsetX > 3*unit)
					offsetX = 3*unit;
				if (offsetX < -3*unit)
					offsetX = -3*unit;
				if (offsetY > 3*unit)
					offsetY = 3*unit;
				if (offsetY < -2*unit)
					offsetY = -2*unit;
			}
		}
	}
	
	public void drawAmPm() {
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(ampmTextSize);
		paint.setColor(textColor);
		// Left-aligned with the time and one unit above the top of the time text.
		canvas.drawText(getAmPm(), offsetX + timeX, offsetY + timeStartY - unit, paint);
	}
	
	public void drawBackground() {
		paint.setColor(backgroundColor);
		// Because the canvas is already scaled, the logical rectangle covers the whole surface.
		canvas.drawRect(0, 0, logicalWidth, logicalHeight, paint);
	}
	
	public void drawBattery() {
		paint.setTextAlign(Align.RIGHT);
		paint.setTextSize(batteryTextSize);
		paint.setColor(textColor);
    	// Right-aligned six units from the right edge and six units below the time baseline; it
    	// uses the shared paint, so it also inherits the text scale set by getTimeX.
    	canvas.drawText(getBattery(), offsetX + logicalWidth - 6*unit, offsetY + timeY + 6*unit, paint);
	}
	
	// Date
	public void drawDate() {
		datePaint.setTextAlign(Align.CENTER);
		datePaint.setTextSize(dateTextSize);
		datePaint.setColor(textColor);
		// A reset dateX makes getDateX refit the date, which sets datePaint's text scale; the
		// value stored in dateX itself is not used for drawing.
		if (dateX == -1) {
			dateX = getDateX();
		}
		// Centred horizontally and placed six units above the top of the time text.
		canvas.drawText(getDate(), offsetX + (logicalWidth/2), offsetY + timeStartY - 6*unit, datePaint);
	}
	
	// draw tiles on top of content
	public void drawTiles()
	{
		// These are the canvas's pixel dimensions, not logical units, because the scale applied in
		// drawFrame does not change them.
		int canWidth = canvas.getWidth();
		int canHeight = canvas.getHeight();
		int bmWidth = ledBitmap.getWidth();
		int bmHeight = ledBitmap.getHeight();
		Rect r1 = new Rect(0, 0, bmWidth, bmHeight);
		
		int w = canWidth < canHeight ? canWidth : canHeight;
		tileScale = (float)tileSize;
		// Example: a 720 pixel short side and tileSize 1 give 720/64 = 11, rounded down to 10, so
		// 72 columns on a 720 wide canvas.
		int tileWidth = (int)((float)w*tileScale/64f);
		int tileHeight = (int)((float)w*tileScale/64f);
		// round down to a multiple of ten
		if ( tileWidth > 10 ) {
			tileWidth = (tileWidth/10)*10;
		}
		if ( tileHeight > 10 ) {
			tileHeight = (tileHeight/10)*10;
		}
		int numberOfColumns = canWidth/tileWidth;
		int numberOfRows = canHeight/tileHeight;
		// expands visible area on small window size / or scale
		if (scaleX < 1) {
			// The scaled canvas shrinks each drawn tile, so the tile counts are stretched to still
			// cover the screen; a scale of 0.5 multiplies them by 1.6.
			double extra = 2.1-scaleX;
			numberOfColumns = (int)(numberOfColumns*extra);
		}
		if (scaleY < 1) {
			double extra = 2.1-scaleY;
			numberOfRows = (int)(numberOfRows*extra);
		}
		// One extra row and column cover the remainder left by the integer divisions.
		for (int y=0; y<(numberOfRows+1); y++) {
			for (int x=0; x<(numberOfColumns+1); x++) {
				int startX = x*tileWidth;
				int startY = y*tileHeight;
				int endX = startX+tileWidth;
				int endY = startY+tileHeight;
				Rect r2 = new Rect(startX, startY, endX, endY);
				canvas.drawBitmap(ledBitmap, r1, r2, null);
			}
		}
	}
	
	public String getAmPm() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] ampm = dateFormatSymbols.getAmPmStrings();
        // Uses the default locale's AM/PM strings, taking the first before noon and the second
        // from 12:00 on.
        return hour < 12 ? ampm[0] : ampm[1];
	}
	
	// Battery text
	public String getBattery() {
		// The percentage is read from a static field of PClockService, so it is only as current as
		// that service's last update.
		return getResources().getString(R.string.str_battery)+ " " + String.format(Locale.getDefault(), "%d", PClockService.batteryPercent) + "%";
	}
	
	// window brightness, 0.0 to 1.0
	public float getBrightness() {
		Activity a = (Activity) getContext();
		WindowManager.LayoutParams wlp = a.getWindow().getAttributes();
		// The window value is -1 when no override is set, which getIntBrightness turns into -100.
		return wlp.screenBrightness;
	}
	
	// date text for the current locale
	public String getDate() {
		if (ClockUtils.isRussianLocale(context)) {
			Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy, EEEE",
            Locale.getDefault());
			return dateFormat.format(now);
		}
		else if (ClockUtils.isKoreanLocale(context) && showLunar) {
			// solar date followed by the lunar date
			SimpleDateFormat koreanFormat = new SimpleDateFormat("yyyy년 M월 d일(E)", Locale.KOREA);
			String koreanDate = koreanFormat.format(new Date()).toString();
			String result = null;
			Calendar cal = Calendar.getInstance();
			int y = cal.get(Calendar.YEAR);
			int m = cal.get(Calendar.MONTH);
			int d = cal.get(Calendar.DAY_OF_MONTH);
			// Outside this year range the lunar conversion is skipped and the locale's full date
			// is returned instead.
			if (y < 1841 || y > 2043) {
				return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date());
			}
			// Calendar.MONTH counts from 0, so one is added to get months 1 to 12.
			LunarCalendar.convertFromSolar(y, (m+1), d);
			result = koreanDate + " ";
			// The conversion result comes back through static fields of LunarCalendar, so they
			// must be read right after the call; a leap month gets its own label.
			if (LunarCalendar.isLeapMonth) {
				result += String.format(" / 음력(윤달) %d월 %d일", LunarCalendar.lunarMonth, LunarCalendar.lunarDay);
			} else {
				result += String.format(" / 음력 %d월 %d일", LunarCalendar.lunarMonth, LunarCalendar.lunarDay);
			}
			return result;
		}
		else {
			// full date of the default locale
			return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date());
		}
	}
	
	// decide dateX
	public int getDateX() {
		// Starts from the time's text scale and narrows the date by 0.05 steps until it fits
		// within logicalWidth minus three units; the loop keeps going while it does not fit.
		String date = getDate();
		float scaleX = timeScaleX;
		float width;
		while (true) {
			datePaint.setTextScaleX(scaleX);
			width = dateTextWidth(date);
			if (width > logicalWidth-3*unit) {
				scaleX -= 0.05f;
				continue;
			}
			break;
		}
		dateScaleX = scaleX;
		// Returns the left edge that would centre the fitted date.
		return (int)((logicalWidth-width)/2);
	}
	
	public int getIntBrightness() {
		// Converts the 0.0 to 1.0 window brightness to a whole percent, truncating: 0.456 becomes
		// 45.
		return (int)(getBrightness() * 100f);
	}
	
    // Y of the top of the time text
    public int getTimeStartY() {
        // Measures a fixed sample string, so the vertical position does not change as the digits
        // change.
        String text = String.format(Locale.getDefault(), "%02d:%02d", 88, 88);
        int h = timeTextHeight(text);
        // Centres the text's bounding height: a 40 pixel tall sample in a 400 high space starts at
        // 180.
        return (logicalHeight-h)/2;
    }
    
    // decide timeX
	public int getTimeX() {
		String sTimeText;
		String lTimeText;
		sTimeText = String.format(Locale.getDefault(), "%02d:%02d", 88, 88);
		lTimeText = String.format(Locale.getDefault(), "%02d:%02d:%02d", 88, 88, 88);
		// Landscape starts slightly narrower at 0.9 because its digits are enlarged by
		// screenRatio.
		float scaleX = isPortrait ? 1f : 0.9f;
		float width = 0;
		paint.setTextScaleX(scaleX);
		// Without seconds, the shorter sample is shrunk in 0.05 steps until it fits within
		// logicalWidth minus three units, e.g. 225 in portrait with unit 5.
		if (showSeconds == false) {
			while (true) {
				width = timeTextWidth(sTimeText);
				if (width > logicalWidth - 3*unit) {
					scaleX -= 0.05f;
					paint.setTextScaleX(scaleX);
					if (showSeconds)
						break;
					continue;
				}
				timeScaleX = scaleX;
				return (int)((logicalWidth-width)/2);
			}
		}
		// With seconds, the longer sample is fitted the same way; the scale left on paint is what
		// drawTime then draws with.
		String timeText = lTimeText;
		while (true) {
			width = timeTextWidth(timeText);
			if (width > logicalWidth - 3*unit) {
				scaleX -= 0.05f;
				paint.setTextScaleX(scaleX);
				// measure again with the text matching the current seconds setting
				timeText = showSeconds ? lTimeText : sTimeText;
				continue;
			}
			timeScaleX = scaleX;
			return (int)((logicalWidth-width)/2);
		}
	}
	
	// Time Y position
    public int getTimeY() {
        String text = String.format(Locale.getDefault(), "%02d:%02d", 88, 88);
        int h = timeTextHeight(text);
        // The baseline is the top from getTimeStartY plus the text height: with height 40 in 400,
        // it is 220.
        return (logicalHeight-h)/2+h;
    }
    
    /**
     * Main drawing method
     */
    public void drawContent() {
    	
    	
    	// Nothing is drawn until both the paint and a locked canvas exist, or while the canvas has
    	// no width.
    	if (paint == null || canvas == null) {
    		return;
    	}
        int w = canvas.getWidth();
        if (w <= 0)
            return;
        // Moves the offset before anything is drawn so every element of this frame uses the same
        // position.
        if (shouldMove)
        	shiftPosition();
        
        // erase background
        paint.setStyle(Paint.Style.FILL);
        // Clears the previous frame, since a locked surface canvas may still hold old pixels.
        drawBackground();
        
        // text
        drawTime();

        // AM/PM is only drawn in 12-hour mode and when enabled.
        if (is12Hour && showAmPm) {
        	drawAmPm();
        }
        
        // draw tiles
        if (tileSize > 0) {
        	// Tiles are drawn after the time and AM/PM, so they lie over those, while the date,
        	// battery and icons are drawn on top of the tiles.
        	drawTiles();
        }
        
        // draw date
        if (showDate) {
        	drawDate();
        }
           
        if (showBattery) {
        	drawBattery();
        	
        	// 0 : not charging
        	if (PClockService.plugType != 0 ) {
        		// plugType 0 means not charging; the icon is only considered when the battery text
        		// is shown.
        		drawCharging();
        	}
        }
        
        // draw Settings icon
        if (showSettingsIcon) {
        	drawSettingsIcon();
        }
        
        // draw brightness progress-bar
        if (showBrightnessBar) {
        	drawBrightnessBar();
        }
        
        // Sends the visible message once per appearance; messageSent blocks repeats until the icon
        // has been hidden again.
        if (showSettingsIcon && (messageSent)) {
        	messageSent = false;
        	Message msg = new Message();
        	msg.arg1 = 1; // 1:visible 0:invisible
        	handler.sendMessage(msg);
        }
        // While the icon is hidden, the invisible message is sent on every frame.
        if (showSettingsIcon == false) {
        	messageSent = true;
        	Message msg = new Message();
        	msg.arg1 = 0; // 1:visible 0:invisible
        	handler.sendMessage(msg);
        }
    }
    
    public void drawTime() {
    	paint.setTextAlign(Align.LEFT);
        paint.setTextSize(timeTextSize);
    	// get present date & time
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Converts to 12-hour form: 13 becomes 1 and 0 becomes 12; hour 12 stays 12.
        if (hour > 12) {
            hour -= 12;
        }
        if (hour == 0) {
            hour = 12;
        }
        // prepare time text
        String time;
        if (is12Hour) {
        	if (showSeconds) {
            	// %2d pads single-digit hours with a space instead of a zero, so 9 o'clock shows
            	// as " 9:05".
            	time = String.format(Locale.getDefault(), "%2d:%02d:%02d", hour, calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            }
            else {
            	time = String.format(Locale.getDefault(), "%2d:%02d", hour, calendar.get(Calendar.MINUTE));
            }
        }
        else {
        	if (showSeconds) {
            	time = String.format(Locale.getDefault(), "%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            }
        	else {
        		time = String.format(Locale.getDefault(), "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        	}
        }
        paint.setColor(textColor);
        // draw text base
        if (timeX == -1 || timeY == -1) {
	        // Positions are recomputed only after resetTimePositions; getTimeX also leaves the
	        // fitted text scale on paint, so this must run before the text is drawn.
	        timeX = getTimeX();
	        timeY = getTimeY();
	        timeStartY = getTimeStartY();
        }
        // shift time position
        canvas.drawText(time, offsetX + timeX, offsetY + timeY, paint);
    }

	public void stopThread() {
		if (drawThread != null) {
			// Clearing drawThread is what ends run, because the loop exits when it is no longer
			// the current thread.
			drawThread.interrupt();
		}
		drawThread = null;
	}

	// text width
	public int dateTextWidth(String text) {
        // Reuses the shared textBounds; the width is that of the drawn glyphs at datePaint's
        // current size and scale.
        Rect bounds = textBounds;
        datePaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }
	
    /**
     * Calculate time text width
     */
    public int timeTextWidth(String text) {
        Rect bounds = textBounds;
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Calculate time text height
     */
    public int timeTextHeight(String text) {
        Rect bounds = textBounds;
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
    
    /**
     * Draw a time frame
     */
    public void drawFrame() {
        // lockCanvas returns null while the surface is not ready, in which case the frame is
        // skipped.
        canvas = holder.lockCanvas();
        if (canvas != null) {
        	// From here on, all drawing is in logical coordinates.
        	canvas.scale(scaleX, scaleY);
        	// for force clear screen
			if (firstRun) {
				try {
					// display once
					drawSettingsIcon();
					drawBrightnessBar();
					// On the first frame markTouched makes the settings icon and brightness bar
					// visible for the first four seconds.
					markTouched();
				} catch(Exception e) {
					// ignore
					
				}
				firstRun = false;
			}
			
        	drawContent();
            holder.unlockCanvasAndPost(canvas);
        }
    }
    
    boolean firstRun = true;
    
    // touch events
    void resetDateX() {
    	dateX = -1;
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent e) {
    	float touchX = e.getX();
    	float touchY = e.getY();
    	// Converts the touch from screen pixels to the logical space used for the icon hit test.
    	int eventX = (int)(e.getX() / scaleX);
    	int eventY = (int)(e.getY() / scaleY);
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	startBrightness = getIntBrightness();
        	lastTouchY = e.getY();
        	currentTouchY = e.getY();
        	markTouched();
        	// Same position and size as drawSettingsIcon, so the hit area matches the drawn icon.
        	int x = logicalWidth - unit*7;
        	int y = logicalHeight/8 - unit;
        	int iconW = logicalWidth < logicalHeight ? logicalWidth : logicalHeight;
        	// Widens the hit area on every side: in portrait 640/100 = 6, so the icon at x
        	// 205..235, y 45..75 accepts x 199..241 and y 39..81.
        	int expandRatio = (logicalWidth + logicalHeight) / 100;
        	// touch on the settings icon opens the configuration
        	if (x-expandRatio <= eventX
        			&& eventX <= x + iconW/8 + expandRatio
        			&& y-expandRatio <= eventY 
        			&& eventY <= y + iconW/8 + expandRatio) {
	        	try {
	        		Intent settingIntent = new Intent(getContext(), PClockConfigTableClock.class);
	        		settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(settingIntent);
				} catch (Exception ignored) {
				} 
        	}
        	break;
        case MotionEvent.ACTION_MOVE:
        	showBrightnessBar = true;
        	currentTouchY = e.getY();
        	float diffTouchY = currentTouchY - lastTouchY;
            // Ignores jitter of 2 pixels or less, and redraws right away from the touch thread so
            // the bar follows the finger.
            if (Math.abs(diffTouchY) > 2f) {
            	adjustBrightness(diffTouchY);
            	drawFrame();
            }
            lastTouchY = currentTouchY;
            break;
        case MotionEvent.ACTION_UP:
        	// Saves the brightness only when the whole-percent value changed during the gesture.
        	if (startBrightness != getIntBrightness()) {
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putInt("table_clock_brightness", getIntBrightness());
            	editor.commit();
        	}
       	 	break;
        }
    	
    	
		return super.onTouchEvent(e);
	}
    
    // force to get new position and size
    void resetTimePositions() {
    	// -1 marks the cached values as stale, which drawTime checks before drawing.
    	timeX = -1;
    	timeY = -1;
    }
    
	// Brightness bar
    public void drawBrightnessBar() {
    	// FILL background
    	float brightness = getBrightness();
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(2);
    	paint.setColor(Color.argb(192, 255, 255, 255) );
    	// The bar frame spans the middle half of the height, between one quarter and three
    	// quarters, two units from the right edge.
    	canvas.drawRect(logicalWidth-4*unit, logicalHeight/4, logicalWidth-2*unit, logicalHeight*3/4, paint);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(Color.argb(192, 0, 216, 255) );
    	// The fill is brightness times half the height, rising from the bottom: brightness 0.5 in
    	// portrait fills 100 of 200, inset by two pixels.
    	int brightYHeight = (int)(logicalHeight * brightness / 2f);
    	if (brightYHeight > 0)
    		canvas.drawRect(logicalWidth-4*unit+2, logicalHeight*3/4-brightYHeight+2, logicalWidth-2*unit-2, logicalHeight*3/4-2, paint);
    }
    
    public void drawCharging() {
        int iconWidth = chargingIcon.getWidth();
        int iconHeight = chargingIcon.getHeight();
        Rect r1 = new Rect(0,0,iconWidth,iconHeight);
        // Placed 5.5 units from the right edge and three units below the time baseline, and moves
        // with the clock offset.
        int drawingX = (int)(logicalWidth-5.5*unit);
        int drawingY = timeY + 3*unit;
        int shortSide = logicalWidth < logicalHeight ? logicalWidth : logicalHeight;
        // A square one tenth of the short side, 24 logical pixels.
        int iconWidth2 = shortSide/10;
		Rect r2 = new Rect(
				offsetX+drawingX,
				offsetY+drawingY,
				offsetX+drawingX+iconWidth2,
				offsetY+drawingY+iconWidth2);
		Paint p = new Paint();
		p.setAlpha(192);
		canvas.drawBitmap(chargingIcon, r1, r2, p);
    }

	@Override
	public void run() {
		while (true) {
			// stopThread clears drawThread, and startThread may set a new one, which ends this loop on
			// its next pass.
			Thread thread = drawThread;
			// Stops when stopThread has cleared drawThread, when startThread has replaced it, or
			// when it is interrupted.
			if (thread != Thread.currentThread() || thread.isInterrupted()) {
				return;
			}
			drawFrame();
            try {
                // An interrupt during the sleep is swallowed; the check at the top of the next
                // pass ends the loop after stopThread.
                Thread.sleep(frameDelay);
            } catch (Exception ignored) {
            }
            // hide touch controls after a while
            if (System.currentTimeMillis() - lastTouchTime > 4000) {
                // Hides the touch controls four seconds after the last markTouched; the next frame
                // then redraws without them.
                showSettingsIcon = false;
                showBrightnessBar = false;
            }
		}
	}
	
	long lastTouchTime = 0;
	
	
    public void drawSettingsIcon() {
        int iconWidth = settingIcon.getWidth();
        int iconHeight = settingIcon.getHeight();
        Rect r1 = new Rect(0,0,iconWidth,iconHeight);
        // Drawn at a fixed place that does not move with the clock offset, so the hit test in
        // onTouchEvent can use the same fixed coordinates.
        int drawingX = logicalWidth-7*unit;
        int drawingY = logicalHeight/8 - unit;
        int shortSide = logicalWidth < logicalHeight ? logicalWidth : logicalHeight;
        int iconWidth2 = shortSide/8;
		Rect r2 = new Rect(
				drawingX,
				drawingY,
				drawingX+iconWidth2,
				drawingY+iconWidth2);
		Paint p = new Paint();
		p.setAlpha(192);
		canvas.drawBitmap(settingIcon, r1, r2, p);
    }

    
    // set brightness 0 to 100
    public void setIntBrightness(int percent) {
		Activity a = (Activity) getContext();
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		// Maps 0..100 to 0.0..1.0 and clamps values outside that range.
		float brightness = (float)percent/100f;
		if (brightness > 1.0f) {
			brightness = 1.0f;
		}
		if (brightness < 0) {
			brightness = 0.0f;
		}
		lp.screenBrightness = brightness;
		a.getWindow().setAttributes(lp);
    }

    public void setOrientationValues(boolean isPortrait) {
    	this.isPortrait = isPortrait;
    	if (isPortrait) {
    		// Portrait uses the base sizes unchanged.
    		unit = baseUnit;
			dateTextSize = baseDateSize;
			timeTextSize = baseTimeSize;
			batteryTextSize = baseBatterySize;
			ampmTextSize = baseAmPmSize;
    	}
    	else {
    		// apply screen size ratio
    		unit = (int)((float)baseUnit * screenRatio);
    		// Truncated after scaling: with ratio 1.78, the unit becomes 8 and the time size 88.
    		dateTextSize = (int)((float)baseDateSize * screenRatio);
    		timeTextSize = (int)((float)baseTimeSize * screenRatio);
    		batteryTextSize = (int)((float)baseBatterySize * screenRatio);
    		ampmTextSize = (int)((float)baseAmPmSize * screenRatio);
    	}
    }
    
    public void setTextFont(int fontIndex) {
    	// The order must match the fontIndex mapping noted at the field; indexes outside 0 to 6
    	// throw.
    	Typeface[] fonts = {lightFont, boldFont, numberFont, Typeface.DEFAULT,  Typeface.DEFAULT_BOLD,  Typeface.SERIF, Typeface.MONOSPACE};
    	this.fontIndex = fontIndex;
		paint.setTypeface(fonts[fontIndex]);
		datePaint.setTypeface(fonts[this.fontIndex]);
    }	
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Reapplies the stored orientation; it is not read again from the configuration here.
		setOrientationValues(isPortrait);
    	logicalWidth  = isPortrait ? 240 : 400;
    	logicalHeight = isPortrait ? 400 : 240;
        surfaceWidth  = getWidth();
        surfaceHeight = getHeight();
        // Example: a 1080x1920 portrait surface gives scaleX 4.5 and scaleY 4.8, so the aspect
        // ratio is not kept.
        scaleX = (float)surfaceWidth/logicalWidth;
    	scaleY = (float)surfaceHeight/logicalHeight;
    	// force reset drawing positions
    	resetTimePositions();
    	resetDateX();
    	// start drawing if suspended
		startThread();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Does nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only stops the draw loop; the bitmaps and paints stay for a later surfaceChanged.
		stopThread();
	}
	
	// begin touch event
	public void markTouched() {
		 showBrightnessBar = true;
         showSettingsIcon = true;
         // run compares this time with the current time to hide the controls four seconds later.
         lastTouchTime = System.currentTimeMillis();
	}
	
	// start
	public void startThread() {
		// A new thread is created only after stopThread has cleared the old one.
		if (drawThread == null) {
			drawThread = new Thread(this);
        }
        // Starts the thread if it has not been started yet; a running thread is left alone.
        if (drawThread != null && !drawThread.isAlive()) {
        	drawThread.start();
        }
        else if (drawThread != null && drawThread.isInterrupted()) {
        	drawThread.resume();
        }
	}
}
