/*
 * Robolectric tests of rules shared across screens. Two test plain text and dates: HourMask's text
 * for a set of hours, and Schedule's monthly date resolution. Three test preference widgets: the
 * colour picker dialog, the hours/minutes/seconds timer picker and the hold-to-repeat step button.
 * Each widget test builds the real configuration activity and reaches a row through its list
 * adapter or its click listener. It then acts on the dialog ShadowDialog reports as latest, idles
 * the main looper so posted work runs, and reads the default SharedPreferences.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    /**
     * Sets bit h for each hour h, e.g. hours(13, 14, 15) is 1<<13 | 1<<14 | 1<<15; a repeated hour
     * adds nothing, and an hour of 32 or more wraps because int shifts use only the low five bits.
     */
    private static int hours(int... list) {
        int mask = 0;
        for (int h : list) mask |= 1 << h;
        return mask;
    }

    @Test
    public void hourDescriptionLabelsOnlyTheFirstAfternoonHour() {
        Context context = RuntimeEnvironment.getApplication();
        // With this format type written first, the expected texts are in 12-hour form.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_timeformat_type", "1").commit();
        // Consecutive hours collapse into a range with only its first hour marked, a gap starts a
        // new comma-separated range, and an empty mask reads Never.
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
        // Consecutive 31sts are at most two months apart (31 January to 31 March), so the result
        // must fall before now plus two months.
        now.add(Calendar.MONTH, 2);
        assertTrue(next.before(now));
    }

    @Test
    public void widgetColourPreferenceSavesThePickedColourOnOkOnly() {
        // setup takes the activity through create, start and resume, so its preference list exists
        // before a row is clicked.
        PClockConfigWidget activity = Robolectric.buildActivity(PClockConfigWidget.class).setup().get();
        clickPreference(activity, "key_digital_clock_text_color");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PClockColorPickerView) dialog.findViewById(R.id.color_picker_view)).setColor(0x80ff0000, true);
        // OK stores the picked colour with its alpha byte: 0x80ff0000 is saved whole.
        dialog.findViewById(R.id.buttonOK).performClick();
        // Runs any work the click posted before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80ff0000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_digital_clock_text_color", 0));

        clickPreference(activity, "key_digital_clock_text_color");
        dialog = ShadowDialog.getLatestDialog();
        ((PClockColorPickerView) dialog.findViewById(R.id.color_picker_view)).setColor(0xff0000ff, true);
        // Cancel after picking blue must leave the red saved above in place.
        dialog.findViewById(R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80ff0000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_digital_clock_text_color", 0));
    }

    /**
     * Finds the row by identity among the adapter's items and clicks it as a tap would; a key that
     * is not a row of this list is never matched, and the loop runs off the adapter's end.
     */
    private static void clickPreference(android.preference.PreferenceActivity activity, String key) {
        Object pref = activity.findPreference(key);
        ListView list = activity.getListView();
        int position = 0;
        while (list.getAdapter().getItem(position) != pref) position++;
        list.performItemClick(null, position, position);
    }

    /**
     * Depth-first search for the first PClockTimePicker under view, returning null when there is
     * none.
     */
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
        // Written before the activity is built, so the timer rows are offered (StopwatchTest shows
        // they are left out when the type is "0").
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_timer_type", "1").commit();
        PClockConfigStopwatch activity = Robolectric.buildActivity(PClockConfigStopwatch.class).setup().get();
        // the row sits on the nested timer screen; its click listener is what the row calls
        android.preference.Preference pref = activity.findPreference("key_timer_time");
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 1 h 2 min 5 s is stored as seconds, 3600 + 120 + 5 = 3725, and shown as 01:02:05.
        findPicker(dialog.getWindow().getDecorView()).setTime(1, 2, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3725, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_timer_time_sec", 0));
        assertEquals("01:02:05", pref.getSummary().toString());
    }

    @Test
    public void progressStepButtonRepeatsWhileHeld() {
        PClockConfigStopwatch activity = Robolectric.buildActivity(PClockConfigStopwatch.class).setup().get();
        android.preference.Preference speed = activity.findPreference("key_stopwatch_speed");
        View row = speed.getView(null, activity.getListView());
        View plus = row.findViewById(R.id.buttonRight);
        // The press steps the value at once, to 11, before any time passes.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(11, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_stopwatch_speed", 0));
        // first repeat after 300 ms, then every 50 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Repeats at 300, 350 and 400 ms take 11 to 14; the release is stamped at 400 ms.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, 0, 0, 0));
        // Another 400 ms after the release must add nothing, so lifting the finger ends the
        // repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(14, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_stopwatch_speed", 0));
    }
}
