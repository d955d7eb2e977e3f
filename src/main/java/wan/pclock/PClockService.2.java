package wan.pclock;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PClockService extends Service implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        SensorEventListener,
        TextToSpeech.OnInitListener {

    public static int amPmStyle = 0;
    public static int chimePopup = 1;
    public static int chimeAlarmMode = 1;

    public static int batteryVibrateLevel = 50;

    public static String dateFormatPattern = "MMM d(E) HH:mm";
    public static String dateTimeFormat = "(E) h:mm aa";

    static SharedPreferences prefs;

    private long lastUpdateTime;
    private float lastAccelX;

    public static String[] intervalValues;
    public static int batteryIntervalTime; // index into intervalValues
    public static int adjustedMinute = 0;
    public static int lastMinute = -1;

    static int scheduleIndex;
    static int lastBatteryLevel;

    public  boolean sensorActive = false;
    static boolean defaultMorningEachDay;
    static boolean chimeEnabled = true;

    /**
     * Joins the AM and PM strings of the default locale with "/". The Context only decides the
     * language override, not the locale of the symbols.
     */
    public static String getAmPmLabels(Context context) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] amPmStrings = dfs.getAmPmStrings();
        String amPm_labels = amPmStrings[0];
        amPm_labels +="/";
        amPm_labels += amPmStrings[1];

        // Language type 3 replaces the locale symbols with a fixed pair.
        if( ClockUtils.getLanguageType(context) == 3 ) {
            amPm_labels = "午後/午前";
        }

        return amPm_labels;
    }


    // get next alarm time
    public static Calendar nextAlarmTime() {

        // Tries nextBatteryAlarm(0), then nextBatteryAlarm(1), and returns the first that yields a
        // minute within its hour, or null. The chosen minute is also left in adjustedMinute and
        // lastMinute.
        Calendar nextAlarm = null;
        Calendar now = Calendar.getInstance();

        for (int i = 0; i <= 1; i++) {
            nextAlarm = nextBatteryAlarm(i);

            if (nextAlarm != null) {
                // Candidate 0 counts only when it falls in the current hour. Otherwise it is
                // dropped and candidate 1 is tried.
                if ((i == 0) && (nextAlarm.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY))) {
                    nextAlarm = null;
                    continue;
                }

                // Needs intervalValues and batteryIntervalTime set beforehand, and a non-numeric
                // entry throws NumberFormatException. An interval of zero or less gives no alarm
                // for this candidate.
                int interval = Integer.parseInt(intervalValues[batteryIntervalTime]);

                if(interval>0) {
                    //시간을 재구성 한다...
                    int minute = now.get(Calendar.MINUTE);

                    minute++; //현재 시간 분을 기준으로 항상 알람은 그 다음 시간 분에 울려야 하므로...
                    adjustedMinute = 0;

                    // In the same hour, the minute is the first multiple of the interval at or
                    // after the next minute. For example, with interval 15 at 10:22, minute
                    // becomes 23 and the steps 15, 30 give 10:30.
                    if ((nextAlarm.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))) {
                        // The do-while always adds at least one interval, so minute 0 is never
                        // picked in this branch.
                        do {
                            adjustedMinute += interval;
                        } while (adjustedMinute < minute);

                        // With interval 15 at 10:50 the step reaches 60, so nothing is returned
                        // here and the next candidate is tried.
                        if(adjustedMinute < 60) {
                            nextAlarm.set(Calendar.MINUTE, adjustedMinute);
                            lastMinute = adjustedMinute;
                            return nextAlarm;
                        }
                    } else {
                        // In a later hour the alarm goes on the first step after the hour, e.g.
                        // minute 15 for interval 15.
                        adjustedMinute += interval;
                        nextAlarm.set(Calendar.MINUTE, adjustedMinute);
                        lastMinute = adjustedMinute;
                        return nextAlarm;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isHeadsetConnected(Context context) {

        // Only the two stored flags are read here; no device state is queried.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        boolean bTConn = prefs.getBoolean("BLUETOOTH_CONNECT", false);
        boolean hSConn = prefs.getBoolean("HEADSET_CONNECT", false);

        if( bTConn || hSConn )
            return true;

        return false;
    }


    /**
     * Builds the text to speak for the current time. It returns an empty string for unknown
     * formats, and in Korean also for speak modes not read between the hours. The static prefs
     * must be set before the call.
     */
    public static String buildSpokenTime(Context context, int speakMode, int ttsFormat) {

        String speakTime = "";
        String timeText;

        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m =  c.get(Calendar.MINUTE);
        String amMarkerDelim = ClockUtils.getTtsSeparator(context);

        if (ClockUtils.getLanguageType(context) == 1) {   //korean

            // Locale.KOREA keeps the day names in Korean whatever the device locale is.
            SimpleDateFormat sdf1 = new SimpleDateFormat("M월 d일 EEE요일", Locale.KOREA);
            String _today = sdf1.format(new Date()).toString();

            sdf1 = new SimpleDateFormat("EEE요일",Locale.KOREA);

            String _todayHoliday = sdf1.format(new Date()).toString();
            // The marker is taken from the 24-hour value, so it must be computed before h is
            // converted below.
            String amPmHint = getAmMarkerKo(context, h);

            // For 12-hour speech, 0 becomes 12 and 13..23 become 1..11. In 24-hour mode h stays
            // 0..23, which matches the 24 entries of hours.
            if (!ClockUtils.is24HourFormat(context)) {
                if (h == 0) {
                    h = 12;
                }

                if (h > 12) {
                    h -= 12;
                }
            }

            String[] hours = { "영", "한", "두", "세", "네", "다섯", "여섯", "일곱", "여덟", "아홉" , "열", "열한", "열두",
                    "십삼", "십사", "십오", "십육", "십칠", "십팔", "십구" , "이십", "이십일", "이십이", "이십삼" };

            String[] minutesTens = { "영", "십", "이십", "삼십", "사십" , "오십", "육십" };
            String[] minutes = { "영", "일", "이", "삼", "사" , "오", "육", "칠", "팔", "구" };

            int ten, unit;

            // speakMode 1 always uses the on-the-hour wording, even when the minute is not zero.
            if (speakMode == 1 || m == 0) { //매 정각...

                switch(ttsFormat) {

                    case 0:
                        speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 1:
                        speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 2:
                        speakTime = "오늘은 " + _todayHoliday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 3:
                        speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 4:
                        speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 5:
                        speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 6:
                        speakTime = "현재시각은 " + hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 7:
                        speakTime = hours[h] + " 시 정각입니다.";
                        return speakTime;

                    case 8:
                        speakTime = hours[h] + " 시 정각.";
                        return speakTime;

                    case 9:
                        speakTime = hours[h] + " 시.";
                        return speakTime;

                    // This format, and format 9 below, set timeText and fall through to the shared
                    // pre/post assembly at the end. Every other format returns at once.
                    case 10:
                        timeText = ClockUtils.getHourTimeText(context);
                        break;

                    default:
                        return speakTime;
                }

            } else {

                // only these speak modes are read out between the hours
                if (speakMode != 6 && speakMode != 2 && speakMode != 3 && speakMode != 4 && speakMode != 5
                        && speakMode != 8 && speakMode != 9) {
                    return speakTime;
                }

                switch(ttsFormat) {

                    case 0:
                        // Minutes under 10 are read from minutes. Larger ones are split into tens
                        // and units, e.g. 35 gives tens 3 and unit 5, while 20 drops the unit
                        // word. m is at most 59, so minutesTens index 6 is never reached.
                        if(m < 10) {
                            speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "오늘은 " + y + "년 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit]  + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 1:
                        if(m < 10) {
                            speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "오늘은 " + _today + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 2:
                        if(m < 10) {
                            speakTime = "오늘은 " + _todayHoliday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "오늘은 " + _todayHoliday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "오늘은 " + _todayHoliday + ", 현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 3:
                        if(m < 10) {
                            speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = y + "년 " + _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 4:
                        if(m < 10) {
                            speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = _today + "," + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 5:
                        if(m < 10) {
                            speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "현재시각은 " + amPmHint + " " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 6:
                        if (m < 10) {
                            speakTime = "현재시각은 " + hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {

                            ten = m / 10;
                            unit = m % 10;

                            if (unit == 0) {
                                speakTime = "현재시각은 " + hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = "현재시각은 " + hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 7:
                        if(m < 10) {
                            speakTime = hours[h] + " 시 " + minutes[m] + " 분입니다.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " 분입니다.";
                            } else {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분입니다.";
                            }
                        }
                        return speakTime;

                    case 8:
                        if(m < 10) {
                            speakTime = hours[h] + " 시 " + minutes[m] + " 분.";
                        } else {
                            ten  = m / 10;
                            unit = m % 10;

                            if(unit == 0) {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " 분.";
                            } else {
                                speakTime = hours[h] + " 시 " + minutesTens[ten] + " " + minutes[unit] + " 분.";
                            }
                        }
                        return speakTime;

                    case 9:
                        timeText = ClockUtils.getTimeText(context, speakMode);
                        break;

                    default:
                        return speakTime;
                }
            }

        } else if (ClockUtils.getLanguageType(context) != 3 && ClockUtils.getLanguageType(context) != 2) {

            // Languages other than types 1, 2 and 3 take their text from ClockUtils. speakMode 1
            // or minute 0 gives the hour wording.
            if (speakMode != 1 && m != 0) {
                timeText = ClockUtils.getTimeText(context, speakMode);
            } else {
                timeText = ClockUtils.getHourTimeText(context);
            }

        } else { // japanese / chinese

            String amPmHint;
            // Type 3 takes the Ja marker and type 2 the Zh marker, both from the 24-hour value
            // before h is converted.
            if (ClockUtils.getLanguageType(context) == 3) {
                amPmHint = getAmMarkerJa(context, h);
            } else {
                amPmHint = getAmMarkerZh(context, h);
            }

            if(!ClockUtils.is24HourFormat(context)) {
                if (h == 0) {
                    h = 12;
                }

                if (h > 12) {
                    h -= 12;
                }
            }

            // For example, 15:05 in 12-hour mode becomes the marker plus "3:05". Setting
            // TTS_AM_PM_MIDDLE to false drops the marker.
            if (speakMode != 1 && m != 0) {
                if (prefs.getBoolean("TTS_AM_PM_MIDDLE", true)) {
                    timeText = String.format("%s%d:%02d", amPmHint, h, m);
                } else {
                    timeText = String.format("%d:%02d", h, m);
                }
            } else {
                // On the hour this gives e.g. "3:00", with the marker unless TTS_AM_PM_CHIME is
                // false.
                if (prefs.getBoolean("TTS_AM_PM_CHIME", true))
                    timeText = amPmHint + h + ":00";
                else
                    timeText = h + ":00";
            }
        }

        String preMsg = getTtsPreMessage(context, prefs, speakMode);
        String postMsg = getTtsPostMessage(context, prefs, speakMode);

        // The separator is placed on both sides of timeText even when a pre or post message is
        // empty.
        speakTime = preMsg + amMarkerDelim + timeText + amMarkerDelim + postMsg;

        return speakTime;
    }

}
