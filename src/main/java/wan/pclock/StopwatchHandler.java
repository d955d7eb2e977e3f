/*
 * Calls updateTick on the stopwatch activity held in PClockActivityStopwatch.appContext for every
 * message, whatever its contents.
 */
package wan.pclock;

import android.os.Handler;
import android.os.Message;

public class StopwatchHandler extends Handler {
	@Override
	public void handleMessage(Message msg){
		((PClockActivityStopwatch) PClockActivityStopwatch.appContext).updateTick();
	}
}
