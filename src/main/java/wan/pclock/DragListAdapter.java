/*
 * Adapter for the main-menu editor list. Each row shows a title from names and an on/off toggle
 * from checked, which are two parallel lists shared with the caller. Toggling writes the title's
 * switch key from PClockDragListActivity.prefKeys. moveItem moves a row in both lists and rewrites
 * every key_order_item entry. Rows are matched to title indexes by comparing each name with the
 * localized strings of ITEM_TITLE_IDS.
 */
package wan.pclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Rows of the main-menu editor: a title and an on/off toggle per menu button. Every move and
 * toggle is saved at once where PClockLite reads the menu: "key_order_itemN" = title index shown
 * in row N, and the title's "key_pclock_*_on" switch.
 */
public class DragListAdapter extends BaseAdapter {
	/**
	 * Menu titles in the order of PClockLite's menu buttons and of PClockDragListActivity.prefKeys.
	 */
	static int[] ITEM_TITLE_IDS = { R.string.str_edit_menu, R.string.str_table_clock_button,
			R.string.str_stopwatch_button, R.string.str_timer_button, R.string.str_config_morning_short,
			R.string.str_config_chime_interval_short, R.string.str_config_schedule_short, R.string.str_battery,
			R.string.str_say_time, R.string.str_config_widget_short, R.string.str_etc };

	Context context;
	/**
	 * Only the first entry of each id array is used: one row layout, one text view and one toggle.
	 */
	int[] layouts;
	int[] textIds;
	int[] toggleIds;
	/**
	 * Parallel to checked: names.get(i) and checked.get(i) belong to the same row.
	 */
	ArrayList<String> names;
	ArrayList<Boolean> checked;

	public DragListAdapter(Context context, int[] layouts, int[] textIds, int[] toggleIds,
			ArrayList<String> names, ArrayList<Boolean> checked) {
		this.context = context;
		this.layouts = layouts;
		this.textIds = textIds;
		this.toggleIds = toggleIds;
		this.names = names;
		this.checked = checked;
	}

	public int getCount() {
		return names.size();
	}

	public Object getItem(int position) {
		return names.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// the title index of a row's name
	int titleIndex(int position) {
		for (int i = 0; i < ITEM_TITLE_IDS.length; i++) {
			if (context.getString(ITEM_TITLE_IDS[i]).equals(names.get(position))) return i;
		}
		// If no title string matches (for example, a name not from ITEM_TITLE_IDS), the row's
		// position is used as the index.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(layouts[0], parent, false);
		}
		((TextView) view.findViewById(textIds[0])).setText(names.get(position));
		ToggleButton toggle = (ToggleButton) view.findViewById(toggleIds[0]);
		toggle.setChecked(checked.get(position));
		// A new listener is set on every bind, so a recycled row view writes for the position it
		// is bound to now.
		toggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = ((ToggleButton) v).isChecked();
				checked.set(position, on);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				// The context has to be a PClockDragListActivity for this cast to succeed. The key
				// is chosen by title index, not by row position, so it stays correct after rows
				// are moved.
				editor.putBoolean(((PClockDragListActivity) context).prefKeys[titleIndex(position)], on);
				editor.commit();
			}
		});
		return view;
	}

	// move a row and save the new order
	public void moveItem(int from, int to) {
		// Both lists are moved together so they stay parallel. to is an index into the list after
		// the removal.
		String name = names.remove(from);
		Boolean on = checked.remove(from);
		names.add(to, name);
		checked.add(to, on);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int i = 0; i < names.size(); i++) {
			// Rewrites every row's entry, not just the two that moved. For example, moving row 0
			// to 2 with titles [A,B,C] gives [B,C,A], so rows 0, 1 and 2 now store the indexes of
			// B, C and A.
			editor.putInt("key_order_item" + i, titleIndex(i));
		}
		editor.commit();
		notifyDataSetChanged();
	}
}
