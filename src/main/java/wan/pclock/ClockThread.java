/*
 * A background ticker that posts message 0 to its handler once a second. setPaused and quit change
 * the shared flags under the thread's own monitor and wake any wait, so the run loop sees the
 * change straight away.
 */
package wan.pclock;

import android.os.Handler;

/**
 * Sends message 0 to the task once a second, on the second boundary, until quit is called.
 */
public class ClockThread extends Thread {
	/**
	 * Both flags are read and written inside synchronized(this), except the unsynchronized running
	 * checks in run. Those are rechecked on every pass.
	 */
	boolean running = true;
	boolean paused = false;
	Handler task;

	public ClockThread(Handler task) {
		this.task = task;
	}

	public void setPaused(boolean p) {
		synchronized (this) {
			paused = p;
			notifyAll();
		}
	}

	public void quit() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
		// Interrupting wakes a running sleep. The swallowed InterruptedException then returns the
		// loop to its running check, so the thread ends without waiting for the full second.
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				synchronized (this) {
					// A loop rather than a single wait, so a spurious wakeup or a setPaused(true)
					// leaves the thread waiting. quit also breaks out of it.
					while (paused && running)
						wait();
				}
				if (!running)
					break;
				task.sendEmptyMessage(0);
				// Sleeps to the next whole second. For example, 250 ms past a second gives a 750
				// ms sleep, so ticks stay on second boundaries instead of drifting by the time
				// each send takes.
				sleep(1000 - System.currentTimeMillis() % 1000);
			} catch (InterruptedException e) {
			}
		}
	}
}
