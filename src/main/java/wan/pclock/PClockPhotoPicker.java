/*
 * A preference row that shows a small preview of a chosen image in its widget frame. onBindView
 * keeps the bound row view and calls refreshPreview, which passes the stored path back through
 * setImagePath. That method empties the widget frame, adds a new ImageView showing a grey-bordered
 * square, then gives the view and path to PClockService.loadImageInto. Clicks are not consumed,
 * and the saved instance state carries only the superclass state.
 */
package wan.pclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/*
* A preference type that allows the user to choose a photo.
*/
public class PClockPhotoPicker extends Preference implements Preference.OnPreferenceClickListener {
	/**
	 * Stays 0 in this class, which as an ARGB colour is fully transparent, so the inside of the
	 * preview square is transparent.
	 */
	private int defaultColor = 0;
	/**
	 * Screen density, set in init; it scales the 50-unit preview square and the 8-unit right
	 * padding.
	 */
	private float density = 0;
	Context context;
	String imagePath;

	public PClockPhotoPicker(Context context) {
		super(context);
		init(context, null);
	}

	public PClockPhotoPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PClockPhotoPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object def) {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A null or foreign state goes straight to the superclass.
		if (state == null || !(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState s = (SavedState) state;
		super.onRestoreInstanceState(s.getSuperState());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return new SavedState(super.onSaveInstanceState());
	}


	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		density = getContext().getResources().getDisplayMetrics().density;
		setOnPreferenceClickListener(this);
	}

	public boolean onPreferenceClick(Preference preference) {
		// Returning false lets the preference's normal click handling go on.
		return false;
	}

	private Bitmap createPreviewBitmap() {
		// Example: a density of 2.0 gives a 100 by 100 bitmap whose pixels with a coordinate below
		// 2 or from 98 up are grey.
		final int height = (int) (density * 50);
		final int width = height;
		final int color = defaultColor;
		final Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);

		int thickness = 2;
		int BORDER_COLOR = Color.GRAY;
		int border;

		// the square is symmetric, so fill one triangle and mirror it
		for (int i = 0; i < width; i++) {
			// j starts at i, so the loop covers the diagonal and one triangle, and the mirror
			// write fills the other; diagonal pixels are written once.
			for (int j = i; j < height; j++) {
				border = BORDER_COLOR;
				if (i >= thickness && j >= thickness && i < (width - thickness) && j < (height - thickness)) {
					border = color;
				}

				bitmap.setPixel(i, j, border);
				if (i == j)
					continue;
				else
					bitmap.setPixel(j, i, border);
			}
		}

		return bitmap;
	}

	public void refreshPreview() {
		setImagePath(imagePath);
	}

	View itemView;
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		itemView = view;
		refreshPreview();
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;

		// Before the row is bound only the path is kept; onBindView applies it later.
		if (itemView == null)
			return;
		
		ImageView previewView = new ImageView(getContext());
		LinearLayout widgetFrameView = ((LinearLayout) itemView.findViewById(android.R.id.widget_frame));
		if (widgetFrameView == null)
			return;

		widgetFrameView.setVisibility(View.VISIBLE);
		widgetFrameView.setPadding(widgetFrameView.getPaddingLeft(), widgetFrameView.getPaddingTop(), (int) (8 * density), widgetFrameView.getPaddingBottom());
		// remove already photo from view
		int count = widgetFrameView.getChildCount();
		if (count > 0) {
			// Earlier previews are removed so repeated binds do not stack images in the frame.
			widgetFrameView.removeViews(0, count);
		}

		widgetFrameView.addView(previewView);
		widgetFrameView.setMinimumWidth(0);
		// The placeholder square is set before loadImageInto is given the view.
		previewView.setImageBitmap(createPreviewBitmap());
		
		PClockService.loadImageInto(context, previewView, imagePath);
	}

	private static class SavedState extends BaseSavedState {
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		/**
		 * Written to and read from the parcel; the constructor taking the super state leaves it
		 * null.
		 */
		Bundle bundleState;

		public SavedState(Parcel in) {
			super(in);
			bundleState = in.readBundle();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBundle(bundleState);
		}
	}
}
