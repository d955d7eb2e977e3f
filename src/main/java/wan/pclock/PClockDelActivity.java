/*
 * Shows every stored alarm in a checkable list and hands the checked positions back to the calling
 * activity, which does the deleting. onCreate applies the saved language and theme, loads the
 * AlarmStore, builds the list through setupList and wires the buttons and the select-all row to
 * one click listener. Confirming the delete dialog calls finishWithResult, which returns the
 * adapter's selected positions with RESULT_OK. onResume reloads the store and rebuilds the list,
 * and onPause saves the store.
 */
package wan.pclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PClockDelActivity extends Activity {
	/**
	 * Static, and set to this activity in onCreate; the delete dialog is built on it, so it must
	 * hold a live activity when the button is pressed.
	 */
	public static Context appContext;
	ArrayList<AlarmSettings> items;
	ScheduleListAdapter adapter;
	ListView listView;
	AlarmStore store;
	WanAds ads = null;
	ImageView deleteButton;
	CheckBox selectAllCheck;
	
	RelativeLayout selectAllLayout;

	// buttons
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.imageDel) {
				if (adapter.areAllChecked(false))
					return;

				final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getString(R.string.str_delete));
				builder.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the yes button returns a result; the store itself is not
								// changed here.
								finishWithResult();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			}

			if (v.getId() == R.id.imageCancel) {
				finish();
			}

			if (v.getId() == R.id.relativeLayoutSelectAll) {
				// The check box ignores taps itself (see onCreate), so a tap anywhere on the row
				// flips it here and copies the new state to every adapter row before redrawing.
				selectAllCheck.setChecked(!selectAllCheck.isChecked());
				adapter.setAllSelected(selectAllCheck.isChecked());
				adapter.notifyDataSetChanged();
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A row tap flips that row's selection, and notifyDataSetChanged redraws it so its
			// check mark follows.
			adapter.toggleSelection(position);
			adapter.notifyDataSetChanged();
		}
	};

	public void finishWithResult() {
		Intent returnIntent = new Intent();
		// The positions index the list in store order as built by setupList, so the receiver must
		// read them against the same store ordering.
		returnIntent.putExtra("DEL_LIST", adapter.getSelectedPositions());
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	public void setupList() {
		// Each call makes a new list and adapter, wrapping each stored alarm in a new
		// AlarmSettings in store order, so any earlier selection is dropped.
		items = new ArrayList<AlarmSettings>();
		for (int i = 0; i < store.getCount(); i++) {
			AlarmSettings settings = new AlarmSettings(store.getAlarm(i));
			items.add(settings);
		}
		adapter = new ScheduleListAdapter(appContext, items, store, this);
		listView = (ListView) findViewById(R.id.list);
		listView.setSelector(R.drawable.item_selector);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Language and theme are applied before super.onCreate and setContentView so the inflated
		// views use them; a theme value other than 0, 1 or 2 leaves the manifest theme, and a
		// non-numeric stored string makes parseInt throw.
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

		super.onCreate(savedInstanceState);
		setContentView(R.layout.del_list);
		appContext = this;
		
		ads = new WanAds(this);
		store = new AlarmStore(this);
		// The list is built here and rebuilt in onResume, which follows onCreate, so the first
		// showing builds it twice.
		store.load();
		setupList();
		deleteButton = (ImageView) findViewById(R.id.imageDel);
		deleteButton.setOnClickListener(clickListener);
		
		View cancelBtn = findViewById(R.id.imageCancel);
		cancelBtn.setOnClickListener(clickListener);
		
		selectAllCheck = (CheckBox) findViewById(R.id.checkSelectAll);
		// Neither clickable nor focusable, so taps fall through to the surrounding row, whose
		// listener toggles it.
		selectAllCheck.setClickable(false);
		selectAllCheck.setFocusable(false);
		
		selectAllLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSelectAll);
		selectAllLayout.setOnClickListener(clickListener);
	
	}

	@Override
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

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Saving on pause keeps the store's state when leaving; save failures are swallowed.
			store.save();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A store already loaded, as after onCreate, is cleared before loading again.
		if (store.isLoaded())
			store.clear();
		store.load();
		setupList();
		adapter.notifyDataSetChanged();
	}
}
