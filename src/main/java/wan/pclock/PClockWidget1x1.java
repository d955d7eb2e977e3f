/*
 * Keeps PClockWidgetService1x1 running while at least one instance of this widget is placed, and
 * keeps that service's static initialized and widgetCount fields in step with the number of placed
 * instances. onEnabled and onDisabled start and stop the service for the first and last instance.
 * onUpdate restarts the service when its static appContext is null, pushes a bare pclock_widget
 * layout to every instance and records how many instances exist.
 */
package wan.pclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class PClockWidget1x1 extends AppWidgetProvider {

	RemoteViews views;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		// Set widget on/off flag as false
		PClockWidgetService1x1.initialized = false;
		
		// Runs when the last instance is removed, so no client is left.
		PClockWidgetService1x1.widgetCount = 0;
				
		Intent intent = new Intent(context, PClockWidgetService1x1.class);
		context.stopService(intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		// Set widget on/off flag as true
		PClockWidgetService1x1.initialized = true;
		
		Intent intent = new Intent(context, PClockWidgetService1x1.class);
		// Android O and later do not allow a plain startService from the background, so
		// startForegroundService is used there.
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
		if (PClockWidgetService1x1.appContext == null) {
			Intent intent = new Intent(context, PClockWidgetService1x1.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}

		// Get all ids
		ComponentName thisWidget = new ComponentName(context, PClockWidget1x1.class);
		// Queries every placed instance instead of using appWidgetIds, which may hold only some of
		// them, so counter is the full total.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		int counter = allWidgetIds.length;
		
		// Static fields reset when the process restarts but onEnabled does not run again, so
		// initialized is restored here whenever instances exist.
		if ((counter > 0) && (PClockWidgetService1x1.initialized == false)) {
			PClockWidgetService1x1.initialized = true;
		}
		
		for (int widgetId : allWidgetIds) {
			views = new RemoteViews(context.getPackageName(), R.layout.pclock_widget);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
		
		if (PClockWidgetService1x1.widgetCount != counter) {
			// Set total client count to service
			PClockWidgetService1x1.widgetCount = counter;
		}
	}
}
