/*
 * Receives the service's alarm broadcasts. The airplane start and end actions go straight to
 * PClockService.onAirplaneAlarm. Every other action takes the wake lock and starts PClockService.
 */
package wan.pclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Target of the service's exact alarm: holds the wake lock and starts PClockService, which runs
 * what is due and sets the next alarm. The night airplane window's alarms come here too.
 */
public class PClockAlarmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PClockService.ACTION_AIRPLANE_START.equals(action) || PClockService.ACTION_AIRPLANE_END.equals(action)) {
			// Returns early, so an airplane alarm neither takes the wake lock nor starts the
			// service.
			PClockService.onAirplaneAlarm(context, PClockService.ACTION_AIRPLANE_START.equals(action));
			return;
		}
		// Taken before the service start, so the device stays awake until the service runs.
		WakeLockManager.acquireWakeLock(context);
		Intent service = new Intent(context, PClockService.class);
		// From Android O on, this starts the service as a foreground service, which gives it a
		// limited time to call startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}
}
