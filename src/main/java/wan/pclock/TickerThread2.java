/*
 * Uses paused, running and handler from TickerThread. After every wake-up running is checked
 * before paused, so a stopped thread exits instead of waiting again.
 */
package wan.pclock;

import android.os.Handler;

/**
 * The main clock's ticker: sends message 0 to the handler once at each change of the wall-clock
 * second (the clock shows seconds), until stopTicking is called. While paused it sends nothing.
 */
public class TickerThread2 extends TickerThread {
	public TickerThread2(Handler h){
		super(h);
	}

	@Override
	public void run(){
		while(true){
			synchronized(this){
				try {
					// At 300 ms into a second the wait is 1005 - 300 = 705 ms.
					if(paused){
						wait();
					}else{
						// Wakes just after the next whole second.
						wait(1005L - System.currentTimeMillis() % 1000L);
					}
				} catch(InterruptedException e){
					return;
				}
				if(!running){
					return;
				}
				if(paused){
					continue;
				}
			}
			// The message is sent outside the lock, so the handler call never holds this thread's
			// monitor.
			handler.sendEmptyMessage(0);
		}
	}
}
