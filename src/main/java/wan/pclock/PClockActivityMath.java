/*
 * Shows a full-screen quiz over the lock screen that must be solved before an active schedule or
 * morning alarm is dismissed. onCreate reads preferences for language, colours and the quiz
 * option, derives quizType, difficultyLevel and questionCount, then calls showNextProblem, which
 * fills operand1, operand2 and correctAnswer through one of two generators. onClick checks the
 * typed answer against correctAnswer, moves through the question count, and on the last correct
 * answer finishes and dismisses whichever alarm PClockService flags as active. The mute button
 * pauses that alarm's sound for ten seconds through a Handler callback.
 */
package wan.pclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

// 抗干扰奥数
public class PClockActivityMath extends Activity implements View.OnClickListener
{
  /**
   * Static, so every instance shares it; onCreate replaces it each time and the lifecycle methods
   * below act on the latest one.
   */
  static WanAds adsManager;                  // 广告
  private TextView titleView;                // 显示主题
  private TextView wrongView;                // 显示错误
  private TextView problemView;              // 显示数学题
  private EditText answerInput;              // 输入答案
  private Button muteButton;                 // 静音按钮
  private Button anotherButton;              // 换一题
  private Button okButton;                   // OK按钮
  private Button cancelButton;               // Cancel按钮
  private RelativeLayout backgroundLayout;   // 背景

  //----------------------------------------------------------------------
  @Override
  protected void onPause()
  {
    super.onPause();
    adsManager.pauseAd();

  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // 广告
    try
    {
      // Exceptions from destroying the ad are swallowed so teardown always completes.
      if (adsManager != null)
        adsManager.destroyAd();
    }
    catch (Exception e)
    {
      // Do nothing.
    }
  }

  /**
   * Since the back key is ignored, the shown code finishes this activity only after the final
   * question is answered correctly.
   */
  @Override
  public void onBackPressed()
  {
    // DO NOT call super, disable close the prompt activity by back key
  }

  //----------------------------------------------------------------------
  public void onResume()
  {
    super.onResume();

    // 广告
    adsManager.resumeAd();
  }

  //----------------------------------------------------------------------
  int quizType;       // 问题类型: 0:算式, 1:数列
  /**
   * Set from the quiz option to 0, 1 or 2; each generator switches on it to pick its number
   * ranges.
   */
  int difficultyLevel;            // 问题的难易程度
  /**
   * Stays 0 when no quiz option is set, which behaves like a single question because the OK check
   * then finishes after the first correct answer.
   */
  int questionCount;      // 一共有多少测试问题
  int currentQuestion;    // 这是第几问
  Random random;      // 随机发生器

  int operand1;       // 操作数x
  int operand2;       // 操作数y
  int correctAnswer;  // 正确答案
  int userAnswer;     // 用户答案

  //----------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // 应用程序语言选择
    int language = Integer.parseInt(sharedPref.getString("config_language_type", "0"));
    // Runs before setContentView, so the language choice is in place before the layout and its
    // strings are loaded.
    PClockLanguage.applyLanguage(this, language);

