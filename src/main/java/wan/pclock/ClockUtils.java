/*
 * Static helpers for the clock app. They read and bump counters and language settings in the
 * default SharedPreferences, format solar and lunar dates and remaining-time strings, work out an
 * alarm's next trigger date, and show dialogs that send the user to system permission screens.
 * Dates pass between methods as ints packed as year*10000 + zero-based month*100 + day, and times
 * pass as hhmm ints. For remaining time, minutesUntilNextAlarm, minutesUntilNextTimer or
 * minutesUntilTime produces a minute count, and formatRemainingTime turns it into text; a negative
 * count becomes an empty string. Lunar conversions go through LunarCalendar's static fields, so
 * each read of lunarYear, lunarMonth, lunarDay or isLeapMonth must follow its own convertFromSolar
 * or convertLunar call. Much of the other shared state lives in static fields of PClockService,
 * such as the alarm store, the holiday and quiet flags and the morning schedule.
 */
package wan.pclock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no instance state; every member is static.
 */
public class ClockUtils {

    /**
     * Reads config_timeformat_type as a string and parses it to an int. 0 defers to the system
     * 12/24-hour setting, 1 forces 12-hour and 2 forces 24-hour. Any other number leaves the
     * result false, and text that is not numeric makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static boolean is24HourFormat(Context context) {
        int timeformat = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("config_timeformat_type", context.getString(R.string.str_timeformat_dialog_default_value)));
        boolean is24hour = false;
        switch (timeformat) {
            case 0: // system
                is24hour = android.text.format.DateFormat.is24HourFormat(context);
                break;
            case 1: // 12 hours
                is24hour = false;
                break;
            case 2:
                is24hour = true;
                break;
        }
        return is24hour;
    }

    /**
     * On Android 12 (S) and later the answer comes from AlarmManager.canScheduleExactAlarms.
     * Earlier releases grant exact alarms without a special permission, so the result there is
     * true.
     */
    public static boolean canScheduleExactAlarm(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am.canScheduleExactAlarms()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

	/**
	 * The ...Locale checks compare the code returned by PClockLanguage. The ...Language checks
	 * further down compare the TTS_LANG preference through getLanguageCode, so the two families
	 * can give different answers.
	 */
	public static boolean isChineseLocale(Context context) {
        // the system language (index 0) gives the bare "zh"
        return PClockLanguage.getLanguageCode(context).startsWith("zh");
    }

    public static boolean isJapaneseLocale(Context context) {
        return PClockLanguage.getLanguageCode(context).equals("ja");
    }

    public static boolean isKoreanLocale(Context context) {
        return PClockLanguage.getLanguageCode(context).equals("ko");
    }

    /**
     * The pro-edition check. This Lite build holds no purchase, so it is always false.
     */
    public static boolean isProVersion(Context context) {
        return false;
    }

    public static boolean isRussianLocale(Context context) {
        return PClockLanguage.getLanguageCode(context).equals("ru");
    }

    /**
     * A display density of 2.5 or more counts as high: xxhdpi (3.0) qualifies and xhdpi (2.0) does
     * not.
     */
    public static boolean isHighDensity(Context context) {
        float density = context.getResources().
                getDisplayMetrics().density;
        return density >= 2.5;
    }

    /**
     * False when the user has blocked this app's notifications, as reported by
     * NotificationManagerCompat.
     */
    public static boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationCompat = NotificationManagerCompat
                .from(context);
        if (!notificationCompat.areNotificationsEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Codes come from getLanguageCode: 1 is Korean, 2 Chinese and 3 Japanese.
     */
    public static boolean isChineseLanguage(Context context) {
        return getLanguageCode(context) == 2;
    }

    public static boolean isJapaneseLanguage(Context context) {
        return getLanguageCode(context) == 3;
    }

    public static boolean isKoreanLanguage(Context context) {
        return getLanguageCode(context) == 1;
    }

    /**
     * Masks out the size bits of screenLayout. The size constants ascend, so the >= test counts
     * both LARGE and XLARGE screens.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Years outside 1841 to 2043 fall back to the solar text from PClockService.formatDateText.
     * Inside that range the date is converted to lunar and shown in one of four layouts chosen by
     * showYear and leapText. Each layout adds a leap marker when the lunar month is intercalary
     * and appends the solar weekday.
     */
    public static String formatLunarDate(
            Context context, int mDate, boolean showYear, boolean leapText) {
        // For 20230415 this unpacks to year 2023, month 4 (zero-based, so May) and day 15.
        int nYear = mDate / 10000;
        int nMonth = (mDate % 10000) / 100;
        int nDay = mDate % 100;
        String str_lunar = null;

        if (nYear < 1841 || nYear > 2043) {
            str_lunar = PClockService.formatDateText(context, nYear, nMonth, nDay);
        } else {
            // convertFromSolar takes a one-based month, hence the +1. It leaves its result in
            // LunarCalendar's static fields, which the branches below read.
            LunarCalendar.convertFromSolar(nYear, nMonth + 1, nDay);
            SimpleDateFormat sdf = new SimpleDateFormat("(EEE)", Locale.getDefault());
            // The weekday comes from the solar date. Calendar.MONTH is zero-based like nMonth, so
            // the month is set unchanged, and "(EEE)" gives the abbreviated day name in
            // parentheses for the default locale.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, nYear);
            cal.set(Calendar.MONTH, nMonth);
            cal.set(Calendar.DAY_OF_MONTH, nDay);
            String weekDay = sdf.format(cal.getTime());
            String lunar_str = context.getString(R.string.str_lunar_date);
            String lunar_txt = context.getString(R.string.str_lunar);
            String leap_month_str = context.getString(R.string.str_leap_month);
            String leap_str = context.getString(R.string.str_leap);
            // leapText picks the spaced str_lunar_date and str_leap_month wording; otherwise the
            // compact str_lunar and str_leap wording is used. For example, a non-leap lunar 3/15
            // without the year gives str_lunar + "3.15" followed by a weekday such as "(Mon)".
            if (showYear) {
                if (leapText) {
                    if (LunarCalendar.isLeapMonth) {
                        str_lunar = lunar_str + String.format(" (%s) %d. %d. %d.",
                                leap_month_str, LunarCalendar.lunarYear, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    } else {
                        str_lunar = lunar_str + String.format(" %d. %d. %d.",
                                LunarCalendar.lunarYear, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    }
                } else {
                    if (LunarCalendar.isLeapMonth) {
                        str_lunar = lunar_txt + String.format("(%s)%d.%d.%d",
                                leap_str, LunarCalendar.lunarYear, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    } else {
                        str_lunar = lunar_txt + String.format("%d.%d.%d",
                                LunarCalendar.lunarYear, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    }
                }
            } else {
                if (leapText) {
                    if (LunarCalendar.isLeapMonth) {
                        str_lunar = lunar_str + String.format(" (%s) %d. %d.",
                                leap_month_str, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    } else {
                        str_lunar = lunar_str + String.format(" %d. %d.",
                                LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    }
                } else {
                    if (LunarCalendar.isLeapMonth) {
                        str_lunar = lunar_txt + String.format("(%s)%d.%d",
                                leap_str, LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    } else {
                        str_lunar = lunar_txt + String.format("%d.%d",
                                LunarCalendar.lunarMonth, LunarCalendar.lunarDay)
                                + weekDay;
                    }
                }
            }
        }
        return str_lunar;
    }

    /**
     * Joins two lines: the lunar text from formatLunarDate, then "» " + str_solar_date + " : " and
     * the solar text for the same packed date.
     */
    public static String formatLunarAndSolarDate(
            Context context, int mDate, boolean showYear, boolean leapText) {
        String str_lunar = formatLunarDate(context, mDate, showYear, leapText);
        int mYear = mDate / 10000;
        int mMonth = (mDate % 10000) / 100;
        int mDay = mDate % 100;
        String str_solar = PClockService.formatDateText(context, mYear, mMonth, mDay);
        return str_lunar + "\n \u00bb " + context.getString(R.string.str_solar_date) + " : " + str_solar;
    }

    /**
     * Splits a minute count into days, hours and minutes. For 1565 minutes, hourDiff is 26, giving
     * dayDiff 1, diffHour 2 and diffMin 5, which prints as "1  +  02:05" after the
     * str_remaining_time prefix. Below one day only hh:mm is shown. A negative count, such as the
     * -1 that minutesUntilNextAlarm returns when no alarm qualifies, yields an empty string.
     */
    public static String formatRemainingTime(Context context, int diffTimeMin) {
        int hourDiff = diffTimeMin / 60;
        int diffHour = hourDiff % 24;
        int diffMin = diffTimeMin % 60;
        int dayDiff = hourDiff / 24;
        if (diffTimeMin < 0)
            return "";
        String ret = "";
        if (dayDiff > 0)
            ret = context.getString(R.string.str_remaining_time) +
                    String.format(Locale.getDefault(), " \u00bb %d %s %02d:%02d", dayDiff, " + ", diffHour, diffMin);
        else
            ret = context.getString(R.string.str_remaining_time) +
                    String.format(Locale.getDefault(), " \u00bb %02d:%02d", diffHour, diffMin);

        return ret;
    }

    /**
     * Returns the next trigger date for a repeat code, packed as year*10000 + zero-based month*100
     * + day; for example 20230415 is 15 May 2023. The mTime argument holds the time as hhmm, so
     * 730 means 07:30.
     */
    static int computeNextDate(Context context, int mRepeat, int mStoredDate,
                               int mTime, int mIntervalDays, boolean oldVersion) {
        // Codes 1 and 2, labelled every day and every week by getRepeatLabel, return the stored
        // date unchanged.
        if (mRepeat == 1 || mRepeat == 2) {
            return mStoredDate;
        } else {
            Calendar curCal = Calendar.getInstance();
            // A stored date of 0 is replaced by today's date, packed the same way.
            if (mStoredDate == 0)
                mStoredDate = curCal.get(Calendar.YEAR) * 10000 +
                        curCal.get(Calendar.MONTH) * 100 +
                        curCal.get(Calendar.DATE);

            // alarmCal is the stored date at the hhmm time with seconds and milliseconds zeroed,
            // so the before() tests below compare against the exact trigger minute.
            Calendar alarmCal = Calendar.getInstance();
            alarmCal.set(Calendar.YEAR, mStoredDate / 10000);
            alarmCal.set(Calendar.MONTH, (mStoredDate % 10000) / 100);
            alarmCal.set(Calendar.DATE, mStoredDate % 100);
            alarmCal.set(Calendar.HOUR_OF_DAY, mTime / 100);
            alarmCal.set(Calendar.MINUTE, mTime % 100);
            alarmCal.set(Calendar.SECOND, 0);
            alarmCal.set(Calendar.MILLISECOND, 0);

            int nYear;
            int nMonth;
            int nDay;
            // The lunar yearly path runs only for code 7 under a Korean locale. Everywhere else,
            // code 7 is handled like the solar yearly code 4.
            if (! ClockUtils.isKoreanLocale(context) || mRepeat != 7)
            {
                if (mRepeat == 4 || mRepeat == 7)
                {
                    // yearly: move to the next year whose month holds the day
                    int mRepeatDate = mStoredDate % 100;
                    // Loops until the candidate lies strictly after now and its month holds the
                    // repeat day. Calendar.add clamps the day. For a stored 29 Feb 2024 (20240129)
                    // checked in March 2024, the years 2025 to 2027 are skipped because their
                    // February has 28 days. The loop stops at 28 Feb 2028, and setting the day
                    // back to 29 gives 20280129.
                    while (curCal.before(alarmCal) == false ||
                            mRepeatDate > alarmCal.getActualMaximum(Calendar.DAY_OF_MONTH))
                        alarmCal.add(Calendar.YEAR, 1);
                    alarmCal.set(Calendar.DATE, mRepeatDate);
                }
                else if (mRepeat == 3)
                {
                    int mRepeatDate = mStoredDate % 100;
                    // Applies the same rule month by month. In a non-leap year, a stored 31 Jan
                    // checked on 10 Feb first moves to 28 Feb (clamped), which is skipped because
                    // February has no 31st. It then moves to 28 Mar and is set to 31 Mar.
                    while (curCal.before(alarmCal) == false ||
                            mRepeatDate > alarmCal.getActualMaximum(Calendar.DAY_OF_MONTH))
                        alarmCal.add(Calendar.MONTH, 1);
                    alarmCal.set(Calendar.DATE, mRepeatDate);
                }
                else if (mRepeat == 6)
                {
                    // The step is mIntervalDays + 2 days, so 0 means every 2 days and 1 means every
                    // 3, matching the label built by getRepeatLabel.
                    while (curCal.before(alarmCal) == false) {
                        alarmCal.add(Calendar.DATE, mIntervalDays + 2);
                    }
                    // Packs the first step that lies after now. Starting 1 Jan with a step of 2
                    // and checked on 4 Jan after the alarm minute, the loop tries 3 Jan and then
                    // lands on 5 Jan.
                    nYear = alarmCal.get(Calendar.YEAR);
                    nMonth = alarmCal.get(Calendar.MONTH);
                    nDay = alarmCal.get(Calendar.DATE);
                    return nYear * 10000 + nMonth * 100 + nDay;
                }
                else if (mRepeat == 5)
                {
                    // Code 5 is the last day of the month. A past stored date is first moved into
                    // the current month, from its 1st so that a 31st cannot roll over into the next
                    // month, then pinned to that month's last day.
                    if (curCal.after(alarmCal)) {
                        alarmCal.set(Calendar.DATE, 1);
                        alarmCal.set(Calendar.YEAR, curCal.get(Calendar.YEAR));
                        alarmCal.set(Calendar.MONTH, curCal.get(Calendar.MONTH));
                    }
                    int maxDate = alarmCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    alarmCal.set(Calendar.DATE, maxDate);
                    maxDate = alarmCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // If that last day at the alarm time has already passed, the next month's last
                    // day is used instead. Adding a month to 31 Jan clamps to the end of February,
                    // and the day is then set to that month's maximum.
                    if (curCal.before(alarmCal) == false) {
                        alarmCal.add(Calendar.MONTH, 1);
                        alarmCal.set(Calendar.DATE, alarmCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    nYear = alarmCal.get(Calendar.YEAR);
                    nMonth = alarmCal.get(Calendar.MONTH);
                    nDay = alarmCal.get(Calendar.DATE);
                    return nYear * 10000 + nMonth * 100 + nDay;
                }
                else
                {
                    // Code 0 moves forward one day at a time until the date is after now. When
                    // oldVersion is set, the stored date is returned even if it is in the past.
                    if (mRepeat == 0 && oldVersion == false) {
                        while (curCal.before(alarmCal) == false)
                            alarmCal.add(Calendar.DATE, 1);
                    }
                    nYear = alarmCal.get(Calendar.YEAR);
                    nMonth = alarmCal.get(Calendar.MONTH);
                    nDay = alarmCal.get(Calendar.DATE);
                    return nYear * 10000 + nMonth * 100 + nDay;
                }
            }
            else
            {
                // Converts the stored solar date to lunar (one-based month) and keeps the lunar
                // month, day and leap flag as the yearly anchor.
                LunarCalendar.convertFromSolar(mStoredDate / 10000,
                        (mStoredDate % 10000) / 100 + 1,
                        mStoredDate % 100);
                int mLunarYear = LunarCalendar.lunarYear;
                int mLunarMonth = LunarCalendar.lunarMonth;
                int mLunarDay = LunarCalendar.lunarDay;
                boolean mLunarIntercalation = LunarCalendar.isLeapMonth;
                // This first convertLunar call only sets bSuccess; alarmCal still holds the stored
                // solar date.
                boolean bSuccess = LunarCalendar.convertLunar(mLunarYear, mLunarMonth,
                        mLunarDay, mLunarIntercalation);
                // Each pass tries the next lunar year. Years where convertLunar reports failure
                // are skipped. On success, alarmCal moves to the solar date LunarCalendar reports,
                // re-packed with a zero-based month. The loop ends once a conversion has succeeded
                // and that date lies after now.
                while (curCal.before(alarmCal) == false || bSuccess == false) {
                    mLunarYear ++;
                    bSuccess = LunarCalendar.convertLunar(mLunarYear, mLunarMonth,
                            mLunarDay, mLunarIntercalation);
                    if (bSuccess) {
                        int mLunarSolar = LunarCalendar.solarYear * 10000
                                + (LunarCalendar.solarMonth - 1) * 100
                                + LunarCalendar.solarDay;
                        alarmCal.set(Calendar.YEAR, mLunarSolar / 10000);
                        alarmCal.set(Calendar.MONTH, (mLunarSolar % 10000) / 100);
                        alarmCal.set(Calendar.DATE, mLunarSolar % 100);
                    }
                }
            }

            // Shared packing for the solar yearly, monthly and lunar paths.
            nYear = alarmCal.get(Calendar.YEAR);
            nMonth = alarmCal.get(Calendar.MONTH);
            nDay = alarmCal.get(Calendar.DATE);
            return nYear * 10000 + nMonth * 100 + nDay;
        }
    }

    /**
     * Offers the exact-alarm settings screen. The negative button calls openExactAlarmSettings and
     * the positive str_rate_later button cancels the dialog. On Android 6.0 (M) and later the
     * builder uses the Holo light theme.
     */
    public static void showAlarmPermissionDialog(final Context context) {
        AlertDialog.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setTitle(context.getString(R.string.str_alarm_permission_setting));
        builder.setMessage(context.getString(R.string.str_alarm_permission_message));
        builder.setNegativeButton(context.getString(R.string.str_alarm_permission_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openExactAlarmSettings(context);
            }
        });
        builder.setPositiveButton(context.getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Offers two routes. The negative button opens the system list of battery optimization
     * settings, the neutral button sends ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS with this
     * package's URI, and str_rate_later cancels. The NewApi suppression covers these API 23
     * settings actions.
     */
    @SuppressLint("NewApi")
    public static void showBatteryOptimizationDialog(final Context context) {
        AlertDialog.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setTitle(context.getString(R.string.str_battery_optimization_title));
        builder.setMessage(context.getString(R.string.str_battery_optimization_message));
        builder.setNegativeButton(context.getString(R.string.str_battery_standard_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(context.getString(R.string.str_battery_easy_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(context.getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Same layout as the alarm dialog; the settings button calls openNotificationSettings.
     */
    public static void showNotificationPermissionDialog(final Context context) {
        AlertDialog.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setTitle(context.getString(R.string.str_notification_permission_setting));
        builder.setMessage(context.getString(R.string.str_notification_permission_message));
        builder.setNegativeButton(context.getString(R.string.str_notification_permission_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openNotificationSettings(context);
            }
        });
        builder.setPositiveButton(context.getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Same layout again; the settings button calls openOverlaySettings.
     */
    public static void showOverlayDialog(final Context context) {
        AlertDialog.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setTitle(context.getString(R.string.str_overlay_setting));
        builder.setMessage(context.getString(R.string.str_overlay_message));
        builder.setNegativeButton(context.getString(R.string.str_overlay_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openOverlaySettings(context);
            }
        });
        builder.setPositiveButton(context.getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * A threshold of 0 always opens PClockRecommendActivity; otherwise it opens only while the
     * guide counter is below the threshold. takeGuideCount also bumps the counter, and because the
     * || short-circuits, the counter is read and bumped only when the threshold is non-zero.
     * FLAG_ACTIVITY_NEW_TASK lets this run from a non-activity context.
     */
    public static void showRecommendIfNeeded(final Context context, int nRecommendCount) {
        if (nRecommendCount == 0 || takeGuideCount(context) < nRecommendCount) {
            Intent intent = new Intent(context, PClockRecommendActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing when exact alarms are already allowed. Through canScheduleExactAlarm, that
     * covers every release before Android 12.
     */
    public static void openExactAlarmSettings(Context context) {
        if (! ClockUtils.canScheduleExactAlarm(context)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openNotificationSettings(Context context) {
        // Open Notification Settings
        if (! ClockUtils.areNotificationsEnabled(context)) {
            final Intent intent = new Intent();
            final int version = Build.VERSION.SDK_INT;
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Android 8.0 (O) and later read the package from EXTRA_APP_PACKAGE. Older releases
            // are given the app_package and app_uid extras instead.
            if (version >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Opens the draw-over-other-apps screen for this package without checking whether permission
     * is already granted.
     */
    public static void openOverlaySettings(Context context) {
        context.startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }

    public static void ignoreMessage(Context context, String message) {
    }

    /**
     * Returns the guide counter as it was before this call, then stores it bumped by one through
     * addGuideCount. The first call returns 0 and leaves 1 stored.
     */
    public static int takeGuideCount(Context context) {
        SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        final int count = settings.getInt("guide", 0);
        addGuideCount(context, +1);
        return count;
    }

    /**
     * Scans every enabled alarm in PClockService.alarmStore and returns the smallest non-negative
     * number of whole minutes to its next trigger. Returns -1 when no alarm qualifies.
     */
    public static int minutesUntilNextAlarm(Context context)
    {
        Calendar nowCal = Calendar.getInstance();
        Calendar alarmCal = Calendar.getInstance();
        int diffTimeMin = Integer.MAX_VALUE;
        Calendar setCal = null;

        for (int i = 0; i < PClockService.alarmStore.getCount(); i ++)
        {
            if (PClockService.alarmStore.isEnabled(i))
            {
                Schedule schedule = new Schedule(PClockService.alarmStore.getDate(i));
                // If the current hhmm is still before the alarm time, resolveDate gets index 0;
                // otherwise it gets index 1, so a time already passed today asks for the following
                // match.
                if (nowCal.get(Calendar.HOUR_OF_DAY) * 100 + nowCal.get(Calendar.MINUTE)
                        < PClockService.alarmStore.getTime(i))
                    setCal = schedule.resolveDate(context, PClockService.alarmStore.getRepeatType(i),
                            0, PClockService.alarmStore.getRepeatValue(i));
                else
                    setCal = schedule.resolveDate(context, PClockService.alarmStore.getRepeatType(i),
                            1, PClockService.alarmStore.getRepeatValue(i));
                // When resolveDate yields null, the alarm's stored packed date is used as is.
                if (setCal == null)
                {
                    int nRepDate = PClockService.alarmStore.getDate(i);
                    setCal = Calendar.getInstance();
                    setCal.set(Calendar.YEAR, nRepDate / 10000);
                    setCal.set(Calendar.MONTH, (nRepDate % 10000) / 100);
                    setCal.set(Calendar.DATE, nRepDate % 100);
                }

                // holiday check
                if (PClockService.alarmStore.getRepeatType(i) != 0)
                {
                    // For repeating alarms, while quiet mode is on and the date is a holiday,
                    // resolveDate is asked for index 1, 2 and onward until a non-holiday date
                    // comes back. Code 0 alarms skip this step.
                    int totalCnt = 1;
                    while (PClockService.quietEnabled && PClockService.isHoliday(setCal))
                    {
                        setCal = schedule.resolveDate(context, PClockService.alarmStore.getRepeatType(i),
                                totalCnt, PClockService.alarmStore.getRepeatValue(i));
                        totalCnt ++;
                    }
                }

                setCal.set(Calendar.HOUR_OF_DAY, PClockService.alarmStore.getHour(i));
                setCal.set(Calendar.MINUTE, PClockService.alarmStore.getMinute(i));
                setCal.set(Calendar.SECOND, 0);
                setCal.set(Calendar.MILLISECOND, 0);

                // Converts milliseconds to whole minutes, truncating. A trigger time already in
                // the past gives a negative value, which the test below ignores.
                int difference = (int)((setCal.getTimeInMillis() - nowCal.getTimeInMillis())
                        / 1000 / 60);
                if (difference >= 0 && difference < diffTimeMin)
                    diffTimeMin = difference;
            }
        }
        // Integer.MAX_VALUE remains only when no enabled alarm produced a non-negative difference.
        if (diffTimeMin == Integer.MAX_VALUE)
            return - 1;

        return diffTimeMin;
    }

    /**
     * Reads the run counter, which is 0 when it has never been stored.
     */
    public static int getRunCount(Context context) {
        SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getInt("run", 0);
    }

    /**
     * Adds increment to the guide counter. A result of 0 or less becomes 1, and the value wraps
     * modulo 16777215, so 16777214 + 1 stores 0. commit writes synchronously before returning.
     */
    public static void addGuideCount(final Context context, int increment) {
        SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        int count = settings.getInt("guide", 0);
        count += increment;
        if (count <= 0) count = 1;  // INIT with 1
        count = count % 16777215;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("guide", count);
        editor.commit();
    }

    /**
     * Same rule as addGuideCount, applied to the run counter that getRunCount reads.
     */
    public static void addRunCount(final Context context, int increment) {
        SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        int count = settings.getInt("run", 0);
        count += increment;
        if (count <= 0) count = 1;  // INIT with 1
        count = count % 16777215;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("run", count);
        editor.commit();
    }

    /**
     * Shows the dialog only when canScheduleExactAlarm reports no access.
     */
    public static void checkAlarmPermission(Context context) {
        if (! ClockUtils.canScheduleExactAlarm(context)) {
            ClockUtils.showAlarmPermissionDialog(context);
        }
    }

    /**
     * Before M, or when the package already ignores battery optimizations, a str_rate_done toast
     * appears. The dialog is then shown in either case. The version test comes first so
     * isIgnoringBatteryOptimizations, an API 23 call, is never reached on older releases.
     */
    public static void checkBatteryOptimization(Context context) {
        PowerManager powerManager = (PowerManager)
                context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                || powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Toast.makeText(context, context.getString(R.string.str_rate_done),
                    Toast.LENGTH_LONG).show();
        }
        ClockUtils.showBatteryOptimizationDialog(context);
    }

    /**
     * Shows the dialog only while notifications are blocked for the app.
     */
    public static void checkNotificationPermission(Context context) {
        if (! ClockUtils.areNotificationsEnabled(context)) {
            ClockUtils.showNotificationPermissionDialog(context);
        }
    }

    /**
     * On Android 10 (Q) and later without overlay permission, nothing is shown once the run
     * counter exceeds a non-zero nRecommendCount; below that, the dialog appears without a toast.
     * When permission is held, or on older releases, a str_rate_done toast appears first and then
     * the dialog.
     */
    public static void checkOverlayPermission(Context context, int nRecommendCount) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                && !Settings.canDrawOverlays(context)) {
            if (nRecommendCount != 0 && ClockUtils.
                    getRunCount(context) > nRecommendCount)
                return;
        }
        else {
            Toast.makeText(context, context.getString(R.string.str_rate_done),
                    Toast.LENGTH_LONG).show();
        }
        ClockUtils.showOverlayDialog(context);
    }

    /**
     * Names the file from the current zero-based month, day, hour, minute and second, two digits
     * each, so 5 Apr at 09:07:03 gives 0305090703.jpg. The year is not part of the name. The file
     * sits at the root of external storage.
     */
    public static Uri buildImageFileUri()
    {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        String strIMGName =
                String.format("%02d%02d%02d%02d%02d",
                        cal.get(java.util.Calendar.MONTH),
                        cal.get(java.util.Calendar.DAY_OF_MONTH),
                        cal.get(java.util.Calendar.HOUR_OF_DAY),
                        cal.get(java.util.Calendar.MINUTE),
                        cal.get(java.util.Calendar.SECOND)) + ".jpg";
        return Uri.fromFile(new File(Environment.
                getExternalStorageDirectory(), strIMGName));
    }

    /**
     * Builds a percent label from PClockService.batteryPercent; 85 gives "85%".
     */
    public static String getProgressFormat()
    {
        return PClockService.batteryPercent + "%";
    }

    /**
     * "-" is tried before "_", so "en-US" and "en_US" parse the same way. Any exception from the
     * substring arithmetic falls back to the default locale, for example a string of five or more
     * characters with no separator.
     */
    public static Locale parseLocale(String language) {
        Locale locale;
        try {
            if (language.length() >= 5)
            {
                int seperator = language.indexOf("-");
                if (seperator == -1)
                    seperator = language.indexOf("_");

                // For "ko_KR" the separator is at 2, giving language "ko" and country substring(3,
                // 5), which is "KR".
                locale = new Locale(language.substring(0, seperator),
                        language.
                                substring(seperator + 1, seperator * 2 + 1));
            }
            else
            {
                int seperator = language.indexOf("-");
                if (seperator == -1)
                    seperator = language.indexOf("_");
                // a bare language code such as "ko"
                if (seperator == -1)
                    return new Locale(language);

                locale = new Locale(language.substring(0, seperator),
                        language.substring(0, seperator));
            }
        }
        catch (Exception e)
        {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Formats the current hour on the hour for the chime, with minutes zeroed. TTS_AM_PM_CHIME,
     * true by default, selects SPEAK_TIME_12H; false selects SPEAK_TIME_24H.
     */
    public static String getChimeTimeText(Context context)
    {
        SharedPreferences pref = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        boolean bExcludeAMPM = pref.getBoolean("TTS_AM_PM_CHIME", true);
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(Calendar.MINUTE, 0);
        return PClockService.formatTime(
                context, selectedCal, bExcludeAMPM ?
                        ClockUtils.SPEAK_TIME_12H : ClockUtils.SPEAK_TIME_24H);
    }

    /**
     * Maps the TTS_LANG preference to a code by ISO 639-2 language; the preference defaults to the
     * device locale string, such as "ko_KR". kor gives 1, zho 2, jpn 3, rus 4, eng 5 and anything
     * else 0. A null context also yields 0, as does a locale whose getISO3Language throws
     * MissingResourceException.
     */
    public static int getLanguageCode(Context context) {
        if (context == null)
            return 0;
        SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        Locale findLocale = parseLocale(settings.getString("TTS_LANG", Locale.getDefault().toString()));
        try {
            if (findLocale.getISO3Language().equals("kor"))
                return 1;
            else if (findLocale.getISO3Language().equals("zho"))
                return 2;
            else if (findLocale.getISO3Language().equals("jpn"))
                return 3;
            else if (findLocale.getISO3Language().equals("rus"))
                return 4;
            else if (findLocale.getISO3Language().equals("eng"))
                return 5;
            else
                return 0;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    /**
     * Codes 2 (Chinese) and 3 (Japanese) get an empty spacer; every other code gets one space.
     */
    public static String getLanguageSpacer(Context context) {
        int code = getLanguageCode(context);
        if (code == 2 || code == 3)
            return "";
        else
            return " ";
    }

    /**
     * Returns an empty string outside 1841 to 2043, or when the conversion leaves lunarDay at 0 or
     * below. Korean, Japanese and Chinese locales get the label, an optional leap marker and
     * "month. day." numbers. Other locales get the lunar year, month and day written in the
     * default locale's short date pattern.
     */
    public static String formatLunarDateText(
            Context context, Date pDate) {
        String str_lunar = "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(pDate);
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDayOfMonth = cal.get(Calendar.DATE);
        String lunar_txt;
        String leap_txt;

        if (isKoreanLocale(context) || isJapaneseLocale(context) ||
                isChineseLocale(context))
        {
            lunar_txt = context.getString(R.string.str_lunar_date);
            leap_txt = context.getString(R.string.str_leap_month);
        }
        else
        {
            lunar_txt = context.getString(R.string.str_lunar);
            leap_txt = context.getString(R.string.str_leap);
        }

        if (mYear >= 1841 && mYear <= 2043)
        {
            LunarCalendar.convertFromSolar(mYear, mMonth + 1, mDayOfMonth);
            if (LunarCalendar.lunarDay > 0) {
                if (isKoreanLocale(context) || isJapaneseLocale(context) ||
                        isChineseLocale(context))
                {
                    if (LunarCalendar.isLeapMonth)
                        str_lunar = String.format(" \u00bb %s (%s)%d. %d.", lunar_txt, leap_txt, LunarCalendar.lunarMonth, LunarCalendar.lunarDay);
                    else
                        str_lunar = String.format(" \u00bb %s %d. %d.", lunar_txt, LunarCalendar.lunarMonth, LunarCalendar.lunarDay);
                }
                else {
                    java.text.DateFormat dateFormat = java.text.DateFormat
                            .getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
                    cal = java.util.Calendar.getInstance();

                    // The lunar values are placed into a solar Calendar so that DateFormat can
                    // render them. lunarMonth is one-based, hence the -1.
                    cal.set(Calendar.YEAR, LunarCalendar.lunarYear);
                    cal.set(Calendar.MONTH, LunarCalendar.lunarMonth - 1);
                    cal.set(Calendar.DATE, LunarCalendar.lunarDay);
                    String dataString = dateFormat.format(cal.getTime());
                    if (LunarCalendar.isLeapMonth)
                        str_lunar = String.format(" \u00bb %s (%s) %s", lunar_txt, leap_txt, dataString);
                    else
                        str_lunar = String.format(" \u00bb %s %s", lunar_txt, dataString);
                }
            }
        }

        return str_lunar;
    }

    /**
     * Finds the minutes until the next morning alarm from PClockService.morningDaySchedule. It
     * starts with date index 0 and skips holidays while morningHolidayOff is set. The hour and
     * minute come from holidayTime on weekends or alarmCalendar otherwise, or from weekdayTimes
     * when customSchedule is on. If that moment is not after now, the search repeats from index 1.
     * Returns -1 when the schedule yields no date.
     */
    public static int minutesUntilNextTimer() {
        Calendar setCal = null;
        Calendar nowCal = Calendar.getInstance();
        Calendar alarmCal = Calendar.getInstance();
        int diffTimeMin;
        setCal = PClockService.morningDaySchedule.getNextDate(0);
        if (setCal == null)
            return -1;
        int totalCnt = 1;
        while (PClockService.morningHolidayOff && PClockService.isHoliday(setCal)) {
            setCal = PClockService.morningDaySchedule.getNextDate(totalCnt);
            totalCnt++;
        }

        if (PClockService.customSchedule == false)
        {
            if (PClockService.isWeekend(setCal))
            {
                setCal.set(Calendar.HOUR_OF_DAY, PClockService.holidayTime.get(Calendar.HOUR_OF_DAY));
                setCal.set(Calendar.MINUTE, PClockService.holidayTime.get(Calendar.MINUTE));
            }
            else
            {
                setCal.set(Calendar.HOUR_OF_DAY, PClockService.alarmCalendar.get(Calendar.HOUR_OF_DAY));
                setCal.set(Calendar.MINUTE, PClockService.alarmCalendar.get(Calendar.MINUTE));
            }
        }
        else
        {
            // Converts DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-based index: Monday gives
            // (2+7-2)%7 = 0 and Sunday gives (1+7-2)%7 = 6.
            int nDay = ((setCal.get(Calendar.DAY_OF_WEEK) + 7)
                    - Calendar.MONDAY) % 7;
            setCal.set(Calendar.HOUR_OF_DAY, PClockService.weekdayTimes[nDay].get(Calendar.HOUR_OF_DAY));
            setCal.set(Calendar.MINUTE, PClockService.weekdayTimes[nDay].get(Calendar.MINUTE));
        }
        setCal.set(Calendar.SECOND, 0);
        setCal.set(Calendar.MILLISECOND, 0);

        // If today's candidate minute has already been reached, the search moves on to the next
        // scheduled date.
        if (nowCal.before(setCal) == false)
        {
            setCal = PClockService.morningDaySchedule.getNextDate(1);
            if (setCal == null)
                return -1;

            totalCnt = 1;
            while (PClockService.morningHolidayOff && PClockService.isHoliday(setCal)) {
                setCal = PClockService.morningDaySchedule.getNextDate(totalCnt);
                totalCnt++;
            }

            if (PClockService.customSchedule == false)
            {
                if (PClockService.isWeekend(setCal))
                {
                    setCal.set(Calendar.HOUR_OF_DAY, PClockService.holidayTime.get(Calendar.HOUR_OF_DAY));
                    setCal.set(Calendar.MINUTE, PClockService.holidayTime.get(Calendar.MINUTE));
                }
                else
                {
                    setCal.set(Calendar.HOUR_OF_DAY, PClockService.alarmCalendar.get(Calendar.HOUR_OF_DAY));
                    setCal.set(Calendar.MINUTE, PClockService.alarmCalendar.get(Calendar.MINUTE));
                }
            }
            else
            {
                int nDay = ((setCal.get(Calendar.DAY_OF_WEEK) + 7)
                        - Calendar.MONDAY) % 7;
                setCal.set(Calendar.HOUR_OF_DAY, PClockService.weekdayTimes[nDay].get(Calendar.HOUR_OF_DAY));
                setCal.set(Calendar.MINUTE, PClockService.weekdayTimes[nDay].get(Calendar.MINUTE));
            }
            setCal.set(Calendar.SECOND, 0);
            setCal.set(Calendar.MILLISECOND, 0);
        }
        // Whole minutes, truncated toward zero.
        diffTimeMin = (int)((setCal.getTimeInMillis() - nowCal.getTimeInMillis())
                / 1000 / 60);
        return diffTimeMin;
    }

    /**
     * Same computation as one pass of minutesUntilNextAlarm, for a single alarm given by hhmm
     * time, repeat code, packed date and step. It has no -1 sentinel: a trigger more than a minute
     * in the past gives a negative count, which formatRemainingTime turns into an empty string.
     */
    public static int minutesUntilTime(Context context, int nTime, int nRepeat,
                                       int nDate, int nTimeStep)
    {
        Calendar nowCal = Calendar.getInstance();
        Calendar alarmCal = Calendar.getInstance();
        Calendar setCal = null;
        Schedule schedule = new Schedule(nDate);
        if (nowCal.get(Calendar.HOUR_OF_DAY) * 100 + nowCal.get(Calendar.MINUTE) < nTime)
            setCal = schedule.resolveDate(context, nRepeat, 0, nTimeStep);
        else
            setCal = schedule.resolveDate(context, nRepeat, 1, nTimeStep);
        if (setCal == null)
        {
            setCal = Calendar.getInstance();
            setCal.set(Calendar.YEAR, nDate / 10000);
            setCal.set(Calendar.MONTH, (nDate % 10000) / 100);
            setCal.set(Calendar.DATE, nDate % 100);
        }

        // holiday check
        if (nRepeat != 0)
        {
            int totalCnt = 1;
            while (PClockService.quietEnabled && PClockService.isHoliday(setCal)) {
                setCal = schedule.resolveDate(context, nRepeat, totalCnt, nTimeStep);
                totalCnt++;
            }
        }
        setCal.set(Calendar.HOUR_OF_DAY, nTime / 100);
        setCal.set(Calendar.MINUTE, nTime % 100);
        setCal.set(Calendar.SECOND, 0);
        setCal.set(Calendar.MILLISECOND, 0);

        return (int)((setCal.getTimeInMillis() - nowCal.getTimeInMillis()) / 1000 / 60);
    }

    /**
     * Empty when the morning feature is off; a -1 from minutesUntilNextTimer also comes out empty.
     */
    public static String formatQueuedRemaining(Context context)
    {
        if (PClockService.morningFeatureOn == false)
            return "";
        return ClockUtils.formatRemainingTime(context, ClockUtils.minutesUntilNextTimer());
    }

    /**
     * Minutes until the time from PClockService.pendingMorningTime, formatted; empty when the
     * morning feature is off.
     */
    public static String formatCurrentRemaining(Context context)
    {
        if (PClockService.morningFeatureOn == false)
            return "";
        Calendar setCal = PClockService.pendingMorningTime();
        // null once the snooze time has passed (the pending state is then cleared)
        if (setCal == null)
            return "";
        Calendar nowCal = Calendar.getInstance();
        return ClockUtils.formatRemainingTime(context,
                (int)((setCal.getTimeInMillis() - nowCal.getTimeInMillis()) / 1000 / 60));
    }

    /**
     * Empty until PClockService.scheduleLoaded is set. Otherwise it formats the nearest enabled
     * alarm's minutes, which is also empty when no alarm qualifies.
     */
    public static String formatNextAlarmRemaining(Context context)
    {
        if (PClockService.scheduleLoaded == false)
            return "";
        return ClockUtils.formatRemainingTime(context,
                ClockUtils.minutesUntilNextAlarm(context));
    }

    public static String formatRemainingForTime(Context context, int nTime, int nRepeat,
                                                int nDate, int nTimeStep)
    {
        return ClockUtils.formatRemainingTime(context,
                ClockUtils.minutesUntilTime(context, nTime, nRepeat, nDate, nTimeStep));
    }

    /**
     * Counterpart of formatCurrentRemaining for PClockService.pendingChimeTime, gated on
     * scheduleLoaded instead of the morning flag.
     */
    public static String formatNextTimerRemaining(Context context)
    {
        if (PClockService.scheduleLoaded == false)
            return "";
        Calendar setCal = PClockService.pendingChimeTime();
        // null once the snooze time has passed (the pending state is then cleared)
        if (setCal == null)
            return "";
        Calendar nowCal = Calendar.getInstance();
        return ClockUtils.formatRemainingTime(context,
                (int)((setCal.getTimeInMillis() - nowCal.getTimeInMillis()) / 1000 / 60));
    }

    /**
     * Codes 4 and 7 share the yearly label; in computeNextDate, code 7 differs only on the Korean
     * lunar path. An unknown code gives an empty string.
     */
    public static String getRepeatLabel(Context context, int nRepeat, int nTimeStep)
    {
        String repeat_label = "";
        switch (nRepeat)
        {
            case 0 : repeat_label = context.getString(R.string.never); break;
            case 1 : repeat_label = context.getString(R.string.every_day); break;
            case 2 : repeat_label = context.getString(R.string.str_every_week); break;
            case 3 : repeat_label = context.getString(R.string.str_every_month); break;
            case 4 :
            case 7 : repeat_label = context.getString(R.string.str_every_year); break;
            case 5 : repeat_label = context.getString(R.string.str_every_last); break;
            case 6 : repeat_label = context.getString(R.string.str_every_few_days, nTimeStep + 2); break;
        }
        return repeat_label;
    }

    /**
     * Picks the AM/PM preference key for a chime type: 1 gives TTS_AM_PM_CHIME, 4
     * TTS_AM_PM_SCHEDULE, 9 TTS_AM_PM_MORNING, and every other type, including 2, 5 and 6,
     * TTS_AM_PM_MIDDLE.
     */
    public static String getChimePrefKey(int nType)
    {
        String strAMPM = "";
        switch (nType)
        {
            case 1:
                strAMPM = "TTS_AM_PM_CHIME";
                break;
            case 2:
                strAMPM = "TTS_AM_PM_MIDDLE";
                break;
            case 4:
                strAMPM = "TTS_AM_PM_SCHEDULE";
                break;
            case 5:
                strAMPM = "TTS_AM_PM_MIDDLE";
                break;
            case 6:
                strAMPM = "TTS_AM_PM_MIDDLE";
                break;
            case 9:
                strAMPM = "TTS_AM_PM_MORNING";
                break;
            default:
                strAMPM = "TTS_AM_PM_MIDDLE";
                break;
        }
        return strAMPM;
    }

    /**
     * Unlike getChimeTimeText, this keeps the current minutes. The type's preference, true by
     * default, selects the 12-hour selector.
     */
    public static String getChimeText(Context context, int nType)
    {
        SharedPreferences pref = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
        String strAMPM = getChimePrefKey(nType);
        boolean bExcludeAMPM = pref.getBoolean(strAMPM, true);
        Calendar selectedCal = Calendar.getInstance();
        return PClockService.formatTime(
                context, selectedCal, bExcludeAMPM ?
                        ClockUtils.SPEAK_TIME_12H : ClockUtils.SPEAK_TIME_24H);
    }

    /**
     * Format selectors passed to PClockService.formatTime.
     */
    static final int SPEAK_TIME_12H = 2;
    /**
     * Selected when the type's AM/PM preference is false.
     */
    static final int SPEAK_TIME_24H = 3;
}
