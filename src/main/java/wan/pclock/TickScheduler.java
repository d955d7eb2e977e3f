/*
 * Bound to the main looper, so any message from the clock thread, whatever its what value,
 * refreshes the widget on the UI thread.
 */
package wan.pclock;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Tick of PClockWidgetService2x1's clock thread: redraws the widget on the main thread.
 */
public class TickScheduler extends Handler {

	public TickScheduler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		PClockWidgetService2x1.refreshState();
	}
}
