/*
 * Shows a colour picker dialog made of a picker view, two preview panels and OK/Cancel buttons.
 * The dialog listens to the picker: each colour the picker reports appears on the new-colour panel
 * and is passed to an optional outside listener. The old-colour panel keeps the starting colour. A
 * click on either panel or button decides which colour to keep and then closes the dialog. Both
 * colours are saved to and restored from the instance-state bundle.
 */
package wan.pclock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog implements PClockColorPickerView.OnColorChangedListener, View.OnClickListener {
    private PClockColorPickerView colorPickerView;
    /**
     * Colour the dialog opened with, or the colour last confirmed with OK; Cancel and a click on
     * the old panel restore from it.
     */
    protected PClockColorPickerPanelView oldColorPanel;
    /**
     * Mirrors the picker's current colour through onColorChanged.
     */
    private PClockColorPickerPanelView newColorPanel;
    private OnColorChangedListener colorListener;
    private Button okButton;
    private Button cancelButton;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        initWindow(initialColor);
    }

    private void initWindow(int color) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        initViews(color);
    }

    private void initViews(int color) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.pclock_color_picker,
                null);
        setContentView(root);
        colorPickerView = (PClockColorPickerView) root.
                findViewById(R.id.color_picker_view);
        oldColorPanel = (PClockColorPickerPanelView) root.
                findViewById(R.id.old_color_panel);
        newColorPanel = (PClockColorPickerPanelView) root.
                findViewById(R.id.new_color_panel);
        okButton = (Button) root.findViewById(R.id.buttonOK);
        cancelButton = (Button) root.findViewById(R.id.buttonCancel);
        // Pads the panel row on the left and right by the picker's drawing offset, rounded to
        // whole pixels.
        LinearLayout parent = (LinearLayout) oldColorPanel.getParent();
        parent.setPadding(Math.round(colorPickerView.getDrawingOffset()), 0,
                Math.round(colorPickerView.getDrawingOffset()), 0);
        oldColorPanel.setOnClickListener(this);
        newColorPanel.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The listener is registered before setColor runs at 136, so if the picker reports that
        // change, the new panel also shows the starting colour.
        colorPickerView.setOnColorChangedListener(this);
        oldColorPanel.setColor(color);
        colorPickerView.setColor(color, true);
    }

    /**
     * Updates the preview panel first, then forwards the colour; with no outside listener only the
     * preview changes.
     */
    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        if (colorListener != null) {
            colorListener.onColorChanged(color);
        }
    }

    /**
     * Reads the colour from the picker view, not from the new panel.
     */
    public int getColor() {
        return colorPickerView.getColor();
    }

    public void setAlphaSliderVisible(boolean visible) {
        colorPickerView.setAlphaSliderVisible(visible);
    }

    /**
     * Only one listener is kept: a later call replaces it, and null stops forwarding.
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        colorListener = listener;
    }

    /**
     * Every click dismisses the dialog. OK makes the new colour the old one. Clicking the new
     * panel reports its colour only when a listener is set. Cancel or the old panel restores the
     * old colour and reports it to a listener that is set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_color_panel) {
            if (colorListener != null) {
                colorPickerView.setColor(newColorPanel.getColor());
                colorListener.onColorChanged(newColorPanel.getColor());
            }
        } else if (v.getId() == R.id.buttonOK) {
            newColorPanel.setColor(newColorPanel.getColor());
            oldColorPanel.setColor(newColorPanel.getColor());
            colorPickerView.setColor(newColorPanel.getColor());
        } else {
            oldColorPanel.setColor(oldColorPanel.getColor());
            newColorPanel.setColor(oldColorPanel.getColor());
            colorPickerView.setColor(oldColorPanel.getColor(), true);
        }
        dismiss();
    }

    /**
     * The keys match onSaveInstanceState; the current colour goes back into the picker, not
     * straight into the new panel.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        oldColorPanel.setColor(savedInstanceState.getInt("picker_prev_color"));
        colorPickerView.setColor(savedInstanceState.getInt("picker_cur_color"), true);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("picker_prev_color", oldColorPanel.getColor());
        state.putInt("picker_cur_color", newColorPanel.getColor());
        return state;
    }
}
