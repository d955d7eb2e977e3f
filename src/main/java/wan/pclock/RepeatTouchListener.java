/*
 * Works on the main looper. A down event clicks at once and schedules repeater after initialDelay;
 * repeater then reposts itself every repeatInterval and clicks touchedView until up or cancel
 * removes it. With 500 and 100 ms, clicks come at 0, 500, 600, 700 ms and so on.
 */
package wan.pclock;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fires the click once on press, then again every repeatInterval ms after initialDelay ms while
 * the view is held.
 */
public class RepeatTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialDelay;
    private final int repeatInterval;
    private final View.OnClickListener clickListener;
    private View touchedView;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The next run is queued before the click, so the interval counts from the start of
            // this run.
            handler.postDelayed(this, repeatInterval);
            clickListener.onClick(touchedView);
        }
    };

    public RepeatTouchListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing first keeps a second down event that arrives without an up from
                // starting a second repeat chain.
                handler.removeCallbacks(repeater);
                handler.postDelayed(repeater, initialDelay);
                touchedView = view;
                touchedView.setPressed(true);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeater);
                if (touchedView != null) {
                    touchedView.setPressed(false);
                }
                touchedView = null;
                return true;
        }
        // Moves and other actions return false.
        return false;
    }
}
