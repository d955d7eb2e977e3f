/*
 * Adds no behaviour of its own: each constructor passes straight to HorizontalScrollView, and the
 * two-argument one is the form used when the view is inflated from a layout.
 */
package wan.pclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The main screen's scrolling menu strip (layout id horizontalScrollView1).
 */
public class PClockHorizontalScrollView extends HorizontalScrollView {
    public PClockHorizontalScrollView(Context context) {
        super(context);
    }

    public PClockHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PClockHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
