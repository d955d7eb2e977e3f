/*
 * Ties PClockWidgetService2x2 to the lifetime of this widget: placing the first instance starts
 * the service, and removing the last one stops it and clears its static initialized flag and
 * widgetCount. onUpdate starts the service again when its static appContext is null, refreshes
 * each placed instance with an empty pclock_widget layout, and stores the instance count in
 * widgetCount.
 */
package wan.pclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class PClockWidget2x2 extends AppWidgetProvider {

	RemoteViews views;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		// Set widget on/off flag as false
		PClockWidgetService2x2.initialized = false;
		
		// Runs when the last instance is removed, so no instance is left.
		PClockWidgetService2x2.widgetCount = 0;
		
		Intent intent = new Intent(context, PClockWidgetService2x2.class);
		context.stopService(intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		// Set widget on/off flag as true
		PClockWidgetService2x2.initialized = true;
		
		Intent intent = new Intent(context, PClockWidgetService2x2.class);
		// From Android O on, a plain service cannot be started from the background, so
		// startForegroundService is needed there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Check if widget service is active
		if (PClockWidgetService2x2.appContext == null) {
			Intent intent = new Intent(context, PClockWidgetService2x2.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}

		// Get all ids
		ComponentName thisWidget = new ComponentName(context, PClockWidget2x2.class);
		// Reads all placed instances of this provider, not just the ids passed in, so the stored
		// count covers every instance.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		int counter = allWidgetIds.length;
		
		// Static fields reset when the process restarts while onEnabled does not run again, so
		// initialized is restored here whenever instances exist.
		if ((counter > 0) && (PClockWidgetService2x2.initialized == false)) {
			PClockWidgetService2x2.initialized = true;
		}
				
		for (int widgetId : allWidgetIds) {
			// Only the layout is sent; no views are filled in here.
			views = new RemoteViews(context.getPackageName(), R.layout.pclock_widget);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
		
		if (PClockWidgetService2x2.widgetCount != counter) {
			// Set total instance count to service
			PClockWidgetService2x2.widgetCount = counter;
		}
	}
}
