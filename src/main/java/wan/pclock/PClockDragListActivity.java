/*
 * Lets the user reorder the app's menu entries by dragging and switch them on or off, keeping both
 * in default shared preferences. Titles come from DragListAdapter.ITEM_TITLE_IDS; each
 * "key_order_item"+i preference names the title index shown in row i, and the booleans under
 * prefKeys give each title's enabled state. When the layout's list is a PClockDragListView, a drop
 * reaches mDropListener, which moves the row in the adapter, while mDragListener restyles the row
 * being dragged. The popup menu's reset option writes the identity order and enables every entry,
 * mirroring that into the shown lists.
 */
package wan.pclock;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PClockDragListActivity extends ListActivity {
	Context activityContext;
	ImageView menuButton;
	ArrayList<String> itemNames;
	ArrayList<Boolean> itemChecked;
	TextView reorderLabel;
	WanAds ads = null;
	String[] itemTitles;
	SharedPreferences prefs;
	DragListAdapter adapter;
	Boolean[] itemEnabled;

	/**
	 * Index i here matches title index i; loadEnabledStates writes itemEnabled[i] for each key and
	 * the reset loop reads prefKeys[i] for each title, so this array and ITEM_TITLE_IDS must have
	 * the same length or one of them throws ArrayIndexOutOfBoundsException.
	 */
	String prefKeys[] = { "key_pclock_edit_menu_on","key_pclock_table_clock_on", "key_pclock_stopwatch_on", "key_pclock_timer_on", "key_pclock_morning_on",
			"key_pclock_chime_on", "key_pclock_schedule_on", "key_pclock_battery_on", "key_pclock_say_time_on", "key_pclock_widget_on", "key_pclock_etc_on" };

	public void loadEnabledStates() {
		// Every entry starts enabled and only a key stored as false turns its entry off, so
		// missing keys count as enabled.
		for (int i = 0; i < DragListAdapter.ITEM_TITLE_IDS.length; i++)
			itemEnabled[i] = true;

		for (int i = 0; i < prefKeys.length; i++) {
			boolean value = prefs.getBoolean(prefKeys[i], true);
			if (value == false)
				itemEnabled[i] = false;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		// theme
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		int selectedLanguage = Integer.parseInt(prefs.getString("config_language_type", "0"));
		PClockLanguage.applyLanguage(this, selectedLanguage);

		int menuTheme = Integer.parseInt(prefs.getString("config_menu_theme_type", getString(R.string.str_menu_theme_dialog_default_value)));
		switch (menuTheme) {
		case 0:
			setTheme(R.style.MyPreferencesTheme);
			break;
		case 1:
			setTheme(R.style.MyWhiteTheme);
			break;
		case 2:
			setTheme(R.style.MyBlackTheme);
			break;
		}
		// end theme

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pclock_drag_list);

		activityContext = this;
		ads = new WanAds(this);

		itemTitles = new String[DragListAdapter.ITEM_TITLE_IDS.length];
		itemEnabled = new Boolean[DragListAdapter.ITEM_TITLE_IDS.length];
		itemNames = new ArrayList<String>(itemTitles.length);
		itemChecked = new ArrayList<Boolean>(itemTitles.length);
		for (int i = 0; i < DragListAdapter.ITEM_TITLE_IDS.length; i++) {
			itemTitles[i] = getResources().getString(DragListAdapter.ITEM_TITLE_IDS[i]);
		}

		loadEnabledStates();

		for (int i = 0; i < DragListAdapter.ITEM_TITLE_IDS.length; i++) {
			// Example: if "key_order_item0" holds 3, row 0 shows itemTitles[3] with
			// itemEnabled[3]; a stored index outside the title array throws.
			int pos = prefs.getInt("key_order_item" + i, i);
			itemNames.add(itemTitles[pos]);
			itemChecked.add(itemEnabled[pos]);
		}

		int[] layouts = new int[] { R.layout.pclock_drag_item };
		int[] names = new int[] { R.id.TextView01 };
		int[] toggles = new int[] { R.id.ToggleButton01 };

		// The reset handler later edits these same itemNames and itemChecked list objects and then
		// notifies this adapter.
		adapter = new DragListAdapter(this, layouts, names, toggles, itemNames, itemChecked);

		this.setListAdapter(adapter);

		ListView lv = getListView();
		// The drag callbacks are only attached when the layout supplies a PClockDragListView;
		// otherwise the list shows without dragging.
		if (lv instanceof PClockDragListView) {
			PClockDragListView slv = (PClockDragListView) lv;
			slv.setDropListener(mDropListener);
			slv.setRemoveListener(mRemoveListener);
			slv.setDragListener(mDragListener);
		}
		menuButton = (ImageView) findViewById(R.id.ImageViewDot);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(activityContext, v);

				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.edit_menu_option, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						if (id == R.id.listOptionReset) {

							AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

							builder.setTitle(getResources().getString(R.string.str_reset));
							builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.str_reset), Toast.LENGTH_LONG);
									toast.show();

									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext()).edit();
									loadEnabledStates();
									// Reset makes row i show title i with its entry enabled,
									// writing the same to preferences; commit writes synchronously
									// before the list is redrawn.
									for (int i = 0; i < DragListAdapter.ITEM_TITLE_IDS.length; i++) {
										editor.putInt("key_order_item" + i, i);
										editor.putBoolean(prefKeys[i], true);
										itemNames.set(i, itemTitles[i]);
										itemChecked.set(i, true);
									}
									editor.commit();
									adapter.notifyDataSetChanged();
								}
							});
							builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

							AlertDialog dialog = builder.create();
							dialog.show();

							return true;
						} else {
							return false;
						}
					}
				});

				popup.show();
			}
		});

		reorderLabel = (TextView) findViewById(R.id.TextViewReorder);
		reorderLabel.setSelected(true); // scroll reorder label
	}

	public void onDestroy()
	{
		super.onDestroy();
		try {
			// Any exception from the ad cleanup is swallowed so destruction always completes.
			if (ads != null)
				ads.destroyAd();
		} catch (Exception e) {
		}
	}

	/**
	 * Receives adapter positions found by pointToPosition at drag start and release, moves that
	 * item in the adapter and invalidates the views so every row redraws in the new order.
	 */
	private ValueChangedListener mDropListener = new ValueChangedListener() {
		public void onValueChanged(int fromIndex, int toIndex) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragListAdapter) {
				((DragListAdapter) adapter).moveItem(fromIndex, toIndex);
				getListView().invalidateViews();
			}
		}
	};

	private EmptyMarker mRemoveListener = new EmptyMarker() {
	};

	private ItemActionListener mDragListener = new ItemActionListener() {
		// bg keeps the row's drawing-cache background colour taken at drag start so onStopDrag can
		// put it back; dragBg is a translucent grey shown meanwhile.
		int bg;
		int dragBg = 0x88B1B1B1;

		// PClockDragListView calls this on each move with a null list view; nothing happens here.
		public void onDrag(int x, int y, ListView listView) {
		}

		// Undoes onStartDrag: shows the row and its ImageView01 again and restores the saved
		// background.
		public void onStopDrag(View v) {
			v.setVisibility(View.VISIBLE);
			v.setBackgroundColor(bg);
			ImageView iv = (ImageView) v.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.VISIBLE);
		}

		public void onStartDrag(View v) {
			// The row is hidden while its floating copy is dragged, then shown again in
			// onStopDrag.
			v.setVisibility(View.INVISIBLE);
			bg = v.getDrawingCacheBackgroundColor();
			v.setBackgroundColor(dragBg);
			ImageView iv = (ImageView) v.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.INVISIBLE);
		}
	};
}
