/*
 * Holds one alarm's settings as plain package-visible fields and builds them three ways. A
 * no-argument constructor fills defaults, a copy constructor takes each field from another
 * instance, and a full constructor sets every field from its arguments. The copy constructor
 * shares the string references with its source, which is harmless because Java strings are
 * immutable.
 */
package wan.pclock;

import java.util.Calendar;

public class AlarmSettings {
  boolean enabled;
  int time, type, dow; 
  String memo, sound;
  int intervalDay;
  boolean vibration, soundOn, tts;
  int volume, repeat, repeatInterval, snoozeInterval, snoozeRepeat, len, lenSec, math, shaking; 
  boolean snooze;
  String photo;

  /**
   * Defaults are enabled, vibration, sound and speech on, volume 50, snooze off with interval 10
   * and 3 repeats, len 6 and lenSec 10, empty memo, sound and photo strings, and 0 for the
   * remaining numbers.
   */
  AlarmSettings(){
    enabled = true;
    Calendar c = Calendar.getInstance();
    // time is packed as hour * 100 + minute, so 7:05 becomes 705. It starts at the current clock
    // time.
    time = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    type = 0;
    dow = 0;
    intervalDay = 0;
    memo = "";
    sound = "";
    volume = 50;
    vibration = true;
    soundOn = true;
    tts = true;
    repeat = 0;
    repeatInterval = 0;
    snooze = false;
    snoozeInterval = 10;
    snoozeRepeat = 3;
    len = 6;
    lenSec = 10;
    math = 0;
    shaking = 0;
    photo = "";
  }
  
  /**
   * Copies field by field. A new field must be added here and in both other constructors, or
   * copies quietly keep Java's default for it.
   */
  AlarmSettings(AlarmSettings s){
    enabled = s.enabled;
		time = s.time;
		type = s.type;
		dow = s.dow;
		intervalDay = s.intervalDay;
		memo = s.memo;
		sound = s.sound;
		volume = s.volume;
		vibration = s.vibration;
    soundOn = s.soundOn;
    tts = s.tts;
		repeat = s.repeat;
		repeatInterval = s.repeatInterval;
		snooze = s.snooze;
		snoozeInterval = s.snoozeInterval;
		snoozeRepeat = s.snoozeRepeat;
		len = s.len;
		lenSec = s.lenSec;
		math = s.math;
		shaking = s.shaking;
		photo = s.photo;
  }
  
  /**
   * Callers must keep the argument order exactly. intervalDay sits between dow and memo, and the
   * booleans vibration, soundOn and tts sit between volume and repeat, so swapping neighbouring
   * ints still compiles.
   */
  AlarmSettings(boolean enabled, int time, int type, int dow, int intervalDay, String memo, String sound, int volume, boolean vibration, boolean soundOn, boolean tts, int repeat, int repeatInterval, boolean snooze, int snoozeInterval, int snoozeRepeat, int len, int lenSec, int math, int shaking, String photo){
    this.enabled = enabled;
    this.time = time;
    this.type = type;
    this.dow = dow;
    this.intervalDay = intervalDay;
    this.memo = memo;
    this.sound = sound;
    this.volume = volume;
    this.vibration = vibration;
    this.soundOn = soundOn;
    this.tts = tts;
    this.repeat = repeat;
    this.repeatInterval = repeatInterval;
    this.snooze = snooze;
    this.snoozeInterval = snoozeInterval;
    this.snoozeRepeat = snoozeRepeat;
    this.len = len;
    this.lenSec = lenSec;
    this.math = math;
    this.shaking = shaking;
    this.photo = photo;
  }
}
