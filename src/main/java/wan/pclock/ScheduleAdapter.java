/*
 * Binds each AlarmSettings in items to a list row, showing time, AM/PM, auto-stop length, day or
 * date text, memo, remaining time and sound. The index-based setters and getters read and write
 * items directly. The row's toggle instead updates the shared AlarmStore lists and items together,
 * saves the state to default SharedPreferences under keys suffixed with the row position, and then
 * asks PClockService to schedule the next alarm. Clicking a row passes its position to the hosting
 * list activity for editing.
 */
package wan.pclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

/**
 * Row adapter for the schedule list: one AlarmSettings per row, in the store's order.
 */
public class ScheduleAdapter extends BaseAdapter {
	Context context;
	/**
	 * The row data; getCount and getView read it by position, and the setters below change it in
	 * place.
	 */
	ArrayList<AlarmSettings> items;
	LayoutInflater inflater;
	int itemLayout;
	/**
	 * Per-field lists indexed by position; the toggle writes to these alongside items, and the
	 * active or inactive row colors are chosen from this store.
	 */
	AlarmStore data;
	/**
	 * Reassigned on every getView call, so it only ever holds the most recently bound row's
	 * toggle; the click listener reads the clicked view instead.
	 */
	private ToggleButton toggle;
	int menuTheme;



