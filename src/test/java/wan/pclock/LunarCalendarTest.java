/*
 * Checks the lunar calendar conversion both ways, and a lunar-yearly schedule, against known
 * dates. LunarCalendar hands its results back through static fields, so each helper calls a
 * convert method and reads those fields straight away, before the next conversion overwrites them.
 * The schedule test reads the default SharedPreferences, which is why the Robolectric runner is
 * needed.
 */
package wan.pclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {

    /**
     * Converts a solar date with a 1-based month and formats it as "year month/day", with "L"
     * before the month for a leap month; for example, 2024-02-10 gives "2024 1/1".
     */
    private static String lunar(int y, int m, int d) {
        LunarCalendar.convertFromSolar(y, m, d);
        return LunarCalendar.lunarYear + (LunarCalendar.isLeapMonth ? " L" : " ")
                + LunarCalendar.lunarMonth + "/" + LunarCalendar.lunarDay;
    }

    /**
     * Returns "none" when convertLunar reports that the lunar date does not exist. Otherwise it
     * returns the solar date as "y-m-d" without zero padding, so lunar 2024 8/15 gives
     * "2024-9-17".
     */
    private static String solar(int y, int m, int d, boolean leap) {
        if (!LunarCalendar.convertLunar(y, m, d, leap)) return "none";
        return LunarCalendar.solarYear + "-" + LunarCalendar.solarMonth + "-" + LunarCalendar.solarDay;
    }

    @Test
    public void solarToLunar() {
        // Lunar new year 2024 falls on solar 10 February, so the day before still belongs to lunar
        // year 2023.
        assertEquals("2024 1/1", lunar(2024, 2, 10));
        // the lunar year ends in the next solar year
        assertEquals("2023 12/30", lunar(2024, 2, 9));
        // Korean reckoning: 2012 has a leap 3rd month (the Chinese calendar a leap 4th)
        assertEquals("2012 L3/3", lunar(2012, 4, 23));
        assertEquals("2012 4/3", lunar(2012, 5, 23));
    }

    @Test
    public void lunarToSolar() {
        assertEquals("2024-9-17", solar(2024, 8, 15, false));
        // The leap 2nd lunar month of 2023 starts on solar 2023-03-22.
        assertEquals("2023-3-22", solar(2023, 2, 1, true));
        assertEquals("2024-2-9", solar(2023, 12, 30, false));
        // dates that do not exist: no leap 2nd month in 2024, a 29-day 12th month in 2024
        assertEquals("none", solar(2024, 2, 1, true));
        assertEquals("none", solar(2024, 12, 30, false));
    }

    @Test
    public void lunarYearlyScheduleFallsOnTheSameLunarDate() {
        Context context = RuntimeEnvironment.getApplication();
        // Switches the language setting to Korean, as the other lunar tests do, and commits it
        // synchronously so that resolveDate reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_language_type", "2").commit();
        // 2023-09-29 (packed with a 0-based month) is lunar 8/15
        Calendar next = new Schedule(20230829).resolveDate(context, 7, 1, 0);
        // Converts the resolved date back to lunar; Calendar months are 0-based, so 1 is added.
        LunarCalendar.convertFromSolar(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH));
        assertEquals("8/15", (LunarCalendar.isLeapMonth ? "L" : "") + LunarCalendar.lunarMonth + "/" + LunarCalendar.lunarDay);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Packs a date as yyyymmdd with a 1-based month so that dates compare as plain ints; for
        // example, 2024-09-17 becomes 20240917.
        int packedTomorrow = tomorrow.get(Calendar.YEAR) * 10000 + (tomorrow.get(Calendar.MONTH) + 1) * 100 + tomorrow.get(Calendar.DATE);
        int packedNext = next.get(Calendar.YEAR) * 10000 + (next.get(Calendar.MONTH) + 1) * 100 + next.get(Calendar.DAY_OF_MONTH);
        // The resolved date is never today or earlier.
        assertTrue(packedNext >= packedTomorrow);
        // the first such date: the one a lunar year earlier is before tomorrow
        assertTrue(LunarCalendar.convertLunar(LunarCalendar.lunarYear - 1, 8, 15, false));
        // After convertLunar, the solar fields hold lunar 8/15 of the previous lunar year. Packed
        // the same way, that date must fall before tomorrow, which proves resolveDate picked the
        // first date to come and not a later one.
        assertTrue(LunarCalendar.solarYear * 10000 + LunarCalendar.solarMonth * 100 + LunarCalendar.solarDay < packedTomorrow);
    }
}
