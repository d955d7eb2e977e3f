/*
 * Edits the text spoken before and after a chime or alarm message. The caller passes the type, the
 * current pre and post text and the content in extras. OK or Back returns the edited pre and post
 * text as TTS_PRE and TTS_POST with RESULT_OK. Test speaks the joined message without closing. The
 * am/pm box saves its preference at once and rebuilds the content, and Cancel writes back the
 * value that was stored when the screen opened.
 */
package wan.pclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PClockActivityTTSMsg extends Activity implements View.OnClickListener {

    private SharedPreferences prefs;

    static WanAds ads;

    private RelativeLayout background;
    private TextView contentView;
    private TextView preLabel;
    private EditText preInput;
    private TextView postLabel;
    private EditText postInput;
    private Button testButton;
    private Button okButton;
    private Button cancelButton;
    private CheckBox amPmCheckBox;

    /**
     * Value 1 builds the content from the chime time text, and value 3 hides the am/pm box.
     */
    int ttsMsgType;
    String preMsg, postMsg;
    String contentMsg;
    int dialogStyle;
    boolean amPmChecked;

    /**
     * Writes back the am/pm value read in onCreate; Cancel uses it to undo clicks on the checkbox.
     */
    public void saveAmPmChecked() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ClockUtils.getChimePrefKey(ttsMsgType), amPmChecked);
        editor.commit();
    }

    public void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("TTS_PRE", preMsg);
        intent.putExtra("TTS_POST", postMsg);
        setResult(RESULT_OK, intent);
    }

    /**
     * Back keeps the edits just as OK does, instead of cancelling.
     */
    @Override
    public void onBackPressed() {
        preMsg = preInput.getText().toString();
        postMsg = postInput.getText().toString();
        returnResult();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonTest: {
                preMsg = preInput.getText().toString();
                postMsg = postInput.getText().toString();
                contentView.setText(contentMsg);

                try {
                    String spacer = ClockUtils.getLanguageSpacer(getApplicationContext());
                    // With pre "Good morning" and post empty, the spoken text is "Good morning",
                    // spacer, content, spacer; the spacer comes from the current language.
                    String message = preMsg + spacer + contentMsg + spacer + postMsg;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    ((PClockService)PClockService.appContext).speakMessage(message, 2);
                } catch (Exception e) { }

                return;
            }
            case R.id.buttonOK: {
                preMsg = preInput.getText().toString();
                postMsg = postInput.getText().toString();
                returnResult();
                break;
            }
            case R.id.buttonCancel: {
                // Because the checkbox saves at once, Cancel has to restore the stored value
                // explicitly.
                setResult(RESULT_CANCELED);
                saveAmPmChecked();
                break;
            }
            case R.id.checkBoxAmPm: {
                boolean checked = ((CheckBox) view).isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(ClockUtils.getChimePrefKey(ttsMsgType), checked);
                editor.commit();
                // The content is rebuilt so the preview matches the new am/pm setting.
                contentMsg = ttsMsgType == 1
                        ? ClockUtils.getChimeTimeText(this)
                        : ClockUtils.getChimeText(this, ttsMsgType);
                contentView.setText(contentMsg);
                return;
            }
            default:
                return;
        }
        // Only OK and Cancel get here; Test and the checkbox return early and keep the screen
        // open.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set language
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int languageType = Integer.parseInt(prefs.getString("config_language_type", "0"));
        PClockLanguage.applyLanguage(this, languageType);

        String dialogStyleStr = getString(R.string.str_menu_theme_dialog_default_value);
        int styleType = Integer.parseInt(prefs.getString("config_menu_theme_type", dialogStyleStr));
        if (styleType != 2) {
            dialogStyle = AlertDialog.THEME_HOLO_LIGHT;
        } else {
            dialogStyle = AlertDialog.THEME_HOLO_DARK;
        }

        Window window = getWindow();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // Assigning flags replaces the existing ones, so the lock-screen and wake flags are added
        // afterwards.
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.dimAmount = 0.75F;
        window.setAttributes(windowParams);
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        setContentView(R.layout.pclock_tts_msg);

        ads = new WanAds(this);

        Bundle extras = getIntent().getExtras();

        // Without extras the type is 0 and every text is empty.
        if (extras == null) {
            ttsMsgType = 0; contentMsg = ""; preMsg = ""; postMsg = "";
        } else {
            ttsMsgType = extras.getInt("TTS_MSG_TYPE");
            preMsg = extras.getString("TTS_PRE");
            postMsg = extras.getString("TTS_POST");
            contentMsg = extras.getString("TTS_CONTENT");
        }

        background = findViewById(R.id.alarmBackground);
        background.setBackgroundColor(prefs.getInt("color_alarm_back", 0xff000000));

        contentView = findViewById(R.id.textViewTTSContent);
        contentView.setText(contentMsg);

        preLabel = findViewById(R.id.textViewTTSPreMsg);
        // The same default as the morning screen's title color, written as a decimal int.
        preLabel.setTextColor(prefs.getInt("color_alarm_title", -865708596));
        preInput = findViewById(R.id.editTextTTSPreMsg);
        preInput.setText(preMsg);

        postLabel = findViewById(R.id.textViewTTSPostMsg);
        postLabel.setTextColor(prefs.getInt("color_alarm_title", -865708596));
        postInput = findViewById(R.id.editTextTTSPostMsg);
        postInput.setText(postMsg);

        testButton = findViewById(R.id.buttonTest);
        testButton.getBackground().setAlpha(200);
        testButton.setOnClickListener(this);
        okButton = findViewById(R.id.buttonOK);
        okButton.getBackground().setAlpha(200);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.getBackground().setAlpha(200);
        cancelButton.setOnClickListener(this);

        amPmCheckBox = findViewById(R.id.checkBoxAmPm);
        amPmCheckBox.setOnClickListener(this);
        // The box is hidden for type 3 and in 24-hour format, but its stored value is still read
        // below.
        if (ttsMsgType != 3 && !ClockUtils.is24HourFormat(this)) {
            amPmCheckBox.setChecked(prefs.getBoolean(ClockUtils.getChimePrefKey(ttsMsgType), true));
        } else {
            amPmCheckBox.setVisibility(View.GONE);
        }
        amPmCheckBox.setText(PClockService.getAmPmLabels(getApplicationContext()));
        // The stored am/pm value on opening (also when the box is hidden), which Cancel restores.
        amPmChecked = prefs.getBoolean(ClockUtils.getChimePrefKey(ttsMsgType), true);

        RingtonePicker.applyVolumeSetting(this, ttsMsgType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy ad
        try { if (ads != null) ads.destroyAd(); } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        ads.pauseAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        ads.resumeAd();
    }
}
