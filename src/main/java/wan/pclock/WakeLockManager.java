/*
 * Holds one app-wide partial wake lock in a static field. acquire creates and takes the lock only
 * when none is held, and release lets it go and clears the field. Exceptions thrown in either
 * method are caught and ignored.
 */
package wan.pclock;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
    private static PowerManager.WakeLock wakeLock;

    static void acquireWakeLock(Context context) {
        // Repeated acquire calls keep a single lock. It is taken without a timeout, so it stays
        // held until releaseWakeLock.
        if (wakeLock != null) {
            return;
        }
        try {
            if (context == null) {
                return;
            }
            PowerManager manager = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            if (manager == null) {
                return;
            }
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PClock::MyWakelockTag");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (Exception ignored) {
        }
    }

    static void releaseWakeLock(Context context) {
        if (wakeLock == null) {
            return;
        }
        try {
            wakeLock.release();
        } catch (Exception ignored) {
        }
        // The field is cleared even if release threw, so the next acquire builds a fresh lock.
        wakeLock = null;
    }
}
