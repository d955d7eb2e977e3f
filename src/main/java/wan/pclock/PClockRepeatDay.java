/*
 * Turns a ListPreference into a weekday picker with checkboxes that edits a Schedule. The entries
 * are the locale's weekday names, reordered to start on Monday. The dialog changes only pending;
 * OK moves pending into selected, updates the summary and saves under selected's key, while Cancel
 * leaves selected untouched.
 */
package wan.pclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;

public class PClockRepeatDay extends ListPreference
{
	public Schedule selected = new Schedule("", 0);
	public Schedule pending = new Schedule("", 0);

	public PClockRepeatDay(Context context, AttributeSet atts)
	{
		super(context, atts);
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] arWeekDays = symbols.getWeekdays(); 
        // getWeekdays is indexed from 1 with Sunday at 1, so this gives Monday at 0 through Sunday
        // at 6, matching the indexes passed to setDay.
        String[] mondayFirst = {arWeekDays[2], arWeekDays[3], arWeekDays[4], arWeekDays[5], arWeekDays[6], arWeekDays[7], arWeekDays[1]};
        setEntries(mondayFirst);
        setEntryValues(mondayFirst);
	}

	public void setDays(Schedule s)
	{
		// Both copies start from the given schedule, so a dialog opened right away shows these
		// days.
		selected.copyFrom(s);
		pending.copyFrom(s);
        setSummary(s.getDescription(getContext(), true));
	}

	public void openPicker()
	{
		// Opens the day dialog without any saved dialog state.
		showDialog(null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult == true)
		{
			selected.copyFrom(pending);
	        setSummary(selected.getDescription(getContext(), true));
	        // pending is saved under selected's prefKey, so the write goes to the key of the
	        // schedule set by setDays.
	        pending.prefKey = selected.prefKey;
	        pending.save(getContext());
		}
	}
	
	@Override	
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// The dialog opens showing selected's flags; each tick changes only pending, using the
		// Monday-first index. Ticks left over from a cancelled dialog are dropped first.
		pending.copyFrom(selected);
		builder.setMultiChoiceItems(getEntries(), selected.getDayFlags(), 
				new DialogInterface.OnMultiChoiceClickListener()
		   		{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						pending.setDay(which, isChecked);
					}
		       	});
	}
	
}
