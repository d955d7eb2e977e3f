/*
 * Counts shakes toward a goal and draws the progress as a filled wedge with a count label. advance
 * is called from outside once per shake. At the goal it finishes the hosting activity and, when no
 * math challenge is set, ends whichever chime or morning alarm is active. startThread and
 * stopThread bracket a background loop that sends message 0 about ten times a second.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

/**
 * The dial of the shake challenge. Each strong shake (advance) turns it by stepAngle; after
 * shakesNeeded steps the ringing alarm is dismissed and the screen closes. When a math challenge is
 * also set (mode > 0) both screens are open, and only this one closes: the math screen below
 * dismisses the alarm. A drawing thread posts to the activity's handler, which invalidates the view.
 */
public class ShakingView extends View {
    public int mode;                        // math challenge of the ringing alarm, 0 = none
    public int shakesNeeded;                // shakes needed
    public float stepAngle;                 // degrees turned per shake
    public float accelX, accelY, accelZ;    // last accelerometer reading (x, y, z)

    /**
     * Shakes counted so far; onDraw reads it for the wedge and the "steps/shakesNeeded" label.
     */
    int steps;
    private final Handler handler;
    private Thread drawThread;
    private volatile boolean running;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();

    public ShakingView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    public void setAccelX(float x) { accelX = x; }

    public void setAccelY(float y) { accelY = y; }

    public void setAccelZ(float z) { accelZ = z; }

    public void advance() {
        // Once the goal is reached further shakes do nothing, so finish and the dismissal run only
        // once.
        if (steps >= shakesNeeded) return;
        steps++;
        if (steps < shakesNeeded) return;
        Context ctx = getContext();
        if (ctx instanceof Activity) ((Activity) ctx).finish();
        if (mode > 0) return;
        // For each active alarm kind, the service's pending value is set to 0 before that screen's
        // dismissAlarm is called.
        if (PClockService.alertMode) {
            PClockService.chimePending = 0;
            PClockActivitySchedule.dismissAlarm(ctx);
        }
        if (PClockService.morningAlarmActive) {
            PClockService.morningPending = 0;
            PClockActivityMorning.dismissAlarm(ctx);
        }
    }

    public void startThread() {
        // running is volatile, so the loop on the drawing thread sees the false written by
        // stopThread.
        running = true;
        drawThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        drawThread.start();
    }

    public void stopThread() {
        running = false;
        // The interrupt wakes the thread from its sleep, so it returns at once instead of after up
        // to 100 ms.
        if (drawThread != null) drawThread.interrupt();
        drawThread = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The dial's radius is 60% of half the shorter side, and the label sits half a radius
        // below the dial.
        float r = Math.min(cx, cy) * 0.6f;
        dial.set(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(0xff444444);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xffff8833);
        // The wedge starts at 12 o'clock (-90 degrees) and grows clockwise; with stepAngle 36 it
        // covers 144 degrees after 4 shakes.
        canvas.drawArc(dial, -90, steps * stepAngle, true, paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(r / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(steps + "/" + shakesNeeded, cx, cy + r + r / 2, paint);
    }
}
