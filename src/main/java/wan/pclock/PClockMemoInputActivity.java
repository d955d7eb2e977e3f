/*
 * Lets the user edit a memo, by typing or dictation, on a dimmed screen that can appear over the
 * lock screen, and hands the text back to the caller. onCreate reads MEMO_TEXT as a label and
 * MEMO_EDIT as the starting text. It sets up the voice button only when voice input is enabled and
 * some activity handles speech recognition, and it also sets up OK and Cancel. Dictation is
 * started with request code 12, and its first result replaces the edit field. OK returns the field
 * under the same MEMO_TEXT key with RESULT_OK, and Cancel returns RESULT_CANCELED. The ad object
 * is paused, resumed and destroyed along with the activity.
 */
package wan.pclock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PClockMemoInputActivity extends Activity
{
	Context context = null;
	WanAds ads = null;
	ImageButton voiceButton;

	SharedPreferences preferences;
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isVoiceAvailable()
	{
		
		// Voice input needs both the isVoiceInputEnabled check and at least one activity that
		// handles the speech recognition intent. Otherwise the button is hidden.
		if (!PClockService.isVoiceInputEnabled(context))
			return false;
		
		PackageManager packageManager = getPackageManager();
		// Flags 0 asks for every matching activity; an empty list means no app on the device can
		// take the speech intent.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0)
			return false;
		return true;
	}

	/**
	 * Only request code 12 is handled in onActivityResult.
	 */
	public void startVoiceRecognition(int requestCode)
	{
		try
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.str_memo));
			// An ActivityNotFoundException thrown by startActivityForResult passes through the
			// helper and lands in the catch below.
			startActivityForResultLogged(this, intent, requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, "Voice service is not available", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 12)
		{
			// With RESULT_OK the data intent is expected to carry a non-empty result list; only
			// its first entry is used, overwriting whatever was typed.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			editText.setText(matches.get(0));
		}
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// LANGUAGE
		int chosenLanguage = Integer.parseInt(preferences.getString("config_language_type", "0"));
		PClockLanguage.applyLanguage(this, chosenLanguage);

		context = this;

		// DIMMING
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.75f;
		window.setAttributes(layoutParams);
		// Each of these flags is a single distinct bit, so adding them gives the same mask as
		// OR-ing them; together they let the screen wake, show over the keyguard and stay on.
		window.addFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			+ WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			+ WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			+ WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.pclock_memo_input);
		
		ads = new WanAds(this);

		Intent intent = getIntent();
		// The caller must pass extras, since getExtras returns null otherwise and the getString
		// calls would throw.
		Bundle extras = intent.getExtras();

		memoText = extras.getString("MEMO_TEXT");
		memoEdit = extras.getString("MEMO_EDIT");

		voiceButton = findViewById(R.id.imageButtonTextVoice);
		if (isVoiceAvailable())
		{
			voiceButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startVoiceRecognition(12);
				}
			});
		}
		else
		{
			voiceButton.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.textText);
		textView.setText(memoText);
		textView.setSelected(true);
		editText = findViewById(R.id.editText);
		editText.setText(memoEdit);

		okButton = findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent();
				// The result reuses the MEMO_TEXT key, so the caller reads the edited text under
				// the same name it used to pass the label.
				intent.putExtra("MEMO_TEXT", editText.getText().toString());
				setResult(Activity.RESULT_OK, intent);

				finish();
			}
		});

		cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent();

				// An empty intent is still attached, so the caller gets non-null data even on
				// cancel.
				setResult(Activity.RESULT_CANCELED, intent);

				finish();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Errors from ads.destroyAd() are swallowed so teardown never throws.
		try { if (ads != null) ads.destroyAd(); } catch (Exception e) { }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// ads is created in onCreate, which always runs before onPause and onResume, so these
		// calls see a non-null object.
		ads.pauseAd();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ads.resumeAd();
	}

	// logs the call through SafeDK before starting the activity
	public static void startActivityForResultLogged(Activity activity, Intent intent, int requestCode)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		// A null intent is dropped silently, after the log line has already been written.
		if (intent == null)
			return;
		activity.startActivityForResult(intent, requestCode);
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private TextView textView;
	private EditText editText;
	private Button okButton;
	private Button cancelButton;

	String memoText;
	String memoEdit;
}
