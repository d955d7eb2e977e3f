/*
 * Builds three NumberPicker columns in code, hours then minutes then seconds, with ":" labels
 * between them. setTime writes all three columns and each getter reads one back on its own, with
 * no carrying between columns.
 */
package wan.pclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Hours, minutes and seconds of a duration, side by side (hours 0-99).
 */
public class PClockTimePicker extends LinearLayout {
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public PClockTimePicker(Context context) {
        this(context, null);
    }

    public PClockTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = addPicker(context, 99);
        addSeparator(context);
        minutePicker = addPicker(context, 59);
        addSeparator(context);
        secondPicker = addPicker(context, 59);
    }

    /**
     * Every column starts at 0; the max is 99 for hours and 59 for minutes and seconds.
     */
    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, so 5 shows as "05"; three-digit values never occur because
                // the largest max is 99.
                return String.format("%02d", value);
            }
        });
        addView(picker);
        return picker;
    }

    private void addSeparator(Context context) {
        TextView separator = new TextView(context);
        separator.setText(":");
        // The padding is 8 raw pixels on each side and is not scaled by density.
        separator.setPadding(8, 0, 8, 0);
        addView(separator);
    }

    public void setTime(int hour, int minute, int second) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
    }

    public int getHour() {
        return hourPicker.getValue();
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }
}