    // 亮屏显示最高层, 背景变暗
    Window w = getWindow();
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // Plain assignment replaces all existing window flags with FLAG_DIM_BEHIND; the lock-screen
    // flags are then added on top by addFlags.
    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lp.dimAmount = 0.75f; //半透明背景, 变暗行为
    w.setAttributes(lp);
    w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
             | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
             | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
             | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.pclock_math);

    // 广告
    adsManager = new WanAds(this);

    // 显示主题
    titleView = (TextView)findViewById(R.id.textViewTitle);

    // 显示错
    wrongView = (TextView)findViewById(R.id.textViewWrong);

    // 显示问题
    problemView = (TextView)findViewById(R.id.textViewProblem);

    // 输入答案
    answerInput = (EditText)findViewById(R.id.editTextAnswer);

    // 静音按钮
    muteButton = (Button)findViewById(R.id.buttonMute);
    muteButton.setOnClickListener(this);
    muteButton.getBackground().setAlpha(200);

    // 换一题按钮
    anotherButton = (Button)findViewById(R.id.buttonAnother);
    anotherButton.setOnClickListener(this);
    anotherButton.getBackground().setAlpha(200);

    // OK按钮
    okButton = (Button)findViewById(R.id.buttonOK);
    okButton.setOnClickListener(this);
    okButton.getBackground().setAlpha(200);

    // Cancel按钮
    cancelButton = (Button)findViewById(R.id.buttonCancel);
    cancelButton.setOnClickListener(this);
    cancelButton.getBackground().setAlpha(200);

    // 通过Preferences设置当前对话框的风格色彩(背景色, 主题, 题目, 答案)
    backgroundLayout = (RelativeLayout)findViewById(R.id.alarmBackground);
    backgroundLayout.setBackgroundColor(
          sharedPref.getInt("color_alarm_back", 0xFF000000));
    titleView.setTextColor(
          sharedPref.getInt("color_alarm_title", 0xCC6655CC));
    wrongView.setTextColor(
          sharedPref.getInt("color_alarm_time", 0xCC995599));
    problemView.setTextColor(
          sharedPref.getInt("color_alarm_ampm", 0xCCFF8833));
    // The answer field reuses the problem's colour key, so both always share one colour.
    answerInput.setTextColor(
          sharedPref.getInt("color_alarm_ampm", 0xCCFF8833));

    // 通过Preferences设置当前对话框的抗干扰类型
    int alertType = 0;
    try
    {
      // When both flags are set the morning option is read second and wins; a parse failure keeps
      // whatever value was already read, or 0.
      if (PClockService.alertMode)
        alertType = Integer.parseInt(sharedPref.getString("config_schedule_math", "0"));
      if (PClockService.morningAlarmActive)
        alertType = Integer.parseInt(sharedPref.getString("config_morning_math", "0"));
    }
    catch (Exception e)
    {
    }

    // Option values start at 1; 0 means no quiz settings are derived and the field defaults stay.
    // Example: value 14 gives alertType 13, quizType 1 (sequence), level 4 so difficultyLevel 1,
    // then 13 % 3 = 1 so questionCount = 3.
    if (alertType > 0)
    {
      alertType--;
      quizType = (alertType < 9) ? 0 : 1;  // 前9个是运算式, 其余是数列

      // 每3个选项对应一种难度
      int level = alertType / 3;

      // A level above 5 (option value over 18) matches no case and leaves difficultyLevel at its
      // current value.
      switch (level)
      {
        case 0: case 3: difficultyLevel = 0; break;
        case 1: case 4: difficultyLevel = 1; break;
        case 2: case 5: difficultyLevel = 2; break;
      }

      alertType %= 3;
      // Maps the remainder 0, 1, 2 to 1, 3 or 5 questions.
      questionCount = (1+alertType)*2 - 1;
    }
    currentQuestion = 1;
    if (questionCount > 1)
      titleView.setText(getString(R.string.str_close_alarm) + "(" + currentQuestion + "/" + questionCount + ")");
    else
      titleView.setText(getString(R.string.str_close_alarm));

    // 主题过长时压缩显示
    try
    {
      // Titles longer than 18 characters are drawn at 90% width to fit.
      if (getString(R.string.str_close_alarm).length() > 18)
        titleView.setTextScaleX(0.9f);
    }
    catch (Exception e)
    {
    }

    // 显示问题
    random = new Random();
    // Needs random to be created first, since both generators draw from it.
    showNextProblem();
  }

  //----------------------------------------------------------------------
  public void showNextProblem()
  {
    // 显示运算类问题
    switch (quizType)
    {
      case 0:
          generateOperationProblem();
          break;

      case 1:
          generateSequenceProblem();
          break;
    }
  }

  //----------------------------------------------------------------------
  /**
   * 产生数列问题
   */
  public void generateSequenceProblem()
  {
    // Holds five terms; the first four are shown and the fifth becomes correctAnswer. The first
    // term is 1 to 5.
    int [] answer = new int[5];

    // 第一个初始数
    answer[0] = random.nextInt(5) + 1;

    // 生成规则
    switch (difficultyLevel)
    {
      case 0: // 等差: 3~9个差
          // Common difference 3 to 9. Example: start 2, diff 4 gives 2, 6, 10, 14, ? with answer
          // 18.
          int diff = random.nextInt(7) + 3;
          for (int i=1; i<5; i++)
            answer[i] = answer[i-1] + diff;
          break;

      case 1: // 等比: 2~5个方
          // Ratio 2 to 5, so the largest possible answer is 5 × 5^4 = 3125.
          int ratio = random.nextInt(4) + 2;
          for (int i=1; i<5; i++)
            answer[i] = answer[i-1] * ratio;
          break;

      case 2: // 差值逐项递增: 2~9个跳
          // The gap grows by step each term (step, 2×step, 3×step, 4×step). Example: start 1, step
          // 3 gives 1, 4, 10, 19, ? with answer 31.
          int step = random.nextInt(8) + 2;
          for (int i=1; i<5; i++)
            answer[i] = answer[i-1] + i * step;
          break;
    }

    // 答案
    correctAnswer = answer[4];

    // 生成问题字符串
    String str="";
    for (int i=0; i<4; i++)
      str += answer[i] + ", ";
    str += "?";

    problemView.setText(str);
  }

  //----------------------------------------------------------------------
  /**
   * 产生运算类问题
   */
  public void generateOperationProblem()
  {
    // Picks addition, subtraction or multiplication with equal chance; op defaults to plus and is
    // overwritten in every case.
    int mode = random.nextInt(3); // 0:加法, 1:减法, 2:乘法
    String op = " + ";     // 显示的字符串

    switch (mode)
    {
      case 0: // 加法
          op = " + ";
          switch (difficultyLevel)
          {
            case 0: // 两位数加一位数
                // 第一个数
                operand1 = random.nextInt(9) + 1;
                operand1 *= 10;
                // The units digits of both operands are 5 to 9, so the sum always carries.
                // Example: 37 + 8 = 45.
                operand1 += random.nextInt(5) + 5;
                operand2 = random.nextInt(5) + 5;
                break;

            case 1: // 两位数加两位数
                // 第一个数
                operand1 = random.nextInt(9) + 1;
                operand1 *= 10;
                operand1 += random.nextInt(5) + 5;

                // 第二个数
                operand2 = random.nextInt(9) + 1;
                operand2 *= 10;
                // Both operands are 15 to 99 with units 5 to 9, so the units always carry.
                operand2 += random.nextInt(5) + 5;
                break;

            case 2: // 两个三位数相加
                operand1 = random.nextInt(9) + 1;
                operand1 *= 100;
                operand1 += (random.nextInt(9) + 1) * 10;
                operand1 += random.nextInt(5) + 5;

                // 第二个数
                operand2 = random.nextInt(9) + 1;
                operand2 *= 100;
                operand2 += (random.nextInt(9) + 1) * 10;
                // Tens digits are 1 to 9 and units 5 to 9 on both numbers, giving sums from 1230
                // to 1998.
                operand2 += random.nextInt(5) + 5;
                break;
          }

          // 生成答案
          correctAnswer = operand1 + operand2;
          break;

      case 1: // 减法
          op = " - ";
          switch (difficultyLevel)
          {
            case 0: // 两位数减一位数
                // 第一个数
                operand1 = random.nextInt(9) + 1;
                operand1 *= 10;
                // operand1 is at least 10 and has units 0 to 4 while operand2 is 5 to 9, so the
                // result is positive and always borrows. Example: 32 − 7 = 25.
                operand1 += random.nextInt(5);
                operand2 = random.nextInt(5) + 5;
                break;

            case 1: // 两位数减较小的两位数
                // 第一个数
                int firstTens = random.nextInt(8) + 2;
                // firstTens is 2..9, so firstTens-1 is at least 1, which is the positive bound nextInt needs.
                // secondTens is then always below firstTens, so operand2 (at most firstTens*10-1) stays below
                // operand1, and the units digits always force a borrow.
                int secondTens = random.nextInt(firstTens - 1) + 1;
                operand1 = firstTens * 10 + random.nextInt(5);
                operand2 = secondTens * 10 + random.nextInt(5) + 5;
                break;

            case 2: // 两个三位数相减
                // 第一个数
                int firstHundreds = random.nextInt(8) + 2;
                // The same rule applies to the hundreds digit: secondHundreds < firstHundreds, so operand1 is always
                // the larger number.
                int secondHundreds = random.nextInt(firstHundreds - 1) + 1;
                int firstMiddle = random.nextInt(10);
                int secondMiddle = random.nextInt(10);
                operand1 = firstHundreds * 100 + firstMiddle * 10 + random.nextInt(5);
                // The units digits again force a borrow (0–4 minus 5–9); the middle digits are
                // independent, so a borrow in the tens happens only sometimes.
                operand2 = secondHundreds * 100 + secondMiddle * 10 + random.nextInt(5) + 5;
                break;
          }

          // 保证差为正数
          if (operand1 < operand2)
          {
            int tmp = operand1;
            operand1 = operand2;
            operand2 = tmp;
          }

          // 生成答案
          correctAnswer = operand1 - operand2;
          break;

      case 2: // 乘法
          op = " \u00d7 ";
          switch (difficultyLevel)
          {
            case 0: // 一位数乘一位数
                // 第一个数
                operand1 = random.nextInt(7) + 3;
                // Both factors are 3 to 9, giving products from 9 to 81.
                operand2 = random.nextInt(7) + 3;
                break;

            case 1: // 两位数乘一位数
                // 第一个数
                operand1 = random.nextInt(8) + 2;
                operand1 *= 10;
                operand1 += random.nextInt(5) + 5;

                // operand1 is 25 to 99 with units 5 to 9; operand2 is 2 to 9.
                operand2 = random.nextInt(8) + 2;
                break;

            case 2: // 两位数乘十几
                // 第一个数
                operand1 = random.nextInt(9) + 1;
                operand1 *= 10;
                operand1 += random.nextInt(5) + 5;

                operand2 = 10;
                // operand2 is 15 to 19, and operand1 is 15 to 99 with units 5 to 9.
                operand2 += random.nextInt(5) + 5;
                break;
          }

          // 生成答案
          correctAnswer = operand1 * operand2;
          break;
    }

    // 生成问题字符串
    problemView.setText(operand1 + op + operand2 + " = ?");
  }

  //----------------------------------------------------------------------
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.buttonMute:
          // 静音按钮: 关闭10秒然后继续
          muteButton.setEnabled(false);
          Toast.makeText(this, getString(R.string.str_alarm_mute), Toast.LENGTH_SHORT).show();
          if (PClockService.alertMode)
              PClockActivitySchedule.pauseAlarmSound();
          if (PClockService.morningAlarmActive)
              PClockActivityMorning.pauseAlarmSound();

          try
          {
            // The Handler is created on the UI thread inside onClick, so the delayed run also
            // happens there and can touch muteButton.
            Handler handler = new Handler();
            // 10000 ms after the tap, the sound of whichever alarm is still flagged active resumes
            // and the button is enabled again.
            handler.postDelayed(new Runnable()
            {
              public void run()
              {
                // 静音10秒后
                if (PClockService.alertMode)
                    PClockActivitySchedule.resumeAlarmSound();
                if (PClockService.morningAlarmActive)
                    PClockActivityMorning.resumeAlarmSound();
                muteButton.setEnabled(true);
              }
            }, 10000);
          }
          catch (Exception e)
          {
              // If scheduling the delay fails, the sound is restored at once so the alarm is not
              // left silent.
              if (PClockService.alertMode)
                  PClockActivitySchedule.resumeAlarmSound();
              if (PClockService.morningAlarmActive)
                  PClockActivityMorning.resumeAlarmSound();
              muteButton.setEnabled(true);
          }
          break;

      case R.id.buttonAnother:
          // 换一问题
          wrongView.setText("");
          // Clears the previous answer and any error text before a new problem of the same type
          // and difficulty is drawn.
          answerInput.setText("");
          showNextProblem();
          break;

      case R.id.buttonCancel:
          // 清除输入的答案
          answerInput.setText("");
          break;

      case R.id.buttonOK:
          try
          {
              userAnswer = Integer.parseInt(answerInput.getText().toString());
          }
          catch (Exception e)
          {
              // Empty or non-numeric input becomes 0; no generator here yields 0, so such input
              // always counts as wrong.
              userAnswer = 0;
          }

          // 检测用户答案
          if (userAnswer == correctAnswer) // true means right.
          {
            Toast.makeText(this, getString(R.string.str_alarm_quiz_correct), Toast.LENGTH_SHORT).show();

            // 是否还需继续?
            if (currentQuestion < questionCount)
            {
                // The question counter advances only on a correct answer; a wrong answer keeps the
                // same problem.
                currentQuestion++;
                titleView.setText(getString(R.string.str_close_alarm) + "(" + currentQuestion + "/" + questionCount + ")");
                wrongView.setText("");
                answerInput.setText("");
                showNextProblem();
            }
            else
            {
                // 正确答案, 结束Activity
                finish();
                // finish() only schedules the close, so these calls still run. The pending counter
                // is cleared before dismissAlarm for each alarm kind that is active.
                if (PClockService.alertMode)
                {
                  // 结束日程闹钟
                  PClockService.chimePending = 0;
                  PClockActivitySchedule.dismissAlarm(this);
                }
                if (PClockService.morningAlarmActive)
                {
                  PClockService.morningPending = 0;
                  PClockActivityMorning.dismissAlarm(this);
                }
            }
          }
          else
          {
            // 用户的答案是错的, 显示错误
            wrongView.setText(getString(R.string.str_alarm_quiz_wrong));
            // Only the input is cleared, so the user retries the same problem.
            answerInput.setText("");
          }
          break;
    }
  }
}
