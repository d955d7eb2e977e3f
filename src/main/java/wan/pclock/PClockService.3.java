package wan.pclock;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The static helpers read static fields that must be filled in first: chimeTodSettings entries,
 * alarmStore when scheduleLoaded is set, prefs, and the morning Calendars.
 */
public class PClockService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
		SensorEventListener, TextToSpeech.OnInitListener {
	static boolean alarmRunning;
	static int dayCount = 7;
	public static boolean chimeEnabled2;
	static int wakeLockSelection;
	public static boolean intervalEnabled;
	static int morningPending;
	static int chimeCount = 9;
	static int chimePending;
	static int middleCount;
	static int currentScheduleIndex;
	// 요일 비트마스크 (7일 모두)
	static int defaultMorningDow = 127;
	static int defaultDowMask = 127;
	public static int intervalIndex;
	public static String[] intervalValues;
	static int nextScheduleType;
	public static int incomingCalls;
	public static boolean scheduleLoaded;
	static int pendingCount;
	static boolean batteryRunning = true;
	static boolean chimeTimerEnabled = true;
	public static boolean morningFeatureOn;
	public static boolean customSchedule;
	static SharedPreferences prefs;
	public static boolean morningHolidayOff;
	public static boolean quietEnabled;
	static int chimeDisplayMode = 1;
	static String[] morningToggleKeys =
	{
		"toggle_morning_mon",
		"toggle_morning_tue",
		"toggle_morning_wed",
		"toggle_morning_thu",
		"toggle_morning_fri",
		"toggle_morning_sat",
		"toggle_morning_sun",
	};
	static int[] morningDefaultTimes = { 630, 700, 700, 700, 700, 900, 900 };
	static boolean[] morningDefaultEnabled = {false,false,false,false,false,true,false,false,false,false,false};
	static int[] minuteOptions = {5,10,15,20,25,30,35,40,45,50,55};
	static String[] middleOnKeys = {
			"config_middle_on0",
			"config_middle_on1",
			"config_middle_on2",
			"config_middle_on3",
			"config_middle_on4",
			"config_middle_on5",
			"config_middle_on6",
			"config_middle_on7",
			"config_middle_on8",
			"config_middle_on9",
			"config_middle_on10",
		};
	static int batteryFullColor = 0xFFFFFF;
	public static int clockStyle = 0;
	public static int temperatureUnit = 1;
	public static int defaultMode = 1;
	public static int defaultSpeed = 50;
	public static int defaultLevel = 50;
	public static boolean batteryManner = true;
	public static boolean backgroundSetting = false;
	public static boolean etcIcon = false;
	public static boolean dailyFlagSet = false;
	public static boolean scheduleManner = true;
	public static boolean chimeSoundEnabled = true;
	public static boolean alarmSpeakFlag = true;
	public static String dateFormatPattern = "MMM d(E) HH:mm";
	public static String dateTimeFormat = "(E) h:mm aa";
	public static boolean[] weekdayFlags = new boolean[7];
	public static Calendar alarmCalendar = null;
	public static Calendar holidayTime = null;
	public static Calendar[] weekdayTimes = new Calendar[7];
	public static Calendar customAlarmTime = null;
	public static Calendar chimeDeadline = null;
	public static Schedule morningDaySchedule = new Schedule("morning_dow", PClockService.defaultMorningDow);
	public static boolean[] middleEnabledSlots = new boolean[11];
	public static int adjustedMinute = 0;
	public static int[] middleSlotMinutes = new int[11];
	public static Schedule chimeDaySchedule = new Schedule("chime_dow", PClockService.defaultChimeDowMask);
	public static HourMask[] chimeTodSettings = new HourMask[7];
	static AlarmStore alarmStore = null;
	public static Context appContext = null;
	static int rootingVerified = 0;
	static float speechRate = 10.0f;
	static float speechPitch = 10.0f;

    /**
     * Returns the next chime at minute 0 of an enabled hour, or null when chimes are off or no
     * valid day exists.
     */
    public static Calendar nextChimeTime() {
        Calendar now = Calendar.getInstance();

        if (!chimeEnabled2)
            return null;

        // 1) 오늘 또는 가장 가까운 유효한 날짜 찾기
        Calendar base = chimeDaySchedule.getNextDate(0);
        if (base == null) return null;

        // 초/밀리초 정규화
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);

        // 오늘이면서 아직 남은 "다음 시간"이 있으면 그걸 사용
        if (now.get(Calendar.DAY_OF_MONTH) == base.get(Calendar.DAY_OF_MONTH)) {
            // Maps Calendar.DAY_OF_WEEK to Monday = 0 through Sunday = 6. Example: Sunday (1)
            // gives (1 + 7 - 2) % 7 = 6. The same index is used for chimeTodSettings and
            // weekdayTimes.
            int dow = ((base.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7;
            int nextHour = chimeTodSettings[dow].nextHour();
            if (now.get(Calendar.HOUR_OF_DAY) < nextHour) {
                base.set(Calendar.HOUR_OF_DAY, nextHour);
                base.set(Calendar.MINUTE, 0);
                return base;
            }
        }

        // 2) 다음 유효 날짜로 넘어가서 첫 시각 세팅(addDays=1)
        base = chimeDaySchedule.getNextDate(1);
        if (base == null) return null;

        int dow = ((base.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7;
        int firstHour = chimeTodSettings[dow].firstHour();
        // A value of -1 means no hour is set for that day, so there is no next chime.
        if (firstHour == -1) return null;

        base.set(Calendar.HOUR_OF_DAY, firstHour);
        base.set(Calendar.MINUTE, 0);
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);
        return base;
    }

    /**
     * Returns the next interval or fixed-slot time within the chime hour of today (t = 0) or the
     * next day (t = 1). With isTrigger set, the chosen step minute is saved.
     */
    public static Calendar nextMiddleTime(boolean isTrigger) {
        Calendar now = Calendar.getInstance();

        if (!intervalEnabled)
            return null;

        // 0 checks the current hour, 1 checks the next one.
        int[] addTimes = { 0, 1 };

        for (int t : addTimes) {
            Calendar date = PClockService.nextChimeAlarm(t);
            if (date == null) continue;

            // 오늘(t == 0)은 현재 시각과 같은 시간만 처리
            if (t == 0 && date.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY))
                continue;

            // A value of 0 or less means the fixed minute slots below are used instead of a step.
            // A non-numeric entry throws NumberFormatException.
            int interval = Integer.parseInt(intervalValues[intervalIndex]);
            if (interval > 0) {
                // The +1 skips a slot at the current minute. Example, interval 15: at 10:14 the
                // loop stops at 15, and at 10:15 it stops at 30.
                int currentMinute = now.get(Calendar.MINUTE) + 1;
                adjustedMinute = 0;

                if (date.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                    while (adjustedMinute < currentMinute) {
                        adjustedMinute += interval;
                    }

                    // No step is left in this hour, so the next t is tried.
                    if (adjustedMinute >= 60)
                        continue;
                } else {
                    // In a later hour, the first step is one interval past the hour, never minute
                    // 0.
                    adjustedMinute = interval;
                }

                date.set(Calendar.MINUTE, adjustedMinute);

                if (isTrigger && appContext != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
                    prefs.edit().putInt("next_interval_min", adjustedMinute).commit();
                }

                return date;
            }
            // 지정된 분 슬롯 중 가장 가까운 것 선택
            int currentMinute = now.get(Calendar.MINUTE) + 1;
            int bestIdx = -1;
            // Larger than any possible diff, so the first matching slot always replaces it.
            int bestDiff = 60 * 24 * 7; //가능한 차이의 최대값

            for (int i = 0; i < 11; i++) {
                if (middleEnabledSlots[i]) {
                    // For the following hour (t == 1), 60 is added so that one scale measures
                    // minutes from the start of the current hour. Example: at 10:50, currentMinute
                    // is 51 and slot 5 becomes 65, a diff of 14. The returned minute is the raw
                    // slot value.
                    int min = middleSlotMinutes[i] + (t * 60); //다음 시간이면 60분 더함

                    if (currentMinute <= min) {
                        int diff = min - currentMinute;

                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestIdx = i;
                        }
                    }
                }
            }

            if (bestIdx != -1) {
                date.set(Calendar.MINUTE, middleSlotMinutes[bestIdx]);
                return date;
            }
        }
        return null;
    }

	public static String getFilePath(Context context, Uri uri) {
		String[] proj = {MediaStore.Audio.Media.DATA};
		Cursor cursor
			= context.getContentResolver().query(uri, proj, null, null, null);
		// The query must return at least one row.
		cursor.moveToFirst();
	
		String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
		cursor.close();

		return filePath;
	}

	/**
	 * Returns the next morning alarm, trying today's date first and then the next valid date.
	 */
	public static Calendar nextMorningTime()
	{
		Calendar date = null;
		Calendar now = Calendar.getInstance();
		Calendar morning = Calendar.getInstance();
							
		if(morningFeatureOn)
		{
			date = morningDaySchedule.getNextDate(0);
			  if(date == null)
				  return null;
			  int x = 1;
				// Advances the offset until a non-holiday date is found, but only when
				// morningHolidayOff is set.
				while (morningHolidayOff && isHoliday(date)) 
				{
					date = morningDaySchedule.getNextDate(x);
					x++;
				}
			  if(customSchedule)
			  {
				  int idx = (((date.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7);
				  date.set(Calendar.HOUR_OF_DAY, weekdayTimes[idx].get(Calendar.HOUR_OF_DAY));
				  morning = weekdayTimes[idx];
			  }
			  else
			  {
				  // Without a per-day schedule, weekend dates take holidayTime and other dates
				  // take alarmCalendar. Only the hour and minute are copied.
				  if(isWeekend(date))
				  {
					  date.set(Calendar.HOUR_OF_DAY, holidayTime.get(Calendar.HOUR_OF_DAY));
					  morning = holidayTime;
				  }
				  else
				  {
					  date.set(Calendar.HOUR_OF_DAY, alarmCalendar.get(Calendar.HOUR_OF_DAY));
					  morning = alarmCalendar;
				  }
			  }
			  date.set(Calendar.MINUTE, morning.get(Calendar.MINUTE));
			  date.set(Calendar.SECOND, 0);
			  date.set(Calendar.MILLISECOND, 0);
			  // If today's time has already passed, the next date is computed from offset 1.
			  if(now.before(date))
				  return date;
			
			  date = morningDaySchedule.getNextDate(1);
			  if(date == null)
				  return null;
			   x = 1;

		while (morningHolidayOff && isHoliday(date)) 
		{
			date = morningDaySchedule.getNextDate(x);
			x++;
		}
			if(customSchedule)
			 {
				 int idx = (((date.get(Calendar.DAY_OF_WEEK)) + 7 - Calendar.MONDAY) % 7);
				 date.set(Calendar.HOUR_OF_DAY, weekdayTimes[idx].get(Calendar.HOUR_OF_DAY));
				 morning = weekdayTimes[idx];
			 }
			 else
			 {
				 if(isWeekend(date))
				 {
					 date.set(Calendar.HOUR_OF_DAY, holidayTime.get(Calendar.HOUR_OF_DAY));
					 morning = holidayTime;
				 }
				 else
				 {
					 date.set(Calendar.HOUR_OF_DAY, alarmCalendar.get(Calendar.HOUR_OF_DAY));
					 morning = alarmCalendar;
				 }
			 }
			 date.set(Calendar.MINUTE, morning.get(Calendar.MINUTE));
			 date.set(Calendar.SECOND, 0);
			 date.set(Calendar.MILLISECOND, 0);
			  return date;
		
		}
		  return null;	
	}

	public static Calendar pendingMorningTime() {
		Calendar now = Calendar.getInstance();

		// The pending time is returned only while batteryRunning is set, morningPending is nonzero
		// and customAlarmTime is still ahead. In every other case morningPending is reset. A null
		// Calendar is never reported as being ahead.
		if (!batteryRunning || morningPending == 0)
			morningPending = 0;
		else if (now.before(customAlarmTime))
			return customAlarmTime;

		morningPending = 0;
		return null;

	}

	public static Calendar nextScheduleTime() {
		Calendar now = Calendar.getInstance();
		Calendar nearest = Calendar.getInstance();

		if (!scheduleLoaded)
			return null;

		int x;

		int index = -1;
		int maxDiffMin = Integer.MAX_VALUE;

		for (int i = 0; i < alarmStore.getCount(); i++) {
			if (!alarmStore.isEnabled(i))
				continue;

			int ai = alarmStore.getRepeatType(i);
			// For repeat types 3 to 7, the stored date is recomputed and written back to
			// alarmStore. Calling this method therefore changes the store. getNextScheduleLabel
			// does not do this refresh.
			if (ai == 3 || ai == 4 || ai == 5 || ai == 6 || ai == 7) {
				int s = alarmStore.getDate(i);
				int t = alarmStore.getTime(i);
				int k = alarmStore.getRepeatValue(i);
				int hdd = ClockUtils.computeNextDate(
					appContext, ai, s, t, k, false);
				alarmStore.setDate(i, hdd);
			}

			Schedule sch = new Schedule(alarmStore.getDate(i));
			// The current time is encoded as HHMM, for example 9:05 as 905, to compare with
			// getTime(i). If the alarm time is not later than now, resolution starts one step
			// ahead.
			int remTime = now.get(Calendar.HOUR_OF_DAY) * 100
				+ now.get(Calendar.MINUTE);

			Calendar date;
			if (remTime < alarmStore.getTime(i))
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 0,
					alarmStore.getRepeatValue(i));
			else
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 1,
					alarmStore.getRepeatValue(i));

			// Fallback when no date resolves. The stored date is Y*10000 + M*100 + D, and M goes
			// straight into Calendar.MONTH, so M must be zero-based. getTimeText packs the same
			// way.
			if (date == null) {
				int sd = alarmStore.getDate(i);
				date = Calendar.getInstance();
				date.set(Calendar.YEAR, sd / 10000);
				date.set(Calendar.MONTH, (sd % 10000) / 100);
				date.set(Calendar.DATE, sd % 100);
			}
			// Only repeating alarms (type other than 0) are moved past holidays, and only when
			// quietEnabled is set.
			if (alarmStore.getRepeatType(i) != 0) {
				x = 1;
				while (quietEnabled && isHoliday(date)) {
					date = sch.resolveDate(appContext, alarmStore.getRepeatType(i),
						x, alarmStore.getRepeatValue(i));
					x++;
				}
			}
			date.set(Calendar.HOUR_OF_DAY, alarmStore.getHour(i));
			date.set(Calendar.MINUTE, alarmStore.getMinute(i));
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);

			// Truncating division rounds toward zero, so an alarm up to 59 seconds in the past
			// still gives 0 and is kept. Only a full minute or more in the past comes out negative
			// and is skipped.
			int diffMin = (int) (((date.getTimeInMillis() - now
				.getTimeInMillis()) / 1000) / 60);
			if (diffMin < 0)
				continue;
			// Strict less-than means the lowest index wins when two alarms are equally near.
			if (diffMin < maxDiffMin) {
				maxDiffMin = diffMin;
				index = i;
				nearest = date;
			}
		}

		if (index != -1) {
			// Side effect: records the repeat type of the chosen alarm.
			nextScheduleType = alarmStore.getRepeatType(index);
			return nearest;
		}

		return null;
	}



	public static void loadTtsPitch() {
		int value = prefs.getInt("key_tts_pitch", 10);
		// Stored as tenths: 10 gives 1.0 and 15 gives 1.5. The static prefs field must already be
		// assigned.
		speechPitch = (float) ((double) value / 10.0);
	}

	public static void loadTtsSpeed() {
		int value = prefs.getInt("key_tts_speed", 10);
		speechRate = (float) ((double) value / 10.0);
	}

	public static String getTtsPreMessage(Context ctx,
		SharedPreferences prefs, int type) {
		String msg = "";
		String key;

		// Only type 7 has a non-empty default, taken from resources. Other known types default to
		// "", and unknown types return "".
		if (type == 1) {
			key = "config_chime_tts_pre_msg";
		} else if (type == 6) {
			key = "config_interval_tts_pre_msg";
		} else if (type == 2) {
			key = "config_middle_tts_pre_msg";
		} else if (type == 5) {
			key = "config_tts_time_tts_pre_msg";
		} else if (type == 7) {
			key = "config_battery_tts_pre_msg";
			msg = prefs.getString(key, ctx.getString(R.string.str_tts_battery_level_pre));
			return msg;

		} else if (type == 4) {
			key = "config_schedule_tts_pre_msg";

		} else if (type == 9) {
			key = "config_morning_tts_pre_msg";

		} else {
			return msg;
		}

		msg = prefs.getString(key, "");

		return msg;
	}

	public static String getTtsPostMessage(Context ctx,
		SharedPreferences prefs, int type) {
		String msg = "";
		String key;

		if (type == 1) {
			key = "config_chime_tts_post_msg";
		} else if (type == 6) {
			key = "config_interval_tts_post_msg";
		} else if (type == 2) {
			key = "config_middle_tts_post_msg";
		} else if (type == 5) {
			key = "config_tts_time_tts_post_msg";
		} else if (type == 7) {
			key = "config_battery_tts_post_msg";
			msg = prefs.getString(key, ctx.getString(R.string.str_tts_battery_level_post));
			return msg;
		} else if (type == 4) {
			key = "config_schedule_tts_post_msg";
		} else if (type == 9) {
			key = "config_morning_tts_post_msg";
		} else {
			return msg;
		}

		msg = prefs.getString(key, "");

		return msg;
	}

	public static Calendar pendingChimeTime() {
		Calendar now = Calendar.getInstance();

		// Same rule as pendingMorningTime, using chimeTimerEnabled, chimePending and
		// chimeDeadline.
		if (!chimeTimerEnabled || chimePending == 0) {
			chimePending = 0;
		} else {
			if (now.before(chimeDeadline)) {
				return chimeDeadline;
			}
		}

		chimePending = 0;
		return null;
	}

	public final static boolean isNetworkConnected(final Context context) {
		if (context == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo mobileInfo = cm
			.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean connectedFor3G = mobileInfo != null ? mobileInfo
			.isConnected() : false;
		NetworkInfo wifiInfo = cm
			.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean connectedForWifi = wifiInfo != null ? wifiInfo.isConnected()
			: false;

		// Only mobile and Wi-Fi links are checked. Other transports give false.
		if (connectedFor3G || connectedForWifi)
			return true;

		return false;
	}

	public static String getSelectedLabel() {
		String label = alarmStore.getLabel(currentScheduleIndex);
		if (label != null && label.length() > 0)
			return label;
		return "";
	}

	/**
	 * Uses the same selection as nextScheduleTime, but neither refreshes stored dates nor sets
	 * nextScheduleType.
	 */
	public static String getNextScheduleLabel() {
		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();

		if (!scheduleLoaded)
			return "";

		int x;

		int index = -1;
		int maxDiffMin = Integer.MAX_VALUE;

		for (int i = 0; i < alarmStore.getCount(); i++) {
			if (!alarmStore.isEnabled(i))
				continue;

			Schedule sch = new Schedule(alarmStore.getDate(i));

			int remTime = now.get(Calendar.HOUR_OF_DAY) * 100
				+ now.get(Calendar.MINUTE);
			if (remTime < alarmStore.getTime(i))
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 0,
					alarmStore.getRepeatValue(i));
			else
				date = sch.resolveDate(appContext, alarmStore.getRepeatType(i), 1,
					alarmStore.getRepeatValue(i));

			if (date == null) {
				int sd = alarmStore.getDate(i);
				date = Calendar.getInstance();
				date.set(Calendar.YEAR, sd / 10000);
				date.set(Calendar.MONTH, (sd % 10000) / 100);
				date.set(Calendar.DATE, sd % 100);
			}
			if (alarmStore.getRepeatType(i) != 0) {
				x = 1;
				while (quietEnabled && isHoliday(date)) {
					date = sch.resolveDate(appContext, alarmStore.getRepeatType(i),
						x, alarmStore.getRepeatValue(i));
					x++;
				}
			}

			date.set(Calendar.HOUR_OF_DAY, alarmStore.getHour(i));
			date.set(Calendar.MINUTE, alarmStore.getMinute(i));
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);

			int diffMin = (int) (((date.getTimeInMillis() - now
				.getTimeInMillis()) / 1000) / 60);
			if (diffMin < 0)
				continue;
			if (diffMin < maxDiffMin) {
				maxDiffMin = diffMin;
				index = i;
			}
		}

		if (index != -1)
			return alarmStore.getLabel(index);

		return "";
	}

	public static boolean checkPhonePermission(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(
					(Activity) ctx, Manifest.permission.READ_PHONE_STATE)) {
					Toast.makeText(ctx,
						ctx.getString(R.string.str_permission_phone),
						Toast.LENGTH_LONG).show();
				}

				// Returns false at once. The user's answer arrives later at the Activity with
				// request code 3; storage uses 1. From Android M on, ctx must be an Activity when
				// permission is missing, or the cast throws.
				ActivityCompat.requestPermissions(
					((Activity) ctx),
					new String[]{
						Manifest.permission.READ_PHONE_STATE
					},
					3);

				return false;
			}
		}
	}

	/**
	 * Returns -1 for types with no table (3, 4 and others). The index must fit the chosen table:
	 * 12 entries for types 1, 2 and 5, 3 for types 6, 9 and 10, 4 for type 7, and 7 for type 8.
	 */
	public static int getRawSoundResource(int type, int index) {

		int res_id = -1;

		int[] idx_eng = new int[]{
			R.raw.eng_01_b,
			R.raw.eng_02_b,
			R.raw.eng_03_b,
			R.raw.eng_04_b,
			R.raw.eng_05_b,
			R.raw.eng_06_b,
			R.raw.eng_07_b,
			R.raw.eng_08_b,
			R.raw.eng_09_b,
			R.raw.eng_10_b,
			R.raw.eng_11_b,
			R.raw.eng_12_b,
		};

		int[] idx_kor = new int[]{
			R.raw.kor_01_b,
			R.raw.kor_02_b,
			R.raw.kor_03_b,
			R.raw.kor_04_b,
			R.raw.kor_05_b,
			R.raw.kor_06_b,
			R.raw.kor_07_b,
			R.raw.kor_08_b,
			R.raw.kor_09_b,
			R.raw.kor_10_b,
			R.raw.kor_11_b,
			R.raw.kor_12_b,
		};

		int[] baby = new int[]{
			R.raw.baby_01_c,
			R.raw.baby_02_c,
			R.raw.baby_03_c,
			R.raw.baby_04_c,
			R.raw.baby_05_c,
			R.raw.baby_06_c,
			R.raw.baby_07_c,
			R.raw.baby_08_c,
			R.raw.baby_09_c,
			R.raw.baby_10_c,
			R.raw.baby_11_c,
			R.raw.baby_12_c,
		};

		int[] quiet = new int[]{
			R.raw.c_ready1,
			R.raw.c_ready2,
			R.raw.c_ready3,
			R.raw.c_ready4,
		};
		
		int[] chime = new int[]{
				R.raw.c_bell,
				R.raw.c_ding,
				R.raw.c_cuckoo,
		};
		
		int[] m_custom = new int[]{
				R.raw.m_getup,
				R.raw.m_lunch,
				R.raw.m_tea,
				R.raw.m_meet,
				R.raw.m_academy,
				R.raw.m_night,
				R.raw.m_allnight,
		};
		
		int[] bat_full = new int[]{
				R.raw.bat_full_kor1,
				R.raw.bat_full_kor2,
				R.raw.bat_full_kor3,
				};
		
		int[] bat_low = new int[]{
				R.raw.bat_low_kor1,
				R.raw.bat_low_kor2,
				R.raw.bat_low_kor3,
				};

		if (type == 1) {
			res_id = idx_eng[index];
		} else if (type == 2) {
			res_id = idx_kor[index];
		} else if (type == 5) {
			res_id = baby[index];
		} else if (type == 6) {
			res_id = chime[index];
		} else if (type == 7) {
			res_id = quiet[index];
		} else if (type == 8) {
			res_id = m_custom[index];
		} else if (type == 9) {
			res_id = bat_full[index];
		} else if (type == 10) {
			res_id = bat_low[index];
		}

		return res_id;
	}

	public static boolean isScreenOn(Context ctx) {
		try {
			DisplayManager displayManager = (DisplayManager)ctx.getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : displayManager.getDisplays()) {
			    // Any display in a state other than STATE_OFF counts as on. If the query fails,
			    // the screen is treated as on.
			    if ((display.getState() != Display.STATE_OFF)) {
					return true;
			    }
			}
			return false;
		}catch(Exception e) {
			return true;
		}
	}

	public static boolean checkStoragePermission(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			if (ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(
					(Activity) ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Toast.makeText(ctx,
						ctx.getString(R.string.str_permission_storage),
						Toast.LENGTH_LONG).show();
				}

				ActivityCompat.requestPermissions(
					((Activity) ctx),
					new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE
					},
					1);

				return false;
			}
		}
	}

	public static boolean isLauncherForeground(Context ctx) {
		try {
			// An empty task list or any other failure gives false. This app's own package counts
			// as a launcher.
			String packageName = ((ActivityManager.RunningTaskInfo)((ActivityManager)ctx.getSystemService(
				Context.ACTIVITY_SERVICE)).getRunningTasks(1)
				.get(0)).topActivity.getPackageName();

			if (packageName.equals("com.android.launcher")) {
				return true;
			} else if (packageName.equals("wan.pclock")) {
				return true;
			} else {
				return isHomeApp(ctx, packageName);
			}
		} catch (Exception ignore) {
			return false;
		}
	}

	public static String getTimeText(Context ctx, Calendar c, int format) {
		if (c == null) {
			return "";
		}
	
		// Packs year*10000 + zero-based month*100 + day.
		int lunarDate = c.get(Calendar.YEAR) * 10000
			+ c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE);

		return ClockUtils.formatLunarDate(ctx, lunarDate, false, false)
			+ formatTime(ctx, c, 2);
	}

	public static boolean isHoliday(Calendar date) {
		int sol_m[] = {1, 3, 5, 6, 8, 10, 10, 12};
		int sol_d[] = {1, 1, 5, 6, 15, 3, 9, 25};

		int y = date.get(Calendar.YEAR);
		// Months in this method are 1-based, unlike Calendar.MONTH.
		int m = date.get(Calendar.MONTH) + 1;
		int d = date.get(Calendar.DAY_OF_MONTH);

		for (int i = 0; i < 8; i++) {
			if ((m == sol_m[i]) &&
				(d == sol_d[i])) {
				return true;
			}
		}
		
		// solarToLunar returns its result through the static fields lunarMonth and lunarDay, so
		// read them before any other call.
		LunarCalendar.solarToLunar(y, m, d);
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;

		if (m == 1 && d == 1) {
			return true;
		}
		
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;
		if (m == 1 && d == 2) {
			return true;
		}
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;
		if (m == 8 && d == 14) {
			return true;
		}
		
		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;
		if (m == 8 && d == 15) {
			return true;
		}

		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;		
		if (m == 8 && d == 16) {
			return true;
		}

		m = LunarCalendar.lunarMonth;
		d = LunarCalendar.lunarDay;		
		if (m == 4 && d == 8) {
			return true;
		} else {
			// 다음 날이 음력 설날이면 (설 전날) 휴일
			date.add(Calendar.DATE, 1);
			y = date.get(Calendar.YEAR);
			m = date.get(Calendar.MONTH) + 1;
			d = date.get(Calendar.DATE);

			date.add(Calendar.DATE, -1);
		
			LunarCalendar.solarToLunar(y, m, d);
			m = LunarCalendar.lunarMonth;
			d = LunarCalendar.lunarDay;

			if (m == 1 && d == 1) {
				return true;
			}
		}

		return false;
	}

	static String formatDateText(Context ctx, int year, int month, int date) {
		Calendar c = Calendar.getInstance();

		c.set(Calendar.YEAR, year);
		// month is zero-based, as Calendar.MONTH expects. The result is a medium-length date
		// followed by the short weekday in parentheses.
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, date);

		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM,
			Locale.getDefault());
		SimpleDateFormat timePattern = new SimpleDateFormat("(EEE)",
			Locale.getDefault());

		Date time = c.getTime();
		String head = df.format(time);
		String tail = timePattern.format(time);

		return head + tail;
	}

}
