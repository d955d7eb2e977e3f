/*
 * Bound to the main looper, so each message from the 2x2 clock thread runs refreshWidget on the UI
 * thread, whatever the message holds.
 */
package wan.pclock;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Tick of PClockWidgetService2x2's clock thread: redraws the widget on the main thread.
 */
public class UpdateTask extends Handler {

	public UpdateTask() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		PClockWidgetService2x2.refreshWidget();
	}
}
