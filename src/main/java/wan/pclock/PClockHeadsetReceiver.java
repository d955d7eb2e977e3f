/*
 * Reads the KeyEvent extra from each received broadcast and, for media button broadcasts, reads
 * its action and key code, without acting on them.
 */
package wan.pclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class PClockHeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The extra is read before the action is checked, so a broadcast without EXTRA_KEY_EVENT
        // gives null here and fails on the next call.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        event.getKeyCode();
        event.getKeyCode();
 
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event2 = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            event2.getAction();
            event2.getKeyCode();
            event2.getKeyCode();
            
        }
    }
}
