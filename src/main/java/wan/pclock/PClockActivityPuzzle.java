/*
 * Shows a puzzle screen over the lock screen that the user must solve to stop a ringing alarm.
 * onCreate reads the puzzle setting of whichever alarm is flagged in PClockService and turns it
 * into a problem type, a difficulty and a solve count. It then calls refreshProblem, which picks
 * the arithmetic or sequence generator. Each generator sets expectedAnswer and writes the question
 * to problemView. onClick checks typed answers against expectedAnswer, and after the last required
 * solve it closes the screen and dismisses the active alarms; mute silences them for ten seconds.
 */
package wan.pclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

// main activity for puzzle to stop the alarm
public class PClockActivityPuzzle extends Activity implements OnClickListener {
	
	/**
	 * Static, so it is replaced on every onCreate and released in onDestroy.
	 */
	private static WanAds ads = null;
	private LinearLayout backgroundLayout;
	private TextView titleView;
	private TextView wrongView;
	private TextView problemView;
	private EditText answerInput;
	private Button muteButton, anotherButton, okButton, cancelButton;
	
	int problemType; // 0 arithmetic, 1 sequence
	int difficulty; // 0 easiest, 1 normal, 2 harder
	/**
	 * solvedCount starts at 1 and is shown as "(solved/total)". A correct answer when solvedCount
	 * already equals or exceeds totalCount ends the puzzle, so a totalCount left at 0 closes the
	 * alarm on the first correct answer.
	 */
	int totalCount, solvedCount; // how many times to solve the problems to close the alarm
	Random random;
	int firstOperand, secondOperand; // will be shown on the screen
	int expectedAnswer; // compared with user answer
	int userAnswer;
	
	/**
	 * Builds five terms from a first term of 1..5, shows four and asks for the fifth. For example,
	 * with difficulty 2, start 3 and c = 2, the terms are 3, 5, 9, 15, 23 and the answer is 23.
	 * The largest geometric case is 5·5⁴ = 3125, far from int overflow.
	 */
	public void generateSequence() {
		int[] sequence = new int [5];
		String sequenceStr = "";
		sequence[0] = random.nextInt(5) + 1;
		switch (difficulty) {
		case 0: // arithmetic sequence with common difference d
			int d = random.nextInt(7) + 3;
			for (int i=1; i<5; i++) {
				sequence[i] = sequence[i-1] + d;
			}
			break;
		case 1: // geometric sequence with common ratio q
			int q = random.nextInt(4) + 2;
			for (int i=1; i<5; i++) {
				sequence[i] = sequence[i-1] * q;
			}
			break;
		case 2: // difference grows by c each step
			int c = random.nextInt(8) + 2;
			for (int i=1; i<5; i++) {
				sequence[i] = sequence[i-1] + c * i;
			}
			break;
		default:
			break;
		}
		// Only the first four terms are joined, so the answer term stays hidden.
		for (int i=0; i<4; i++) {
			sequenceStr += (sequence[i] + ", ");
		}
		sequenceStr += "?";
		expectedAnswer = sequence[4];
		problemView.setText(sequenceStr);
	}
	
