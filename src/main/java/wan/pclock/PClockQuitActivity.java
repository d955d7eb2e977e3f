/*
 * Shows a confirmation screen with two buttons. OK finishes the instance held in
 * PClockLite.activeInstance and then this screen, while Cancel closes only this screen. It applies
 * the stored language choice before setting the layout, and passes the activity lifecycle on to a
 * WanAds object.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PClockQuitActivity extends Activity
{
	Context context = null;
    private Button buttonOk;
    private Button buttonCancel;
	SharedPreferences prefs;

    /**
     * A static field, so it refers to the WanAds made by the latest onCreate.
     */
    static WanAds ads;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // The language index is stored as a string and parsed here; "0" is used when nothing is
	    // stored.
	    PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pclock_quit);

		ads = new WanAds(this, 250);
        buttonOk = (Button) findViewById(R.id.buttonOK);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes the instance held in PClockLite.activeInstance before closing this
                // dialog.
                PClockLite.activeInstance.finish();
                finish();
            }
        });
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// A failure while destroying the ad is caught, so it cannot disrupt the activity
			// teardown.
			if (ads != null)
				ads.destroyAd();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pause and resume are passed to the ad object so that it follows this screen's lifecycle.
		ads.pauseAd();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ads.resumeAd();
	}
	
}
