package wan.pclock;

import java.util.Calendar;

/**
 * Value holder for one alarm, and no field is range-checked.
 */
public class AlarmSettings {
  boolean enabled;
  int time, hour, minute; 
  String label, tone;
  int repeatMode;
  boolean vibrate, snoozeEnabled, sunday;
  int volume, snoozeCount, snoozeMinutes, fadeSeconds, rampSeconds, repeatCount, maxVolume, startDelay, endDelay; 
  boolean fadeIn;
  String message;

  AlarmSettings(){
    enabled = true;
    Calendar c = Calendar.getInstance();
    // time is packed as hour * 100 + minute, so 7:05 becomes 705. It starts at the current clock
    // time while hour and minute start at 0, independently of it.
    time = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    hour = 0;
    minute = 0;
    repeatMode = 0;
    label = "";
    tone = "";
    volume = 50;
    vibrate = true;
    snoozeEnabled = true;
    sunday = true;
    snoozeCount = 0;
    snoozeMinutes = 0;
    fadeIn = false;
    fadeSeconds = 10;
    rampSeconds = 3;
    repeatCount = 6;
    maxVolume = 10;
    startDelay = 0;
    endDelay = 0;
    message = "";
  }
  
  /**
   * Field-by-field copy. The String fields share references, which keeps copies independent only
   * because strings are immutable.
   */
  AlarmSettings(AlarmSettings s){
    enabled = s.enabled;
		time = s.time;
		hour = s.hour;
		minute = s.minute;
		repeatMode = s.repeatMode;
		label = s.label;
		tone = s.tone;
		volume = s.volume;
		vibrate = s.vibrate;
    snoozeEnabled = s.snoozeEnabled;
    sunday = s.sunday;
		snoozeCount = s.snoozeCount;
		snoozeMinutes = s.snoozeMinutes;
		fadeIn = s.fadeIn;
		fadeSeconds = s.fadeSeconds;
		rampSeconds = s.rampSeconds;
		repeatCount = s.repeatCount;
		maxVolume = s.maxVolume;
		startDelay = s.startDelay;
		endDelay = s.endDelay;
		message = s.message;
  }
  
  AlarmSettings(boolean enabled, int time, int hour, int minute, int repeatMode, String label, String tone, int volume, boolean vibrate, boolean snoozeEnabled, boolean sunday, int snoozeCount, int snoozeMinutes, boolean fadeIn, int fadeSeconds, int rampSeconds, int repeatCount, int maxVolume, int startDelay, int endDelay, String message){
    this.enabled = enabled;
    this.time = time;
    this.hour = hour;
    this.minute = minute;
    this.repeatMode = repeatMode;
    this.label = label;
    this.tone = tone;
    this.volume = volume;
    this.vibrate = vibrate;
    this.snoozeEnabled = snoozeEnabled;
    this.sunday = sunday;
    this.snoozeCount = snoozeCount;
    this.snoozeMinutes = snoozeMinutes;
    this.fadeIn = fadeIn;
    this.fadeSeconds = fadeSeconds;
    this.rampSeconds = rampSeconds;
    this.repeatCount = repeatCount;
    this.maxVolume = maxVolume;
    this.startDelay = startDelay;
    this.endDelay = endDelay;
    this.message = message;
  }
}
