/*
 * Holds one calendar cell's date and holiday flag, and formats that date for display: the
 * day-of-month number, and a lunar month.day label computed through LunarCalendar's static fields.
 * The Context is used only to read the short leap-month string resource. Call setDate before the
 * text or comparison methods, because each of them reads date.
 */
package wan.pclock;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarDay {
    Context context;
    private Date date;
    private boolean holiday;

    public CalendarDay(Context context) {
        this.context = context;
    }

    public Date getDate() {
        return date;
    }

    public String getDayText() {
        SimpleDateFormat format = new SimpleDateFormat("d", Locale.getDefault());
        return format.format(date);
    }

    public String getLunarText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Dates outside the years 1841 to 2043 get no lunar text and skip the conversion entirely.
        if (year < 1841 || year > 2043) {
            return "";
        }
        // Calendar.MONTH counts from 0, so a February date (MONTH 1) is passed as month 2. The
        // call fills LunarCalendar's static lunarMonth, lunarDay and isLeapMonth, which the lines
        // below read.
        LunarCalendar.convertFromSolar(year, month + 1, day);
        String leapText = context.getString(R.string.str_leap_short);
        if (LunarCalendar.lunarDay <= 0) {
            return "";
        }
        // Lunar month 3, day 15 gives "3.15", with the leap string in front when isLeapMonth is
        // set.
        return LunarCalendar.isLeapMonth ? String.format("%s%d.%d", leapText, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                : String.format("%d.%d", LunarCalendar.lunarMonth, LunarCalendar.lunarDay);
    }

    public boolean isHoliday() {
        return holiday;
    }

    /**
     * Compares year and day of year in the default time zone, so 08:00 and 23:30 on the same date
     * match and the time of day is ignored.
     */
    public boolean isSameDay(Date other) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(other);
        calendar2.setTime(date);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public void setDate(Date value) {
        date = value;
    }

    public void setHoliday(boolean value) {
        holiday = value;
    }
}
