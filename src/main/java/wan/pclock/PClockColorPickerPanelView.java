/*
 * Draws one colour as a flat swatch inside a thin grey frame; setColor stores the ARGB value and
 * invalidates, so onDraw repaints with it.
 */
package wan.pclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed swatch that shows one colour.
 */
public class PClockColorPickerPanelView extends View {
    private int color = 0xff000000;
    private final Paint paint = new Paint();
    /**
     * Frame width in pixels, taken as the screen density so that it is one dp wide: at density 2
     * the grey edge is 2 px.
     */
    private final float border;

    public PClockColorPickerPanelView(Context context) {
        this(context, null);
    }

    public PClockColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border = context.getResources().getDisplayMetrics().density;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xff6a6a6a);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(color);
        // The colour is drawn inset over the full grey fill, so a translucent colour shows the
        // grey through it.
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, paint);
    }
}
