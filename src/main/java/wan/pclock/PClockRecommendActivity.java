/*
 * Shows a screen of recommended settings, each a row with a title, a check icon and a text. The
 * rows cover an app preference flag, exemption from battery optimization and the overlay
 * permission. Rows whose platform feature is too old are hidden, and the icons are redrawn from
 * the live state on create and on each resume. That lets the screen reflect changes made in other
 * screens. A click on a row's icon or text either toggles the stored flag or calls ClockUtils for
 * the permission, and on create it also runs ClockUtils' notification check, plus the alarm check
 * on Android 12 and later.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class PClockRecommendActivity extends Activity 
{
	Context context = null;
	SharedPreferences prefs;
    TextView backgroundTitle;
    ImageButton backgroundButton;
	TextView backgroundText;
    TextView optimizationTitle;
    ImageButton optimizationButton;
    TextView optimizationText;
    TextView overlayTitle;
    ImageButton overlayButton;
    TextView overlayText;

	/**
	 * Below API 23 (M) the background and optimization rows are hidden; below API 29 (Q) the
	 * overlay row is hidden too.
	 */
	public void applyVersionVisibility()
	{
		int version = Build.VERSION.SDK_INT;
		if (version < Build.VERSION_CODES.M)
		{
		    backgroundTitle.setVisibility(View.GONE);
		    backgroundButton.setVisibility(View.GONE);
		    backgroundText.setVisibility(View.GONE);
		    optimizationTitle.setVisibility(View.GONE);
		    optimizationButton.setVisibility(View.GONE);
		    optimizationText.setVisibility(View.GONE);
		}
		if (version < Build.VERSION_CODES.Q)
		{
		    overlayTitle.setVisibility(View.GONE);
		    overlayButton.setVisibility(View.GONE);
		    overlayText.setVisibility(View.GONE);
		}
	}

	/**
	 * The version checks match applyVersionVisibility, so only rows that are shown get their icon
	 * updated; the platform calls used here exist only from those versions.
	 */
	public void updateCheckStates()
	{
		int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.M)
		{
			// Reads the flag that onClick toggles, treating a missing value as off.
			boolean isOn = prefs.getBoolean("key_background_setting", false);
			if (isOn)
			{
			    backgroundButton.setImageResource(R.drawable.icon_check);
			}
			else
			{
			    backgroundButton.setImageResource(R.drawable.icon_uncheck);    
			}
	
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	        // Reflects the system exemption state for this package, not any stored preference.
	        isOn = powerManager.isIgnoringBatteryOptimizations(getPackageName());
			if (isOn)
			{
			    optimizationButton.setImageResource(R.drawable.icon_check);
			}
			else
			{
			    optimizationButton.setImageResource(R.drawable.icon_uncheck);    
			}
		}

		if (version >= Build.VERSION_CODES.Q)
		{
	        // Asks the system each time, so a permission granted in system settings shows after
	        // returning to this screen.
	        boolean isGranted = Settings.canDrawOverlays(this);
			if (isGranted)
			{
			    overlayButton.setImageResource(R.drawable.icon_check);
			}
			else
			{
			    overlayButton.setImageResource(R.drawable.icon_uncheck);    
			}
		}
	}

	/**
	 * Dispatches on the view id; a row's icon and its text share a case, so tapping either acts
	 * the same.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
	        case R.id.buttonOK:
                finish();
                break;
	        case R.id.imageButtonBackground:
	        case R.id.textViewBackground:
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the opposite of the current flag, treating a missing value as false, so
                // each tap flips it.
                editor.putBoolean("key_background_setting", 
                		!Boolean.valueOf(
                			prefs.getBoolean("key_background_setting", false)));
                // commit writes synchronously, so updateCheckStates on the next line already reads
                // the new value.
                editor.commit();
                updateCheckStates();
                break;
	        case R.id.imageButtonOptimization:
	        case R.id.textViewOptimization:
		    	// The result comes from system screens, so the icon is refreshed in onResume
		    	// rather than here.
		    	ClockUtils.checkBatteryOptimization(this);
		    	break;
	        case R.id.imageButtonOverlay:
	        case R.id.textViewOverlay:
		    	ClockUtils.checkOverlayPermission(this, 0);
		    	break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pclock_recommended_setting);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		
        // The window width becomes the display's shorter side; e.g. a 1080x2340 display gives 1080
        // in both orientations.
        int width = displayWidth>=displayHeight?displayHeight:displayWidth;
		getWindow().getAttributes().width = width;
		
        backgroundTitle = (TextView) this.findViewById(R.id.textViewBackgroundTitle);
        backgroundButton = (ImageButton) this.findViewById(R.id.imageButtonBackground);
        backgroundText = (TextView) this.findViewById(R.id.textViewBackground);
        optimizationTitle = (TextView) this.findViewById(R.id.textViewOptimizationTitle);
        optimizationButton = (ImageButton) this.findViewById(R.id.imageButtonOptimization);
        optimizationText = (TextView) this.findViewById(R.id.textViewOptimization);
        overlayTitle = (TextView) this.findViewById(R.id.textViewOverlayTitle);
        overlayButton = (ImageButton) this.findViewById(R.id.imageButtonOverlay);
        overlayText = (TextView) this.findViewById(R.id.textViewOverlay);

	    // Views must be looked up first, since both calls use the fields set above.
	    applyVersionVisibility();
	    updateCheckStates();
	    ClockUtils.checkNotificationPermission(this);
	    // The alarm check runs only on API 31 (S) and later.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
	    		ClockUtils.checkAlarmPermission(this);
}

	@Override
	public void onResume()
	{
		super.onResume();
	    // Refreshes the icons whenever the screen comes back to the foreground.
	    updateCheckStates();
	}

}
