/*
 * Stores an ARGB colour int in the shared preferences. A click opens ColorPickerDialog on the
 * persisted colour, and the picked value is written back only when the dialog closes on a
 * different colour that the change listener accepts.
 */
package wan.pclock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference that opens ColorPickerDialog and persists the chosen colour as an ARGB int.
 */
public class PClockColorPickerPreference extends Preference {
    private int defaultColor = 0xffffffff;

    public PClockColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // A "#"-prefixed XML string goes through Color.parseColor, so "#ff0000" gives 0xffff0000;
        // anything else is read as an int, falling back to the current default.
        String text = array.getString(index);
        if (text != null && text.startsWith("#")) {
            return Color.parseColor(text);
        }
        return array.getInt(index, defaultColor);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object value) {
        if (value instanceof Integer) {
            // Kept as the fallback for getPersistedInt in onClick, so the XML default applies even
            // when nothing has been stored yet.
            defaultColor = (Integer) value;
        }
        if (!restoreValue && value instanceof Integer) {
            persistInt(defaultColor);
        }
    }

    @Override
    protected void onClick() {
        final int oldColor = getPersistedInt(defaultColor);
        final ColorPickerDialog dialog = new ColorPickerDialog(getContext(), oldColor);
        dialog.setAlphaSliderVisible(true);
        // OK leaves the new colour in the picker; Cancel has already put the old one back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                int color = dialog.getColor();
                // Comparing with oldColor keeps a cancelled or unchanged pick from writing.
                // callChangeListener lets a listener veto the new value, and notifyChanged
                // refreshes how the preference is shown.
                if (color != oldColor && callChangeListener(color)) {
                    persistInt(color);
                    notifyChanged();
                }
            }
        });
        dialog.show();
    }
}
