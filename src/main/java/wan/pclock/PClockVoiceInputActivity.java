/*
 * Runs a lock-screen memo dialog that receives a label and a starting text through intent extras,
 * lets the user edit that text by typing or by speech, and returns the result to its caller. The
 * microphone button is wired only when isVoiceInputAvailable passes; a tap calls startVoiceInput
 * with request code 12, and onActivityResult copies the recognizer's first candidate into the edit
 * field. OK returns the edit field as MEMO_TEXT with RESULT_OK, and Cancel returns
 * RESULT_CANCELED. The ad object is created in onCreate and then paused, resumed and destroyed
 * along with the activity lifecycle.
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

import java.util.ArrayList;
import java.util.List;

public class PClockVoiceInputActivity extends Activity {

	private EditText editText;
	private TextView textText;

	private Button   buttonOK;
	private Button   buttonCancel;

	ImageButton imageButtonTextVoice;
	String  memoText;
	String  memoEdit;

	Context ctx = null;
	SharedPreferences sharedPreferences;

	/**
	 * True only when the app's own voice setting, read through PClockService using ctx, is on and
	 * at least one installed activity answers ACTION_RECOGNIZE_SPEECH. onCreate assigns ctx before
	 * calling this.
	 */
	public boolean isVoiceInputAvailable() {

		if( !PClockService.isVoiceInputEnabled( ctx ) ) return false;

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH ), 0);
		return (activities.size() != 0);
	}

	/**
	 * Starts the recognizer in free-form mode with the memo string as its prompt. rcode comes back
	 * as requestCode in onActivityResult, which acts only on 12. With no recognizer installed, the
	 * exception becomes a long toast instead of a crash.
	 */
	public void startVoiceInput( int rcode ){

		try {
			Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
			intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
			intent.putExtra( RecognizerIntent.EXTRA_PROMPT , getString( R.string.str_memo ) );
			startActivityForResult(intent, rcode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText( this , "Voice service is not available", Toast.LENGTH_LONG ).show();
		}

		return;
	}

	@Override
	public void onActivityResult( int requestCode , int resultCode , Intent data ){

		super.onActivityResult( requestCode , resultCode , data );

		if( resultCode == RESULT_OK ) {

		 	// 12 matches the code the microphone button passes to startVoiceInput; results of any
		 	// other request are ignored.
		 	if( requestCode == 12 ) {

				ArrayList<String> candidates =
				    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first candidate is used, and it overwrites whatever the user had typed
				// rather than being appended.
				String bestMatch = candidates.get(0);
				editText.setText( bestMatch );
			}
		}
	}

	@Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

		/*--- 言語セット ---*/
		int languageType = 0;
		sharedPreferences  = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
         // The language preference is stored as a string and parsed here, with "0" when unset; a
         // non-numeric value would throw NumberFormatException.
         languageType = Integer.parseInt(sharedPreferences.getString("config_language_type", "0" ));
        PClockLanguage.applyLanguage( this , languageType);

		ctx = this;

		Window window = getWindow();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Plain assignment replaces every existing window flag with dim-behind alone. The addFlags
		// calls below then OR in the flags that let the dialog turn the screen on, appear over the
		// keyguard and keep the screen lit.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.75f;
		window.setAttributes(lp);
		window.addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView( R.layout.pclock_voice_input);

		wanAds = new WanAds(this);

		/*--- 各パラメータ取得 ---*/
		Bundle extras = getIntent().getExtras();

		// The caller must supply extras. MEMO_TEXT is the read-only label, and MEMO_EDIT is the
		// starting content of the edit field.
		memoText = extras.getString( "MEMO_TEXT" );
		memoEdit = extras.getString( "MEMO_EDIT" );

		/*--- 音声入力 ---*/
		imageButtonTextVoice = (ImageButton) findViewById( R.id.imageButtonTextVoice );
		if( isVoiceInputAvailable() ) {
			imageButtonTextVoice.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					startVoiceInput( 12 );
				}
			});
		}
		else{
			imageButtonTextVoice.setVisibility( View.GONE );
		}
		
		/*--- テキスト設定 ---*/
		textText = (TextView)findViewById( R.id.textText );
		textText.setText( memoText );
		textText.setSelected( true );
		
		/*--- 初期設定 ---*/
		editText = (EditText)findViewById( R.id.editText );
		editText.setText( memoEdit );
		
		/*--- ＯＫボタン設定 ---*/
        buttonOK = (Button)findViewById( R.id.buttonOK );
		buttonOK.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
			    // OK
			    Intent data = new Intent();
				// The reply reuses the MEMO_TEXT key, but it carries the edited text, not the
				// label passed in.
				data.putExtra( "MEMO_TEXT" , editText.getText().toString() );
			    setResult( RESULT_OK , data );
			    finish();
			}
		});
		
		/*--- キャンセルボタン設定 ---*/
        buttonCancel = (Button)findViewById( R.id.buttonCancel );
		buttonCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
			    // キャンセル
			    Intent data = new Intent();
			    // Cancel still attaches an empty Intent, so the caller sees RESULT_CANCELED with
			    // non-null data.
			    setResult( RESULT_CANCELED , data );
			    finish();
			}
		});		
	}
	
	
	@Override
	public void onDestroy(){

		super.onDestroy();

		// Errors from ad teardown are swallowed so that they cannot interrupt destruction.
		try{
			if( wanAds != null ){

				wanAds.destroyAd();
			}
		}
		catch( Exception e ){}
	}


	/**
	 * Each instance has its own. onPause and onResume use it unchecked and rely on onCreate having
	 * assigned it.
	 */
	WanAds wanAds;

	@Override
	protected void onPause(){
		super.onPause();
		wanAds.pauseAd();
	}

	@Override
	public void onResume(){
		super.onResume();
		wanAds.resumeAd();
	}

}
