package wan.pclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;

public class PClockRepeatTime extends ListPreference {

	public HourMask current = new HourMask("", 0); // current value
	public HourMask draft = new HourMask("", 0); // tentative value the user is
											// editing in the dialog

	public PClockRepeatTime(Context context, AttributeSet attrs) {
		super(context, attrs);
		// DateFormatSymbols gives the default locale's AM/PM markers, with index 0 for AM and
		// index 1 for PM.
		final String[] sArrayAmPm = new DateFormatSymbols().getAmPmStrings();
		final String[] sArray24Hours = new String[] { "00:00", "01:00",
				"02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00",
				"09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00",
				"16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00",
				"23:00" };
		// Each 12-hour array is ordered like the 24-hour one, so position i is hour i of the day:
		// index 0 is 12 AM (midnight) and index 13 is 1 PM. The dialog passes this position to
		// setHour.
		final String[] sArray12HoursPrefix = new String[] {
				sArrayAmPm[0] + " 12:00", sArrayAmPm[0] + " 1:00",
				sArrayAmPm[0] + " 2:00", sArrayAmPm[0] + " 3:00",
				sArrayAmPm[0] + " 4:00", sArrayAmPm[0] + " 5:00",
				sArrayAmPm[0] + " 6:00", sArrayAmPm[0] + " 7:00",
				sArrayAmPm[0] + " 8:00", sArrayAmPm[0] + " 9:00",
				sArrayAmPm[0] + " 10:00", sArrayAmPm[0] + " 11:00",
				sArrayAmPm[1] + " 12:00", sArrayAmPm[1] + " 1:00",
				sArrayAmPm[1] + " 2:00", sArrayAmPm[1] + " 3:00",
				sArrayAmPm[1] + " 4:00", sArrayAmPm[1] + " 5:00",
				sArrayAmPm[1] + " 6:00", sArrayAmPm[1] + " 7:00",
				sArrayAmPm[1] + " 8:00", sArrayAmPm[1] + " 9:00",
				sArrayAmPm[1] + " 10:00", sArrayAmPm[1] + " 11:00" };
		final String[] sArray12HoursSuffix = new String[] {
				"12:00 " + sArrayAmPm[0], "1:00 " + sArrayAmPm[0],
				"2:00 " + sArrayAmPm[0], "3:00 " + sArrayAmPm[0],
				"4:00 " + sArrayAmPm[0], "5:00 " + sArrayAmPm[0],
				"6:00 " + sArrayAmPm[0], "7:00 " + sArrayAmPm[0],
				"8:00 " + sArrayAmPm[0], "9:00 " + sArrayAmPm[0],
				"10:00 " + sArrayAmPm[0], "11:00 " + sArrayAmPm[0],
				"12:00 " + sArrayAmPm[1], "1:00 " + sArrayAmPm[1],
				"2:00 " + sArrayAmPm[1], "3:00 " + sArrayAmPm[1],
				"4:00 " + sArrayAmPm[1], "5:00 " + sArrayAmPm[1],
				"6:00 " + sArrayAmPm[1], "7:00 " + sArrayAmPm[1],
				"8:00 " + sArrayAmPm[1], "9:00 " + sArrayAmPm[1],
				"10:00 " + sArrayAmPm[1], "11:00 " + sArrayAmPm[1] };

		// Labels and values are the same strings. Korean locales get the marker before the time,
		// and other locales get it after.
		if (ClockUtils.is24HourFormat(context)) {
			setEntries(sArray24Hours);
			setEntryValues(sArray24Hours);
		} else {
			if (ClockUtils.isKoreanLocale(context)) {
				setEntries(sArray12HoursPrefix);
				setEntryValues(sArray12HoursPrefix);
			} else {
				setEntries(sArray12HoursSuffix);
				setEntryValues(sArray12HoursSuffix);
			}
		}

	}

	/**
	 * Both copies are reset so that a dialog opened later starts from the new mask.
	 */
	public void updateRepeat(HourMask mask) {
		current.copyFrom(mask);
		draft.copyFrom(mask);

		setSummary(mask.describe(getContext(), true));
	}

	/**
	 * On cancel nothing is saved and current is kept. Any stray edits in draft are discarded the
	 * next time the dialog is prepared.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {

			current.copyFrom(draft);

			setSummary(current.describe(getContext(), true));

			// The draft is given current's key so that its save goes under the same key as
			// current.
			draft.prefKey = current.prefKey;
			draft.save(getContext());

		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Ticks left over from a cancelled dialog are dropped, so the draft matches what is shown.
		draft.copyFrom(current);

		// Checks are seeded from current, which matches draft right after the copy. Clicks change
		// only draft, so current changes only when the dialog is confirmed.
		builder.setMultiChoiceItems(getEntries(), current.hourFlags(),
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// For example, ticking the fourteenth row gives which = 13 and marks 13:00
						// in the draft.
						draft.setHour(which, isChecked);
					}
				});

	}

}
