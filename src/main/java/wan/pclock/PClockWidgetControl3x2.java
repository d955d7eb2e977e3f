/*
 * Renders a control widget showing the next morning alarm, the earlier of the next chime and next
 * middle chime, the next schedule time and its label, and four tap toggles, all drawn as text
 * bitmaps by renderText. Displayed times and on/off states come from PClockService's static
 * methods and fields, and colors from the default SharedPreferences. Tapping a toggle sends one of
 * four custom broadcasts back to this provider; onReceive writes the flipped preference and then
 * calls onUpdate for every placed instance, which rebuilds the click intents and redraws all eight
 * images and the background.
 */
package wan.pclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class PClockWidgetControl3x2 extends AppWidgetProvider {

	/**
	 * Custom actions set on the toggle PendingIntents in onUpdate; onReceive compares incoming
	 * actions against these same strings, so both sides must stay identical.
	 */
	String actionMorning = "wan.pclock.ACTION_MORNING";
	String actionChime = "wan.pclock.ACTION_CHIME";	
	String actionMiddle = "wan.pclock.ACTION_MIDDLE";
	String actionSchedule = "wan.pclock.ACTION_SCHEDULE";
		
	/**
	 * Converts dp to pixels for the current screen density, truncating toward zero; for example 30
	 * dp is 60 px at density 2.0 and 45 px at density 1.5.
	 */
	public int dpToPx(Context context, float dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Draws one line of text into a new bitmap sized to fit it, for an ImageView inside a
	 * RemoteViews. The width is the measured text plus padSide on each side, and the height is
	 * fontSize/0.75 so there is room below the baseline, which sits at y = fontSize. Example: 30
	 * dp at density 2.0 gives fontSize 60, padSide 6 and height 80, with text starting at x 6 and
	 * 20 px left under the baseline.
	 */
	public Bitmap renderText(Context context, String text, int color, float size, boolean bold) {
		Paint paint = new Paint();
		int fontSize = dpToPx(context, size);
		int padSide = fontSize/9;
		
        paint.setAntiAlias(true);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setColor(color);
		paint.setTextSize(fontSize);
        
		int width = (int) (paint.measureText(text.toString()) + padSide*2);
		int height = (int) (fontSize/0.75);
		
		// ARGB_4444 keeps an alpha channel, so unpainted pixels stay transparent over the widget
		// background, and it uses two bytes per pixel instead of four.
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(image);
		
		canvas.drawText(text.toString(), padSide, fontSize, paint);
		return image;
	}
	
	/**
	 * Shows whichever of the next chime and next middle chime comes first. When only one exists it
	 * is used, and when neither exists a null Calendar is passed to formatTime.
	 */
	public void updateMiddleChime(Context context, RemoteViews views, SharedPreferences settings, float size) {
    	String nextChime = "";
		Calendar chime = PClockService.nextChimeTime();
		Calendar middle = PClockService.nextMiddleTime(false);    	
		Calendar nextCalendar = null;
		
		Calendar.getInstance();
		
		// Get time of next chime alarm or middle chime alarm (or null if nothing set)
		if (chime != null && middle != null) {
			// Use earlier of valid dates
			nextCalendar = (chime.before(middle)) ? chime : middle;
		} else if (chime != null || middle != null) {
			// If one is not null use it, otherwise use null (nextCalendar is already null)
			nextCalendar = chime != null ? chime : middle;
		}		
		
		nextChime = PClockService.formatTime(context, nextCalendar, 0);
		Calendar today = Calendar.getInstance();
		
		// Set text
		int mainColor = settings.getInt("color_main_chime", 0xccbb77bb);
		// Bold marks a time falling on today; only DAY_OF_MONTH is compared here, while
		// updateSchedule also compares YEAR and DAY_OF_YEAR.
		boolean bold = nextCalendar != null && today.get(Calendar.DAY_OF_MONTH) == nextCalendar.get(Calendar.DAY_OF_MONTH);
		
		Bitmap textToBitmap = renderText(context, nextChime, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewTextChimeMiddle, textToBitmap);    			
	}
	
	/**
	 * While a morning alarm is snoozing (morningPending > 0) the snoozed time is shown instead of
	 * the next regular morning alarm.
	 */
	public void updateMorning(Context context, RemoteViews views, SharedPreferences settings, float size) {
    	String nextAlarm = "";
		Calendar nextCalendar = null;
		
		if (PClockService.morningPending > 0) {
			// Get the snoozing alarm time
			nextCalendar = PClockService.pendingMorningTime();
		} else {
			// Get the next alarm
			nextCalendar = PClockService.nextMorningTime();
		}
		
		// Get time of the next alarm (or null if nothing set)
		nextAlarm = PClockService.formatTime(context, nextCalendar, 0);
		
		// Set text
		Calendar today = Calendar.getInstance();
		int mainColor = settings.getInt("color_main_morning", 0xcc8877ee);		
		boolean bold = nextCalendar != null && today.get(Calendar.DAY_OF_MONTH) == nextCalendar.get(Calendar.DAY_OF_MONTH);		
		
		Bitmap textToBitmap = renderText(context, nextAlarm, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewTextMorning, textToBitmap);    			
	}
	
	public void updateSchedule(Context context, RemoteViews views, SharedPreferences settings, float size) {
    	String nextSched = "";
		
		// Get time of the next alarm (or null if nothing set)
		Calendar nextCalendar = PClockService.nextScheduleTime(); 
		nextSched = PClockService.formatTime(context, nextCalendar, 0);
		
		// Set text
		Calendar nowDate = Calendar.getInstance();
		int mainColor = settings.getInt("color_main_schedule", 0xccee7788);
		// Bold needs the same year and the same day of year as now, so a date on the same day of
		// another month or year stays plain.
		boolean bold = nextCalendar != null && nowDate.get(Calendar.YEAR) == nextCalendar.get(Calendar.YEAR) && nowDate.get(Calendar.DAY_OF_YEAR) == nextCalendar.get(Calendar.DAY_OF_YEAR);
		
		Bitmap textToBitmap = renderText(context, nextSched, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewTextSchedule, textToBitmap);    			
	}
	
	/**
	 * Shows the label of the next schedule entry, or hides its view when the config_schedule_main
	 * preference is false or the label is empty.
	 */
	public void updateScheduleName(Context context, RemoteViews views, SharedPreferences settings, float size) {
    	String nextSchedName = "";
    	String tempName = "";
		
		// Get time of the next alarm (or null if nothing set)
		Calendar nextCalendar = PClockService.nextScheduleTime(); 
		nextSchedName = PClockService.getNextScheduleLabel();
		
		// Labels longer than 17 characters keep their first 17 and gain a two-dot leader, so at
		// most 18 characters are drawn; a 25-character label becomes 17 characters plus the
		// leader.
		if (nextSchedName.length() > 17) {
			tempName = nextSchedName.substring(0,17);
			nextSchedName = tempName + "\u2025";
		}
		
		// Set text
		if (!settings.getBoolean("config_schedule_main", true) || nextSchedName.isEmpty()) {
			// If config does not allow or name is blank make it disappear
			views.setViewVisibility(R.id.imageViewTextScheduleName, View.GONE);
		} else {
			Calendar nowDate = Calendar.getInstance();
			int mainColor = settings.getInt("color_main_schedule_name", 0xccee7788);
			boolean bold = nextCalendar != null && nowDate.get(Calendar.YEAR) == nextCalendar.get(Calendar.YEAR) && nowDate.get(Calendar.DAY_OF_YEAR) == nextCalendar.get(Calendar.DAY_OF_YEAR);
			
			Bitmap textToBitmap = renderText(context, nextSchedName, mainColor, size, bold);
			views.setImageViewBitmap(R.id.imageViewTextScheduleName, textToBitmap);
			// Set explicitly because the other branch sets GONE; without this a view hidden by an
			// earlier update could stay hidden once a label exists again.
			views.setViewVisibility(R.id.imageViewTextScheduleName, View.VISIBLE);
		}
	}	
	
	/**
	 * Toggle labels are fixed text and their color carries the state: the chime color from
	 * preferences when PClockService.chimeOn is true, fixed translucent white otherwise.
	 */
	public void updateChimeToggle(Context context, RemoteViews views, SharedPreferences settings, float size) {
		String toggleText = context.getString(R.string.str_config_chime_short);
		boolean bold = false;
		
		int mainColor = PClockService.chimeOn ? settings.getInt("color_main_toggle_chime", 0xccbb77bb) : 0xccffffff;
		
		Bitmap textToBitmap = renderText(context, toggleText, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewToggleChime, textToBitmap);    					
	}
	
	public void updateMiddleToggle(Context context, RemoteViews views, SharedPreferences settings, float size) {
		String toggleText = context.getString(R.string.str_config_middle_short);
		boolean bold = false;
		
		int mainColor = PClockService.intervalEnabled ? settings.getInt("color_main_toggle_middle", 0xccbb77bb) : 0xccffffff;
		
		Bitmap textToBitmap = renderText(context, toggleText, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewToggleMiddle, textToBitmap);
	}
	
	public void updateMorningToggle(Context context, RemoteViews views, SharedPreferences settings, float size) {
		// morningPending > 0 decides the text ahead of morningFeatureOn, while the color below follows morningFeatureOn alone.
		String toggleText = PClockService.morningPending > 0 ? context.getString(R.string.str_config_snooze_on) :
			PClockService.morningFeatureOn ? context.getString(R.string.str_config_morning_on) : context.getString(R.string.str_config_morning_off);
		boolean bold = false;
		
		int mainColor = PClockService.morningFeatureOn ? settings.getInt("color_main_toggle_morning", 0xcc8877ee) : 0xccffffff;
		
		Bitmap textToBitmap = renderText(context, toggleText, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewToggleMorning, textToBitmap);
	}
	
	public void updateScheduleToggle(Context context, RemoteViews views, SharedPreferences settings, float size) {
		// Here both the label and the color follow PClockService.scheduleLoaded.
		String toggleText = PClockService.scheduleLoaded ? context.getString(R.string.str_config_schedule_on) : context.getString(R.string.str_config_schedule_off);
		boolean bold = false;
		
		int mainColor = PClockService.scheduleLoaded ? settings.getInt("color_main_toggle_schedule", 0xccee7788) : 0xccffffff;
		
		Bitmap textToBitmap = renderText(context, toggleText, mainColor, size, bold);
		views.setImageViewBitmap(R.id.imageViewToggleSchedule, textToBitmap);
	}	
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * super.onReceive handles the standard widget broadcasts, so an update broadcast reaches
	 * onUpdate there and again through the call at the end of this method.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor;	
	        
		// First, check if onReceive was called due to click of a toggle
		if (intent.getAction().equals(actionMorning)) {
			// Clearing morningPending first means updateMorningToggle no longer picks str_config_snooze_on.
			if (PClockService.morningPending > 0) {
				PClockService.morningPending = 0;
			}
			
			// Each toggle writes the inverse of PClockService's current flag to its preference;
			// this method never changes the flag itself, so the redraw below shows the flag as
			// PClockService holds it at that moment.
			prefsEditor = settings.edit();				
			if (!PClockService.morningFeatureOn) {
				prefsEditor.putBoolean("toggle_morning_on", true);				
			} else {
				prefsEditor.putBoolean("toggle_morning_on", false);
			}
			// commit writes synchronously, so the preference is stored before the redraw at the
			// end of this method.
			prefsEditor.commit();
		}
		if (intent.getAction().equals(actionChime)) {
			prefsEditor = settings.edit();				
			if (!PClockService.chimeOn) {
				prefsEditor.putBoolean("toggle_chime_on", true);
			} else {
				prefsEditor.putBoolean("toggle_chime_on", false);
			}
			prefsEditor.commit();				
		}
		if (intent.getAction().equals(actionMiddle)) {
			prefsEditor = settings.edit();				
			if (!PClockService.intervalEnabled) {
				prefsEditor.putBoolean("toggle_middle_on", true);
			} else {
				prefsEditor.putBoolean("toggle_middle_on", false);
			}
			prefsEditor.commit();				
		}
		if (intent.getAction().equals(actionSchedule)) {
			// Clearing chimePending first, as with morningPending in the morning branch.
			if (PClockService.chimePending > 0) {
				PClockService.chimePending = 0;
			}
			
			prefsEditor = settings.edit();				
			if (!PClockService.scheduleLoaded) {
				prefsEditor.putBoolean("toggle_schedule_on", true);				
			} else {
				prefsEditor.putBoolean("toggle_schedule_on", false);
			}
			prefsEditor.commit();				
		}
		
		// Every received broadcast, toggle or not, ends with a redraw of all placed instances of
		// this provider.
		ComponentName thisWidget = new ComponentName(context, PClockWidgetControl3x2.class);
		int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);		
		
		// Now update all widgets
		this.onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);				
	}
	
	/**
	 * Builds one RemoteViews holding all click handlers and text images and sends it to each id in
	 * appWidgetIds.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		// Get the layout for the App Widget
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.pclock_widget_control3x2);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				
		// Register for click event
		Intent clickIntentLaunch = new Intent(context, PClockLite.class);
		// Tapping the widget background opens PClockLite; FLAG_IMMUTABLE gives the mutability flag
		// that Android 12 and later require on every PendingIntent.
		PendingIntent launchIntent = PendingIntent.getActivity(context, 0, clickIntentLaunch, PendingIntent.FLAG_IMMUTABLE);
		
		Intent intentClickMorning = new Intent(context, PClockWidgetControl3x2.class);		
		intentClickMorning.setAction(actionMorning);		
		// All four broadcasts use request code 0 but different actions, and since the action takes
		// part in intent matching each toggle gets its own PendingIntent; FLAG_UPDATE_CURRENT
		// reuses an existing one instead of making a second.
		PendingIntent morningIntent = PendingIntent.getBroadcast(context, 0, intentClickMorning, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Intent intentClickChime = new Intent(context, PClockWidgetControl3x2.class);
		intentClickChime.setAction(actionChime);		
		PendingIntent chimeIntent = PendingIntent.getBroadcast(context, 0, intentClickChime, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Intent intentClickMiddle = new Intent(context, PClockWidgetControl3x2.class);
		intentClickMiddle.setAction(actionMiddle);		
		PendingIntent middleIntent = PendingIntent.getBroadcast(context, 0, intentClickMiddle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Intent intentClickSchedule = new Intent(context, PClockWidgetControl3x2.class);
		intentClickSchedule.setAction(actionSchedule);
		PendingIntent scheduleIntent = PendingIntent.getBroadcast(context, 0, intentClickSchedule, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		widgetView.setOnClickPendingIntent(R.id.widgetBackground, launchIntent);
		widgetView.setOnClickPendingIntent(R.id.imageViewToggleMorning, morningIntent);
		widgetView.setOnClickPendingIntent(R.id.imageViewToggleChime, chimeIntent);
		widgetView.setOnClickPendingIntent(R.id.imageViewToggleMiddle, middleIntent);
		widgetView.setOnClickPendingIntent(R.id.imageViewToggleSchedule, scheduleIntent);
    
	    // Nothing in the loop depends on i except the target id, so every instance receives the
	    // same content; size is the text size in dp handed to renderText.
	    for(int i=0; i < appWidgetIds.length; i++)
        {	
	    	// Create widget and update all call-to-action text
			float size = 30; 		    	
		    
			updateMorningToggle(context, widgetView, settings, size);
			updateChimeToggle(context, widgetView, settings, size);
			updateMiddleToggle(context, widgetView, settings, size);
			updateScheduleToggle(context, widgetView, settings, size);			
			
			updateMorning(context, widgetView, settings, size);
			updateMiddleChime(context, widgetView, settings, size);
			updateSchedule(context, widgetView, settings, size);			
			updateScheduleName(context, widgetView, settings, size);			
			
			int colorBack = settings.getInt("color_main_back", 0xCC000000);
			
	    	// setInt calls the named setter on the view, so the background color is reapplied from
	    	// the preference on every redraw.
	    	widgetView.setInt(R.id.widgetBackground, "setBackgroundColor", colorBack);		    
        	appWidgetManager.updateAppWidget(appWidgetIds[i], widgetView);        	
        }
	}
}
