/*
 * Runs the main clock screen: the time, the date, the next morning alarm, chime and schedule
 * times, a reorderable colored menu of feature buttons, and four quick toggles. The display
 * widgets live in static fields so the static refresh methods can redraw them from a context
 * alone. refreshTime is driven by a TickerThread2 started in onCreate and redraws the next-time
 * lines on minute boundaries, reading state from PClockService's static fields and from the
 * preferences loaded in onCreate. Toggles and long-press color picking write preferences, then ask
 * PClockService to reschedule or update widgets. A background UpdateChecker thread scrapes a store
 * page for a newer version and posts the result to a UI-thread handler that may show an update
 * dialog.
 */
package wan.pclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PClockLite extends Activity implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Menu buttons found in the layout. applyColors sets these to GONE and fills the menu with new
	 * Button objects that carry the same ids, so clicks and long clicks are matched by id, not
	 * through these references.
	 */
	private Button tableClockButton, stopwatchButton, timerButton, morningButton, chimeButton, scheduleButton,
			batteryButton, sayTimeButton, widgetButton, etcButton, editButton;
	/**
	 * Static so refreshChime, refreshMorning and the other static refresh methods can reach them
	 * without an instance. They stay null until onCreate assigns them, so those methods must not
	 * run before that.
	 */
	private static TextView secondView, hourMinView, ampmView, backUpView, backDownView, backUp2View, backDown2View,
			dateView, morningView, morningNameView, chimeView, scheduleView, scheduleNameView;
	/**
	 * The single clock ticker. onCreate replaces it, onPause and onResume pause and resume it, and
	 * onDestroy stops it and clears the reference.
	 */
	private static TickerThread2 ticker = null;
	/**
	 * Static, unlike the other toggles. applyColors copies its text size onto the menu buttons.
	 */
	private static ToggleButton morningToggle;
	private ToggleButton chimeToggle, middleToggle, scheduleToggle;
	/**
	 * Default shared preferences, set in onCreate. The static refresh methods read the
	 * morning_remain and schedule_remain flags from here.
	 */
	private static SharedPreferences prefs;
	private LinearLayout mainBackground;
	Typeface numberFont = null;
	Typeface sansFont = null;
	/**
	 * onResume offers the rating dialog when the run count is a multiple of this value, for
	 * example on runs 30, 60 and 90.
	 */
	static int ratingInterval = 30;
	/**
	 * Set to the activity in onCreate. Most refresh calls pass it as their Context.
	 */
	static Context appContext = null;
	/**
	 * Last adjustedMinute seen by refreshTime. The starting value of -1 forces a chime-line
	 * refresh on the first tick that has an interval set.
	 */
	static int lastChimeValue = -1;
	UpdateChecker updChecker = null;
	/**
	 * Ad holder created in onCreate after the layout is set. It is paused in onPause, resumed in
	 * onResume and destroyed in onDestroy.
	 */
	static WanAds ads = null;
	Handler handler = null;
	static Activity activeInstance = null;
	/**
	 * Shows the earlier of the next chime time and the next middle time in chimeView. If both
	 * exist the earlier one wins, and if one is null the other is used. If both are null the text
	 * becomes empty and the typeface keeps its last value. The line is bold when the target falls
	 * on today's month and day; years are not compared. Finally the text is squeezed to 60% of the
	 * display width, which is 648 px on a 1080 px wide display.
	 */
	public static void refreshChime(Context context) {
		// show next chime time
		String str = "";
		Calendar now = Calendar.getInstance();
		Calendar next1 = PClockService.nextChimeTime();
		Calendar next2 = PClockService.nextMiddleTime(false);
		// This starting value is replaced in every branch below.
		Calendar next = Calendar.getInstance();
		if (next1 != null && next2 != null) {
			if (next1.before(next2)) next = next1;
			else next = next2;
		} else if (next1 == null) {
			if (next2 == null) next = null;
			else next = next2;
		} else {
			next = next1;
		}

		if (next != null) {
			// Russian locales use time format mode 5 and all others use mode 0. The same split
			// appears in each refresh method.
			if (ClockUtils.isRussianLocale(context)) str = PClockService.formatTime(context, next, 5);
			else str = PClockService.formatTime(context, next, 0);
			if (now.get(Calendar.MONTH) == next.get(Calendar.MONTH) && now.get(Calendar.DATE) == next.get(Calendar.DATE)) {
				chimeView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				chimeView.setTypeface(Typeface.DEFAULT);
			}
		}
		chimeView.setText(str);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		fitTextScale(chimeView, (int) (width * 0.6));
	}
	/**
	 * Shows the next morning alarm in morningView. Under it, morningNameView shows either the memo
	 * or the time remaining, depending on the morning_remain preference, whose default is true.
	 * Bold marks a target on today's month and day. When no alarm is due, morningView shows an
	 * empty string.
	 */
	public static void refreshMorning(Context context) {
		String str = "";
		Calendar now = Calendar.getInstance();
		Calendar next = PClockService.nextMorningTime();
		if (next != null) {
			if (ClockUtils.isRussianLocale(context)) str = PClockService.formatTime(context, next, 5);
			else str = PClockService.formatTime(context, next, 0);
			if (now.get(Calendar.MONTH) == next.get(Calendar.MONTH) && now.get(Calendar.DATE) == next.get(Calendar.DATE)) {
				morningView.setTypeface(Typeface.DEFAULT_BOLD);
				morningNameView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				morningView.setTypeface(Typeface.DEFAULT);
				morningNameView.setTypeface(Typeface.DEFAULT);
			}
		}
		morningView.setText(str);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		fitTextScale(morningView, (int) (width * 0.6));

		if (PClockService.morningFeatureOn) {
			morningNameView.setText(ClockUtils.formatQueuedRemaining(context));
		} else {
			morningNameView.setText("");
		}
		
		// With morning_remain off, the memo from config_morning_memo is shown, or nothing when the
		// morning feature is off. With it on, the queued remaining time is shown, and a null or
		// empty result clears the line.
		if (!PClockLite.prefs.getBoolean("morning_remain", true)) {
			String name = "";
			if (PClockService.morningFeatureOn) name = prefs.getString("config_morning_memo", context.getString(R.string.str_memo));
			morningNameView.setText(name);
		} else {
			str = ClockUtils.formatQueuedRemaining(context);
			if (str != null && str.length() > 0) {
				morningNameView.setText(str);
			} else morningNameView.setText("");
		}
		// Selecting the view is what lets a TextView set to marquee ellipsizing scroll text that
		// is too long.
		morningNameView.setSelected(true);	
	}
	/**
	 * Same layout as refreshMorning, but for a snoozed alarm. The time comes from
	 * pendingMorningTime and the remaining text from formatCurrentRemaining. Only morningView's
	 * typeface changes here, so morningNameView keeps whatever weight it had.
	 */
	public static void refreshSnoozeMorning(Context context) {
		String str = "";
		Calendar now = Calendar.getInstance();
		Calendar next = PClockService.pendingMorningTime();
		if (next != null) {
			if (ClockUtils.isRussianLocale(context)) str = PClockService.formatTime(context, next, 5);
			else str = PClockService.formatTime(context, next, 0);
			if (now.get(Calendar.MONTH) == next.get(Calendar.MONTH) && now.get(Calendar.DATE) == next.get(Calendar.DATE)) {
				morningView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				morningView.setTypeface(Typeface.DEFAULT);
			}
		}
		morningView.setText(str);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		fitTextScale(morningView, (int) (width * 0.6));

		if (PClockService.morningFeatureOn) {
			morningNameView.setText(ClockUtils.formatCurrentRemaining(context));
		} else {
			morningNameView.setText("");
		}
		
		// Same rule as in refreshMorning: the memo when morning_remain is off, the remaining time
		// otherwise.
		if (!PClockLite.prefs.getBoolean("morning_remain", true)) {
			String name = "";
			if (PClockService.morningFeatureOn) name = prefs.getString("config_morning_memo", context.getString(R.string.str_memo));
			morningNameView.setText(name);
		} else {
			str = ClockUtils.formatCurrentRemaining(context);
			if (str != null && str.length() > 0) {
				morningNameView.setText(str);
			} else morningNameView.setText("");
		}
		morningNameView.setSelected(true);	
	}
	/**
	 * Shows the next schedule entry in scheduleView, and its label or remaining time in
	 * scheduleNameView. A target in another year is prefixed with its full date, which is the
	 * lunar date under a Korean locale when nextScheduleType is 7. In the current year, a Korean
	 * lunar entry shows its lunar date plus the time, and other entries show only the time.
	 */
	public static void refreshSchedule(Context context) {
		String str = "";
		Calendar now = Calendar.getInstance();
		Calendar next = PClockService.nextScheduleTime();
		if (next != null) {
			if (next.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {	// different from this year
				str = PClockService.formatDateText(context,
					next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DATE));
				if (ClockUtils.isKoreanLocale(context) && PClockService.nextScheduleType == 7) {	// lunar calendar
					// Packs the date as year*10000 + zero-based month*100 + day, so zero-based
					// month 11 and day 5 add 1105. onClick packs the date for the calendar
					// activity the same way.
					int dow = next.get(Calendar.YEAR) * 10000 + next.get(Calendar.MONTH) * 100 +
						next.get(Calendar.DATE);
					str = ClockUtils.formatLunarDate(context, dow, true, false);
				}
				// Russian puts the time before the date; other locales append it after.
				String timeStr = PClockService.formatTime(context, next, 2);
				if (ClockUtils.isRussianLocale(context)) str = timeStr + " " + str;
				else str += timeStr;
			} else {
				if (ClockUtils.isKoreanLocale(context) && PClockService.nextScheduleType == 7) {	// lunar calendar
					int dow = next.get(Calendar.YEAR) * 10000 + next.get(Calendar.MONTH) * 100 +
						next.get(Calendar.DATE);
					str = ClockUtils.formatLunarDate(context, dow, false, false);
					str += PClockService.formatTime(context, next, 2);
				} else {
					if (ClockUtils.isRussianLocale(context)) str = PClockService.formatTime(context, next, 5);
					else str = PClockService.formatTime(context, next, 0);
				}
			}
			if (now.get(Calendar.MONTH) == next.get(Calendar.MONTH) && now.get(Calendar.DATE) == next.get(Calendar.DATE)) {
				scheduleView.setTypeface(Typeface.DEFAULT_BOLD);
				scheduleNameView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				scheduleView.setTypeface(Typeface.DEFAULT);
				scheduleNameView.setTypeface(Typeface.DEFAULT);
			}
		}
		scheduleView.setText(str);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		fitTextScale(scheduleView, (int) (width * 0.6));
		// schedule_remain defaults to false here, so the label shows unless a tap on the name view
		// has switched it to the remaining time.
		if (!PClockLite.prefs.getBoolean("schedule_remain", false)) {
			str = PClockService.getNextScheduleLabel();
			scheduleNameView.setText(str);
		} else {
			str = ClockUtils.formatNextAlarmRemaining(context);
			if (str != null && str.length() > 0) {
				scheduleNameView.setText(str);
			} else scheduleNameView.setText("");
		}
		scheduleNameView.setSelected(true);	
	}
	/**
	 * Snoozed-schedule variant. The time comes from pendingChimeTime, the label from
	 * getSelectedLabel, and the remaining text from formatNextTimerRemaining. Only scheduleView's
	 * typeface is changed.
	 */
	public static void refreshSnoozeSchedule(Context context) {
		String str = "";
		Calendar now = Calendar.getInstance();
		Calendar next = PClockService.pendingChimeTime();
		if (next != null) {
			if (ClockUtils.isRussianLocale(context)) str = PClockService.formatTime(context, next, 5);
			else str = PClockService.formatTime(context, next, 0);
			if (now.get(Calendar.MONTH) == next.get(Calendar.MONTH) && now.get(Calendar.DATE) == next.get(Calendar.DATE)) {
				scheduleView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				scheduleView.setTypeface(Typeface.DEFAULT);
			}
		}
		scheduleView.setText(str);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		fitTextScale(scheduleView, (int) (width * 0.6));
		if (!PClockLite.prefs.getBoolean("schedule_remain", false)) {
			str = PClockService.getSelectedLabel();
			scheduleNameView.setText(str);
		} else {
			str = ClockUtils.formatNextTimerRemaining(context);
			if (str != null && str.length() > 0) {
				scheduleNameView.setText(str);
			} else scheduleNameView.setText("");
		}
		scheduleNameView.setSelected(true);	
	}

	/**
	 * Writes today's date into dateView according to the locale. Korean uses a Korean date
	 * pattern, and for years 1841 through 2043 it appends the lunar month and day from
	 * LunarCalendar, marking a leap month; outside that range it falls back to the full default
	 * date format. Russian uses the day, month name, year, weekday pattern, and other locales use
	 * the full date format.
	 */
	public static void refreshDate(Context context) {
		if (ClockUtils.isKoreanLocale(context)) {	// Korean?
			// add lunar date within the supported years
			String str = (new SimpleDateFormat("yyyy년 M월 d일(E)", Locale.KOREA))
					.format(new Date()).toString();
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);
			if (year >= 1841 && year <= 2043) {
				// convertFromSolar is given a one-based month, and its result is read from
				// LunarCalendar's static fields on the next line.
				LunarCalendar.convertFromSolar(year, month, day);
				String lunar = LunarCalendar.isLeapMonth ?
					String.format(" / 음력(윤달) %d월 %d일", LunarCalendar.lunarMonth, LunarCalendar.lunarDay) :
					String.format(" / 음력 %d월 %d일", LunarCalendar.lunarMonth, LunarCalendar.lunarDay);
				dateView.setText(str + " " + lunar);
			} else {
				DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
				Date date = new Date();
				str = df.format(date);
				dateView.setText(str);
			}
		} else if (ClockUtils.isRussianLocale(context)) {	// Russian?
			Date date = new Date();
			String dfs = "d MMMM yyyy, EEEE";
			SimpleDateFormat sdf = new SimpleDateFormat(dfs, Locale.getDefault());
			String str = sdf.format(date);
			dateView.setText(str);
		} else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
			Date date = new Date();
			String str = df.format(date);
			dateView.setText(str);
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// The date gets the full display width, unlike the 60% used by the next-time lines.
		fitTextScale(dateView, width);
	}

	// update the clock, and the next-time views on the minute
	public static void refreshTime(Context context) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		// AM/PM labels come from the default locale. Index 0 is used for hours 0–11 and index 1
		// for hours 12–23.
		String[] amPm = new DateFormatSymbols().getAmPmStrings();
		ampmView.setText(hour < 12 ? amPm[0] : amPm[1]);
		// During hour 0, every tick at second 0 also redraws the date and the chime line, so the
		// date rolls over within the first minute after midnight. These minute refreshes happen
		// only on a tick that reads second 0.
		if (hour == 0) {
			if (second == 0) {
				refreshDate(context);
				// A pending morning snooze is shown through the snooze variant; a chimePending
				// above zero does the same for the schedule line.
				if (PClockService.morningPending > 0) refreshSnoozeMorning(appContext);
				else refreshMorning(appContext);
				refreshChime(appContext);
				if (PClockService.chimePending <= 0) refreshSchedule(appContext);
				else refreshSnoozeSchedule(appContext);
			}
		} else if (second == 0) {
			if (PClockService.morningPending > 0) refreshSnoozeMorning(appContext);
			else refreshMorning(appContext);
			if (PClockService.chimePending <= 0) refreshSchedule(appContext);
			else refreshSnoozeSchedule(appContext);
		}
		// Eleven chime slots are checked, so middleEnabledSlots and middleSlotMinutes must hold at
		// least 11 entries. A matching slot refreshes the chime line at second 0 of that minute in
		// every hour.
		for (int i = 0; i < 11; i++) {
			if (PClockService.middleEnabledSlots[i] && minute == PClockService.middleSlotMinutes[i] && second == 0) {
				refreshChime(appContext);
			}
		}
		if (PClockService.intervalIndex > 0) {
			// lastChimeValue starts at -1, so the first pass with an interval set refreshes the
			// chime line. After that it refreshes only when adjustedMinute changes.
			if (lastChimeValue != PClockService.adjustedMinute) {
				lastChimeValue = PClockService.adjustedMinute;
				refreshChime(appContext);
			}
		}
		// getWidth is 0 before layout, so the first call from onCreate leaves the scale at 1.0
		// through fitTextScale's early return.
		hourMinView.setText(PClockService.formatTime(context, hour, minute, false));
		fitTextScale(hourMinView, hourMinView.getWidth());
		// In 24-hour mode the AM/PM view is made invisible rather than gone, so it keeps its space
		// in the layout.
		if (ClockUtils.is24HourFormat(context)) {
			ampmView.setVisibility(View.INVISIBLE);
		} else {
			ampmView.setVisibility(View.VISIBLE);
			fitTextScale(ampmView, ampmView.getWidth());
		}
		// Seconds always show two digits; 7 shows as 07.
		secondView.setText(String.format(Locale.getDefault(), "%02d", second));
		fitTextScale(secondView, secondView.getWidth());
	}

	public static float dpToPx(Context context, float value) {
		// Converts dp to pixels: 105 dp at density 3.0 is 315 px.
		return value * context.getResources().getDisplayMetrics().density;
	}

	// shrink the text horizontally until it fits in the given width
	public static void fitTextScale(TextView view, int width) {
		// A width of 0 or less, as getWidth returns before layout, leaves the view untouched.
		if (width <= 0) return;
		// The scale is reset to 1.0 first, so a scale left over from longer earlier text does not
		// stick once the text gets shorter.
		view.setTextScaleX(1.0f);
		String text = view.getText().toString();
		Paint paint = view.getPaint();
		float scale = 1.0f;
		// Each pass measures with a copied Paint that is 0.1 narrower, so the view's own paint is
		// not changed until the end. For example, text 330 px wide in a 300 px width fails at 1.0,
		// measures about 297 px at 0.9, and stops there.
		while (paint.measureText(text) > width) {
			paint = new Paint(paint);
			scale -= 0.1f;
			paint.setTextScaleX(scale);
		}
		// Text that already fits keeps the 1.0 set above.
		if (scale != 1.0f) view.setTextScaleX(scale);
	}

	// market links
	@SuppressLint("NewApi")
	public static void openStoreLink(Context context, int MARKET_URL_ID, int GOOGLE_URL_ID, int TSTORE_URL_ID) {
		// Without the store chooser, this opens the first URL resource. If starting that activity
		// throws, for example when nothing handles the link, it tries the second; if both fail,
		// nothing happens. With the chooser, a dialog offers two stores, and each button tries its
		// URLs in turn. FLAG_ACTIVITY_NEW_TASK is added because the context passed in may not be
		// an activity.
		if (!PClockService.showStoreChooser) {
			String urlString = context.getString(MARKET_URL_ID);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				urlString = context.getString(GOOGLE_URL_ID);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception ee) {
					// when an error occurs, nothing
				}
			}
		} else {
			// The Builder constructor that takes a theme needs API 11, hence the NewApi
			// suppression. The dialog needs an activity context to show.
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
				}
			}) ;
			builder.setTitle(context.getString(R.string.str_select));
			builder.setNegativeButton(context.getString(R.string.str_google_play),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String urlString = context.getString(MARKET_URL_ID);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
						try {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							dialog.cancel();
						} catch (Exception e) {
							urlString = context.getString(GOOGLE_URL_ID);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
							try {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
								dialog.cancel();
							} catch (Exception ee) {
								// when an error occurs, nothing
							}
						}
						// dismiss runs after every outcome, including when both starts failed, so
						// the dialog always closes.
						dialog.dismiss();
					}
				});
			// The positive button tries three URLs in order: the third resource, then the first,
			// then the second. Each is tried only if the start before it throws.
			builder.setPositiveButton(context.getString(R.string.str_one_store),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String urlString = context.getString(TSTORE_URL_ID);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
						try {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							dialog.cancel();
						} catch (Exception e) {
							urlString = context.getString(MARKET_URL_ID);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
							try {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
								dialog.cancel();
							} catch (Exception ee) {
								urlString = context.getString(GOOGLE_URL_ID);
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
								try {
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
									dialog.cancel();
								} catch (Exception eee) {
									// when an error occurs, nothing
								}
							}
						}
						dialog.dismiss();
					}
				});
			builder.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appContext and prefs are set before anything else because the static refresh methods and
		// applyColors read them.
		appContext = this;
		activeInstance = this;

		// Load preference
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String languageSetting = prefs.getString("config_language_type", "0");
		// The language is applied before the layout is inflated and before the strings below are
		// read.
		PClockLanguage.applyLanguage(PClockLite.this,
				Integer.parseInt(languageSetting));

		SharedPreferences.Editor prefEdit = prefs.edit();
		// KILL_COMP is cleared on every launch on which it was set.
		if (prefs.getBoolean("KILL_COMP", false)) {
			prefEdit.putBoolean("KILL_COMP", false);
			prefEdit.commit();
		}

		// start service, retry once on failure
		try {
			// From API 26 the service is started with startForegroundService. The catch retries
			// once with the same call; if that also throws, the exception leaves onCreate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, PClockService.class));
			} else {
				startService(new Intent(this, PClockService.class));
			}
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, PClockService.class));
			} else {
				startService(new Intent(this, PClockService.class));
			}
		}

		// The alarm store is created once per process and shared through PClockService.
		if (PClockService.alarmStore == null) {
			PClockService.alarmStore = new AlarmStore(this);
		}
		// When the run count is 0, the saved alarms are loaded and scheduled. onResume raises the
		// count afterwards.
		if (ClockUtils.getRunCount(this) == 0) {
			PClockService.alarmStore.load();
			PClockService.alarmStore.scheduleAlarms();
		}

		// Keeps the screen on while this window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.pclock_main);
		ads = new WanAds(this, 1);
		// Main background color 
		mainBackground = (LinearLayout) findViewById(R.id.mainBackground);
		mainBackground.setBackgroundColor(prefs.getInt("color_main_back", 0xcc000000));
		// Bottom menu buttons
		editButton = (Button) findViewById(R.id.EditConfigButton);
		tableClockButton = (Button) findViewById(R.id.TableClockConfigButton);
		stopwatchButton = (Button) findViewById(R.id.StopwatchConfigButton);
		timerButton = (Button) findViewById(R.id.TimerConfigButton);
		morningButton = (Button) findViewById(R.id.MorningConfigButton);
		chimeButton = (Button) findViewById(R.id.ChimeConfigButton);
		scheduleButton = (Button) findViewById(R.id.ScheduleConfigButton);
		batteryButton = (Button) findViewById(R.id.BatteryConfigButton);
		sayTimeButton = (Button) findViewById(R.id.SayTimeConfigButton);
		widgetButton = (Button) findViewById(R.id.WidgetConfigButton);
		etcButton = (Button) findViewById(R.id.EtcConfigButton);

		// Morning quick toggle
		morningToggle = (ToggleButton) findViewById(R.id.toggleMorning);
		morningToggle.setTextOn(getString(R.string.str_config_morning_on));
		morningToggle.setTextOff(getString(R.string.str_config_morning_off));
		morningToggle.setOnClickListener(this);
		morningToggle.setOnLongClickListener(this);
		CharSequence cs = morningToggle.getTextOff();
		String str = cs.toString();
		// The toggle text is narrowed according to the length of its off label; a 12-character
		// label gets 0.85.
		float f = morningToggleTextScale(str.length());
		morningToggle.setTextScaleX(f);
		
		// Chime quick toggle
		chimeToggle = (ToggleButton) findViewById(R.id.toggleChime);
		chimeToggle.setTextOn(getString(R.string.str_config_chime_short));
		chimeToggle.setTextOff(getString(R.string.str_config_chime_short));
		chimeToggle.setOnClickListener(this);
		chimeToggle.setOnLongClickListener(this);
		
		// Middle quick toggle
		middleToggle = (ToggleButton) findViewById(R.id.toggleMiddle);
		middleToggle.setTextOn(getString(R.string.str_config_middle_short));
		middleToggle.setTextOff(getString(R.string.str_config_middle_short));
		middleToggle.setOnClickListener(this);
		middleToggle.setOnLongClickListener(this);
		
		// The chime and middle toggles use the steeper chimeToggleTextScale table.
		cs = chimeToggle.getTextOff();
		str = cs.toString();
		f = chimeToggleTextScale(str.length());
		chimeToggle.setTextScaleX(f);
		cs = middleToggle.getTextOff();
		str = cs.toString();
		f = chimeToggleTextScale(str.length());	// middle
		middleToggle.setTextScaleX(f);

		// Schedule quick toggle 
		scheduleToggle = (ToggleButton) findViewById(R.id.toggleSchedule);
		scheduleToggle.setTextOn(getString(R.string.str_config_schedule_on));
		scheduleToggle.setTextOff(getString(R.string.str_config_schedule_off));
		scheduleToggle.setOnClickListener(this);
		scheduleToggle.setOnLongClickListener(this);
		cs = scheduleToggle.getTextOff();
		str = cs.toString();
		f = morningToggleTextScale(str.length());
		scheduleToggle.setTextScaleX(f);
		
		// Today's date
		dateView = (TextView) findViewById(R.id.textViewTodayInfo);
		dateView.setOnClickListener(this);
		dateView.setOnLongClickListener(this);
		
		// Digital clock view
		numberFont = Typeface.createFromAsset(getAssets(), "SpeakingAlarmClockNumberFont.ttf");
		sansFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		hourMinView = (TextView) findViewById(R.id.textViewHourMin);
		hourMinView.setOnLongClickListener(this);
		hourMinView.setOnClickListener(this);
		secondView = (TextView) findViewById(R.id.textViewSec);
		secondView.setOnLongClickListener(this);
		secondView.setOnClickListener(this);
		ampmView = (TextView) findViewById(R.id.textViewAmPm);
		ampmView.setOnLongClickListener(this);
		ampmView.setOnClickListener(this);
		// view for background color change with long click
		backUpView = (TextView) findViewById(R.id.textViewBackUp);
		backUpView.setOnLongClickListener(this);
		backDownView = (TextView) findViewById(R.id.textViewBackDown);
		backDownView.setOnLongClickListener(this);
		backUp2View = (TextView) findViewById(R.id.textViewBackUp2);
		backUp2View.setOnLongClickListener(this);
		backDown2View = (TextView) findViewById(R.id.textViewBackDown2);
		backDown2View.setOnLongClickListener(this);
		
		// Morning alarm next time view
		morningView = (TextView) findViewById(R.id.textViewMorning);
		morningView.setOnClickListener(this);
		morningView.setOnLongClickListener(this);
		
		// Morning alarm memo view
		morningNameView = (TextView) findViewById(R.id.textViewMorningName);
		morningNameView.setOnClickListener(this);
		morningNameView.setOnLongClickListener(this);
		
		// Chime interval next time view
		chimeView = (TextView) findViewById(R.id.textViewChime);
		chimeView.setOnClickListener(this);
		chimeView.setOnLongClickListener(this);
		
		// Schedule next time view
		scheduleView = (TextView) findViewById(R.id.textViewSchedule);
		scheduleView.setOnClickListener(this);
		scheduleView.setOnLongClickListener(this);
		
		// Schedule name view
		scheduleNameView = (TextView) findViewById(R.id.textViewScheduleName);
		scheduleNameView.setOnClickListener(this);
		scheduleNameView.setOnLongClickListener(this);
	
		// applyColors needs every view above to be assigned. onResume calls it again to pick up
		// changed settings.
		applyColors();
		
		// init clock screen
		refreshDate(this);
		// This first refreshTime runs before layout, so its fitTextScale calls do nothing until
		// later ticks.
		refreshTime(this);
		
		// start thread for updating the clock
		ticker = new TickerThread2(new UpdateHandler(this));
		ticker.start();
			
		// check app update with market
		if (PClockService.forceUpdateDialog || PClockService.isNetworkConnected(this)) {
			startUpdateCheck();		
		}
		leftArrow = (ImageView) findViewById(R.id.imageViewButtonLeft);
		rightArrow = (ImageView) findViewById(R.id.imageViewButtonRight);
		// The arrow images start hidden.
		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.INVISIBLE);
		scrollView = (PClockHorizontalScrollView) findViewById(R.id.horizontalScrollView1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// On destroy the next alarm is scheduled again. Then the ticker is stopped and cleared,
		// the ad is torn down with any error ignored, and the wake lock is released.
		PClockService.scheduleNext(this);
		
		if (ticker != null) {
			ticker.stopTicking();
			ticker = null;
		}
		try {
			if (ads != null) ads.destroyAd();
		} catch(Exception e) {
		}
		WakeLockManager.releaseWakeLock(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The ticker is only paused here, not stopped; onResume resumes it.
		ads.pauseAd();	// Ad Pause
		if (ticker != null) ticker.setPaused(true);
	}
	/*
	 * float morningToggleTextScale
	 * 
	 * number of text length
	 */ 
	public float morningToggleTextScale(int len) {
		// Lengths below 10 keep 1.0. From 10 to 18, each extra character takes off 0.05, so 10
		// gives 0.95, 14 gives 0.75, and 18 or more gives 0.55.
		float scale = 1.0f;
		if (len >= 18) scale = 0.55f;
		else if (len >= 17) scale = 0.60f;
		else if (len >= 16) scale = 0.65f;
		else if (len >= 15) scale = 0.70f;
		else if (len >= 14) scale = 0.75f;
		else if (len >= 13) scale = 0.80f;
		else if (len >= 12) scale = 0.85f;
		else if (len >= 11) scale = 0.90f;
		else if (len >= 10) scale = 0.95f;
		return scale;
	}
	/*
	 * float buttonTextScale
	 * 
	 * number of text length
	 */ 
	public float buttonTextScale(int len) {
		// Same stepping as morningToggleTextScale, but starting at 5 characters: 5 gives 0.95, 9
		// gives 0.75, and 13 or more gives 0.55. Below 5 keeps 1.0.
		float scale = 1.0f;
		if (len >= 13) scale = 0.55f;
		else if (len >= 12) scale = 0.60f;
		else if (len >= 11) scale = 0.65f;
		else if (len >= 10) scale = 0.70f;
		else if (len >= 9) scale = 0.75f;
		else if (len >= 8) scale = 0.80f;
		else if (len >= 7) scale = 0.85f;
		else if (len >= 6) scale = 0.90f;
		else if (len >= 5) scale = 0.95f;
		return scale;
	}
	/*
	 * float chimeToggleTextScale
	 * 
	 * number of text length
	 */ 
	public float chimeToggleTextScale(int len) {
		// Lengths 3–4 give 0.90 and 5–6 give 0.80. From 7 characters (0.70) it drops 0.05 per
		// character, down to 0.30 at 15 or more. Below 3 keeps 1.0.
		float scale = 1.0f;
		if (len >= 15) scale = 0.30f;
		else if (len >= 14) scale = 0.35f;
		else if (len >= 13) scale = 0.40f;
		else if (len >= 12) scale = 0.45f;
		else if (len >= 11) scale = 0.50f;
		else if (len >= 10) scale = 0.55f;
		else if (len >= 9) scale = 0.60f;
		else if (len >= 8) scale = 0.65f;
		else if (len >= 7) scale = 0.70f;
		else if (len >= 5) scale = 0.80f;
		else if (len >= 3) scale = 0.90f;
		return scale;
	}
	/*
	 * buttonWidth(int len)
	 * 
     * set menu-button's width by separated line and screen size
	 */
	public int buttonWidth(int len) {
		// Picks the large or small width table according to ClockUtils.isLargeScreen. Every branch
		// passes len on unchanged, so the chosen table alone decides the width.
		int wVal = 100;
		
		if (ClockUtils.isLargeScreen(this)) { 
			if (len <= 3) wVal = largeButtonWidth(len);
			else if(len <= 4) wVal = largeButtonWidth(len);
			else if(len <= 5) wVal = largeButtonWidth(len);
			else if(len <= 6) wVal = largeButtonWidth(len);
			else wVal = largeButtonWidth(len);
		} else {
			if (len <= 3) wVal = smallButtonWidth(len);
			else if(len <= 4) wVal = smallButtonWidth(len);
			else if(len <= 5) wVal = smallButtonWidth(len);
			else if(len <= 6) wVal = smallButtonWidth(len);
			else wVal = smallButtonWidth(len);
		}
		return wVal;
	}
	/*
	 * smallButtonWidth(int len)
	 */
	public int smallButtonWidth(int len) {
		// Widths grow by 5 dp per step, from 105 dp at 3 or fewer characters to 125 dp at 7 or
		// more.
		int wVal = 100;
		// dpToPx multiplies by density, so these are pixel widths. At density 2.0, a 3-character
		// label gets 210 px.
		if (len <= 3) wVal = (int) dpToPx(this, 105.0f);
		else if(len <= 4) wVal = (int) dpToPx(this, 110.0f);
		else if(len <= 5) wVal = (int) dpToPx(this, 115.0f);
		else if(len <= 6) wVal = (int) dpToPx(this, 120.0f);
		else wVal = (int) dpToPx(this, 125.0f);
		return wVal;
	}
	/*
	 * largeButtonWidth(int len)
	 */
	public int largeButtonWidth(int len) {
		int wVal = 100;
		// The large-screen table grows by 10 dp per step, from 180 dp at 3 or fewer characters to
		// 220 dp at 7 or more. At density 2.0, 200 dp is 400 px.
		if (len <= 3) wVal = (int) dpToPx(this, 180.0f);
		else if(len <= 4) wVal = (int) dpToPx(this, 190.0f);
		else if(len <= 5) wVal = (int) dpToPx(this, 200.0f);
		else if(len <= 6) wVal = (int) dpToPx(this, 210.0f);
		else wVal = (int) dpToPx(this, 220.0f);
		return wVal;
	}

	// applyColors
	// change changeable custom color
	public void applyColors() {
		// Everything below runs inside one catch-all. Any exception ends the method, and the views
		// keep the colors and buttons set up to that point.
		try {
			// apply font
			String themeDefault = getString(R.string.str_main_theme_dialog_default_value);
			String settingTheme = prefs.getString("config_main_theme_type", themeDefault);
			int theme = Integer.parseInt(settingTheme);
			// Theme values of 4 and up put the asset number font on the hour, minute and second
			// views; lower values use the sans font. A non-numeric setting throws and skips the
			// rest.
			if (theme >= 4) {
				if (numberFont != null) {
					hourMinView.setTypeface(numberFont);
					secondView.setTypeface(numberFont);
				}
			} else {
				if (sansFont != null) {
					hourMinView.setTypeface(sansFont);
					secondView.setTypeface(sansFont);
				}
			}
			mainBackground.setBackgroundColor(prefs.getInt("color_main_back", 0xcc000000));
			// viewColor, viewColorVal and viewColorIndex are parallel arrays: entry i of each
			// belongs to the same view, so they must keep the same order and length.
			TextView[] viewColor = {
				dateView,
				hourMinView,
				secondView,
				ampmView,
				morningView,
				morningNameView,
				chimeView,
				scheduleView, 
				scheduleNameView
			};
			int[] viewColorVal = {
				0xcc8877ee,
				0xccbb77bb,
				0xccee7788,
				0xccffaa55,
				0xcc8877ee,
				0xcc8877ee,
				0xccbb77bb,
				0xccee7788,
				0xccff5533
			};
			String[] viewColorIndex = {
				"color_main_date",
				"color_main_hour_min",
				"color_main_sec",
				"color_main_ampm",
				"color_main_morning",
				"color_main_morning_name",
				"color_main_chime",
				"color_main_schedule",
				"color_main_schedule_name"
			};
			for (int i = 0; i < viewColor.length; i++) {
				viewColor[i].setTextColor(prefs.getInt(viewColorIndex[i], viewColorVal[i]));
			}
			// buttons, buttonEnabledKeys, textList, idList, menuColor and menuColorIndex are all
			// indexed by button kind in the same order. Each menu slot reads its kind from
			// key_order_item.
			Button[] buttons = {editButton, tableClockButton, stopwatchButton, timerButton, morningButton,
					chimeButton, scheduleButton, batteryButton, sayTimeButton, widgetButton, etcButton};
			Button[] addButtons = new Button[11];
			String[] buttonEnabledKeys = {
				"key_pclock_edit_menu_on",
				"key_pclock_table_clock_on",
				"key_pclock_stopwatch_on",
				"key_pclock_timer_on",
				"key_pclock_morning_on",
				"key_pclock_chime_on",
				"key_pclock_schedule_on",
				"key_pclock_battery_on",
				"key_pclock_say_time_on",
				"key_pclock_widget_on",
				"key_pclock_etc_on",
			};
			// The layout's own buttons are hidden and the menu container is emptied, so the menu
			// is rebuilt from scratch on every call, including from onResume and after a color
			// pick.
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setVisibility(View.GONE);
			}
			int[] textList = {
				R.string.str_edit_menu,
				R.string.str_table_clock_button,
				R.string.str_stopwatch_button,
				R.string.str_timer_button,
				R.string.str_config_morning_short,
				R.string.str_config_chime_interval_short,
				R.string.str_config_schedule_short,
				R.string.str_battery,
				R.string.str_say_time,
				R.string.str_config_widget_short,
				R.string.str_etc
			};
			int[] idList = {
				R.id.EditConfigButton,
				R.id.TableClockConfigButton,
				R.id.StopwatchConfigButton,
				R.id.TimerConfigButton,
				R.id.MorningConfigButton,
				R.id.ChimeConfigButton,
				R.id.ScheduleConfigButton,
				R.id.BatteryConfigButton,
				R.id.SayTimeConfigButton,
				R.id.WidgetConfigButton,
				R.id.EtcConfigButton
			};
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutMenu);
			linearLayout.removeAllViews();	// delete all
			int [] menuColor = {
				0xcc888888,
				0xcc0099ff,
				0xcc0066ff,
				0xcc1133ff,
				0xcc3333dd,
				0xcc5533bb,
				0xcc773399,
				0xcc993377,
				0xccbb3355,
				0xccdd3333,
				0xccff3311
			};
			String[] menuColorIndex = {
				"color_main_button_edit",
				"color_main_button_table_clock",
				"color_main_button_stopwatch",
				"color_main_button_timer",
				"color_main_button_morning",
				"color_main_button_chime",
				"color_main_button_schedule",
				"color_main_button_battery",
				"color_main_button_saytime",
				"color_main_button_widget",
				"color_main_button_etc"
			};
			for (int i = 0; i < buttons.length; i++) {
				// get item order and index
				int order = prefs.getInt("key_order_item" + i, i);
				boolean enabled = prefs.getBoolean(buttonEnabledKeys[order], true);
				// A fresh Button is built for each slot and given its kind's id, so onClick and
				// onLongClick recognize it by id.
				addButtons[i] = new Button(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.setMargins(2, 0, 2, 0);
				addButtons[i].setLayoutParams(params);
				
				addButtons[i].setText(getString(textList[order]));
				addButtons[i].setId(idList[order]);
				addButtons[i].setPadding(20,  0,  20,  0);
				addButtons[i].setTextColor(0xffffffff);
				addButtons[i].setBackgroundColor(prefs.getInt(menuColorIndex[order], menuColor[order]));				
				// Disabled kinds are still built but never added to the menu.
				if (enabled) {
					// Button text uses the morning toggle's pixel size.
					float f = morningToggle.getTextSize();	// same size
					addButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
					addButtons[i].setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
					addButtons[i].setOnClickListener(this);
					addButtons[i].setOnLongClickListener(this);
					linearLayout.addView(addButtons[i]);
					// Width is fixed only for short labels: up to 9 characters on the longest
					// line, or up to 3 under a Japanese locale. Longer labels keep WRAP_CONTENT.
					int mlen = maxLineLength(addButtons[i].getText().toString());
					float fval = buttonTextScale(mlen);
					addButtons[i].setTextScaleX(fval);
					if (ClockUtils.isJapaneseLocale(this)) {
						if (mlen <= 3) addButtons[i].setWidth(buttonWidth(mlen));
					} else {
						if (mlen <= 9) addButtons[i].setWidth(buttonWidth(mlen));
					}
					addButtons[i].setVisibility(View.VISIBLE);
				} else	// hide
					addButtons[i].setVisibility(View.GONE);
			}
			// toggleState, toggles, toggleColor and toggleColorIndex are parallel. A toggle that
			// is on gets its saved color, and one that is off gets defaultTextColor.
			boolean[] toggleState = {
				PClockService.morningFeatureOn,
				PClockService.chimeOn,
				PClockService.intervalEnabled,
				PClockService.scheduleLoaded,
			};
			ToggleButton[] toggles = {
				morningToggle,
				chimeToggle,
				middleToggle,
				scheduleToggle
			};
			int[] toggleColor = {
				0xcc8877ee,	// morning
				0xccbb77bb,	// chime
				0xccbb77bb,	// middle
				0xccee7788	// schedule
			};
			String[] toggleColorIndex = {
				"color_main_toggle_morning",	// morning
				"color_main_toggle_chime",	// chime
				"color_main_toggle_middle",	// middle
				"color_main_toggle_schedule"	// schedule
			};
			for (int i = 0; i < toggleState.length; i++) {
				if (toggleState[i])
					toggles[i].setTextColor(prefs.getInt(toggleColorIndex[i], toggleColor[i]));
				else
					toggles[i].setTextColor(defaultTextColor);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Returns the length of the longest newline-separated line. For "ab\ncdef", the newline at
	 * index 2 gives 2 and moves last to 3; the tail then gives 7 − 3 = 4, which is the result. An
	 * empty string gives 0.
	 */
	public int maxLineLength(String text) {
		int max = 0;
		int last = 0;
		int len = text.length();

		for (int i = 0; i < len; i++) {
			if (text.charAt(i) == '\n') {
				if (max < i - last) max = i - last;
				last = i+1;
			}
		}
		if (max <= len - last) max = len - last;
		return max;
	}

	@Override
	public void onResume() {
		super.onResume();
		ads.resumeAd();	// resume ad
		// increase run count when resuming
		ClockUtils.addRunCount(this, 1);
		// A battery player left in PClockService is reset, released and cleared, with errors
		// ignored.
		if (PClockService.batteryPlayer != null) {
			try {
				PClockService.batteryPlayer.reset();
				PClockService.batteryPlayer.release();
				PClockService.batteryPlayer = null;
			} catch (Exception e) {
			}
		}
		// Every ratingInterval-th run offers the rating dialog unless rating_done is set. Offline,
		// the count steps back by 10, so 30 becomes 20 and the check comes round again ten resumes
		// later.
		if (ClockUtils.getRunCount(this) % ratingInterval == 0) {
			if (PClockService.isNetworkConnected(this)) {
				if (!prefs.getBoolean("rating_done", false)) {
					showRateDialog(this);
				}
			} else {
				// if no network, step the count back
				ClockUtils.addRunCount(this, -10);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ClockUtils.showRecommendIfNeeded(this, 1);
		}
		if (ticker != null) ticker.setPaused(false);
		// set Toggle button state
		// load preferences
		PClockService.loadPreferences(this);
		// loadPreferences runs before the toggle states and next times are read from PClockService
		// below.
		refreshDate(this);
		morningToggle.setChecked(PClockService.morningFeatureOn);
		chimeToggle.setChecked(PClockService.chimeOn);
		middleToggle.setChecked(PClockService.intervalEnabled);
		scheduleToggle.setChecked(PClockService.scheduleLoaded);
		
		// Toggle backgrounds are set to alpha 70 out of 255, so they are mostly transparent.
		morningToggle.getBackground().setAlpha(70);
		chimeToggle.getBackground().setAlpha(70);
		middleToggle.getBackground().setAlpha(70);
		scheduleToggle.getBackground().setAlpha(70);
		
		// During a snooze the toggle label is set directly to the snooze text and the snooze
		// variant fills the lines. Otherwise the normal on and off labels are restored.
		if (PClockService.morningPending > 0) {	// snooze on
			morningToggle.setText(getString(R.string.str_config_snooze_on));
			refreshSnoozeMorning(appContext);
		} else {
			morningToggle.setTextOn(getString(R.string.str_config_morning_on));
			morningToggle.setTextOff(getString(R.string.str_config_morning_off));
			refreshMorning(appContext);
		}
		
		refreshChime(appContext);

		if (PClockService.chimePending > 0) {	// snooze on
			scheduleToggle.setText(getString(R.string.str_config_snooze_on));
			refreshSnoozeSchedule(appContext);
		} else {
			scheduleToggle.setTextOn(getString(R.string.str_config_schedule_on));
			scheduleToggle.setTextOff(getString(R.string.str_config_schedule_off));
			refreshSchedule(this);
		}
		// new settings possible
		applyColors();
	
		// reopen the morning alarm screen if it is active
		if (PClockService.morningAlarmActive) {
			Intent intent = new Intent(this, PClockActivityMorning.class);
			// REORDER_TO_FRONT brings an existing instance of that screen forward, and
			// EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		}
		
		// if schedule and alertMode, reinvoke alert
		if (PClockService.alertMode) {
			Intent intent = new Intent(this, PClockActivitySchedule.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		}

		// After a language change the activity is relaunched and this process is killed, so
		// everything starts again under the new language.
		if (PClockService.languageChanged) {
			// restart application
			PClockService.languageChanged = false;
			startActivity(new Intent(this, PClockLite.class));
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// reschedule for service 
		PClockService.scheduleNext(this);
	}

	@Override
	public void onBackPressed() {
		// Back opens the quit screen instead of finishing this activity.
		Intent intent = new Intent(this, PClockQuitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are routed by view id, so the rebuilt menu buttons and the layout views share
		// these cases. Each activity launch is wrapped so that a failed start is ignored.
		Intent intent;
		SharedPreferences.Editor prefEdit = prefs.edit();

		switch (v.getId()) {
		case R.id.EditConfigButton:
			try {
				intent = new Intent(this, PClockDragListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.TableClockConfigButton:
			try {
				intent = new Intent(this, PClockActivityTableClockActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.StopwatchConfigButton:
			try {
				// The timer type is committed before launch. The stopwatch screen serves both
				// modes: 0 for stopwatch, 1 for timer.
				prefEdit.putString("key_timer_type", "0");	// stopwatch
				prefEdit.commit();
				Integer.parseInt(prefs.getString("key_timer_type", "0"));
				intent = new Intent(this, PClockActivityStopwatch.class);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.TimerConfigButton:
			try {
				prefEdit.putString("key_timer_type", "1");	// timer
				prefEdit.commit();
				Integer.parseInt(prefs.getString("key_timer_type", "0"));
				intent = new Intent(this, PClockActivityStopwatch.class);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.MorningConfigButton:
		// Tapping a next-time view opens the same screen as its menu button.
		case R.id.textViewMorning:
			try {
				intent = new Intent(this, PClockConfigMorning.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.ChimeConfigButton:
		case R.id.textViewChime:
			try {
				intent = new Intent(this, PClockConfigChimeMiddle.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.ScheduleConfigButton:
		case R.id.textViewSchedule:
			try {
				intent = new Intent(this, PClockScheduleListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.BatteryConfigButton:
			try {
				intent = new Intent(this, PClockConfigBattery.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.SayTimeConfigButton:
			try {
				intent = new Intent(this, PClockConfigSayTime.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.WidgetConfigButton:
			try {
				intent = new Intent(this, PClockConfigWidget.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.EtcConfigButton:
			try {
				intent = new Intent(this, PClockConfigETC.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case R.id.toggleMorning:
			// While a morning snooze is pending, any tap cancels it whatever the checked state.
			// Pending and customAlarmTime are cleared and the toggle is stored off. Then either
			// the active alarm screen is raised or notification 1 is cancelled.
			if (PClockService.morningPending > 0) {	// if pending, cancel pending + selected
				PClockService.morningPending = 0;
				PClockService.customAlarmTime = null;	// must init
				morningToggle.setTextColor(defaultTextColor);
				prefEdit.putBoolean("toggle_morning_on", false);
				prefEdit.commit();
				refreshMorning(appContext);
				if (!PClockService.morningAlarmActive) {
					PClockService.cancelNotification(1);
				} else {
					intent = new Intent(this, PClockActivityMorning.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				}
			} else {	// normal case
				// Outside a snooze, isChecked already holds the new state after the click. The
				// choice is stored under toggle_morning_on, and a toast shows the remaining time
				// when there is any.
				if (morningToggle.isChecked()) {
					// when turned on
					morningToggle.setTextColor(prefs.getInt("color_main_toggle_morning", 0xcc8877ee));
					prefEdit.putBoolean("toggle_morning_on", true);
					prefEdit.commit();
					refreshMorning(appContext);
					String msg = ClockUtils.formatQueuedRemaining(appContext);
					if (msg != null && msg.length() > 0) {
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {	// when turned off
					morningToggle.setTextColor(defaultTextColor);
					prefEdit.putBoolean("toggle_morning_on", false);
					prefEdit.commit();
					refreshMorning(appContext);
					
					if (PClockService.morningAlarmActive) {
						intent = new Intent(this, PClockActivityMorning.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
					}
				}
			}
			// Every morning toggle path ends by rescheduling, so the service picks up the change.
			PClockService.scheduleNext(this);
			break;
		case R.id.toggleChime:
			if (chimeToggle.isChecked()) {	// in this case, it's already changed
				chimeToggle.setTextColor(prefs.getInt("color_main_toggle_chime", 0xccbb77bb));
				prefEdit.putBoolean("toggle_chime_on", true);
				prefEdit.commit();
				// update chime
				refreshChime(appContext);
			} else {
				chimeToggle.setTextColor(defaultTextColor);
				prefEdit.putBoolean("toggle_chime_on", false);
				prefEdit.commit();
				refreshChime(appContext);
				// Turning the chime off also stops any chime that is playing and restores the
				// volume through applyVolume.
				if (PClockService.chimePlayer != null) {
					try {
						PClockService.chimePlayer.reset();
						PClockService.chimePlayer.release();
						PClockService.chimePlayer = null;
					} catch (Exception e) {
					}
					PClockService.applyVolume("config_middle_volume_type", this, false, PClockService.chimeVolume, false);
				}
			}
			PClockService.scheduleNext(this);
			break;
		case R.id.toggleMiddle:
			// The middle toggle works like the chime toggle: it is stored under toggle_middle_on,
			// and turning it off stops a playing chime.
			if (middleToggle.isChecked()) {
				middleToggle.setTextColor(prefs.getInt("color_main_toggle_middle", 0xccbb77bb));
				prefEdit.putBoolean("toggle_middle_on", true);
				prefEdit.commit();
				// update chime
				refreshChime(appContext);
			} else {
				middleToggle.setTextColor(defaultTextColor);
				prefEdit.putBoolean("toggle_middle_on", false);
				prefEdit.commit();
				refreshChime(appContext);	// update after turned off
				if (PClockService.chimePlayer != null) {
					try {
						PClockService.chimePlayer.reset();
						PClockService.chimePlayer.release();
						PClockService.chimePlayer = null;
					} catch (Exception e) {
					}
					PClockService.applyVolume("config_middle_volume_type", this, false, PClockService.chimeVolume, false);
				}
			}
			PClockService.scheduleNext(this);
			break;
		case R.id.toggleSchedule:
			// Any tap cancels a pending schedule snooze, clearing chimePending and chimeDeadline.
			// Then the alert screen is raised if alert mode is on; otherwise notification 3 is
			// cancelled.
			if (PClockService.chimePending > 0) {	// if pending, cancel pending + selected
				PClockService.chimePending = 0;
				PClockService.chimeDeadline = null;	// must init
				scheduleToggle.setTextColor(defaultTextColor);
				prefEdit.putBoolean("toggle_schedule_on", false);
				prefEdit.commit();
				refreshSchedule(appContext);
				if (PClockService.alertMode) {
					intent = new Intent(this, PClockActivitySchedule.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} else {
					PClockService.cancelNotification(3);	// schedule
				}
			} else {	// normal case
				if (scheduleToggle.isChecked()) {
					// when turned on
					scheduleToggle.setTextColor(prefs.getInt("color_main_toggle_schedule", 0xccee7788));
					prefEdit.putBoolean("toggle_schedule_on", true);	// true
					prefEdit.commit();
					refreshSchedule(appContext);
					String msg = ClockUtils.formatNextAlarmRemaining(appContext);
					if (msg != null && msg.length() > 0) {
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					// when turned off
					scheduleToggle.setTextColor(defaultTextColor);
					prefEdit.putBoolean("toggle_schedule_on", false);
					prefEdit.commit();
					refreshSchedule(appContext);
					// Turning the schedule off raises the alert screen in alert mode and otherwise
					// cancels notification 3.
					if (PClockService.alertMode) {
						intent = new Intent(this, PClockActivitySchedule.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					} else {
						PClockService.cancelNotification(3);	// schedule
					}
				}
			}
			PClockService.scheduleNext(this);
			break;
		case R.id.textViewTodayInfo:
			try {
				Calendar now = Calendar.getInstance();
				// The calendar gets today packed as year*10000 + zero-based month*100 + day, the
				// same packing refreshSchedule uses.
				int dow = now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 +
					now.get(Calendar.DATE);
				intent = new Intent(this, PClockCalendarActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("CALENDAR_LUNAR", false);
				intent.putExtra("CALENDAR_DOW", dow);
				intent.putExtra("CALENDAR_SELECT", false);
				startActivity(intent);
			} catch(Exception e) {
			}
			break;
		case R.id.textViewScheduleName:
			// Tapping the schedule name flips schedule_remain (default false), then redraws with
			// the variant that matches the snooze state.
			if (!PClockLite.prefs.getBoolean("schedule_remain", false)) {
				prefEdit.putBoolean("schedule_remain", true);
			} else {
				prefEdit.putBoolean("schedule_remain", false);
			}
			prefEdit.commit();
			if (PClockService.chimePending > 0) {	// snooze state
				refreshSnoozeSchedule(appContext);
			} else {
				refreshSchedule(appContext);
			}
			break;
		case R.id.textViewMorningName:
			// Tapping the morning memo flips morning_remain, whose default here is true, unlike
			// schedule_remain.
			if (!PClockLite.prefs.getBoolean("morning_remain", true)) {
				prefEdit.putBoolean("morning_remain", true);
			} else {
				prefEdit.putBoolean("morning_remain", false);
			}
			prefEdit.commit();
			if (PClockService.morningPending > 0) {	// snooze state
				refreshSnoozeMorning(appContext);
			} else {
				refreshMorning(appContext);
			}
			break;
		}
	}
	// rate app dialog
	@SuppressLint("NewApi")
	public void showRateDialog(Context context) {
			// Cancelling, by back or through the Later button's cancel, steps the run count back
			// by 10, so the prompt returns after ten more resumes. Rate opens the store link
			// without setting rating_done. Done sets it, and that stops future prompts.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT) ;
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ClockUtils.addRunCount(PClockLite.this, (-1) * 10);	// set again
				}
			}) ;
			builder.setTitle(getString(R.string.str_rate_title));
			builder.setMessage(getString(R.string.str_rate_msg));
			builder.setNegativeButton(getString(R.string.str_rate_stars),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PClockLite.openStoreLink(context, R.string.str_config_etc_market_url,
							R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
					}
				});
			builder.setPositiveButton(getString(R.string.str_rate_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			builder.setNeutralButton(getString(R.string.str_rate_done),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel here also fires the cancel listener, so the count steps back
						// before rating_done is saved.
						dialog.cancel();
						SharedPreferences.Editor prefEdit = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext()).edit();
						prefEdit.putBoolean("rating_done", true);	// set 
						prefEdit.commit();
						}
				});
			builder.show();
	}
	// update
	int deviceVersion = 0;
	/**
	 * latestVersion and deviceVersion are written by the UpdateChecker thread and read by
	 * showUpdateDialog on the UI thread after its message arrives.
	 */
	int latestVersion = 0;
	
	// get the latest version from the store page
	int fetchLatestVersion() {
		// Downloads the page at the second store URL on the calling thread, so this must run off
		// the UI thread, as UpdateChecker does. Any network failure leaves the buffer empty.
		StringBuilder sb = new StringBuilder();
		try {
			URL url = new URL(getString(R.string.str_config_etc_google_url));
			URLConnection urlConn = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line = "";
			while ((line = in.readLine()) != null) {
				sb.append(line + "\n");
			}
			in.close();
		} catch(Exception e) {
			// if fail, then ignore
		}
		int result = 0;
		try {
			String str = sb.toString();
			// The number is taken from the text after the first "Current Version" marker, between
			// the next "0.9." and the following "<"; "0.9.57<" yields 57. A missing marker or a
			// non-number gives 0.
			String[] arr = str.split("Current Version");
			int ind1 = arr[1].indexOf("0.9.") + 4;
			int ind2 = arr[1].indexOf("<", ind1);
			String versionName = arr[1].substring(ind1, ind2);
			String versionNum = versionName.trim();
			result = Integer.parseInt(versionNum);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Background thread that compares the store's number with the installed versionCode and posts
	 * one message. what is 1 when the store number is above both the installed code and the
	 * UPDATE_DONE value, and 0 otherwise or on any error.
	 */
	class UpdateChecker extends Thread {
		Handler handler;

		UpdateChecker(Handler handler) {
			this.handler = handler;
		}
		@Override
		public void run() {
			Message message = new Message();
			message.what = 0;
			try {
				latestVersion = fetchLatestVersion();
				PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				deviceVersion = pkgInfo.versionCode;
				if (latestVersion > deviceVersion) {
					int updatedVersion = prefs.getInt("UPDATE_DONE", 0);
					if (latestVersion > updatedVersion) {
						// need to update and have not updated
						message.what = 1;	// update dialog 
					}
				}
			} catch(Exception e) {
			}
			handler.sendMessage(message);		
		}
	}
	
	// start checking server's update
	public void startUpdateCheck() {
		// this handler is in UI-thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// if forced to appear dialog
				if (PClockService.forceUpdateDialog) {
					showUpdateDialog();
				} else if (msg.what == 1) {
					try {
						showUpdateDialog();
					} catch (Exception e) {
					}
				}
			}
		};

		// The handler is created on the UI thread, so the message is handled there and the dialog
		// can be shown. The thread is started only after that.
		updChecker = new UpdateChecker(handler);
		updChecker.start();
	}

	// show update dialog from updChecker
	@SuppressLint("NewApi")
	public void showUpdateDialog() {
		// The message shows both numbers prefixed with 0.9., matching how fetchLatestVersion
		// parses them. Update opens the store and Later just closes. No stores latestVersion in
		// UPDATE_DONE, so that version is not offered again, while a higher one still is.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT) ;
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		}) ;
		builder.setTitle(getString(R.string.str_update_title));
		String msg = getString(R.string.str_update_msg)
			+ "\n" + getString(R.string.str_update_device_version) + ": 0.9." + deviceVersion
			+ "\n" + getString(R.string.str_update_latest_version) + ": 0.9." + latestVersion;
		builder.setMessage(msg);
		builder.setNegativeButton(getString(R.string.str_update_now),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PClockLite.openStoreLink(PClockLite.this, R.string.str_config_etc_market_url,
						R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
				}
			});
		builder.setPositiveButton(getString(R.string.str_update_later),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		builder.setNeutralButton(getString(R.string.str_update_no),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					SharedPreferences.Editor prefEdit = prefs.edit();
					prefEdit.putInt("UPDATE_DONE", latestVersion);
					prefEdit.commit();
				}
		});
		builder.show();
	}
	
	// change long-clicked color
	ImageView leftArrow;
	ImageView rightArrow;
	PClockHorizontalScrollView scrollView;
	/**
	 * Holds the open color dialog so its click handler can read the chosen color.
	 */
	ColorPickerDialog colorPicker = null;
	/**
	 * Gray used for toggles that are off, in applyColors and onClick.
	 */
	int defaultTextColor = 0xcc888888;
	
	@Override
	public boolean onLongClick(View v) {
		// Maps the pressed view's id to the view to recolor, a type (0 background, 1 menu button,
		// 2 text view, 3 toggle), the preference keys and the default color, then opens the
		// picker. Unknown ids return false, so normal long-click handling continues.
		View targetView;
		int type;
		String colorIndex;
		String userColorIndex;
		int colorVal;
		switch  (v.getId()) {
		// Menu cases target the button fields from the layout. The picker then calls applyColors,
		// which rebuilds the visible menu from the saved color.
		case R.id.EditConfigButton:
			targetView = editButton;
			type = 1;
			colorIndex = "color_main_button_edit";
			userColorIndex = "color_user_main_button_edit";
			colorVal = 0xcc888888;
			break;
		case R.id.TableClockConfigButton:
			targetView = tableClockButton;
			type = 1;
			colorIndex = "color_main_button_table_clock";
			userColorIndex = "color_user_main_button_table_clock";
			colorVal = 0xcc0099ff;
			break;
		case R.id.StopwatchConfigButton:
			targetView = stopwatchButton;
			type = 1;
			colorIndex = "color_main_button_stopwatch";
			userColorIndex = "color_user_main_button_stopwatch";
			colorVal = 0xcc0066ff;
			break;
		case R.id.MorningConfigButton:
			targetView = morningButton;
			type = 1;
			colorIndex = "color_main_button_morning";
			userColorIndex = "color_user_main_button_morning";
			colorVal = 0xcc3333dd;
			break;
		case R.id.TimerConfigButton:
			targetView = timerButton;
			type = 1;
			colorIndex = "color_main_button_timer";
			userColorIndex = "color_user_main_button_timer";
			colorVal = 0xcc1133ff;
			break;
		case R.id.ChimeConfigButton:
			targetView = chimeButton;
			type = 1;
			colorIndex = "color_main_button_chime";
			userColorIndex = "color_user_main_button_chime";
			colorVal = 0xcc5533bb;
			break;
		case R.id.ScheduleConfigButton:
			targetView = scheduleButton;
			type = 1;
			colorIndex = "color_main_button_schedule";
			userColorIndex = "color_user_main_button_schedule";
			colorVal = 0xcc773399;
			break;
		case R.id.BatteryConfigButton:
			targetView = batteryButton;
			type = 1;
			colorIndex = "color_main_button_battery";
			userColorIndex = "color_user_main_button_battery";
			colorVal = 0xcc993377;
			break;
		case R.id.SayTimeConfigButton:
			targetView = sayTimeButton;
			type = 1;
			colorIndex = "color_main_button_saytime";
			userColorIndex = "color_user_main_button_saytime";
			colorVal = 0xccbb3355;
			break;
		case R.id.WidgetConfigButton:
			targetView = widgetButton;
			type = 1;
			colorIndex = "color_main_button_widget";
			userColorIndex = "color_user_main_button_widget";
			colorVal = 0xccdd3333;
			break;
		case R.id.EtcConfigButton:
			targetView = etcButton;
			type = 1;
			colorIndex = "color_main_button_etc";
			userColorIndex = "color_user_main_button_etc";
			colorVal = 0xccff3311;
			break;
		case R.id.textViewMorning:
			targetView = morningView;
			type = 2;
			colorIndex = "color_main_morning";
			userColorIndex = "color_user_main_morning";
			colorVal = 0xcc8877ee;
			break;
		case R.id.textViewHourMin:
			targetView = hourMinView;
			type = 2;
			colorIndex = "color_main_hour_min";
			userColorIndex = "color_user_main_hour_min";
			colorVal = 0xccbb77bb;
			break;
		case R.id.textViewMorningName:
			targetView = morningNameView;
			type = 2;
			colorIndex = "color_main_morning_name";
			userColorIndex = "color_user_main_morning_name";
			colorVal = 0xcc8877ee;
			break;
		case R.id.textViewSec:
			targetView = secondView;
			type = 2;
			colorIndex = "color_main_sec";
			userColorIndex = "color_user_main_sec";
			colorVal = 0xccee7788;
			break;
		case R.id.textViewAmPm:
			targetView = ampmView;
			type = 2;
			colorIndex = "color_main_ampm";
			userColorIndex = "color_user_main_ampm";
			colorVal = 0xccff8833;
			break;
		case R.id.textViewChime:
			targetView = chimeView;
			type = 2;
			colorIndex = "color_main_chime";
			userColorIndex = "color_user_main_chime";
			colorVal = 0xccbb77bb;
			break;
		case R.id.textViewSchedule:
			targetView = scheduleView;
			type = 2;
			colorIndex = "color_main_schedule";
			userColorIndex = "color_user_main_schedule";
			colorVal = 0xccee7788;
			break;
		case R.id.textViewTodayInfo:
			targetView = dateView;
			type = 2;
			colorIndex = "color_main_date";
			userColorIndex = "color_user_main_date";
			colorVal = 0xcc8877ee;
			break;
		case R.id.textViewScheduleName:
			targetView = scheduleNameView;
			type = 2;
			colorIndex = "color_main_schedule_name";
			userColorIndex = "color_user_main_schedule_name";
			colorVal = 0xccff5533;
			break;
		case R.id.toggleChime:
			targetView = chimeToggle;
			type = 3;
			colorIndex = "color_main_toggle_chime";
			userColorIndex = "color_user_main_toggle_chime";
			colorVal = 0xccbb77bb;
			break;
		case R.id.toggleMorning:
			targetView = morningToggle;
			type = 3;
			colorIndex = "color_main_toggle_morning";
			userColorIndex = "color_user_main_toggle_morning";
			colorVal = 0xcc8877ee;
			break;
		// All four background views edit the same color_main_back key.
		case R.id.textViewBackUp:
			targetView = backUpView;
			type = 0;
			colorIndex = "color_main_back";
			userColorIndex = "color_user_main_back";
			colorVal = 0xcc000000;
			break;
		case R.id.textViewBackDown:
			targetView = backDownView;
			type = 0;
			colorIndex = "color_main_back";
			userColorIndex = "color_user_main_back";
			colorVal = 0xcc000000;
			break;
		case R.id.textViewBackUp2:
			targetView = backUp2View;
			type = 0;
			colorIndex = "color_main_back";
			userColorIndex = "color_user_main_back";
			colorVal = 0xcc000000;
			break;
		case R.id.textViewBackDown2:
			targetView = backDown2View;
			type = 0;
			colorIndex = "color_main_back";
			userColorIndex = "color_user_main_back";
			colorVal = 0xcc000000;
			break;
		case R.id.toggleMiddle:
			targetView = middleToggle;
			type = 3;
			colorIndex = "color_main_toggle_middle";
			userColorIndex = "color_user_main_toggle_middle";
			colorVal = 0xccbb77bb;
			break;
		case R.id.toggleSchedule:
			targetView = scheduleToggle;
			type = 3;
			colorIndex = "color_main_toggle_schedule";
			userColorIndex = "color_user_main_toggle_schedule";
			colorVal = 0xccee7788;
			break;
		default:
			return false;	// default processing
		}
		showColorPicker(null, targetView, type, colorIndex, userColorIndex, colorVal);
		return true;	// consumed: no click follows on release
	}
	/**
	 * Opens a ColorPickerDialog starting from the saved color, or from colorVal if none is saved.
	 * OK or the new color panel saves the color under both keys, applies it by type, and asks
	 * PClockService to update widgets. Any other click just closes the dialog.
	 */
	protected void showColorPicker(Bundle savedInstanceState, View v, 
			int type, String colorIndex, String userColorIndex, int colorVal) {
		int c = PClockLite.prefs.getInt(colorIndex, colorVal);
		colorPicker = new ColorPickerDialog(this, c) {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.buttonOK ||
					view.getId() == R.id.new_color_panel) {
					int c = colorPicker.getColor();
					// save the color
					SharedPreferences.Editor prefEdit = PClockLite.prefs.edit();
					prefEdit.putInt(colorIndex, c);
					prefEdit.putInt(userColorIndex, c);	// put default and user override value
					prefEdit.commit();
					// save and refresh the content
					switch(type) {
					case 0:
						mainBackground.setBackgroundColor(c);
						break;
					case 1:	// button's text
						v.setBackgroundColor(c);
						applyColors();
						break;
					case 2:	// _name, _view
						TextView tv = (TextView) v;
						tv.setTextColor(c);
						break;
					case 3:
						// A toggle that is off keeps defaultTextColor; the saved color shows once
						// it is turned on.
						ToggleButton tg = (ToggleButton) v;
						if (tg.isChecked())
							tg.setTextColor(c);
						break;
					}
					PClockService.sendWidgetUpdate(PClockLite.this);	// update widget
				}
				dismiss();	// close color dialog
			}
		};
		// onLongClick passes null, so the restore applies only to a caller that has saved state.
		if (savedInstanceState != null) {
			colorPicker.onRestoreInstanceState(savedInstanceState);
		}
		// The alpha slider is shown so saved colors can carry transparency, as the 0xcc defaults
		// do.
		colorPicker.setAlphaSliderVisible(true);
		colorPicker.show();
	}
}
