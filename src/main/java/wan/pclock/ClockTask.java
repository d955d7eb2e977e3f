/*
 * A Handler bound to the main looper that calls PClockWidgetService1x1.refreshState for every
 * message, whatever its what, so each ClockThread tick redraws the widget on the UI thread.
 */
package wan.pclock;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Tick of PClockWidgetService1x1's clock thread: redraws the widget on the main thread.
 */
public class ClockTask extends Handler {

	public ClockTask() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		PClockWidgetService1x1.refreshState();
	}
}
