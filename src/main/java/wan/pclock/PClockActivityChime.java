/*
 * Popup for the hourly chime: it shows the current time and, if one is set, a picture. finishChime
 * is the single end point: it closes the popup if it is open, then has PClockService end the chime
 * session and schedule the next event. Both a tap on the background and a call from the service
 * lead there. The static instance links the running popup to that static method. onDestroy clears
 * it only if it still points to this activity.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Popup the service opens for the hourly chime: the time over the chime picture (CHIME_PHOTO, or
 * ALARM_PHOTO when none is set). The service closes it through finishChime; a tap closes it too.
 */
public class PClockActivityChime extends Activity implements View.OnClickListener {

    /**
     * The popup that is showing, or null. finishChime and onDestroy clear it.
     */
    static PClockActivityChime instance = null;

    /**
     * Ends the hourly chime that opened the popup: closes the popup if it is open, then lets the
     * service restore the volume and schedule the next event (the service skips both when it
     * opens the popup or shows its notification instead).
     */
    public static void finishChime(Context context) {
        // finish is only requested here, so instance is cleared at once and a second call does
        // nothing to this popup.
        if (instance != null) {
            instance.finish();
            instance = null;
        }
        // Runs whether or not a popup was open.
        PClockService.endChimeSession(context);
        PClockService.scheduleNext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content is built, so a finishChime call from the service can reach this
        // popup.
        instance = this;
        // Lets the popup appear over the lock screen, switch the screen on, and keep it on while
        // it shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.pclock_chime);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Calendar now = Calendar.getInstance();
        TextView timeView = (TextView) findViewById(R.id.textViewTime);
        // Shows the hour and minute at the moment the popup is created. It is not refreshed
        // afterwards.
        timeView.setText(PClockService.formatTime(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true));

        // The localized "unset" string marks a missing path in both keys. The picture is loaded
        // only when one of them holds something else.
        String unset = getString(R.string.str_config_unset);
        String path = prefs.getString("CHIME_PHOTO", unset);
        if (path.equals(unset)) {
            path = prefs.getString("ALARM_PHOTO", unset);
        }
        if (!path.equals(unset)) {
            PClockService.loadImageInto(this, (ImageView) findViewById(R.id.imageViewPhoto), path);
        }
        findViewById(R.id.alarmBackground).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finishChime(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another popup may already have replaced instance, so it is cleared only if it still
        // points to this activity.
        if (instance == this) {
            instance = null;
        }
    }
}
