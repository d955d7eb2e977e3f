/*
 * Keeps the colour as hue, saturation, value and an alpha byte, and turns it into an ARGB int only
 * in getColor. A touch on the square, the hue bar or the alpha bar rewrites one part of that state
 * through pick, which calls the listener and redraws; setColor goes the other way and splits an
 * int into HSV. onMeasure asks for fixed dp sizes, and onSizeChanged fits three rectangles into
 * the space actually given. Both onDraw and the touch code read those rectangles, so their
 * mappings must agree.
 */
package wan.pclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ARGB colour picker: a saturation/value square, a hue bar at its right and, when enabled, an
 * alpha bar below.
 */
public class PClockColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * The area is fixed when the finger goes down and kept for the whole gesture, so a drag that
     * strays into another bar still edits the first one.
     */
    private static final int AREA_NONE = 0, AREA_SV = 1, AREA_HUE = 2, AREA_ALPHA = 3;

    /**
     * Sizes are dp values turned into pixels once here; at density 2 the square asks for 400 px
     * and each bar for 60 px.
     */
    private final float density;
    private final float offset;
    private final float squareSize;
    private final float barSize;
    private final float spacing;

    /**
     * Hue 360 is the same red as hue 0 and puts the hue marker at the top of the bar; with
     * saturation and value at 0 the starting colour is opaque black.
     */
    private float hue = 360f;
    private float saturation = 0f;
    private float value = 0f;
    private int alpha = 0xff;
    private boolean alphaSliderVisible = false;
    private int touchArea = AREA_NONE;
    private OnColorChangedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();

    public PClockColorPickerView(Context context) {
        this(context, null);
    }

    public PClockColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PClockColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        offset = 8f * density;
        squareSize = 200f * density;
        barSize = 30f * density;
        spacing = 10f * density;
        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2f * density);
        setFocusable(true);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, saturation, value});
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /**
     * Only a call with callback true notifies the listener, so a colour set from code does not
     * come back as a user change.
     */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
    }

    public void setAlphaSliderVisible(boolean visible) {
        if (alphaSliderVisible != visible) {
            alphaSliderVisible = visible;
            // Layout is requested again because the measured height includes the alpha bar only
            // while it is visible.
            requestLayout();
            invalidate();
        }
    }

    /** Margin around the drawn areas, in pixels. */
    public float getDrawingOffset() {
        return offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 1 this asks for 8+200+10+30+8 = 256 px wide and 216 px high, or 256 px high
        // with the alpha bar.
        int width = Math.round(2 * offset + squareSize + spacing + barSize);
        int height = Math.round(2 * offset + squareSize + (alphaSliderVisible ? spacing + barSize : 0));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The square shrinks when less room is given than asked for.
        float bottomRoom = alphaSliderVisible ? spacing + barSize : 0;
        // The square's side is the smaller of the width and the height left after margins and
        // bars; at density 1 a 200 px wide view gives 200-16-10-30 = 144. The floor of 1 keeps the
        // rectangles valid, and onDraw skips drawing at that size.
        float size = Math.max(1f, Math.min(w - 2 * offset - spacing - barSize, h - 2 * offset - bottomRoom));
        svRect.set(offset, offset, offset + size, offset + size);
        hueRect.set(svRect.right + spacing, offset, svRect.right + spacing + barSize, svRect.bottom);
        alphaRect.set(offset, svRect.bottom + spacing, hueRect.right, svRect.bottom + spacing + barSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (svRect.width() <= 1f) return;
        int pureHue = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader valueShader = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom,
                0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        Shader saturationShader = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top,
                0xffffffff, pureHue, Shader.TileMode.CLAMP);
        // MULTIPLY combines a white-to-black vertical ramp with a white-to-pure-hue horizontal
        // ramp. The top-right corner is therefore the pure hue, the top-left is white and the
        // bottom row is black, which matches how pick maps x to saturation and y to value.
        paint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) {
            // Seven stops from 360 down to 0 in steps of 60 put red at both the top and the
            // bottom, matching pick's hue = 360 - 360 * fraction.
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom,
                hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(new float[]{hue, saturation, value});
            paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                    opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);

        trackerPaint.setColor(value > 0.5f ? 0xff000000 : 0xffffffff);
        canvas.drawCircle(svRect.left + saturation * svRect.width(), svRect.top + (1f - value) * svRect.height(),
                6f * density, trackerPaint);
        trackerPaint.setColor(0xff444444);
        // Hue 180 puts the marker half way down; hue 360 puts it at the top and hue 0 at the
        // bottom.
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left - density, hueY - 2f * density, hueRect.right + density, hueY + 2f * density, trackerPaint);
        if (alphaSliderVisible) {
            float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
            canvas.drawRect(alphaX - 2f * density, alphaRect.top - density, alphaX + 2f * density, alphaRect.bottom + density, trackerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (svRect.contains(x, y)) touchArea = AREA_SV;
                else if (hueRect.contains(x, y)) touchArea = AREA_HUE;
                else if (alphaSliderVisible && alphaRect.contains(x, y)) touchArea = AREA_ALPHA;
                else touchArea = AREA_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move falls through to the check after the switch and picks in the area chosen
                // on the down event.
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both apply the last position before the area is reset, so letting
                // go outside the rectangle still sets the clamped edge value.
                boolean handled = touchArea != AREA_NONE;
                if (handled) pick(x, y);
                touchArea = AREA_NONE;
                return handled || super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
        if (touchArea == AREA_NONE) return super.onTouchEvent(event);
        pick(x, y);
        return true;
    }

    private void pick(float x, float y) {
        if (touchArea == AREA_SV) {
            // clamp pins points outside the rectangle to its edges; a touch a quarter of the way
            // down gives value 0.75.
            saturation = clamp((x - svRect.left) / svRect.width());
            value = 1f - clamp((y - svRect.top) / svRect.height());
        } else if (touchArea == AREA_HUE) {
            hue = 360f - 360f * clamp((y - hueRect.top) / hueRect.height());
        } else if (touchArea == AREA_ALPHA) {
            // The left edge is opaque: a touch 40% across gives round(255 * 0.6) = 153.
            alpha = Math.round(255f * (1f - clamp((x - alphaRect.left) / alphaRect.width())));
        }
        if (listener != null) {
            // pick runs for every move as well as on release, so the listener hears each step of a
            // drag.
            listener.onColorChanged(getColor());
        }
        invalidate();
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }
}
