package wan.pclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the widget settings screen's ACTION_UPDATE_ANALOG: every running analog widget
 * service reloads its settings and redraws.
 */
public class PClockWidgetAnalog extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every intent with another action is ignored.
		if (!"wan.pclock.ACTION_UPDATE_ANALOG".equals(intent.getAction()))
			return;
		// A service is touched only when its static appContext is set. loadPreferences runs before
		// each redraw so that the redraw uses the new settings; 2x2 redraws through refreshWidget,
		// the others through refreshState.
		if (PClockWidgetService1x1.appContext != null) {
			PClockWidgetService1x1.loadPreferences(context);
			PClockWidgetService1x1.refreshState();
		}
		if (PClockWidgetService2x1.appContext != null) {
			PClockWidgetService2x1.loadPreferences(context);
			PClockWidgetService2x1.refreshState();
		}
		if (PClockWidgetService2x2.appContext != null) {
			PClockWidgetService2x2.loadPreferences(context);
			PClockWidgetService2x2.refreshWidget();
		}
	}
}
