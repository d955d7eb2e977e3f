/*
 * Wraps a PClockTimePicker in an AlertDialog and acts as its own button listener. Only the
 * positive button reaches the listener, which gets the picker itself along with its three values.
 */
package wan.pclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog that enters a duration as hours, minutes and seconds. OK hands the values to the
 * listener; Cancel drops them.
 */
public class TimeInputDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface TimePickerListener {
        void onTimeSet(PClockTimePicker view, int hour, int minute, int second);
    }

    private final PClockTimePicker timePicker;
    private final TimePickerListener listener;

    public TimeInputDialog(Context context, TimePickerListener listener, int hour, int minute, int second, boolean is24HourView) {
        super(context);
        this.listener = listener;
        timePicker = new PClockTimePicker(getContext());
        // The start values are written straight into the three columns.
        timePicker.setTime(hour, minute, second);
        setView(timePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            // Clearing focus lets a NumberPicker take a number still being typed into its text
            // field before the values are read.
            timePicker.clearFocus();
            listener.onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute(), timePicker.getSecond());
        }
    }
}
