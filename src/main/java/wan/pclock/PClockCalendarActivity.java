/*
 * Month calendar screen. The intent's CALENDAR_DOW picks the marked day, and the first day of that
 * month is kept in month. showMonth builds one grid cell per day, each flagged with
 * PClockService.isHoliday, and hands them to a DayAdapter together with the marked day and the
 * lunar flag. The previous and next buttons move month by one and redraw. A tap on a day either
 * returns it packed as CALENDAR_DOW, when CALENDAR_SELECT is set, or only moves the mark and
 * redraws.
 */
package wan.pclock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar. Extras: CALENDAR_DOW = year*10000 + month0*100 + day (the day shown and marked),
 * CALENDAR_LUNAR = show lunar dates (Korean locale), CALENDAR_SELECT = a tapped day is returned
 * as CALENDAR_DOW with RESULT_OK; otherwise a tap only moves the mark.
 */
public class PClockCalendarActivity extends Activity {
	Calendar month;	// first day of the month shown
	/**
	 * The marked day. Taps change it, and it is the date returned in select mode.
	 */
	Calendar selected;
	boolean lunar;
	boolean select;
	GridView grid;
	TextView monthView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.MyWhiteTheme);	// DayAdapter draws weekday holidays in black
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The language is applied before setContentView, so the layout and the weekday names use
		// it.
		PClockLanguage.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		setContentView(R.layout.pclock_calendar);

		Intent intent = getIntent();
		lunar = intent.getBooleanExtra("CALENDAR_LUNAR", false);
		select = intent.getBooleanExtra("CALENDAR_SELECT", false);
		int dow = intent.getIntExtra("CALENDAR_DOW", -1);
		selected = Calendar.getInstance();
		// Unpacks year*10000 + month0*100 + day. A missing extra (-1) or 0 keeps today's date. The
		// month field is 0-based, as Calendar.set expects.
		if (dow > 0) selected.set(dow / 10000, (dow % 10000) / 100, dow % 100);
		// A copy, so the month buttons can move month without changing selected.
		month = (Calendar) selected.clone();
		month.set(Calendar.DATE, 1);

		LinearLayout week = (LinearLayout) findViewById(R.id.layoutWeekdays);
		// getShortWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7), so the header always
		// starts on Sunday, matching the blank cells in showMonth.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			TextView tv = new TextView(this);
			tv.setText(names[i]);
			tv.setGravity(Gravity.CENTER);
			week.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		monthView = (TextView) findViewById(R.id.textViewMonth);
		grid = (GridView) findViewById(R.id.gridViewCalendar);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CalendarDay day = (CalendarDay) parent.getItemAtPosition(position);
				// The blank leading cells hold null and are ignored.
				if (day == null) return;
				selected.setTime(day.getDate());
				if (select) {
					Intent result = new Intent();
					// Packs the day the same way CALENDAR_DOW arrives, with the month still
					// 0-based.
					result.putExtra("CALENDAR_DOW", selected.get(Calendar.YEAR) * 10000
							+ selected.get(Calendar.MONTH) * 100 + selected.get(Calendar.DATE));
					setResult(RESULT_OK, result);
					finish();
				} else {
					showMonth();
				}
			}
		});
		findViewById(R.id.buttonPrevMonth).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				showMonth();
			}
		});
		findViewById(R.id.buttonNextMonth).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				showMonth();
			}
		});
		showMonth();
	}

	// fill the grid with the month: blank cells up to the first weekday, then one cell a day
	void showMonth() {
		// The locale's own order for a year and full month name.
		String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMM");
		monthView.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(month.getTime()));
		ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();
		// One blank cell for each weekday before the first. For example, a month starting on
		// Wednesday (4) gets 3 blanks, for Sunday to Tuesday.
		for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) days.add(null);
		Calendar cal = (Calendar) month.clone();
		// Walks day by day until adding a day rolls into the next month, so months of 28 to 31
		// days all get the right number of cells.
		while (cal.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
			CalendarDay day = new CalendarDay(this);
			day.setDate(cal.getTime());
			day.setHoliday(PClockService.isHoliday(cal));
			days.add(day);
			cal.add(Calendar.DATE, 1);
		}
		// A new adapter is built on every redraw, so the mark and the month always match the
		// current fields.
		grid.setAdapter(new DayAdapter(this, days, selected.getTime(), lunar));
	}
}
