/*
 * Computes scroll positions over time for two kinds of motion. startScroll moves a fixed distance
 * over a given duration through an interpolator (mode 0), and fling derives duration and distance
 * from a start velocity, then follows a precomputed spline table (mode 1). Callers start a motion,
 * then call computeScrollOffset once per frame and read getCurrY until it returns false. Position,
 * target, bounds, timing and mode are shared fields that each start call overwrites, and the
 * spline table is static and built once per class load.
 */
package wan.pclock;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller
{
    /**
     * Both logarithms are negative and ln 0.75 has the larger magnitude, so this ratio exceeds 1
     * and DECEL_RATIO - 1.0 stays positive in fling's exponents.
     */
    private static float DECEL_RATIO = (float) (Math.log(0.75D) / Math.log(0.9D));
    private static float MAX_VELOCITY = 800.0F;
    /**
     * inflection and inflectionTail always sum to 1; they weight the spline's control terms and
     * also scale velocity in fling's log.
     */
    private static float inflection = 0.4F;
    private static float inflectionTail = 1.0F - inflection;
    private int currX;
    private int currY;
    private float deltaX;
    private float deltaY;
    private final float dpi;
    private int duration;
    private int finalX;
    private int finalY;
    private boolean finished;
    private float friction;
    private boolean flywheelEnabled = true;
    private Interpolator interpolator;
    private float invDuration;
    private int maxX;
    private int maxY;
    private int minX;
    private int minY;
    private int mode;
    private int startX;
    private int startY;
    private long startTime;
    private static float splineNormalize;
    private static float splineScale;
    /**
     * Entry i holds the fling progress at time fraction i/100, so 101 entries cover 0 to 1
     * inclusive.
     */
    private static final float[] splinePositions=new float[101];
    private float velocity;

    static
    {


        // startRatio carries over between entries, so each bisection starts at the previous
        // entry's ratio; this works because the targets i/100 only increase.
        float startRatio = 0.0F;
        for (int i = 0; i <= 100; i++)
        {
            float endRatio = 1.0F;
            float testRatio;
            float tx;
            float coef;
            float x;
            do
            {
                // Bisection on the curve parameter: x is the horizontal coordinate at testRatio,
                // and the loop ends once x is within 1e-5 of i/100, storing the matching vertical
                // value.
                testRatio = startRatio + (endRatio - startRatio) / 2.0F;
                coef = 1.0F - testRatio;
                tx = 3.0F * testRatio * coef;
                x = testRatio * testRatio * testRatio + (coef * inflection + inflectionTail * testRatio) * tx;
                if (Math.abs(x - i / 100.0F) < 1.0E-05D)
                {
                    splinePositions[i] = (tx + testRatio * testRatio * testRatio);
                    break;
                }
                if (x > i / 100.0F)
                {
                    endRatio = testRatio;
                }
                else
                {
                    startRatio = testRatio;
                }
            }
            while (true);
        }
        // The last entry is forced to exactly 1 so a fling's table lookup ends at the full
        // distance.
        splinePositions[100] = 1.0F;
        splineScale = 8.0F;
        splineNormalize = 1.0F;
        // splineNormalize is set to 1 first so this call returns the raw value; storing its
        // inverse makes splineInterpolate(1.0) return exactly 1.
        splineNormalize = 1.0F / splineInterpolate(1.0F);
    }

    public FlingScroller(Context context, Interpolator interpolator)
    {
        this(context, interpolator, true);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel)
    {
        this.finished = true;
        this.interpolator = interpolator;
        // Screen density scaled to dots per inch, for example density 2.0 gives 320.
        this.dpi = (160.0F * context.getResources().getDisplayMetrics().density);
        // Converts the platform's scroll friction into a deceleration, which currVelocity
        // subtracts over time.
        this.friction = physicalForce(ViewConfiguration.getScrollFriction());

        this.flywheelEnabled = flywheel;
    }

    /**
     * Scales a friction coefficient by the screen dpi and a fixed constant; the result is the
     * deceleration used by currVelocity.
     */
    private float physicalForce(float frictionValue)
    {
        return dpi * 386.0878F * frictionValue;
    }

    /**
     * Maps a time fraction to a progress fraction for mode 0 when no interpolator is given. The
     * input is scaled by 8, values below 1 use x - 1 + e^-x, and larger values use a saturating
     * exponential starting at a fixed constant; for example xRatio 1.0 gives x = 8, which after
     * normalization returns 1.
     */
    static float splineInterpolate(float xRatio)
    {
        float x = xRatio * splineScale;
        float result;
        if (x < 1.0F)
        {
            result = x - (1.0F - (float) Math.exp(-x));
        }
        else
        {
            float start = 0.36787945F;
            x = 1.0F - (float) Math.exp(1.0F - x);
            result = start + x * 0.63212055F;
        }
        return result * splineNormalize;
    }

    /**
     * Advances currX and currY to the current time and returns true while a motion is active,
     * including the frame that snaps to the final position; it returns false only when finished
     * was already set before the call.
     */
    public boolean computeScrollOffset()
    {
        if (this.finished)
        {
            return false;
        }
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
        if (timePassed < duration)
        {
            int i=mode;
            if(i==0){
                float sc = timePassed * this.invDuration;
                float interpolated;
                if(this.interpolator==null){
                    interpolated=splineInterpolate(sc);
                }else{
                    interpolated=this.interpolator.getInterpolation(sc);
                }
                this.currX = this.startX+ Math.round( deltaX*interpolated);
                this.currY= this.startY+Math.round(deltaY*interpolated);
            }else if(i==1){
                // Table lookup with linear interpolation: for example 250 ms of 1000 gives v =
                // 0.25 and i = 25, so v becomes splinePositions[25]. Since timePassed < duration,
                // i stays at most 99 and i + 1 stays within the table.
                float v=(float)timePassed/duration;
                i=(int)(v*100.0F);
                float x_min=i/100.0F;
                float x_max=(i+1)/100.0F;
                float v_min=this.splinePositions[i];
                float v_max=this.splinePositions[(i + 1)];
                v = v_min + (v - x_min) / (x_max - x_min) * (v_max - v_min);
                this.currX = (this.startX + Math.round(v * (this.finalX - this.startX)));
                // Positions are clamped to the bounds given to fling on each axis.
                this.currX = Math.min(this.currX, this.maxX);
                this.currX = Math.max(this.currX, this.minX);
                this.currY = (this.startY + Math.round(v * (this.finalY - this.startY)));
                this.currY = Math.min(this.currY, this.maxY);
                this.currY = Math.max(this.currY, this.minY);

                // A fling can end before its duration once both axes reach their final values, for
                // example when clamped early.
                if((this.currX == this.finalX)&&(this.currY== this.finalY)){
                    this.finished=true;
                }

            }

        }
        else{
            // Once the duration has elapsed, both modes snap exactly to the final position and
            // mark the motion finished.
            this.currX = this.finalX;
            this.currY = this.finalY;
            this.finished = true;
        }

        return true;
    }
    /**
     * Starts a mode 1 fling. Speed sets both duration and distance: for example velocity 2000
     * gives log(0.4 * 2000 / 800) = 0, so duration is 1000 ms and total distance is 800. The final
     * point is clamped to the given bounds.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY)
    {
        if ((this.flywheelEnabled) && (!(this.finished)))
        {
            // With flywheel on and a fling still running, the current speed is split along the
            // previous fling's direction so a repeated fling in the same direction can add to it.
            float velocity = currVelocity();

            float dx = this.finalX - this.startX;
            float dy = this.finalY - this.startY;
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);

            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelX = velocity * ndx;
            float oldVelY = velocity * ndy;
            // The old velocity is added only when both axes keep the same sign as the new
            // velocity; otherwise the new velocity is used as given.
            if ((Math.signum(velocityX) == Math.signum(oldVelX)) && (Math.signum(velocityY) == Math.signum(oldVelY)))
            {
                velocityX =(int)(velocityX + oldVelX);
                velocityY =(int)(velocityY + oldVelY);
            }
        }
        this.mode = 1;
        this.finished = false;

        this.velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

        // A zero velocity gives log 0 = negative infinity, which makes both the duration and
        // totalDistance 0.
        double l = Math.log(inflection * this.velocity / MAX_VELOCITY);

        this.duration = (int) (1000.0D * Math.exp(l / (DECEL_RATIO - 1.0D)));
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // A unit direction vector; at zero speed both factors fall back to 1, but the distance is
        // then 0, so the final point equals the start.
        float coeffX = this.velocity == 0.0F ? 1.0F : velocityX / this.velocity;
        float coeffY = this.velocity == 0.0F ? 1.0F : velocityY / this.velocity;

        int totalDistance = (int) (MAX_VELOCITY * Math.exp(DECEL_RATIO / (DECEL_RATIO - 1.0D) * l));

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        this.finalX = (startX + Math.round(totalDistance * coeffX));
        this.finalX = Math.min(this.finalX, this.maxX);
        this.finalX = Math.max(this.finalX, this.minX);

        this.finalY = (startY + Math.round(totalDistance * coeffY));
        this.finalY = Math.min(this.finalY, this.maxY);
        this.finalY = Math.max(this.finalY, this.minY);
    }

    public final void setFinished(boolean finished){
        this.finished = finished;
    };

    /**
     * Linear slowdown from the fling's start speed: the speed drops by friction times elapsed
     * milliseconds divided by 2000.
     */
    public float currVelocity()
    {
        return this.velocity - this.friction * timePassed() / 2000.0F;
    }

    public final int getCurrY()
    {
        return this.currY;
    }

    public final int getFinalY()
    {
        return this.finalY;
    }

    public final int getStartY()
    {
        return this.startY;
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Starts a mode 0 motion covering dx and dy over duration milliseconds. The fling bounds are
     * left unchanged, and invDuration is precomputed so each frame multiplies instead of divides.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration)
    {
        this.mode = 0;
        this.finished = false;
        this.duration = duration;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.finalX = (startX + dx);
        this.finalY = (startY + dy);
        this.deltaX = dx;
        this.deltaY = dy;
        this.invDuration = (1.0F / this.duration);
    }

    public int timePassed()
    {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
    }
}
