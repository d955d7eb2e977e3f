/*
 * Holds one repeat setting as an int mask plus an optional preference key, and answers date
 * questions from it. The mask is read either as seven weekday bits (bit 0 Monday to bit 6 Sunday)
 * or as an encoded date year*10000 + zero-based month*100 + day, with negative values holding a
 * date with its sign flipped. isDueToday, getNextDate and resolveDate each decode it against a
 * fresh Calendar for the current moment, and resolveDate picks the decoding from a schedule type
 * given by the caller. setDay and copyFrom change the mask in place, save writes it to the default
 * shared preferences under prefKey, and getDescription turns the weekday bits into localized text.
 */
package wan.pclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * 파일: Schedule.java<br>
 * 요약: 요일 비트 또는 날짜 값으로 반복 정보를 담고 다음 날짜를 계산하는 데이터 홀더 클래스.<br>
 * 책임: mask 비트 기반 반복 요일 판정, 다음 날짜 계산, 표시용 설명 문자열 생성.
 */
class Schedule {
    // 요일 비트 인덱스(0=월 ~ 6=일)를 Calendar 요일 상수로 바꾼다.
    private static int[] WEEKDAY_ORDER = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, 
                                       Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, 
                                       Calendar.SUNDAY};
     
    /** 설정 값을 저장할 preference key */
    public String prefKey;
    
    /**
     * 반복 정보.
     * 
     *   * 0 : 지정 없음
     *   * 1~127 : 요일 비트 (0=월 ~ 6=일)
     *   * 그 밖의 값 : 년 * 10000 + (0부터 시작하는 월) * 100 + 일 형식의 날짜 (음수이면 부호를 뒤집은 값)
     */
    public int mask;
    
    /**
     * Without a key, save does nothing for this instance.
     */
    Schedule(int _mask){
      prefKey = null;
        mask = _mask;
    }
    
    Schedule(String _prefKey, int _mask){
      prefKey = _prefKey;
      mask = _mask;
    }
    
    /** day 번째 요일 비트(0=월 ~ 6=일)가 켜져 있는지 확인한다. */
    private boolean isDaySet(int day){
      // Example: mask 5 has bits 0 and 2 set, so day 0 (Monday) and day 2 (Wednesday) return true.
      return ((1 << day) & mask) > 0;
    }
    
    /**
     * Weekday masks count only today's own bit, and date masks must equal today's encoding; a mask
     * between -127 and -1 matches none of the branches and returns false.
     */
    public boolean isDueToday(){    
        int i;
        int today;
        Calendar calendar;
        
        if(mask == 0){
          return false;
        }
        calendar = Calendar.getInstance();
        
        // Calendar.DAY_OF_WEEK runs Sunday=1 to Saturday=7, and (value + 5) % 7 shifts it to this
        // class's index: Monday 2 gives 0 and Sunday 1 gives 6. The loop stops at the first set
        // day counting from today, so i == 0 means today itself is set.
        if(mask > 0 && mask <= 127){
            // 오늘부터 mask의 요일 중 가장 처음에 해당하는 것을 찾는다.
            today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for(i = 0; i < 7; i++){
              if(isDaySet((today + i) % 7)){
                  break;
              }
          }
          
          if(i == 0){
            return true;
          }
        }else if(mask < -127){
          // A negative mask holds the encoded date with its sign flipped, so -mask is compared;
          // months are zero-based as Calendar returns them, e.g. month index 4 and day 9
          // contribute 409.
          int year = calendar.get(Calendar.YEAR);
          int month = calendar.get(Calendar.MONTH);
          int day = calendar.get(Calendar.DAY_OF_MONTH);
          int scheduleDate = year * 10000 + month * 100 + day;
          if(-mask == scheduleDate){
            return true;
          }
        }else if(mask > 127){
          int year = calendar.get(Calendar.YEAR);
          int month = calendar.get(Calendar.MONTH);
          int day = calendar.get(Calendar.DAY_OF_MONTH);
          int scheduleDate = year * 10000 + month * 100 + day;
          if(mask == scheduleDate){
            return true;
          }
        }
        return false;
    }
    
    /**
     * Writes synchronously through commit; a null prefKey makes this a no-op.
     */
    public void save(Context context){
        if(prefKey == null){
          return;
        }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefKey, mask);
        editor.commit();
    }
    
    public boolean[] getDayFlags(){
      // Index i follows this class's weekday order, 0 = Monday to 6 = Sunday.
      boolean[] result = new boolean[7];
      for(int i=0; i<7; i++){
        result[i] = isDaySet(i);
      }
      return result;
    } 
    
    public int getMask(){
      return mask;
    }
    
    // 요일 비트 기준으로 today_offset 일 뒤부터 가장 가까운 날짜를 구한다.
    public Calendar getNextDate(int today_offset){
    	int i;
    	int today;
    	Calendar calendar;
    	
        if(mask == 0){
          return null;
        }
        
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, today_offset);
        
        today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for(i = 0; i < 7; i++){
            if(isDaySet((today + i) % 7)){
                break;
            }
        }
        
        // i reaches 7 only when none of the seven low bits is set.
        if(i == 7){
        	return null;
        }
        
        calendar.add(Calendar.DATE, i);
        
        return calendar;
    }
    
    /**
     * Dispatches on schedule_type: 4 (and 7 outside the Korean locale) is yearly, 7 in the Korean
     * locale goes through LunarCalendar, 3 is monthly, 5 is the last day of the month, 1 and 2 use
     * weekday bits, 6 is a fixed-day cycle; type 0, mask 0 and any other type return null. For the
     * date types mask is the start date in the encoded form, and today + today_offset is compared
     * in that same integer encoding.
     */
    public Calendar resolveDate(Context context, int schedule_type, int today_offset, int relative_cycle_day){
    	Calendar calendar;
        if(schedule_type == 0){
          return null;
        }

        if(mask == 0){
          return null;
        }

        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        if(schedule_type == 4 || (!ClockUtils.isKoreanLocale(context) && schedule_type == 7)){
        	// 매년 같은 날짜
        	// -------------------------------------------------------------
        	int date = mask;
        	calendar.set(Calendar.YEAR, date / 10000);
        	calendar.set(Calendar.MONTH, (date % 10000) / 100);
        	calendar.set(Calendar.DAY_OF_MONTH, date % 100);
        	// With today_offset 0 nothing advances and the stored date is returned as set.
        	// Otherwise the year is stepped until the encoded date is not before today plus the
        	// offset and the stored day fits the month, so day 29 of month index 1 skips years
        	// whose February has 28 days; the day is set again after the loop for the final year.
        	if(today_offset > 0){
	        	int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	              // 만약 오늘이 특정 날짜를 넘어가는지 검사한다. 
	              while(year * 10000 + month * 100 + day + today_offset > date || (date % 100) > maxDay){
	            	  calendar.add(Calendar.YEAR, 1);
	            	  date += 10000;
	            	  maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	              }
	              calendar.set(Calendar.DAY_OF_MONTH, date % 100);
        	}
        }else if(ClockUtils.isKoreanLocale(context) && schedule_type == 7){
        	// 한국 로케일: 변환 기준일을 한 해씩 넘기며 다음 날짜를 구한다.
        	// -------------------------------------------------------------
          int date = mask;
          if(today_offset > 0) {
            // convertFromSolar takes a 1-based month, hence the + 1; its result is read back from
            // LunarCalendar's static fields, so they are copied right after the call, before a
            // later conversion overwrites them.
            LunarCalendar.convertFromSolar(date / 10000, ((date % 10000) / 100 + 1), date % 100);
  
            int l_year = LunarCalendar.lunarYear;
            int l_month = LunarCalendar.lunarMonth;
            int l_day = LunarCalendar.lunarDay;
            boolean l_leap = LunarCalendar.isLeapMonth;
            boolean result = true;
            // 만약 오늘이 특정 날짜를 넘어가는지 검사한다. 
            while((year * 10000 + month * 100 + day + today_offset > date)
                || (!result)) {
              // Each pass converts the same lunar month, day and leap flag one lunar year later;
              // when convertLunar returns false the loop goes on to the next year, and on success
              // the solar result is re-encoded with its month made zero-based.
              l_year++;
              result = LunarCalendar.convertLunar(l_year, l_month, l_day, l_leap);
              if(result){
                date = LunarCalendar.solarYear * 10000 + (LunarCalendar.solarMonth - 1) * 100 + LunarCalendar.solarDay;
              }
            }
          }
          calendar.set(Calendar.YEAR, date / 10000);
          calendar.set(Calendar.MONTH, (date % 10000) / 100);
          calendar.set(Calendar.DAY_OF_MONTH, date % 100);
        }else if(schedule_type == 3){
        	// 매달 같은 날짜
        	// -------------------------------------------------------------
          int date = mask;
          calendar.set(Calendar.YEAR, date / 10000);
          calendar.set(Calendar.MONTH, (date % 10000) / 100);
          calendar.set(Calendar.DAY_OF_MONTH, date % 100);
          
          // Steps one month at a time while date tracks the encoding in parallel; when the month
          // index reaches 12, adding 10000 - 1200 moves it to month 0 of the next year, e.g. Y1131
          // + 100 = Y1231 becomes (Y+1)0031. Months shorter than the stored day are skipped.
          if(today_offset > 0){
              int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
              // 만약 오늘이 특정 날짜를 넘어가는지 검사한다. 
              while(year * 10000 + month * 100 + day + today_offset > date || (date % 100) > maxDay){
                calendar.add(Calendar.MONTH, 1);
                date += 100;
                maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                if(((date % 10000) / 100) == 12){
                  date += (10000-1200);
                }
              }
              calendar.set(Calendar.DAY_OF_MONTH, date % 100);
          }
        }else if(schedule_type == 5){
        	// 매달 말일
        	// -------------------------------------------------------------
          int date = mask;
          calendar.set(Calendar.YEAR, date / 10000);
          calendar.set(Calendar.MONTH, (date % 10000) / 100);
          calendar.set(Calendar.DAY_OF_MONTH, date % 100);
          // The day is moved to the month's last day only when today_offset is positive; otherwise
          // the stored day is kept.
          if(today_offset > 0){
            // 만약 오늘이 특정 날짜를 넘어가는지 검사한다. 
            // Each month is compared by its last day, not by the stored day.
            while(year * 10000 + month * 100 + day + today_offset > date - date % 100 + calendar.getActualMaximum(Calendar.DAY_OF_MONTH)){
              calendar.add(Calendar.MONTH, 1);
              date += 100;
              if(((date % 10000) / 100) == 12){
                date += (10000-1200);
              }
            }
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
          }
        }else if((schedule_type == 1) || (schedule_type == 2)) {
        	// Same weekday search as getNextDate, applied to this Calendar.
        	calendar.add(Calendar.DATE, today_offset);
        	
        	int today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        	int i = 0;
            for(; i < 7; i++){
            	if(isDaySet((today + i) % 7)) break;
            }
            if(i == 7)
            	return null;
            calendar.add(Calendar.DATE, i);
        }else if(schedule_type == 6){
        	// relative_cycle_day + 2 일 간격으로 반복
        	// -------------------------------------------------------------
          int date = mask;
          calendar.set(Calendar.YEAR, date / 10000);
          calendar.set(Calendar.MONTH, (date % 10000) / 100);
          calendar.set(Calendar.DAY_OF_MONTH, date % 100);
          // Runs even when today_offset is 0, stepping relative_cycle_day + 2 days from the start
          // date until the encoded date is not before today plus the offset; relative_cycle_day 0
          // gives every second day. date is re-read from the Calendar, so month and year rollovers
          // come from Calendar itself.
          while(year * 10000 + month * 100 + day + today_offset > date){
            calendar.add(Calendar.DATE, relative_cycle_day + 2);
            date = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
          }
        }else{
        	// 기타 계산되지 않는 경우
        	// -------------------------------------------------------------
        	return null;
        }
        return calendar;
    }
  
    public void setDay(int position, boolean value){
      // 요일 활성 설정
        if(value){
          // Example: mask 1 with position 2 set becomes 5; clearing uses -1 ^ bit, the bitwise
          // complement, so only that bit drops.
          mask = mask | (1 << position);
        }else{
          mask = mask & (-1 ^ (1 << position)); 
        }
    }
    
    /**
     * Copies both fields, so a later save writes under the source's key.
     */
    public void copyFrom(Schedule item){
      prefKey = item.prefKey;
      mask = item.mask;
    }
    
    /**
     * mask 0 gives the never text only when weekly is true and an empty string otherwise; 127
     * gives the every-day text.
     */
    public String getDescription(Context context, boolean weekly){
      StringBuilder builder = new StringBuilder();
      int count = 0;
      int bits;
      String days[] = null;
      
      if(mask == 0){
        builder.append(weekly?context.getText(R.string.never).toString():"");
        return builder.toString();
      }else if(mask == 127){
        builder.append(context.getText(R.string.every_day).toString());
        return builder.toString();
      }
      
      bits = mask;
      // Counts the set bits, both to choose the name length and to know where the last separator
      // goes.
      while(bits > 0){
        if((bits & 1) == 1){
          count++;
        }
        bits >>= 1;
      }
      
      DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
      // Full weekday names when one day is set, short names otherwise; these arrays are indexed by
      // Calendar constants, which WEEKDAY_ORDER supplies from the bit index.
      days = count > 1 ? dateFormatSymbols.getShortWeekdays() : dateFormatSymbols.getWeekdays();
      for(int i = 0; i < 7; i++){
        if((mask & (1 << i)) != 0){
          builder.append(days[WEEKDAY_ORDER[i]]);
          // The separator follows every name but the last: mask 5 (Monday and Wednesday) gives
          // count 2, so one separator sits between the two short names.
          if(--count > 0){
            builder.append(context.getText(R.string.symbol_concat));
          }
        }
      }
      
      return builder.toString();
    }
}
