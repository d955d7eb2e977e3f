/*
 * Shows a dimmed picker of radio buttons, each tied to a raw audio resource bundled with the app,
 * and plays the checked sound on loop as a preview. Each check change turns the button id into an
 * index into ringtoneNames, builds an android.resource URI from that name, and replaces the shared
 * MediaPlayer with a new one playing it. The URI of the last pick is kept in ringtoneUri so that
 * pressing Back can hand it to the caller as result data, and onDestroy frees the player.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

public class PClockActivityFreeRingtoneSelector extends Activity
{
	Context context = null;
	static WanAds ads = null;


	SharedPreferences preferences;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed()
	{
		// Until a sound has been checked, no result is set, so the caller gets the default
		// RESULT_CANCELED and no URI.
		if (!ringtoneUri.isEmpty())
		{
			Uri ringtoneUriParse = Uri.parse(ringtoneUri);
			Intent intent = new Intent();          
			intent.setData(ringtoneUriParse);
			setResult(Activity.RESULT_OK, intent);
		}
		super.onBackPressed();
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// LANGUAGE
		int chosenLanguage = Integer.parseInt(preferences.getString("config_language_type", "0"));
		// The language code is stored as a string preference, so it is parsed to an int; with
		// nothing stored it is 0.
		PClockLanguage.applyLanguage(this, chosenLanguage);

		context = this;

		// DIMMING
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Plain assignment replaces every flag already in the attributes with FLAG_DIM_BEHIND
		// alone; a dimAmount of 0.75 darkens what lies behind the window by three quarters.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.75f;
		window.setAttributes(layoutParams);

		setContentView(R.layout.pclock_free_ringtone_selector);

		ads = new WanAds(this);

		soundGroup = findViewById(R.id.radioGroupSound);
		// An empty player is created up front so the listener can call isPlaying and release on a
		// non-null object before the first pick.
		player = new MediaPlayer();

		soundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// radio button ids are consecutive, starting with the first ringtone's button
				selectedIndex = checkedId - 0x7f0900ad;

				if (selectedIndex < 0 || selectedIndex >= ringtoneNames.length)
				{
					// Any id outside the array falls back to index 5, which is
					// free_cozy_challenge.
					selectedIndex = 5;
				}
				ringtoneUri = "android.resource://" + getPackageName() + "/raw/" + ringtoneNames[selectedIndex];

				if (!ringtoneUri.isEmpty())
				{
					try
					{
						if (player.isPlaying())
						{
							player.stop();
							player.release();

							player = new MediaPlayer();
						}

						// The old player is released before create() returns an already prepared
						// one. A failure ends in the catch below.
						player.release();
						player = MediaPlayer.create(PClockActivityFreeRingtoneSelector.this, Uri.parse(ringtoneUri)); 
						// Looping keeps the preview sounding until another button is checked or
						// the screen is destroyed.
						player.setLooping(true);
						player.start();
					}
					catch (Exception e)
					{
						// MediaPlayer.create returns null when the resource cannot be prepared, so
						// setLooping then throws; the error is only printed and the preview stays
						// silent.
						e.printStackTrace();
					}
				}
			}
		});
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// player can be null after a failed create call, hence the check.
		if (player != null)
			player.release();
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private RadioGroup soundGroup;
	private MediaPlayer player;
	String ringtoneUri = "";
	/**
	 * Stays -1 until the first pick; after that it always lies inside ringtoneNames.
	 */
	int selectedIndex = -1;

	/**
	 * Order matters: entry i belongs to the i-th consecutive radio button id, so inserting or
	 * removing a name shifts every later button's sound and moves the fallback index 5 onto
	 * another name.
	 */
	String[] ringtoneNames = new String[]
	{
		"free_joyful_cruise",
		"free_joyful_delight",
		"free_joyful_marching",
		"free_joyful_picnic",
		"free_joyful_progress",

		"free_cozy_challenge",
		"free_cozy_christmas",
		"free_cozy_church_bell",
		"free_cozy_dawn",
		"free_cozy_fantasy",
		"free_cozy_lullaby",
		"free_cozy_hand_bell",
		"free_cozy_morning",
		"free_cozy_waltz",
		"free_cozy_xylophone",

		"free_loud_ambulance",
		"free_loud_car",
		"free_loud_fire",
		"free_loud_police",
		"free_loud_siren",
		"free_loud_trumpet",

		"free_nature_heavy_rain",
		"free_nature_lake",
		"free_nature_light_rain",
		"free_nature_rain_thunder",
		"free_nature_storm",
		"free_nature_stream",
		"free_nature_thunder",
		"free_nature_valley",
		"free_nature_water",
		"free_nature_waterfall",
		"free_nature_waves",

		"free_animal_birds",
		"free_animal_bulldog",
		"free_animal_cat",
		"free_animal_chicken",
		"free_animal_cow",
		"free_animal_cricket",
		"free_animal_kitty",
		"free_animal_puppy",
		"free_animal_seagulls",
		"free_animal_sheep",
		"free_animal_wolf",

		"free_unique_alarm_clock",
		"free_unique_coffee_shop",
		"free_unique_heart_beat",
		"free_unique_street",
		"free_unique_tic_tac",
		"free_unique_vacuum_cleaner",
		"free_unique_vibrating",
	};

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

}
