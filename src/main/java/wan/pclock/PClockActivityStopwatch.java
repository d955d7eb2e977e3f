/*
 * Runs a stopwatch or a countdown timer on one screen, picking the mode and layout from the
 * "key_timer_type" preference. A static TickerThread is created paused in onCreate, and its paused
 * flag is the running/stopped state that every button handler checks. updateTick recomputes total
 * and lap time from SystemClock.elapsedRealtime minus the accumulated pause time, redraws the
 * digits, speaks the time at a set interval and ends a countdown when it reaches zero.
 * resumeStopwatch, pauseStopwatch and resetStopwatch share the fields startTime, pausedElapsed,
 * lapStartTime and lapPausedElapsed, and a fresh start only happens when startTime is 0. Laps are
 * kept both as views in lapContainer and as newline-joined text for copy and share, while colours,
 * volume, speech settings and the timer length live in SharedPreferences.
 */
package wan.pclock;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

/**
 * One activity serves as its own listener for clicks, text-to-speech init, the volume seek bar and
 * the speak check box, and each callback dispatches on the view id.
 */
public class PClockActivityStopwatch extends Activity implements android.view.View.OnClickListener, TextToSpeech.OnInitListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener 
{
    /**
     * Set to this activity in onCreate. onDestroy compares it with this before stopping the shared
     * ticker, and adjustTimer casts it back to set timerChanged.
     */
    static Context appContext;
    /**
     * Static, so it outlives one activity instance. Its paused flag decides whether updateTick
     * does any work and whether Start/Stop and Reset/Lap act as start or stop.
     */
    static TickerThread ticker;
    private static SharedPreferences prefs;

    TextView titleView;
    LinearLayout backgroundLayout;
    /**
     * Each clock shows its hours:minutes:seconds in one view and its sub-second digits in a second
     * view, so the two parts can be coloured separately.
     */
    TextView lapHmsView,lapMillView,totalHmsView,totalMillView;
    ImageView dotImage;

    /**
     * Filled only in the countdown layout, in the same order as timerButtonIds.
     */
    Button[]  timerButtons = new Button[8];
    CheckBox  volumeCheckBox;
    SeekBar   volumeSeekBar;
    TextView  volumeText;
    Button    resetLapButton,startStopButton,shareButton,copyButton;
    /**
     * Read from preferences as tenths, so a stored 15 becomes a rate or pitch of 1.5.
     */
    float     speechRate,speechPitch;
    /**
     * Number of digits after the seconds, from 0 to 3. 0 also drops the '.' after the seconds.
     */
    int       precision;
    /**
     * Taken from the volume label's text size in onCreate so that lap rows match it.
     */
    int       textSizePx;
    
    Typeface  digitTypeface,labelTypeface;
    
    
    /**
     * Set when the countdown length is edited. The next onResume then resets the screen to idle
     * and clears this flag.
     */
    boolean   timerChanged;
    /**
     * lastTimerType stays -1 until the first onResume, so a mode change is only detected after
     * that. timerDurationSec is the countdown length that all countdown formatters subtract from.
     */
    int       lastTimerType,timerType,timerDurationSec;
    /**
     * startTime 0 means "not started". pauseStartRealtime is when the last pause began. pausedElapsed
     * is the total paused time in ms.
     */
    long      startTime,pauseStartRealtime,pausedElapsed;
    /**
     * Pause time that falls inside the current lap. It is zeroed when a lap is recorded so the new
     * lap only counts its own pauses.
     */
    long      lapStartTime,lapPausedElapsed=0;
    /**
     * Number shown for the next lap. It is 1 after a reset and grows by one in appendLapRecord.
     */
    int       lapCount;
    /**
     * Total elapsed time at the last announcement. It keeps one announcement per matching second
     * even though several ticks fall in that second.
     */
    long      lastSpokenMillis;
    /**
     * lapRecordText holds every lap line joined by newlines. Copy and Share use it when it is not
     * empty.
     */
    String    lastSpokenText,lapRecordText;
    
    String    speakIntervalDefault;
    /**
     * Interval values in seconds, as strings. A stored index past the end of this array means the
     * custom "key_speak_interval_sec" value is used instead.
     */
    String[]  speakIntervalOptions;
    int       speakIntervalIndex, speakIntervalValue;
    int       speakIntervalSec;
    LinearLayout lapContainer;
    
    
    /**
     * Order matches the +1, +5, +10, clear, -1, -5, -10 and custom cases handled in onClick.
     */
    int[]     timerButtonIds = {R.id.buttonTimerP1,R.id.buttonTimerP5,R.id.buttonTimerP10, R.id.buttonTimer0, R.id.buttonTimerM1,R.id.buttonTimerM5,R.id.buttonTimerM10,  R.id.buttonTimerUser};
    
    /**
     * For a count n, index n-1 is used up to 4 and index 4 for 5 and above, so each array needs at
     * least five entries.
     */
    String[]  secondsUnits;
    String[]  minutesUnits;
    String[]  hoursUnits;
    
    /**
     * Resets the scale to 1, then lowers it by 0.1 on a copy of the paint until the measured width
     * fits. Example: a 120 px text with maxWidth 100 measures 108 at 0.9 and 96 at 0.8, so 0.8 is
     * applied. A width of 0 or less, as getWidth gives before layout, leaves the text at scale 1.
     */
    public static void shrinkTextToFit(TextView textView, int maxWidth)
    {
        if( maxWidth <= 0  ){return;}
        
        textView.setTextScaleX(1);
        final String text = textView.getText().toString();
        Paint paint = textView.getPaint();
        float textscale = 1;
        while (paint.measureText(text) > maxWidth) {
            textscale = textscale - 0.1f;
            paint = new Paint(paint);
            paint.setTextScaleX(textscale);
        }
        if( 1 != textscale ){
            textView.setTextScaleX(textscale);
        }
    }
    
