/*
 * Drives a repeating tick by posting an empty message to the given handler about every 10 ms.
 * setPaused(true) parks the thread in wait until setPaused(false) or stopTicking notifies it, and
 * stopTicking ends the loop.
 */
package wan.pclock;

import android.os.Handler;

public class TickerThread extends Thread {
	boolean running = true;
	boolean paused = false;
	Handler handler;

	public TickerThread(Handler h){
		handler = h;
	}

	public void setPaused(boolean p){
		synchronized(this){
			paused = p;
			notify();
		}
	}

	public void stopTicking(){
		synchronized(this){
			running = false;
			notify();
		}
	}

	@Override
	public void run(){
		while(running == true){
			try {
				sleep(10L);
			} catch(Exception e){
			}
			if(paused){
				try {
					synchronized(this){
						if(paused && running) wait();
					}
				} catch(Exception e){
				}
			}
			handler.sendEmptyMessage(0);
		}
	}
}
