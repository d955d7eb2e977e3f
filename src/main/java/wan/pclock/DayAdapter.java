/*
 * Supplies a list of CalendarDay entries to a grid AdapterView, one cell per entry, and a null
 * entry becomes a blank cell. Each cell shows the day number, optionally the lunar label, and a
 * dot on the day matching selectedDate. Its text colours come from the holiday flag and the cell's
 * column. selectedDate and showLunar are public, so callers can change them and redraw.
 */
package wan.pclock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DayAdapter extends BaseAdapter {
    private ArrayList<CalendarDay> days;
    public Date selectedDate;
    public boolean showLunar;

    public DayAdapter(Context context, ArrayList<CalendarDay> days, Date selectedDate, boolean showLunar) {
        this.days = days;
        this.selectedDate = selectedDate;
        // Outside a Korean locale the caller's flag is ignored, so this field can be false even
        // when true was passed in.
        this.showLunar = ClockUtils.isKoreanLocale(context) && showLunar;
    }

    public int getCount() {
        return days.size();
    }

    public Object getItem(int position) {
        return days.get(position);
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarDay day = days.get(position);
        View view = convertView;
        // Reuses a recycled cell when the list supplies one. Inflating with parent and false takes
        // layout params from the grid without attaching the view.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pclock_calendar_day, parent, false);
        }
        if (day != null) {
            TextView solarText = (TextView) view.findViewById(R.id.day_solar);
            solarText.setText(day.getDayText());
            TextView lunarText = (TextView) view.findViewById(R.id.day_lunar);
            if (showLunar) {
                // getLunarText runs LunarCalendar.convertFromSolar, so the static isLeapMonth read next
                // reflects this day. Keep the two calls in this order.
                lunarText.setText(day.getLunarText());
                // Leap-month labels carry the extra leap prefix, so they are squeezed to 70%
                // width. The reset to 1.0 matters because cells are recycled.
                if (LunarCalendar.isLeapMonth) {
                    lunarText.setTextScaleX(0.7f);
                } else {
                    lunarText.setTextScaleX(1.0f);
                }
            } else {
                lunarText.setVisibility(View.GONE);
            }
            ImageView selectedDot = (ImageView) view.findViewById(R.id.iv_selected);
            // Only the date part is compared, so the dot appears whatever time selectedDate holds.
            selectedDot.setVisibility(day.isSameDay(selectedDate) ? View.VISIBLE : View.INVISIBLE);
            boolean isHoliday = day.isHoliday();
            // Assumes each row of seven starts on Sunday: position 0 gives 1 (Calendar.SUNDAY),
            // and position 13 gives 13 % 7 + 1 = 7 (Calendar.SATURDAY).
            int dayOfWeek = (position % 7) + 1;
            // Holidays use full alpha: Sunday 0xffff5e00, Saturday 0xff6b66ff, other days
            // 0xff000000. A non-holiday Saturday or Sunday uses the same hue at alpha 0x88, and
            // other non-holiday days use 0xff888888. Lunar text always uses alpha 0x88.
            if (isHoliday) {
                if (dayOfWeek != Calendar.SUNDAY) {
                    if (dayOfWeek == Calendar.SATURDAY) {
                        solarText.setTextColor(0xff6b66ff);
                        if (showLunar) {
                            lunarText.setTextColor(0x886b66ff);
                        }
                    } else {
                        solarText.setTextColor(0xff000000);
                        if (showLunar) {
                            lunarText.setTextColor(0x88000000);
                        }
                    }
                } else {
                    solarText.setTextColor(0xffff5e00);
                    if (showLunar) {
                        lunarText.setTextColor(0x88ff5e00);
                    }
                }
            } else if (dayOfWeek != Calendar.SUNDAY) {
                if (dayOfWeek == Calendar.SATURDAY) {
                    solarText.setTextColor(0x886b66ff);
                    if (showLunar) {
                        lunarText.setTextColor(0x886b66ff);
                    }
                } else {
                    solarText.setTextColor(0xff888888);
                    if (showLunar) {
                        lunarText.setTextColor(0x88888888);
                    }
                }
            } else {
                solarText.setTextColor(0x88ff5e00);
                if (showLunar) {
                    lunarText.setTextColor(0x88ff5e00);
                }
            }
        } else {
            // a recycled cell may still show a date
            ((TextView) view.findViewById(R.id.day_solar)).setText("");
            ((TextView) view.findViewById(R.id.day_lunar)).setText("");
            view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
        }
        // Stores the entry, or null for a blank cell, so click handlers can read it back from the
        // view.
        view.setTag(day);
        return view;
    }
}