    /**
     * Adds one lap row on top of lapContainer and restarts the lap clock. It uses lapElapsedMillis
     * and totalElapsedMillis as the last updateTick left them. In countdown mode the total part
     * shows the time remaining rather than the time used.
     */
    void appendLapRecord() 
    { 
        TextView text = new TextView(appContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(layoutParams);
        text.setPadding(0,5,0, 5);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        text.setTypeface(labelTypeface);
        text.setBackgroundResource(R.drawable.stopwatch_textview_background);
        
        // Restarting the lap here works with onClick zeroing lapPausedElapsed just before, so the
        // next lap starts from zero.
        lapStartTime = android.os.SystemClock.elapsedRealtime();
        String str = null;
        if( 0 == timerType){
            str = String.format("[%d] %s %s - %s", lapCount,getString(R.string.str_lap),formatStopwatchTime(lapElapsedMillis),formatStopwatchTime(totalElapsedMillis) );
        } else {
            str = String.format("[%d] %s %s - %s", lapCount,getString(R.string.str_lap),formatStopwatchTime(lapElapsedMillis),formatCountdownTime(totalElapsedMillis) );
        }

        // Same preference keys and defaults that the colour pickers for the clock views use, so
        // each lap row keeps the colours shown on screen.
        int lap_hms_color  =  prefs.getInt("color_stopwatch_lap_hms",  Color.rgb(0xff, 0x5e, 0x00));
        int lap_mill_color =  prefs.getInt("color_stopwatch_lap_mill", Color.rgb(0xff, 0x5e, 0x00));
        int total_hms_color  =  prefs.getInt("color_stopwatch_total_hms",  this.totalHmsColor);
        int total_mill_color =  prefs.getInt("color_stopwatch_total_mill", this.totalMillColor);

        SpannableStringBuilder  sb = new SpannableStringBuilder(str);
        int period_index   = 0;
        int hyphen_index   = 0;
        int end_index      = 0;
        // colour the lap part and the total part (split at '-') separately
        if( precision == 0 ) {
           // Example with precision 0: "[2] Lap 00:00:05 - 00:01:10" is coloured as lap up to the
           // hyphen and as total after it. The hyphen itself keeps the default colour.
           hyphen_index = str.indexOf('-');
           end_index   = str.length();
           sb.setSpan(new ForegroundColorSpan(lap_hms_color),  0, hyphen_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           sb.setSpan(new ForegroundColorSpan(total_hms_color),hyphen_index+1, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
           // The first '.' ends the lap's seconds and the '.' found from the hyphen onward ends
           // the total's seconds. The dots and the hyphen are left uncoloured between the four
           // spans.
           period_index = str.indexOf('.');
           hyphen_index = str.indexOf('-');
           int  period2_index  = str.indexOf('.',hyphen_index);
           end_index   = str.length();
           sb.setSpan(new ForegroundColorSpan(lap_hms_color),   0, period_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           sb.setSpan(new ForegroundColorSpan(lap_mill_color),  period_index+1, hyphen_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           sb.setSpan(new ForegroundColorSpan(total_hms_color), hyphen_index+1, period2_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           sb.setSpan(new ForegroundColorSpan(total_mill_color),period2_index+1,end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(sb);
        // Index 0 puts the newest lap at the top of the list.
        lapContainer.addView(text, 0);
        // The first line is added without a leading newline, so the copied text does not start
        // with an empty line.
        if( 0 == lapRecordText.length()){
            lapRecordText += str;
        } else {
            lapRecordText += "\n" + str;
        }

        // Incremented after the row is built, so updateTick's "[n]" prefix already shows the
        // number of the lap now running.
        lapCount++;
    }
    /**
     * INVISIBLE rather than GONE keeps the space in the layout, so the controls around them don't
     * move.
     */
    public void setVolumeVisible( boolean isVisible ){
        if( isVisible ){
            volumeSeekBar.setVisibility(View.VISIBLE);
            volumeText.setVisibility(View.VISIBLE);
        } else {
            volumeSeekBar.setVisibility(View.INVISIBLE);
            volumeText.setVisibility(View.INVISIBLE);
        }
    }
    void copyToClipboard( String copyString ){
    	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.str_copy), copyString );
        clipboard.setPrimaryClip(clip);
    }
    
    /**
     * Returns only the truncated sub-second digits. Example: 12345 ms gives "3" at precision 1,
     * "34" at precision 2 and "345" at precision 3. Precision 0 or any value outside 0 to 3 gives
     * "".
     */
    public String formatStopwatchMillis(long elapsedRealtime) 
    {
        int msCount = (int)(elapsedRealtime % 1000);
        String miliSec = "";
        switch (precision){
        case 0:
            break;
        case 1:
            miliSec = String.format("%01d",(msCount/100));     // 1/10 sec
            break;
        case 2:
            miliSec = String.format("%02d",(msCount/10));     // 1/100 sec
            break;
        case 3:
            miliSec = String.format("%03d",(msCount));        // 1/1000 sec
            break;
        }
        return miliSec;
    }
    
    /**
     * Full elapsed text used in lap rows. Example: 3723456 ms at precision 2 gives 3723 s, which
     * is 01:02:03, then 456/10 = 45, so the result is "01:02:03.45". Hours are not wrapped, so 100
     * hours or more prints three digits.
     */
    public String formatStopwatchTime(long elapsedRealtime) 
    {
        int totalSeconds = (int) (elapsedRealtime / 1000);
        int hours = (totalSeconds)/3600;
        int minutes = ((totalSeconds) % 3600) / 60;
        int seconds = (totalSeconds) % 60;
        int msCount = (int)(elapsedRealtime % 1000);
        String miliSec = "";
        switch (precision){
        case 0:
            break;
        case 1:
            miliSec = String.format("%01d",(msCount/100));     // 1/10 sec
            break;
        case 2:
            miliSec = String.format("%02d",(msCount/10));     // 1/100 sec
            break;
        case 3:
            miliSec = String.format("%03d",(msCount));        // 1/1000 sec
            break;
        }
        
        if( 0==this.precision ){
            return String.format("%02d:%02d:%02d"+miliSec, hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d:%02d."+miliSec, hours, minutes, seconds);
        }
    }
    /**
     * Only the hours:minutes:seconds part, with a trailing '.' when precision is above 0 so that
     * the separate sub-second view reads on from it.
     */
    public String formatStopwatchHms(long elapsedRealtime) 
    {
        int totalSeconds = (int) (elapsedRealtime / 1000);
        int hours = (totalSeconds)/3600;
        int minutes = ((totalSeconds) % 3600) / 60;
        int seconds = (totalSeconds) % 60;
        
        if( 0==this.precision ){
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d:%02d.", hours, minutes, seconds);
        }
    }
    
    /**
     * Builds the spoken phrase, skipping zero parts. Example: 3725 s gives 1 hour, 2 minutes and 5
     * seconds, so the text is "1"+separator+hoursUnits[0], " 2"+separator+minutesUnits[1] and "
     * 5"+separator+secondsUnits[4]. An input of 0 returns "", and updateTick then speaks nothing.
     */
    public String buildSpokenDuration(int totalSeconds)
    {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        String timeText = "";

        if (hours > 0) {
            hoursUnits = getResources().getStringArray(R.array.str_hours); 
            timeText = timeText + String.format("%d",hours);
            // Counts above 5 share the last unit word. Counts from 1 to 5 use index count-1, so 5
            // also lands on index 4.
            timeText = timeText + spokenSeparator + (hours > 5 ? hoursUnits[4] : hoursUnits[hours - 1]);
        }
        if (minutes > 0) {
            minutesUnits = getResources().getStringArray(R.array.str_minutes); 
            timeText = timeText + (hours > 0 ? " " : "") + String.format("%d",minutes);
            timeText = timeText + spokenSeparator + (minutes > 5 ? minutesUnits[4] : minutesUnits[minutes - 1]);
        }
        if (seconds > 0) {
            secondsUnits = getResources().getStringArray(R.array.str_seconds); 
            timeText = timeText + ((hours > 0 || minutes > 0) ? " " : "") + String.format("%d",seconds);
            timeText = timeText + spokenSeparator + (seconds > 5 ? secondsUnits[4] : secondsUnits[seconds - 1]);
        }
        return timeText;
    }
    
    /**
     * Language-specific text placed between a number and its unit word. onCreate sets it from
     * ClockUtils.getLanguageSpacer.
     */
    String spokenSeparator;
    /**
     * Sub-second digits of the time remaining. Example: a duration of 600 s with 1234 ms elapsed
     * leaves 598766 ms, so 766 gives "76" at precision 2.
     */
    public String formatCountdownMillis(long elapsedRealtime) {
        int msCount = (int)((timerDurationSec * 1000 - elapsedRealtime) % 1000);
        String miliSec = "";
        switch (precision){
        case 0:
            break;
        case 1:
            miliSec = String.format("%01d",(msCount/100));     // 1/10 sec
            break;
        case 2:
            miliSec = String.format("%02d",(msCount/10));     // 1/100 sec
            break;
        case 3:
            miliSec = String.format("%03d",(msCount));        // 1/1000 sec
            break;
        }
        return miliSec;
    }
    /**
     * Countdown counterpart of formatStopwatchTime. It formats timerDurationSec*1000 minus the
     * elapsed time and is used for the total part of lap rows in countdown mode.
     */
    public String formatCountdownTime(long elapsedRealtime) {
        long diffTime = timerDurationSec * 1000 - elapsedRealtime;
        int totalSeconds = (int) (diffTime / 1000);
        int hours = (totalSeconds)/3600;
        int minutes = ((totalSeconds) % 3600) / 60;
        int seconds = (totalSeconds) % 60;
        int msCount = (int)(diffTime % 1000);
        String miliSec = "";
        switch (precision){
        case 0:
            break;
        case 1:
            miliSec = String.format("%01d",(msCount/100));     // 1/10 sec
            break;
        case 2:
            miliSec = String.format("%02d",(msCount/10));     // 1/100 sec
            break;
        case 3:
            miliSec = String.format("%03d",(msCount));        // 1/1000 sec
            break;
        }
        if( 0==this.precision ){
            return String.format("%02d:%02d:%02d"+miliSec, hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d:%02d."+miliSec, hours, minutes, seconds);
        }
    }
    /**
     * Countdown counterpart of formatStopwatchHms. Example: 600 s with 125400 ms elapsed leaves
     * 474600 ms, which is "00:07:54" plus '.' when precision is above 0.
     */
    public String formatCountdownHms(long elapsedRealtime) 
    {
        long diffTime = timerDurationSec * 1000 - elapsedRealtime;
        int totalSeconds = (int) (diffTime / 1000);
        int hours = (totalSeconds)/3600;
        int minutes = ((totalSeconds) % 3600) / 60;
        int seconds = (totalSeconds) % 60;
        
        if( 0==this.precision ){
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d:%02d.", hours, minutes, seconds);
        }
    }
    
    /**
     * This pauses the running clock and shows the idle controls. pauseStartRealtime marks the moment
     * of the pause so resumeStopwatch can add the pause length. Share and copy are visible only in
     * this state.
     */
    public void pauseStopwatch()
    {
        pauseStartRealtime = android.os.SystemClock.elapsedRealtime();
        if( ticker != null ){
            ticker.setPaused(true);
        }
        startStopButton.setText( getString(R.string.str_start) );
        resetLapButton.setText( getString(R.string.str_reset));

        // 85% of the button width leaves a margin. Before layout, getWidth is 0 and
        // shrinkTextToFit does nothing.
        shrinkTextToFit(startStopButton,((int)(startStopButton.getWidth()*0.85)));
        shrinkTextToFit(resetLapButton,((int)(resetLapButton.getWidth()*0.85)));
        
        // The lap readout is hidden while paused and shown again by resumeStopwatch.
        lapHmsView.setVisibility(View.GONE);
        lapMillView.setVisibility(View.GONE);
        
        shareButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        
    }
    /**
     * Starts fresh when startTime is 0, otherwise continues by adding the pause length to both
     * pause totals. Example: paused at realtime 10000 and resumed at 13000 adds 3000 ms to each,
     * so total and lap exclude the pause. The continue branch relies on pauseStartRealtime having
     * been set by pauseStopwatch.
     */
    public void resumeStopwatch()
    {
        if( ticker != null ){
            ticker.setPaused(false);
        }

        // Both clocks start together and both pause totals clear, because resetStopwatch leaves
        // pausedElapsed alone and relies on this branch to zero it.
        if( startTime == 0 ){
            startTime = lapStartTime = android.os.SystemClock.elapsedRealtime();
            pausedElapsed = lapPausedElapsed = 0;
        } else {
            pausedElapsed += (android.os.SystemClock.elapsedRealtime() - pauseStartRealtime);
            lapPausedElapsed += (android.os.SystemClock.elapsedRealtime() - pauseStartRealtime);
        }
        startStopButton.setText(getString(R.string.str_stop));
        resetLapButton.setText(getString(R.string.str_lap));

        shrinkTextToFit(startStopButton,((int)(startStopButton.getWidth()*0.85)));
        shrinkTextToFit(resetLapButton,((int)(resetLapButton.getWidth()*0.85)));
        
        lapHmsView.setVisibility(View.VISIBLE);
        lapMillView.setVisibility(View.VISIBLE);

        shareButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
    }
    /**
     * Zeroes the counters and redraws zeros. It neither pauses the ticker nor changes the button
     * labels, so callers do that. Passing false keeps the lap list and its text, which is what the
     * countdown end uses.
     */
    public void resetStopwatch(boolean isLapRecordClear)
    {
        startTime = lapStartTime = lastSpokenMillis = totalElapsedMillis = lapElapsedMillis = 0;
        lapCount = 1;
        lastSpokenText = "";
        // Re-reads the timer type and, in countdown mode, timerDurationSec, then shows either
        // 00:00:00 or the full countdown length.
        loadTimerDisplay();
        
        // The lap line shows plain zeros without a "[n]" prefix until the first tick redraws it.
        lapHmsView.setText(0==precision?String.format("%02d:%02d:%02d", 0,0,0):String.format("%02d:%02d:%02d.", 0,0,0));

        String mSec = "";
        switch (precision){
        case 0:
            break;
        case 1:
            mSec = String.format("%01d",0);     // 1/10 sec
            break;
        case 2:
            mSec = String.format("%02d",0);     // 1/100 sec
            break;
        case 3:
            mSec = String.format("%03d",0);        // 1/1000 sec
            break;
        }
        
        totalMillView.setText(mSec);
        lapMillView.setText(mSec);
        
        lapHmsView.setVisibility(View.VISIBLE);
        lapMillView.setVisibility(View.VISIBLE);

        shareButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);

        if( isLapRecordClear ){
            lapRecordText = "";
            lapContainer.removeAllViews();
        }
    }
    
    /**
     * Sets the idle button state first and then does a full reset including the lap list. onResume
     * calls it after the mode or the countdown length has changed.
     */
    public void resetToIdle()
    {
        startStopButton.setText( getString(R.string.str_start) );
        resetLapButton.setText( getString(R.string.str_reset));
        shrinkTextToFit(startStopButton,((int)(startStopButton.getWidth()*0.85)));
        shrinkTextToFit(resetLapButton,((int)(resetLapButton.getWidth()*0.85)));
        lapHmsView.setVisibility(View.GONE); 
        lapMillView.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        resetStopwatch(true);
    }
    
    /**
     * Elapsed times are recomputed from realtime on every tick rather than added up, so an
     * irregular tick rate does not build up error. Preferences are read on each tick, so settings
     * changes apply at once. Nothing happens while the ticker is paused or null.
     */
    public void updateTick()
    {
       if( ticker != null && !ticker.paused) {
          totalElapsedMillis  = android.os.SystemClock.elapsedRealtime() - startTime    - pausedElapsed;
          lapElapsedMillis    = android.os.SystemClock.elapsedRealtime() - lapStartTime - lapPausedElapsed;
          // Counts up for the stopwatch and gives seconds remaining for a countdown. Example: 600
          // s with 125400 ms elapsed gives (600000-125400)/1000 = 474.
          elapsedSeconds = (int)(( 0 ==timerType ? totalElapsedMillis : timerDurationSec*1000 - totalElapsedMillis)/1000);

          speakIntervalDefault = getString(R.string.str_speak_interval_dialog_default_value);
          speakIntervalIndex   = Integer.parseInt(prefs.getString("key_speak_interval", speakIntervalDefault));
          speakIntervalSec     = prefs.getInt("key_speak_interval_sec",5);
          boolean isToast          = prefs.getBoolean("key_stopwatch_toast", true);
          boolean isVoice          = prefs.getBoolean("key_stopwatch_speak", true);
          // A custom interval under 2 seconds turns off the toast so that toasts don't pile up
          // every second.
          if( speakIntervalIndex < speakIntervalOptions.length ){
              speakIntervalValue   = Integer.parseInt(speakIntervalOptions[speakIntervalIndex]);
          } else {
              speakIntervalValue   = speakIntervalSec;
              if( speakIntervalValue < 2 ){ isToast = false; }
          }
          // Speaks when the interval divides the current second and more than 1000 ms have passed
          // since the last announcement. With interval 10, all ticks between 10000 and 10999 ms
          // share elapsedSeconds 10, and only the first one passes the 1000 ms check. At 0 s the
          // check fails because the difference is not over 1000.
          if( isVoice && elapsedSeconds%speakIntervalValue==0 && (totalElapsedMillis - lastSpokenMillis) > 1000 ){
              lastSpokenMillis = totalElapsedMillis;
              lastSpokenText = this.buildSpokenDuration(elapsedSeconds);
              if( lastSpokenText != null && lastSpokenText.length() > 0 ){
                  speak(lastSpokenText);
                  if(isToast){ Toast.makeText(this, lastSpokenText, Toast.LENGTH_SHORT).show(); }
              }
          }
          
          // The stopwatch shows time used and the countdown shows time remaining. The lap readout
          // always counts up.
          if(0 == timerType) {
              totalHmsView.setText( formatStopwatchHms(totalElapsedMillis) );
              totalMillView.setText(formatStopwatchMillis(totalElapsedMillis));
          } else {
              totalHmsView.setText( formatCountdownHms(totalElapsedMillis) );
              totalMillView.setText(formatCountdownMillis(totalElapsedMillis));
          }
          lapHmsView.setText( String.format("[%d] ", lapCount) + formatStopwatchHms(lapElapsedMillis) );
          lapMillView.setText(formatStopwatchMillis(lapElapsedMillis));
          
          // Order matters here. Pause first, then announce, then resetStopwatch(false) clears
          // startTime to 0 and keeps the lap list, then pauseStopwatch shows the idle buttons.
          // Only after that can resumeStopwatch restart a fresh countdown for the repeat option,
          // because startTime is already 0.
          if( 1 == timerType && totalElapsedMillis >= timerDurationSec*1000 ) {
              if( ticker != null ){
                 ticker.setPaused(true);
              }
              // The last tick may have drawn a remainder or a negative remainder, so the
              // sub-second views are forced to zeros of the current precision.
              String milisec  = "";
              switch (precision){
              case 0:
                  break;
              case 1:
                  milisec = String.format("%01d",0);     // 1/10 sec
                  break;
              case 2:
                  milisec = String.format("%02d",0);     // 1/100 sec
                  break;
              case 3:
                  milisec = String.format("%03d",0);        // 1/1000 sec
                  break;
              }
              
              totalMillView.setText(milisec);
              lapMillView.setText(milisec);
              onTimerFinished();
              resetStopwatch(false);
              pauseStopwatch();

              // With repeat on, the countdown restarts at once from the full length, and the lap
              // list is kept because the reset above passed false.
              if( prefs.getBoolean("key_timer_repeat", false)){
                  this.resumeStopwatch();
              }
          }
       }
    }
    
    /**
     * Exits only on a second Back press within backPressIntervalMs. Example: a press at t shows
     * the hint, and a press at t+1500 stops the ticker, shuts down speech and destroys the ad
     * before leaving. The 0<= check rejects a wall clock that moved backwards.
     */
    @Override
    public void onBackPressed() 
    {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - this.lastBackPressMillis;
        if( 0<=elapsedTime && this.backPressIntervalMs>=elapsedTime ){
            if( null != ticker ){
                ticker.paused = true;
                ticker.stopTicking();
                ticker = null;
            }
            
            try {
                if (tts != null) {
                   // Don't forget to shutdown tts!
                   tts.stop();
                   tts.shutdown();
                   tts = null;
                }
            }
            catch( Exception ignore ){}
            try {
                if (null != wanAds) {
                  wanAds.destroyAd();
                }
            }
            catch( Exception ignore ){}
            super.onBackPressed();
        } else {
            this.lastBackPressMillis = currentTime;
            Toast.makeText(this, getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
        }
        
    } 
    private final long backPressIntervalMs = 2000;//in ms
    private long lastBackPressMillis = 0;
    
    /**
     * Stores the same "key_stopwatch_speak" flag that updateTick reads, so unchecking silences
     * announcements from the next tick. It also stops any ringing and hides the volume controls.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch ( buttonView.getId() ) {
        case R.id.checkBoxVolume:
            if( !isChecked ){
                stopRingtone(); 
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("key_stopwatch_speak",isChecked);
            editor.commit();
            setVolumeVisible(isChecked);
        }
    }
    
    /**
     * Dispatches on the view id. The timer buttons only record a minute change, and adjustTimer
     * runs once after the switch. 9999 asks for the time picker and 0 clears the length.
     */
    @Override
    public void onClick(View view) 
    {
        int     change_min_value = 0;
        boolean isTimerChange    = false;
        switch (view.getId()) {
        case R.id.ImageViewDot:
           openOptionsMenu();
           break;
        case R.id.buttonCopy:
            String copyString = null;
            // With no laps recorded, the current total readout is copied instead.
            if( lapRecordText.length() == 0 ){
                copyString = totalHmsView.getText().toString() + totalMillView.getText().toString();
            } else {
                copyString = lapRecordText; 
            }
            copyToClipboard(copyString);
            Toast.makeText(this, copyString, Toast.LENGTH_LONG).show();
            break;
        case R.id.buttonShare:
           Intent sharingIntent = new Intent(Intent.ACTION_SEND);
           sharingIntent.setType("text/plain");
           String textTitle = getString(R.string.str_stopwatch_title);
           String textContent = null;
           if( lapRecordText.length() == 0 ){
               textContent = totalHmsView.getText().toString() + totalMillView.getText().toString();
           } else {
               textContent = lapRecordText; 
           }
           String title = getString(R.string.str_share);
           sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, textTitle);
           sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textContent);
           startActivity(Intent.createChooser(sharingIntent, title));
           break;
        case R.id.buttonStopwatchStartStop:
            stopRingtone();
            // Toggles on ticker.paused. If the ticker is null, this takes the pause branch.
            if( ticker != null && ticker.paused) {
                this.resumeStopwatch();
            } else {
                this.pauseStopwatch();
            }
            break;
        case R.id.buttonStopwatchResetLap:
            stopRingtone();
            // While paused this button resets everything, including laps. While running it records
            // a lap.
            if( ticker != null && ticker.paused) {
                if( ticker != null ){ticker.setPaused(true);}
                resetStopwatch(true);
            } else {
                this.lapPausedElapsed = 0;
                if( ticker != null ){
                    appendLapRecord();
                }
            }
            break;
            
        // Tapping a label or the lap area opens a colour picker. Type 2 changes text colour and
        // type 0 changes the background layout.
        case R.id.textViewStopwatchTitle:
           showColorPicker(null,this.titleView,2,"color_stopwatch_title","color_user_stopwatch_title",Color.rgb(0x88, 0x77, 0xee));
           break;
        case R.id.linearLayoutLap:
            showColorPicker(null,this.backgroundLayout,0,"color_stopwatch_back","color_user_stopwatch_back",Color.rgb(0x00, 0x00, 0x00));
            break;
        case R.id.textViewTotalHMS:
           showColorPicker(null,this.totalHmsView,2,"color_stopwatch_total_hms","color_user_stopwatch_total_hms",this.totalHmsColor);
           break;
        case R.id.textViewTotalMill:
           showColorPicker(null,this.totalMillView,2,"color_stopwatch_total_mill","color_user_stopwatch_total_mill",this.totalMillColor);
           break;
        case R.id.textViewLapHMS:
           showColorPicker(null,this.lapHmsView,2,"color_stopwatch_lap_hms","color_user_stopwatch_lap_hms",Color.rgb(0xff, 0x5e, 0x00));
           break;
        case R.id.textViewLapMill:
           showColorPicker(null,this.lapMillView,2,"color_stopwatch_lap_mill","color_user_stopwatch_lap_mill",Color.rgb(0xff, 0x5e, 0x00));
           break;
        case R.id.buttonTimerP1:
            change_min_value = 1; isTimerChange = true;
            break;
        case R.id.buttonTimerP5:
            change_min_value = 5; isTimerChange = true;
            break;
        case R.id.buttonTimerP10:
            change_min_value = 10; isTimerChange = true;
            break;
        case R.id.buttonTimer0:
            change_min_value = 0; isTimerChange = true;
            break;
        case R.id.buttonTimerM1:
            change_min_value = -1; isTimerChange = true;
            break;
        case R.id.buttonTimerM5:
            change_min_value = -5; isTimerChange = true;
            break;
        case R.id.buttonTimerM10:
            change_min_value = -10; isTimerChange = true;
            break;
        case R.id.buttonTimerUser:
            change_min_value = 9999; isTimerChange = true;
            break;
        }
        if( isTimerChange) {
            adjustTimer(change_min_value);
        }
    }
    
    /**
     * Preferences and language are applied before setContentView, and the timer type picks the
     * layout. Views are bound before resetStopwatch runs, because it writes to them and needs
     * precision. The ticker is started last, paused, so no time counts until Start.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        lastTimerType = -1;
        timerType = -1;

        appContext = this;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
        PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //------------------
        // ContentView
        //------------------
        timerType = Integer.parseInt(prefs.getString("key_timer_type", "0"));
        // The countdown layout holds the extra timer buttons, which are only looked up when
        // timerType is 1.
        setContentView(0 == timerType ? R.layout.pclock_stopwatch : R.layout.pclock_timer);
        
        if( null==tts ){
            tts = new TextToSpeech(this, this);  // OnInitListener
        }
        this.wanAds = new WanAds(this);
        
        digitTypeface = Typeface.createFromAsset(getAssets(),"SpeakingAlarmClockNumberFont.ttf");

        if( 1 == timerType ){
           for(int i=0;i<timerButtons.length;i++){
               timerButtons[i] = (Button)findViewById(timerButtonIds[i]);
               timerButtons[i].setOnClickListener(this);
           }
        }
        

        shareButton = (Button)findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.GONE);
        
        copyButton = (Button)findViewById(R.id.buttonCopy);
        copyButton.setOnClickListener(this);
        copyButton.setVisibility(View.GONE);
        
        resetLapButton = (Button)findViewById(R.id.buttonStopwatchResetLap);
        resetLapButton.setOnClickListener(this);
        
        startStopButton = (Button)findViewById(R.id.buttonStopwatchStartStop);
        startStopButton.setOnClickListener(this);

        WindowManager wm            = (android.view.WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display        = wm.getDefaultDisplay();
        
        titleView = (TextView) findViewById(R.id.textViewStopwatchTitle);
        titleView.setOnClickListener(this);

        dotImage = (ImageView)findViewById(R.id.ImageViewDot);
        dotImage.setOnClickListener(this);

        totalHmsView  = (TextView) findViewById(R.id.textViewTotalHMS);
        totalHmsView.setOnClickListener(this);
        totalHmsView.setTypeface(digitTypeface);

        totalMillView = (TextView) findViewById(R.id.textViewTotalMill);
        totalMillView.setOnClickListener(this);
        totalMillView.setTypeface(digitTypeface);
        
        lapHmsView  =  (TextView) findViewById(R.id.textViewLapHMS);
        lapHmsView.setOnClickListener(this);
        lapHmsView.setTypeface(digitTypeface);
        
        lapMillView =  (TextView) findViewById(R.id.textViewLapMill);
        lapMillView.setOnClickListener(this);
        lapMillView.setTypeface(digitTypeface);
        
        this.volumeSeekBar    = (SeekBar)findViewById(R.id.seekBarVolume);
        this.volumeSeekBar.setOnSeekBarChangeListener(this);
        this.volumePercent = prefs.getInt("key_stopwatch_volume", 50);
        this.volumeSeekBar.setProgress(this.volumePercent);
        
        this.volumeText  = (TextView) findViewById(R.id.textViewVolume);
        
        this.volumeText.setText(String.format("%d", this.volumePercent) + getString(R.string.str_percent) );
        // Lap rows created later use this pixel size so they match the volume label.
        textSizePx = (int) this.volumeText.getTextSize();
        
        boolean isSpeak = prefs.getBoolean("key_stopwatch_speak", true);
         
        this.volumeCheckBox = (CheckBox)findViewById(R.id.checkBoxVolume);
         
        this.volumeCheckBox.setChecked(isSpeak);
        this.volumeCheckBox.setOnCheckedChangeListener(this);
        setVolumeVisible(isSpeak);
                
        this.lapContainer     = (LinearLayout) findViewById(R.id.linearLayoutLap);
        
        this.lapContainer.setOnClickListener(this);

        this.backgroundLayout     = (LinearLayout) findViewById(R.id.linearLayoutStopwatchBack);
        this.backgroundLayout.setBackgroundColor(prefs.getInt("color_stopwatch_back",Color.BLACK));
        this.spokenSeparator = ClockUtils.getLanguageSpacer(getApplicationContext());
        
        this.speakIntervalOptions = getResources().getStringArray(R.array.str_speak_interval_options_seconds);
        
        // Must be read before resetStopwatch below, which formats zeros to this precision.
        this.precision       = Integer.parseInt(prefs.getString("key_timer_precision", "2"));

        resetStopwatch(true);
        
        ticker = new TickerThread(new StopwatchHandler());
        ticker.paused = true;
        ticker.setPaused(true);
        ticker.start();
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // The three arrays are matched by index: default colour, preference key and view. The
        // defaults equal the ones onClick passes to the colour picker.
        int[] defaultColors = new int[]{ 
            Color.rgb(0x88, 0x77, 0xee),
            PClockActivityStopwatch.this.totalHmsColor,
            PClockActivityStopwatch.this.totalMillColor,
            Color.rgb(0xff, 0x5e, 0x00),
            Color.rgb(0xff, 0x5e, 0x00),
        };
        String[] editColorIds = new String[]{ 
                "color_stopwatch_title", 
                "color_stopwatch_total_hms", 
                "color_stopwatch_total_mill", 
                "color_stopwatch_lap_hms", 
                "color_stopwatch_lap_mill", 
           }; 
        TextView[]  editColorViews = new TextView[]{ 
                this.titleView, 
                this.totalHmsView, 
                this.totalMillView, 
                this.lapHmsView, 
                this.lapMillView,
        }; 
        for(int i=0;i<editColorIds.length;i++){
            int color  = prefs.getInt(editColorIds[i], defaultColors[i]);
            editColorViews[i].setTextColor(color);
        }

        PClockService.updateAudioFocus(this);
        return;
    }

    /**
     * Used as a trigger only. It opens the stopwatch settings activity and returns false so no
     * options menu is shown. The dot image reaches it through openOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            Intent intent = new Intent(this, PClockConfigStopwatch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {}
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // As the double Back does; the static ticker is stopped only while it is this screen's.
        if( appContext == this && ticker != null ){
            ticker.stopTicking();
            ticker = null;
        }
        // Releasing speech here is undone by onResume, which builds a new engine when tts is null.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        PClockService.phoneCallActive = false;
        PClockService.updateAudioFocus(this);
    }
    
    /**
     * Applies the saved speech language. If its data is missing or unsupported, it shows a failure
     * toast, switches to the device locale and saves that choice so later inits use it.
     */
    @Override
    public void onInit(int status) { 
        if (status == TextToSpeech.SUCCESS) {
            Locale loc = ClockUtils.parseLocale( prefs.getString("TTS_LANG", Locale.getDefault().toString() ));
            try {
                int ret = tts.setLanguage(loc);
                if( ret == TextToSpeech.LANG_MISSING_DATA || ret == TextToSpeech.LANG_NOT_SUPPORTED ){
                    Toast.makeText(this, getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
                    tts.setLanguage(Locale.getDefault()); 
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("TTS_LANG",tts.getLanguage().toString());
                    editor.commit();
                }
            } catch (Exception e) {
            }          
        } else {
            Toast.makeText(this, getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Volume keys move the level in steps of 10 within 0 to 100, for example 95 up to 100, and
     * update the bar, label, stream and preference. Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SharedPreferences.Editor editor = prefs.edit();

      switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
          volumePercent += 10;
          if( volumePercent > 100 ){ volumePercent = 100; }
          this.volumeSeekBar.setProgress(volumePercent);
          volumeText.setText(String.format("%d", volumePercent) + getString(R.string.str_percent));
          setSystemVolume(volumePercent);
          
          editor.putInt("key_stopwatch_volume", volumePercent);
          editor.commit();
          return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
          volumePercent -= 10;
          if( volumePercent < 0 ){ volumePercent = 0; }
          this.volumeSeekBar.setProgress(volumePercent);
          volumeText.setText(String.format("%d", volumePercent) + getString(R.string.str_percent));
          setSystemVolume(volumePercent);
          
          editor.putInt("key_stopwatch_volume", volumePercent);
          editor.commit();
          return true;
      default:
          break;
      }
      return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Only user drags are handled. The setProgress calls in onResume and onKeyDown report fromUser
     * false, so the value is not saved twice.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progressValue, boolean fromUser) {
        if( fromUser ) {
            switch (bar.getId()) {
            case R.id.seekBarVolume:
                this.volumePercent = progressValue;
                this.volumeText.setText( String.format("%d", this.volumePercent) + getString(R.string.str_percent) );
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("key_stopwatch_volume", progressValue);
                editor.commit();
                setSystemVolume(this.volumePercent);
                break;
            default:
                break;
            }
        }
    }
    
    int volumePercent;
    
    /**
     * Restores ads, speech and volume. If the mode changed or the countdown length was edited
     * since the last resume, it pauses and resets to idle. It then re-reads precision and redraws
     * both clocks from the stored elapsed values, so a paused display follows the new settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.wanAds.resumeAd();
        if( null==tts ){
            tts = new TextToSpeech(this, this);  // OnInitListener
        }
        volumePercent = prefs.getInt("key_stopwatch_volume", 50);
        this.volumeSeekBar.setProgress(volumePercent);
        this.volumeText.setText( String.format("%d", volumePercent) + getString(R.string.str_percent) );
        setSystemVolume(volumePercent);

        if (null != wanAds) {
            wanAds.loadAd(this);
        }
        
        timerType = Integer.parseInt(prefs.getString("key_timer_type", "0"));
        // On the first resume lastTimerType is -1, so only timerChanged can trigger the reset.
        if ( this.timerChanged ||
                (lastTimerType != -1 && lastTimerType != timerType)) {
            if( ticker != null ){
               ticker.setPaused(true);
            }
            resetToIdle();
        }
        this.timerChanged = false;
        lastTimerType=timerType;
        titleView.setText(0 == timerType ? getString(R.string.str_stopwatch_title) : getString(R.string.str_timer_title));
        WindowManager wm       = (android.view.WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display        = wm.getDefaultDisplay();
        shrinkTextToFit( titleView,((int)(display.getWidth()*0.8)));
        
        this.precision = Integer.parseInt(prefs.getString("key_timer_precision", "2"));
        if( timerType == 0 ){
           totalHmsView.setText( this.formatStopwatchHms(this.totalElapsedMillis) );
           totalMillView.setText(this.formatStopwatchMillis(this.totalElapsedMillis));
        } else {
           totalHmsView.setText( this.formatCountdownHms(this.totalElapsedMillis) );
           totalMillView.setText(this.formatCountdownMillis(this.totalElapsedMillis));
        }
        lapHmsView.setText(String.format("[%d] ", lapCount) +  formatStopwatchHms(lapElapsedMillis));
        lapMillView.setText(formatStopwatchMillis(lapElapsedMillis));
    }
    @Override
    public void onStartTrackingTouch(SeekBar arg0) {}
    @Override
    public void onStopTrackingTouch(SeekBar arg0) {}
    
  /**
   * On screens whose size class is above LARGE, the configuration's size bits are set to LARGE
   * only for the super call and then restored. Other screens call super directly.
   */
  @Override
  public void openOptionsMenu() {
      
    Configuration config = getResources().getConfiguration();
    if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >Configuration.SCREENLAYOUT_SIZE_LARGE) {
      int originalScreenLayout = config.screenLayout;
      config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
      super.openOptionsMenu();
      config.screenLayout = originalScreenLayout;
    } else {
      super.openOptionsMenu();
    }
  }
  /**
   * Redraws the idle total and loads timerDurationSec in countdown mode, which the countdown
   * formatters need. Example: 3725 s shows "01:02:05" plus '.' when precision is above 0. Both
   * sub-second views get zeros of the current precision.
   */
  public void loadTimerDisplay()
  {
      int min,sec;
      timerType = Integer.parseInt(prefs.getString("key_timer_type", "0"));
      String mill = "";
      if( timerType == 0 ){ 
          totalHmsView.setText(0 == this.precision ? 
                  String.format("%02d", 0) + ":" +
                  String.format("%02d", 0) + ":" +
                  String.format("%02d", 0) 
                  : String.format("%02d", 0) + ":" +
                          String.format("%02d", 0) + ":" +
                          String.format("%02d", 0) +"." );
      } else {
          this.timerDurationSec = prefs.getInt("key_timer_time_sec", 600);  // default 10 min
          min = (timerDurationSec % 3600) / 60;
          sec = (timerDurationSec % 60);
          totalHmsView.setText(  
                  String.format("%02d", timerDurationSec/3600) + ":" +
                  String.format("%02d", min) + ":" +
                  String.format("%02d", sec) +(0 == this.precision ? "" : "." )
                );
      }
      switch (precision){
      case 0:
          break;
      case 1:         // 1/10 sec
          mill = String.format("%01d",0);
          break;
      case 2:         // 1/100 sec
          mill = String.format("%02d",0);
          break;
      case 3:         // 1/1000 sec
          mill = String.format("%03d",0);
          break;
      }
      totalMillView.setText(mill);
      lapMillView.setText(mill);
  }
  Vibrator vibrator;
  /**
   * Changes the stored countdown length in minutes. Example: 600 s plus -5 gives 300 s, while 120
   * s plus -5 gives -180 and is clamped to 0. A step of 0 clears the length. While paused it does
   * a full reset; while running only loadTimerDisplay runs, and that also changes timerDurationSec
   * for the countdown in progress.
   */
  public void adjustTimer(int add_min)
  {
      int add_min_value = add_min;
      // 9999 opens the time picker instead of adding minutes
      if( add_min_value != 9999 ){
          int time = this.prefs.getInt("key_timer_time_sec", 600); // default 10 min
          time = (add_min_value == 0  ? 0 : (time + add_min_value * 60));
          if( time < 0 ){ time = 0; }
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("key_timer_time_sec", time);
          editor.commit();
          try {
              ((PClockActivityStopwatch)appContext).timerChanged = true;
          } catch ( Exception ignore ){}
          if( ticker != null && ticker.paused ){
              resetStopwatch(true);
          } else {
              loadTimerDisplay();
          }
      } else {
            // The dialog theme is chosen before the dialog is built, and an activity theme is set
            // again after show. Theme values other than 0 to 2 leave the theme unchanged.
            int menuThemeType = Integer.parseInt(prefs.getString("config_menu_theme_type",
                    getString(R.string.str_menu_theme_dialog_default_value)));
            switch(menuThemeType){
            case 0:
               this.setTheme(R.style.SampleTheme_Light);
               break;
            case 1:
               this.setTheme(R.style.SampleTheme_Light);
               break;
            case 2:
               this.setTheme(R.style.SampleTheme);
               break;
            }
          
          TimeInputDialog timePickerDialog = new TimeInputDialog(this, 
              new TimeInputDialog.TimePickerListener(){
                  @Override
                  public void onTimeSet(PClockTimePicker view, int hourOfDay, int minute, int second) {
                      // Example: 1 h, 2 min, 5 s gives 3600 + 120 + 5 = 3725 seconds, saved under
                      // the same key that adjustTimer uses.
                      PClockActivityStopwatch.this.timerDurationSec = hourOfDay * 3600 + minute * 60 + second;
                      SharedPreferences.Editor editor = prefs.edit();
                      editor.putInt("key_timer_time_sec",PClockActivityStopwatch.this.timerDurationSec);
                      editor.commit();
                      try {
                          ((PClockActivityStopwatch)appContext).timerChanged = true;
                      } catch ( Exception ignore ){}
                      if( ticker != null && ticker.paused ){
                          resetStopwatch(true);
                      } else {
                          loadTimerDisplay();
                      }
                  }
              },
              timerDurationSec/3600,
              timerDurationSec%3600/60,
              timerDurationSec%60,
              true );
          timePickerDialog.show();

          switch(menuThemeType){
          case 0:
             this.setTheme(R.style.MyPreferencesTheme);
             break;
          case 1:
             this.setTheme(R.style.MyWhiteTheme);
             break;
          case 2:
             this.setTheme(R.style.MyBlackTheme);
             break;
          }
      }
   }

    int elapsedSeconds;

    long totalElapsedMillis, lapElapsedMillis;
    
    TextToSpeech tts;
    int totalHmsColor = Color.rgb(0x00, 0xCC, 0xCC);
    int totalMillColor = Color.rgb(0x00, 0xCC, 0xCC);

    /**
     * Maps a percentage onto the music stream's steps. Example: with 15 steps, 50% gives 7.5 + 0.5
     * = 8. With 3%, 0.45 + 0.5 rounds to 0 and is raised to 1, so a non-zero percentage never
     * mutes the stream.
     */
    void setSystemVolume(int percentage) {
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // + 0.5 rounds to the nearest volume step
        int setval = (int)(max * percentage * 0.01 + 0.5);
        if(percentage>0 &&  setval == 0 ){ // the volume is not zero and the setVal is zero
            setval = 1;
        }
        try {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, setval, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
        }

    }

    ColorPickerDialog colorDialog;
    /**
     * The chosen colour is saved under both key and colorKey. Type 0 always paints
     * backgroundLayout whatever targetView is, and type 2 casts targetView to TextView.
     */
    protected void showColorPicker(Bundle savedInstanceState,final View targetView,   
            final int targetType, final String key,final String colorKey,int defaultValue
            ) {
        int color = prefs.getInt(key, defaultValue);
        colorDialog = new ColorPickerDialog(appContext, color) {
            @Override
            public void onClick(android.view.View view){
                if( view.getId() == R.id.buttonOK || view.getId() == R.id.new_color_panel){
                    int    color = colorDialog.getColor();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(key,color);
                    editor.putInt(colorKey,color);
                    editor.commit();
                    switch(targetType){
                    case 0:
                        backgroundLayout.setBackgroundColor(color);
                        break;
                    case 2:
                        ((TextView)targetView).setTextColor(color);
                        break;
                    }
                }
                dismiss();
            }
        };
        if (savedInstanceState != null){
            colorDialog.onRestoreInstanceState(savedInstanceState);
        }
        colorDialog.setAlphaSliderVisible(true);
        colorDialog.show();
    }

    /**
     * Does nothing during a phone call or before the engine exists. Volume, rate and pitch are
     * re-read on every call, and QUEUE_FLUSH cuts off an announcement that is still playing.
     */
    public void speak(String text){
        if( PClockService.phoneCallActive ){ return; }
        if( tts == null ) { return; }
        HashMap<String, String> ttsParams = new HashMap<String, String>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS_ID");
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        volumePercent = prefs.getInt("key_stopwatch_volume", 50);
        setSystemVolume(volumePercent);
        speechRate = (float)(prefs.getInt("key_stopwatch_speed", 10)/10.0);
        tts.setSpeechRate(speechRate);
        speechPitch = (float)(prefs.getInt("key_stopwatch_pitch", 10)/10.0); 
        tts.setPitch(speechPitch);
        if (tts.speak( text, TextToSpeech.QUEUE_FLUSH,  ttsParams) == TextToSpeech.ERROR ) {
            Toast.makeText(this, getString(R.string.str_tts_fail), Toast.LENGTH_LONG).show();
        }
        if( null != vibrator && prefs.getBoolean("key_stopwatch_vibrate", false) ) {
            // Pattern: 0 ms delay, 100 ms on, 50 ms off, 200 ms on. -1 plays it once without
            // repeating.
            long pattern[] = { 0, 100, 50, 200 };
            vibrator.vibrate(pattern, -1);
        }
    }
    
    Ringtone ringtone;
    /**
     * Clears the reference only when the ringtone was playing.
     */
    public void   stopRingtone(){
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception e) {}
    }
    /**
     * The toast and the speech use the same "key_timer_voice" text. Any ringtone still playing is
     * stopped before a new one starts. If the chosen sound URI yields no ringtone, the system
     * default ringtone is used and played on the media stream.
     */
    public void onTimerFinished(){
        if( prefs.getBoolean("key_stopwatch_toast",true) ){
            Toast.makeText(this, prefs.getString("key_timer_voice",getString(R.string.str_timer_over)), Toast.LENGTH_LONG).show();
        }
        if(prefs.getBoolean("key_timer_voice_on",true)){speak(prefs.getString("key_timer_voice",getString(R.string.str_timer_over)));}
        if(  null != vibrator  && prefs.getBoolean("key_timer_vibrate", false) ) {
            // Longer pattern than the per-announcement buzz: 400 ms on, 200 ms off, 800 ms on,
            // played once.
            long pattern[] = { 0, 400,200,800 };
            vibrator.vibrate(pattern, -1);
        }
        if( ringtone != null && ringtone.isPlaying()  ){
            ringtone.stop();
        }
        if( prefs.getBoolean("key_timer_sound_on", false) ){
            
            String ringtoneUri = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
            ringtone = RingtoneManager.getRingtone(appContext, Uri.parse(ringtoneUri.toString()));
            if( ringtone == null ){
                ringtone = RingtoneManager.getRingtone(appContext, Settings.System.DEFAULT_RINGTONE_URI);
            }
              
            if( null != ringtone ){
                ringtone.setAudioAttributes(new  AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                ringtone.play();
            }
        }
    }
    
    WanAds wanAds = null;
}