	public void generateArithmeticProblem() {
		int firstLeading, secondLeading;
		// The operation is drawn uniformly, independent of difficulty; difficulty only sets the
		// operand sizes.
		switch (random.nextInt(3)) { // 0 addition, 1 subtraction, 2 multiplication
		case 0: // addition
			switch (difficulty) {
			case 0: // two digits + one digit
				// Units digits of 5..9 on both operands make the units sum 10..18, so every
				// addition needs a carry.
				firstOperand = (random.nextInt(9) + 1) * 10;
				firstOperand += random.nextInt(5) + 5;
				secondOperand = random.nextInt(5) + 5;
				break;
			case 1: // two digits + two digits
				firstOperand = (random.nextInt(9) + 1) * 10;
				firstOperand += random.nextInt(5) + 5;
				secondOperand = (random.nextInt(9) + 1) * 10;
				secondOperand += random.nextInt(5) + 5;
				break;
			case 2: // three digits + three digits
				firstOperand = (random.nextInt(9) + 1) * 100;
				firstOperand += (random.nextInt(9) + 1) * 10;
				firstOperand += random.nextInt(5) + 5;
				secondOperand = (random.nextInt(9) + 1) * 100;
				secondOperand += (random.nextInt(9) + 1) * 10;
				secondOperand += random.nextInt(5) + 5;
				break;
			default:
				break;
			}
			expectedAnswer = firstOperand + secondOperand;
			problemView.setText(firstOperand + " + " + secondOperand + " = ?");
			break;
		case 1: // subtraction
			switch (difficulty) {
			case 0: // two digits - one digit
				// The first operand ends in 0..4 and is at least 10, while the second is 5..9, so
				// the result is positive and needs a borrow.
				firstOperand = (random.nextInt(9) + 1) * 10;
				firstOperand += random.nextInt(5);
				secondOperand = random.nextInt(5) + 5;
				break;
			case 1: // with borrow
				firstLeading = random.nextInt(8) + 2;
				// firstLeading is at least 2, so the bound passed to nextInt is at least 1 and
				// secondLeading is below firstLeading.
				secondLeading = random.nextInt(firstLeading - 1) + 1;
				// The first operand's units are 0..4 and the second's are 5..9, forcing a borrow.
				// The smaller tens digit keeps the first operand larger: for example, 52 − 37 =
				// 15.
				firstOperand = firstLeading * 10 + random.nextInt(5);
				secondOperand = secondLeading * 10 + random.nextInt(5) + 5;
				break;
			case 2: // with borrow, hundreds
				firstLeading = random.nextInt(8) + 2;
				// secondLeading ≤ firstLeading − 1, so secondOperand ≤ secondLeading·100 + 99 <
				// firstLeading·100 and the first operand stays larger. The tens digits are random,
				// so a second borrow may or may not occur.
				secondLeading = random.nextInt(firstLeading - 1) + 1;
				int firstMiddle = random.nextInt(10);
				int secondMiddle = random.nextInt(10);
				firstOperand = firstLeading * 100 + firstMiddle * 10 + random.nextInt(5);
				secondOperand = secondLeading * 100 + secondMiddle * 10 + random.nextInt(5) + 5;
				break;
			default:
				break;
			}
			// Keeps the displayed difference non-negative should the operands come out in the
			// wrong order.
			if (firstOperand < secondOperand) {
				int tmp = firstOperand;
				firstOperand = secondOperand;
				secondOperand = tmp;
			}
			expectedAnswer = firstOperand - secondOperand;
			problemView.setText(firstOperand + " - " + secondOperand + " = ?");
			break;
		case 2: // multiplication
			switch (difficulty) {
			case 0: // single digit
				firstOperand = random.nextInt(7) + 3;
				secondOperand = random.nextInt(7) + 3;
				break;
			case 1: // two digits * single digit
				firstOperand = (random.nextInt(8) + 2) * 10;
				firstOperand += random.nextInt(5) + 5;
				secondOperand = random.nextInt(8) + 2;
				break;
			case 2: // two digits * two digits
				firstOperand = (random.nextInt(9) + 1) * 10;
				firstOperand += random.nextInt(5) + 5;
				// Fixes the second factor to 15..19, giving products from 15·15 = 225 to 94·19 =
				// 1786.
				secondOperand = 10;
				secondOperand += random.nextInt(5) + 5;
				break;
			default:
				break;
			}
			expectedAnswer = firstOperand * secondOperand;
			problemView.setText(firstOperand + " \u00d7 " + secondOperand + " = ?");
			break;
		default:
			break;
		}
	}
	