	// Constructor
	public ScheduleAdapter(Context context, int itemLayout, ArrayList<AlarmSettings> items, AlarmStore store) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items; 
		this.itemLayout = itemLayout; 
		this.data = store;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The theme is saved as a string preference and parsed to an int, so a non-numeric value
		// throws NumberFormatException here.
		menuTheme = Integer.parseInt( prefs.getString("config_menu_theme_type", context.getString(R.string.str_menu_theme_dialog_default_value)) );

	}

	/**
	 * These setters change only the in-memory item; they do not touch the AlarmStore or
	 * preferences, and they do not refresh the list.
	 */
	public void setSound(int index,String sound ){
		this.items.get(index).sound = sound;
	}

	public void setSoundOn(int index, Boolean on){
		this.items.get(index).soundOn = on;
	}

	public void setTts(int index, Boolean on){
		this.items.get(index).tts = on;
	}
	
	public void setTime(int index, int time){
		this.items.get(index).time = time;
	}
	
	public void setType(int index, int type) {
		this.items.get(index).type = type;
	}

	public void setVibration(int index, Boolean on) {
		this.items.get(index).vibration = on;
	}

	public void setVolume(int index, int volume) {
		this.items.get(index).volume = volume;
	}

	public int getDow(int index) {
		return this.items.get(index).dow;
	}

	public int getIntervalDay(int index) {
		return this.items.get(index).intervalDay;
	}

	public int getLen(int index) {
		return this.items.get(index).len;
	}

	public int getLenSec(int index) {
		return this.items.get(index).lenSec;
	}

	public String getMemo(int index){
		return this.items.get(index).memo;
	}

	public Boolean getEnabled(int index) {
		return this.items.get(index).enabled;
	}

	public String getSound(int index){
		return this.items.get(index).sound;
	}
	
	

	// Number of items in listview
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id changes when items are reordered.
		return position;
	}
	
	// populate a row
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
	
		if (view == null) {
			// Basic inflation; see next set of code for item population
			view = inflater.inflate(itemLayout, parent,  false);
		}

		final TextView timeView = (TextView) view.findViewById(R.id.textTime);
		// Time is stored as hour * 100 + minute, for example 1945 gives hour 19 and minute 45,
		// which selects the second AM/PM string.
		int time = getTime(position);
		int hour = time/100;
		int minute = time%100;
		
		timeView.setText(PClockService.formatTime(context, hour, minute, false));
		timeView.setSelected(true);

		final TextView ampmView = (TextView) view.findViewById(R.id.textAmPm);
		if(!ClockUtils.is24HourFormat(context)) {
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] amPmStrings = dfs.getAmPmStrings();
			ampmView.setText(hour<12 ? amPmStrings[0] : amPmStrings[1]);
			ampmView.setSelected(true);
		}

		final TextView autoLengthView = (TextView) view.findViewById(R.id.textLen);
		int autoStopType = getLen(position);
		String autoStopLabel;
		String[] autoStopOptions = context.getResources().getStringArray(R.array.str_schedule_auto_stop_options);
		// The second-to-last option means a custom length, shown from lenSec as HH:MM:SS; for
		// example 3725 seconds shows 01:02:05. Any other value indexes the options array directly.
		if (autoStopType != autoStopOptions.length - 2) {
			autoStopLabel = autoStopOptions[autoStopType];
		} else {
			int autoStopSeconds = getLenSec(position);
			autoStopLabel = String.format("%02d", autoStopSeconds/3600) + ":"
					+ String.format("%02d", (autoStopSeconds % 3600)/60) + ":"
					+ String.format("%02d", autoStopSeconds % 60);
		}
		autoLengthView.setText(autoStopLabel);
		autoLengthView.setSelected(true);

		final TextView dowView = (TextView) view.findViewById(R.id.textDow);
		Boolean enabled = getEnabled(position);
		int date = getDow(position);
		int offset = getIntervalDay(position);
		int scheduleType = getType(position);
		String dowText;
		Schedule sch;
		// Types 1 and 2 show a Schedule description. Stored values 0 and 127 show it without the
		// repeat label.
		if (scheduleType == 1 || scheduleType == 2) {
			sch = new Schedule("schedule1_dow", date);
			String dow;
			if(date == 0 ||date == 127) {
				dow = sch.getDescription(context, true);
			} else {
				dow = sch.getDescription(context, true) + " " + ClockUtils.getRepeatLabel(context, scheduleType, offset);
			}
			
			dowText = dow;
		} else {
			String dowDate;
			// Other types show a date. It is recomputed as the next occurrence unless the type is
			// 0 and the alarm is disabled, in which case the stored date is shown.
			if(scheduleType != 0 || enabled) {
				date = ClockUtils.computeNextDate(context, scheduleType, date, time, offset, true);
			}
			// The date int is split into digit groups: date / 10000, then the next two digits,
			// then the last two.
			dowDate = PClockService.formatDateText(context, date/10000, (date%10000)/100, date%100);

			// Type 7 is shown as a lunar date only under a Korean locale.
			if(ClockUtils.isKoreanLocale(context) && scheduleType ==7) {
				dowDate = ClockUtils.formatLunarDate(context, date,true, false);
			}
			dowText = dowDate + " " + ClockUtils.getRepeatLabel(context, scheduleType, offset);

		}
		dowView.setText(dowText);
		dowView.setSelected(true);		

		final TextView memoView = (TextView) view.findViewById(R.id.textMemo);	
		memoView.setText(getMemo(position));
		memoView.setSelected(true);



		final TextView remainView = (TextView) view.findViewById(R.id.textRemain);
		// Uses date as possibly replaced above, so the remaining time matches the date the row
		// shows.
		remainView.setText(ClockUtils.formatRemainingForTime(context, time, scheduleType, date, offset));
		remainView.setSelected(true);
		
		final TextView soundView = (TextView) view.findViewById(R.id.textSound);
		String soundText = context.getString(R.string.str_config_unset);
		Boolean soundChecked = isSoundOn(position);

		// When sound is off, the row shows the unset label instead of resolving the ringtone.
		if(soundChecked){
			String soundUri = RingtonePicker.resolveUnsetTitle(context, getSound(position), 0);
			soundText = RingtonePicker.getFileName(soundUri);

		}

		soundView.setText(soundText);
		soundView.setSelected(true);


		
		
		
		// when toggle operates
		toggle = (ToggleButton) view.findViewById(R.id.toggleSchedule1);
		toggle.setChecked(getEnabled(position)); 
		toggle.getBackground().setAlpha(200);
		
		// Colors follow the store's enabled flag, while the toggle's checked state comes from
		// items; the two are meant to match because the toggle listener updates both.
		if(data.isEnabled(position)) {

			applyActiveColors(timeView, ampmView, dowView, memoView, remainView, soundView, autoLengthView);

		} else {

			applyInactiveColors(timeView, ampmView, dowView, memoView, remainView, soundView, autoLengthView);

		}
		
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, isChecked already reflects the new state.
				boolean on = ((ToggleButton) v).isChecked();
				SharedPreferences.Editor ed;
				
				if (on) {
					ed = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
					applyActiveColors(timeView, ampmView, dowView, memoView, remainView, soundView, autoLengthView);

					// Values are read from the store's lists rather than items, and the next date
					// is computed with the last argument false, unlike the row display.
					int type = data.typeList.get(position);
					int date = data.dowList.get(position);
					int offset = data.intervalDayList.get(position);
					int time = data.timeList.get(position);
					String label;
					int testDate = ClockUtils.computeNextDate(context, type, date, time, offset, false);
					
					// For type 0, a stored date that differs from the computed next date is
					// replaced in the store, in items and in preferences, with a toast explaining
					// the change.
					if(data.typeList.get(position) == 0 && testDate!=date){
						
						label = context.getString(R.string.str_set_correct_date);
						Toast.makeText(context, label, Toast.LENGTH_LONG).show();
						
						
						data.dowList.set(position, testDate);
						setDow(position, testDate);
						date = testDate;
						notifyDataSetChanged();
						ed.putInt("ALARM_DOW"+position, testDate);
					}
					data.enabledList.set(position, true);
					setEnabled(position,true);
					
					ed.putBoolean("ALARM_ON"+position, true);
					// A single commit saves both the corrected date, if any, and the enabled flag.
					ed.commit();
					
					String msg = ClockUtils.formatRemainingForTime(context, time, type, date, offset);
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					notifyDataSetChanged();

				} else {
					
					// During an active alert, turning a row off brings the schedule activity to
					// the front instead of cancelling notification 3.
					if (PClockService.alertMode== true){
						
						Intent i = new Intent(context, PClockActivitySchedule.class);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);

					} else {
						PClockService.cancelNotification(3);
					}

					applyInactiveColors(timeView, ampmView, dowView, memoView, remainView, soundView, autoLengthView);
					data.enabledList.set(position, false);
					setEnabled(position,false);
					ed = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
					
					ed.putBoolean("ALARM_ON"+position, false);
					ed.commit();
					
				}
				
				// Runs after both branches so the service recomputes the next alarm from the
				// updated state.
				PClockService.scheduleNext(context);
			}
		});
		
		

		// Setup onClick Listener
		view.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The adapter must be built with a PClockScheduleListActivity as its context, or
				// this cast throws ClassCastException.
				PClockScheduleListActivity list = (PClockScheduleListActivity)context;
				list.openEditAlarm(position);
			}
		});
		view.setLongClickable(true);

		
		return view;
	}
	
	public Boolean isSoundOn(int index) {
		return items.get(index).soundOn;
	}

	
	public int getTime(int index) {
		return items.get(index).time;
	}

	public int getType(int index) {
		return items.get(index).type;
	}
	
	/**
	 * Sets the enabled-row text colors. Only the time and AM/PM colors depend on menuTheme; the
	 * other five colors are fixed.
	 */
	public void applyActiveColors(TextView timeView, TextView ampmView, TextView dowView, TextView memoView, TextView remainView, TextView soundView, TextView lengthView) {

		// Time and AM/PM colors depend on the menu theme; other themes leave them unchanged
		int topColor;
		switch (this.menuTheme) {
			case 0:
			case 1:
				topColor = 0xcc000000;
				timeView.setTextColor(topColor);
				ampmView.setTextColor(topColor);
				break;
			case 2:
				topColor = 0xccffffff;
				timeView.setTextColor(topColor);
				ampmView.setTextColor(topColor);
				break;
		}

		memoView.setTextColor(0xccff5533);
		dowView.setTextColor(0xcc0088ff);
		remainView.setTextColor(0xccee7788);
		soundView.setTextColor(0xccf361dc);
		lengthView.setTextColor(0xccff5533);
	}

	/**
	 * Sets one shared dimmed color on all seven views for a disabled row.
	 */
	public void applyInactiveColors(TextView timeView, TextView ampmView, TextView dowView, TextView memoView, TextView remainView, TextView soundView, TextView lengthView) {

		timeView.setTextColor(0x55aaaaaa);
		ampmView.setTextColor(0x55aaaaaa);
		memoView.setTextColor(0x55aaaaaa);
		dowView.setTextColor(0x55aaaaaa);
		remainView.setTextColor(0x55aaaaaa);
		soundView.setTextColor(0x55aaaaaa);
		lengthView.setTextColor(0x55aaaaaa);
	}

	public void setDow(int index, int dow) {
		this.items.get(index).dow = dow;
	}

	public void setRepeatInterval(int index, int seconds) {
		this.items.get(index).repeatInterval = seconds;
	}

	public void setIntervalDay(int index,int intervalDay) {
		this.items.get(index).intervalDay = intervalDay;
	}

	public void setLen(int index, int len) {
		this.items.get(index).len = len;
	}

	public void setLenSec(int index, int lenSec) {
		this.items.get(index).lenSec = lenSec;
	}

	public void setMath(int index, int math) {
		this.items.get(index).math = math;
	}

	
	public void setMemo(int index, String memo){
		this.items.get(index).memo = memo;
	}

	/**
	 * Changes only items; the toggle listener pairs this with data.enabledList so the two stay in
	 * step.
	 */
	public void setEnabled(int index, Boolean enabled) {
		this.items.get(index).enabled = enabled;
	}
	
	public void setPhoto(int index, String photo) {
		this.items.get(index).photo = photo;
	}
	
	public void setRepeat(int index,int repeat) {
		this.items.get(index).repeat = repeat;
	}
	
	public void setShaking(int index, int shaking) {
		this.items.get(index).shaking = shaking;
	}
	
	public void setSnooze(int index, Boolean snooze){
		this.items.get(index).snooze = snooze;
	}
	public void setSnoozeInterval(int index,int minutes) {
		this.items.get(index).snoozeInterval = minutes;
	}
	public void setSnoozeRepeat(int index, int count) {
		this.items.get(index).snoozeRepeat = count;
	}
	
	
	
	
}
