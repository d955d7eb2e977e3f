/*
 * Converts between Gregorian dates and Korean lunar dates through ICU's dangi calendar, fixed to
 * the Seoul time zone. Both converters are synchronized and write their answer into public static
 * fields, so a caller reads those fields right after its own call. Solar dates are turned into an
 * instant at noon in Seoul and read back through the lunar calendar. In the other direction, the
 * lunar fields are set and the resulting instant is read back as a Gregorian date.
 */
package wan.pclock;

import android.icu.util.Calendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

/**
 * Solar (Gregorian) and Korean lunar dates, both ways, computed by the platform's ICU Korean
 * (dangi) calendar in Korean time. Months are 1-based. The results are left in the static fields,
 * so read them right after the call.
 */
public class LunarCalendar {
    public static int lunarYear;
    public static int lunarMonth;
    public static int lunarDay;
    public static boolean isLeapMonth;

    public static int solarYear;
    public static int solarMonth;
    public static int solarDay;

    /**
     * Every conversion uses this zone, so the same instant gives the same calendar day on either
     * side, whatever the device's zone is.
     */
    private static final TimeZone SEOUL = TimeZone.getTimeZone("Asia/Seoul");

    private static Calendar lunarCalendar() {
        Calendar calendar = Calendar.getInstance(new ULocale("ko_KR@calendar=dangi"));
        calendar.setTimeZone(SEOUL);
        return calendar;
    }

    /**
     * clear() drops the current time and milliseconds. Noon gives an instant well inside the day,
     * so reading it back in the same zone cannot slip to the neighbouring day.
     */
    private static long seoulNoon(int year, int month, int day) {
        GregorianCalendar solar = new GregorianCalendar(SEOUL);
        solar.clear();
        solar.set(year, month - 1, day, 12, 0, 0);
        return solar.getTimeInMillis();
    }

    /** Solar year, month, day to the lunar fields. */
    public static synchronized void convertFromSolar(int year, int month, int day) {
        Calendar calendar = lunarCalendar();
        calendar.setTimeInMillis(seoulNoon(year, month, day));
        // ICU's MONTH field is 0-based, hence the +1.
        lunarMonth = calendar.get(Calendar.MONTH) + 1;
        lunarDay = calendar.get(Calendar.DAY_OF_MONTH);
        // ICU reports IS_LEAP_MONTH as 1 for a leap month and 0 otherwise.
        isLeapMonth = calendar.get(Calendar.IS_LEAP_MONTH) == 1;
        // The lunar year starts in January or February, so a lunar month later than the solar one
        // still belongs to the year before.
        lunarYear = lunarMonth > month ? year - 1 : year;
    }

    /**
     * Lunar year, month, day and leap flag to the solar fields. Returns false when that lunar
     * date does not exist (no such leap month that year, or day 30 of a short month).
     */
    public static synchronized boolean convertLunar(int year, int month, int day, boolean leap) {
        Calendar calendar = lunarCalendar();
        // 1 June always lies inside the lunar year of the same number.
        calendar.setTimeInMillis(seoulNoon(year, 6, 1));
        // ICU's own year number for the lunar year that contains that instant. It is needed
        // because the plain YEAR field of a dangi calendar is not the Gregorian number.
        int extendedYear = calendar.get(Calendar.EXTENDED_YEAR);
        // Removes every field taken from the 1 June instant, so only the fields set below define
        // the date.
        calendar.clear();
        calendar.set(Calendar.EXTENDED_YEAR, extendedYear);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.IS_LEAP_MONTH, leap ? 1 : 0);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Noon, matching seoulNoon, so the Gregorian read-back in Seoul lands on the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        long millis = calendar.getTimeInMillis();
        // ICU rolls a date that does not exist over to another one; the fields then read back
        // differently.
        if (calendar.get(Calendar.MONTH) != month - 1
                || calendar.get(Calendar.IS_LEAP_MONTH) != (leap ? 1 : 0)
                || calendar.get(Calendar.DAY_OF_MONTH) != day) {
            return false;
        }
        // Reads the same instant through a Gregorian calendar in Seoul. Its MONTH is 0-based too,
        // hence the +1.
        GregorianCalendar solar = new GregorianCalendar(SEOUL);
        solar.setTimeInMillis(millis);
        solarYear = solar.get(Calendar.YEAR);
        solarMonth = solar.get(Calendar.MONTH) + 1;
        solarDay = solar.get(Calendar.DAY_OF_MONTH);
        return true;
    }
}
