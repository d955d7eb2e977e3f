package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    private static int hours(int... list) {
        int mask = 0;
        for (int h : list) mask |= 1 << h;
        return mask;
    }

    @Test
    public void hourDescriptionLabelsOnlyTheFirstAfternoonHour() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_timeformat_type", "1").commit();
        assertEquals("1PM~3", new HourMask("k", hours(13, 14, 15)).describe(context, true));
        assertEquals("9AM~11, 1PM", new HourMask("k", hours(9, 10, 11, 13)).describe(context, true));
        assertEquals("10PM~11", new HourMask("k", hours(22, 23)).describe(context, true));
        assertEquals("Never", new HourMask("k", 0).describe(context, true));
    }

    @Test
    public void monthlyOnThe31stSkipsShortMonths() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        // stored as 31 January of last year (0-based month)
        Calendar next = new Schedule((now.get(Calendar.YEAR) - 1) * 10000 + 31).resolveDate(context, 3, 1, 0);
        assertEquals(31, next.get(Calendar.DAY_OF_MONTH));
        assertTrue(next.after(now));
        now.add(Calendar.MONTH, 2);
        assertTrue(next.before(now));
    }

    @Test
    public void widgetColourPreferenceSavesThePickedColourOnOkOnly() {
        PClockConfigWidget activity = Robolectric.buildActivity(PClockConfigWidget.class).setup().get();
        Object pref = activity.findPreference("key_digital_clock_text_color");
        ListView list = activity.getListView();
        int position = 0;
        while (list.getAdapter().getItem(position) != pref) position++;

        list.performItemClick(null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PClockColorPickerView) dialog.findViewById(R.id.color_picker_view)).setColor(0x80ff0000, true);
        dialog.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80ff0000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_digital_clock_text_color", 0));

        list.performItemClick(null, position, position);
        dialog = ShadowDialog.getLatestDialog();
        ((PClockColorPickerView) dialog.findViewById(R.id.color_picker_view)).setColor(0xff0000ff, true);
        dialog.findViewById(R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80ff0000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_digital_clock_text_color", 0));
    }

    private static void clickPreference(android.preference.PreferenceActivity activity, String key) {
        Object pref = activity.findPreference(key);
        ListView list = activity.getListView();
        int position = 0;
        while (list.getAdapter().getItem(position) != pref) position++;
        list.performItemClick(null, position, position);
    }

    private static PClockTimePicker findPicker(View view) {
        if (view instanceof PClockTimePicker) return (PClockTimePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PClockTimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void timerDurationIsEnteredAsHoursMinutesSeconds() {
        PClockConfigStopwatch activity = Robolectric.buildActivity(PClockConfigStopwatch.class).setup().get();
        clickPreference(activity, "key_timer_time");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).setTime(1, 2, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3725, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_timer_time_sec", 0));
        assertEquals("01:02:05", activity.findPreference("key_timer_time").getSummary().toString());
    }
}