	/**
	 * For a problemType other than 0 or 1, neither generator runs, so the old question and
	 * expectedAnswer stay in place.
	 */
	public void refreshProblem() {
		switch (problemType) {
		case 0:
			generateArithmeticProblem();
			break;
		case 1:
			generateSequence();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// avoid leaving the puzzle by back button
		// must input the expected answer to close this alarm
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOK:
			try {
				// Empty or non-numeric input is treated as the number 0 and then judged like any
				// other answer.
				userAnswer = Integer.parseInt(answerInput.getText().toString());
			} catch (Exception e) {
				userAnswer = 0;
			}
			if (userAnswer == expectedAnswer) {
				Toast.makeText(PClockActivityPuzzle.this, getResources().getString(R.string.str_alarm_quiz_correct), Toast.LENGTH_SHORT).show();
				// Another round remains, so the counter advances, the title and input are reset,
				// and a new problem is drawn.
				if (solvedCount < totalCount) {
					solvedCount ++;
					titleView.setText(getResources().getString(R.string.str_close_alarm) + "(" + solvedCount + "/" + totalCount + ")");
					wrongView.setText("");
					answerInput.setText("");
					refreshProblem();
				} else {
					// Final solve: the pending counter is cleared and the alarm is dismissed for
					// each alarm flag that is set, so both alarms are handled if both are active.
					this.finish();
					if (PClockService.alertMode) {
						PClockService.chimePending = 0;
						PClockActivitySchedule.dismissAlarm(this);
					}
					if (PClockService.morningAlarmActive) {
						PClockService.morningPending = 0;
						PClockActivityMorning.dismissAlarm(this);
					}
				}
			} else {
				wrongView.setText(getResources().getString(R.string.str_alarm_quiz_wrong));
				answerInput.setText("");
			}
			break;
		case R.id.buttonCancel:
			answerInput.setText("");
			break;
		case R.id.buttonMute:
			// Disabled until the timer re-enables it, so repeated taps cannot stack overlapping
			// pause/resume timers.
			muteButton.setEnabled(false);
			Toast.makeText(PClockActivityPuzzle.this, getResources().getString(R.string.str_alarm_mute), Toast.LENGTH_SHORT).show();
			if (PClockService.alertMode) PClockActivitySchedule.pauseAlarmSound();
			if (PClockService.morningAlarmActive) PClockActivityMorning.pauseAlarmSound();
			try {
			// The Handler runs the Runnable on this thread's looper after 10000 ms to resume the
			// sound and re-enable the button. If posting throws, the catch block restores both
			// right away.
			Handler muteHandler = new Handler();
			muteHandler.postDelayed(new Runnable() {
				public void run() {
					if (PClockService.alertMode) PClockActivitySchedule.resumeAlarmSound();
					if (PClockService.morningAlarmActive) PClockActivityMorning.resumeAlarmSound();
					muteButton.setEnabled(true);
				}
			}, 10000);
			} catch (Exception e) {
				if (PClockService.alertMode) PClockActivitySchedule.resumeAlarmSound();
				if (PClockService.morningAlarmActive) PClockActivityMorning.resumeAlarmSound();
				muteButton.setEnabled(true);
			}
			break;
		case R.id.buttonAnother:
			wrongView.setText("");
			answerInput.setText("");
			refreshProblem();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** initialize the setting **/
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		/** initialize the activity **/
		Window window = getWindow();
		// Assigning flags replaces the window's existing flags with just FLAG_DIM_BEHIND; the
		// lock-screen flags are OR-ed in afterwards by addFlags.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;		
		layoutParams.dimAmount = 0.75f;
		window.setAttributes(layoutParams);
		// Lets the puzzle appear over the keyguard, wakes the display and keeps it on while the
		// alarm is being solved.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pclock_puzzle);
		
		/** setup ads in the activity **/
		ads = new WanAds(this);
		
		/** initialize all buttons and text views **/
		titleView = (TextView) findViewById(R.id.textViewTitle);
		wrongView = (TextView) findViewById(R.id.textViewWrong);
		problemView = (TextView) findViewById(R.id.textViewProblem);
		answerInput = (EditText) findViewById(R.id.editTextAnswer);
		muteButton = (Button) findViewById(R.id.buttonMute);
		muteButton.setOnClickListener(this);
		muteButton.getBackground().setAlpha(200);
		anotherButton = (Button) findViewById(R.id.buttonAnother);
		anotherButton.setOnClickListener(this);
		anotherButton.getBackground().setAlpha(200);
		okButton = (Button) findViewById(R.id.buttonOK);
		okButton.setOnClickListener(this);
		okButton.getBackground().setAlpha(200);
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);
		cancelButton.getBackground().setAlpha(200);
		
		/** load color setting **/
		backgroundLayout = (LinearLayout) findViewById(R.id.alarmBackground);
		// Colors come from preferences with built-in defaults; the problem text and the answer
		// field share the same key.
		backgroundLayout.setBackgroundColor(prefs.getInt("color_alarm_back", 0xFF000000));
		titleView.setTextColor(prefs.getInt("color_alarm_title", 0xCC6655CC));
		wrongView.setTextColor(prefs.getInt("color_alarm_time", 0xCC995599));
		problemView.setTextColor(prefs.getInt("color_alarm_ampm", 0xCCFF8833));
		answerInput.setTextColor(prefs.getInt("color_alarm_ampm", 0xCCFF8833));
		
		/** load puzzle setting **/
		int problemNum = 0;
		// If both alarm flags are set, the morning setting is read last and wins. A parse failure
		// leaves problemNum at 0.
		try {
			if (PClockService.alertMode) {
				problemNum = Integer.parseInt(prefs.getString("config_schedule_puzzle", "0"));
			}
			if (PClockService.morningAlarmActive) {
				problemNum = Integer.parseInt(prefs.getString("config_morning_puzzle", "0"));
			}
		} catch (Exception e) {
		}
		// Values 1..9 select arithmetic and 10..18 select sequences. (n−1)/3 mod 3 gives the
		// difficulty, and (n−1)%3 gives 1, 3 or 5 solves. For example, 14 gives 13, which means
		// type 1, difficulty 4 mod 3 = 1 and a count of 3. Above 18, difficulty keeps its field
		// default of 0.
		if (problemNum > 0) {
			problemType = (problemNum - 1) < 9 ? 0 : 1;
			if ((problemNum-1)/3 == 0 || (problemNum-1)/3==3) difficulty = 0;
			else if ((problemNum-1)/3 == 1 || (problemNum-1)/3==4) difficulty = 1;
			else if ((problemNum-1)/3 == 2 || (problemNum-1)/3==5) difficulty = 2;
			totalCount = ((problemNum-1)%3) * 2 + 1;
		}
		solvedCount = 1;
		if (totalCount > 1) {
			titleView.setText(getResources().getString(R.string.str_close_alarm) + "(" + solvedCount + "/" + totalCount + ")");
		} else {
			titleView.setText(getResources().getString(R.string.str_close_alarm));
		}
		try {
			// Squeezes long localized titles horizontally to 90% so they fit.
			if (getResources().getString(R.string.str_close_alarm).length() > 18) {
				titleView.setTextScaleX(0.9f);
			}
		} catch (Exception e) {
		}
		
		/** random **/
		random = new Random();
		// Must run after random and problemView are set, because both generators use them.
		refreshProblem();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any failure while releasing the ad is swallowed so it cannot interrupt destruction.
			if (ads != null) ads.destroyAd();
		} catch (Exception e) {
		}
	}
	
}
// end of PClockActivityPuzzle.java
