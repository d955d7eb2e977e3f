/*
 * Keeps a set of hours of the day as bits 0-23 of an int and saves it as an int preference under
 * prefKey in the default SharedPreferences. The query methods turn the bits into a flag array, the
 * first set hour, or the next set hour later today, and return -1 when nothing fits. describe
 * turns the mask into display text: it merges runs of consecutive hours and adds am/pm labels from
 * the default locale unless the device uses 24-hour time.
 */
package wan.pclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

class HourMask {
    /**
     * Preference key used by save; copyFrom copies it along with the bits.
     */
    public String prefKey;
    // Bit i set means hour i (0-23) of the day is selected.
    public int hourMask;

    HourMask(String key, int mask) {
        prefKey = key;
        hourMask = mask;
    }

    public void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, hourMask);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Index i of the result equals isHourSet(i).
     */
    public boolean[] hourFlags() {
        boolean[] flags = new boolean[24];
        for (int i = 0; i < 24; i++) {
            flags[i] = isHourSet(i);
        }
        return flags;
    }

    /**
     * Returns the lowest set hour; bits for hours 3 and 17 give 3.
     */
    public int firstHour() {
        if (hourMask == 0) return -1;
        for (int i = 0; i < 24; i++) {
            if (isHourSet(i)) return i;
        }
        return -1;
    }

    /**
     * Searches only the hours after the current one, up to 23, and does not wrap to the next day:
     * at 22:10 with only hour 7 set, it returns -1.
     */
    public int nextHour() {
        if (hourMask == 0) return -1;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        for (int i = hour + 1; i < 24; i++) {
            if (isHourSet(i)) return i;
        }
        return -1;
    }

    /**
     * Starts at the current hour plus hourOffset: offset 0 can return the current hour, and offset
     * 1 behaves like nextHour. Like nextHour, it stops at 23.
     */
    public int hourAfter(int hourOffset) {
        if (hourMask == 0) return -1;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        for (int i = hour + hourOffset; i < 24; i++) {
            if (isHourSet(i)) return i;
        }
        return -1;
    }

    /**
     * Expects an index from 0 to 23, the bits this class works with.
     */
    public boolean isHourSet(int index) {
        return (hourMask & (1 << index)) > 0;
    }

    /**
     * Sets a bit with OR and clears it with AND NOT, leaving the other hours unchanged; setHour(5,
     * true) on 0 gives 0x20.
     */
    public void setHour(int index, boolean on) {
        if (on) {
            hourMask |= (1 << index);
        } else {
            hourMask &= ~(1 << index);
        }
    }

    public void copyFrom(HourMask other) {
        prefKey = other.prefKey;
        hourMask = other.hourMask;
    }

    /**
     * Builds a short text for the selected hours. With no hours set it gives "never" only when
     * showNever is true, else an empty string. All 24 bits set gives "every time".
     */
    public String describe(Context context, boolean showNever) {
        StringBuilder sb = new StringBuilder();
        if (hourMask == 0) {
            if (showNever) {
                sb.append(context.getText(R.string.never).toString());
            }
        } else if (hourMask == 0xffffff) {
            sb.append(context.getText(R.string.every_time).toString());
        } else {
            DateFormatSymbols symbols = new DateFormatSymbols();
            String[] ampmStrings = symbols.getAmPmStrings();
            String[] hours24 = new String[24];
            String[] hours12 = new String[24];
            int hour;
            for (hour = 0; hour < 24; hour++) {
                hours24[hour] = String.format("%02d", hour);
                // 12-hour labels map 0 to 12, 13-23 to 1-11, and leave 12 as 12. 24-hour labels
                // are zero-padded, so 9 gives 09.
                int displayHour = hour == 0 ? 12 : (hour > 12 ? hour - 12 : hour);
                hours12[hour] = String.format("%d", displayHour);
            }
            String label = "";
            boolean isStart = true;
            boolean needAmPm = true;
            // Walks the hours once. The first set hour is always written with its am/pm label.
            // Each later hour writes the during symbol when it ends a run, the concat symbol when
            // it starts a run or stands alone, and nothing inside a run. needAmPm lets the first
            // afternoon hour after a morning start carry the pm label once. For hours 9, 10, 11
            // and 14 in 12-hour English: 9AM, 10 skipped, during+11, concat+2PM.
            for (hour = 0; hour < 24; hour++) {
                if ((hourMask & (1 << hour)) != 0) {
                    if (isStart) {
                        label = hour < 12 ? ampmStrings[0] : ampmStrings[1];
                        String time;
                        if (ClockUtils.is24HourFormat(context)) {
                            time = hours24[hour];
                        } else {
                            // Korean puts the am/pm label before the number; other locales put it
                            // after.
                            time = ClockUtils.isKoreanLocale(context) ? label + hours12[hour] : hours12[hour] + label;
                        }
                        sb.append(time);
                        isStart = false;
                        // A start in the afternoon has already shown pm, so later hours get no
                        // label.
                        if (hour >= 12) needAmPm = false;
                    } else if (hour <= 0 || hour >= 23 || isStart) {
                        if (hour == 23 && (hourMask & (1 << (hour - 1))) != 0) {
                            sb.append(context.getText(R.string.symbol_during));
                            if (hour >= 12 && needAmPm) {
                                label = ampmStrings[1];
                                needAmPm = false;
                            } else {
                                label = "";
                            }
                            String time;
                            if (ClockUtils.is24HourFormat(context)) {
                                time = hours24[hour];
                            } else {
                                time = ClockUtils.isKoreanLocale(context) ? label + hours12[hour] : hours12[hour] + label;
                            }
                            sb.append(time);
                        } else if (hour == 23) {
                            sb.append(context.getText(R.string.symbol_concat));
                            if (hour >= 12 && needAmPm) {
                                label = ampmStrings[1];
                                needAmPm = false;
                            } else {
                                label = "";
                            }
                            String time;
                            if (ClockUtils.is24HourFormat(context)) {
                                time = hours24[hour];
                            } else {
                                time = ClockUtils.isKoreanLocale(context) ? label + hours12[hour] : hours12[hour] + label;
                            }
                            sb.append(time);
                        }
                    } else if ((hourMask & (1 << (hour - 1))) != 0 && (hourMask & (1 << (hour + 1))) == 0) {
                        sb.append(context.getText(R.string.symbol_during));
                        if (hour >= 12 && needAmPm) {
                            label = ampmStrings[1];
                            needAmPm = false;
                        } else {
                            label = "";
                        }
                        String time;
                        if (ClockUtils.is24HourFormat(context)) {
                            time = hours24[hour];
                        } else {
                            time = ClockUtils.isKoreanLocale(context) ? label + hours12[hour] : hours12[hour] + label;
                        }
                        sb.append(time);
                    } else if ((hourMask & (1 << (hour - 1))) == 0 && (hourMask & (1 << (hour + 1))) == 0) {
                        sb.append(context.getText(R.string.symbol_concat));
                        if (hour >= 12 && needAmPm) {
                            label = ampmStrings[1];
                            needAmPm = false;
                        } else {
                            label = "";
                        }
                        String time;
                        if (ClockUtils.is24HourFormat(context)) {
                            time = hours24[hour];
                        } else {
                            time = ClockUtils.isKoreanLocale(context) ? label + hours12[hour] : hours12[hour] + label;
                        }
                        sb.append(time);
                    } else if ((hourMask & (1 << (hour - 1))) == 0 && (hourMask & (1 << (hour + 1))) != 0) {
                        sb.append(context.getText(R.string.symbol_concat));
                        if (hour >= 12 && needAmPm) {
                            label = ampmStrings[1];
                            needAmPm = false;
                        } else {
                            label = "";
                        }
                        String time;
                        if (ClockUtils.is24HourFormat(context)) {
                            time = hours24[hour];
                        } else {
                            time = ClockUtils.isKoreanLocale(context) ? label + hours12[hour] : hours12[hour] + label;
                        }
                        sb.append(time);
                    } else {
                        // Hour inside a continuous range: nothing shown
                        label = "";
                    }
                }
            }
        }
        return sb.toString();
    }
}
