/*
 * Lets the user pick an integer with a seek bar and two step buttons, and stores it as an int
 * preference. Range, units, marker and interval are read from the XML attributes when the object
 * is built. The bar itself always runs from 0 to max - min, so the stored value is the bar
 * position plus min. onCreateView inflates the row and onBindView moves the one seek bar into it
 * and wires the buttons. Each bar change then goes through onProgressChanged, which snaps the
 * value, asks the change listener and persists it.
 */
package wan.pclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PClockProgress extends Preference implements SeekBar.OnSeekBarChangeListener
{
    /**
     * A single SeekBar is created in init and reused for every bind, so it may already have a
     * parent from an earlier view.
     */
    private SeekBar seekBar;
	private TextView percentText;
	private Button buttonLeft;
	private Button buttonRight;
    private RelativeLayout rootLayout;

	private String androidNamespace = "http://schemas.android.com/apk/res/android";
	private String appNamespace = "http://schemas.android.com/apk/res/wan.pclock";

	private int defaultValue = 50;
	/**
	 * Holds the value in [min, max], not the bar position; the bar sits at progress - min.
	 */
	private int progress;
	private int max = 100;
	private int min = 0;
	private int interval = 1;

	private String unitsLeft = "";
	private String unitsRight = "";
	private String unitsMarker = "";

	public PClockProgress(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		init(context, attrs); 
	}

	public PClockProgress(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private String getAttributeOrDefault(AttributeSet attrs, String namespace, String attributeName, String defaultValue)
	{
		String attributeValue = attrs.getAttributeValue(namespace, attributeName);

		if (attributeValue == null)
		{
			attributeValue = defaultValue;
		}

		return attributeValue;
	}

	private void init(Context context, AttributeSet attrs)
	{
		// Attributes must be read first because setMax needs the final max and min; e.g. min 5 and
		// max 60 give a bar range of 0..55.
		readAttributes(attrs);
		seekBar = new SeekBar(context, attrs);
		seekBar.setMax(max - min);
		seekBar.setOnSeekBarChangeListener(this);
	}

	private void readAttributes(AttributeSet attrs)
	{
		// max comes from the platform namespace and min from the app's own namespace, with
		// defaults 100 and 0.
		max = attrs.getAttributeIntValue(androidNamespace, "max", 100);
		min = attrs.getAttributeIntValue(appNamespace, "min", 0);
		unitsLeft = getAttributeOrDefault(attrs, appNamespace, "unitsLeft", "");
		String units = getAttributeOrDefault(attrs, appNamespace, "units", "");
		// unitsRight falls back to the units attribute, and to an empty string when neither is
		// given.
		unitsRight = getAttributeOrDefault(attrs, appNamespace, "unitsRight", units);
		unitsMarker = getAttributeOrDefault(attrs, appNamespace, "unitsMarker", "%");
		try
		{
			String newInterval = attrs.getAttributeValue(appNamespace, "interval");
			// A missing interval keeps the default of 1; a non-numeric one makes parseInt throw,
			// which is caught, so interval also stays 1.
			if (newInterval != null)
			{
				interval = Integer.parseInt(newInterval);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void setProgress(int i)
	{
		progress = i;
	}

	protected void updateViews(View v)
	 {
		try
		{
			RelativeLayout r = (RelativeLayout) v;
			percentText = (TextView) r.findViewById(R.id.textViewPercent);
			// With the default marker, progress 35 shows "35%"; with min 10 the next line places
			// the bar at 25.
			percentText.setText(String.format("%d", progress) + unitsMarker);
			seekBar.setProgress(progress - min);

			TextView t = (TextView) r.findViewById(R.id.seekBarPrefUnitsRight);
			t.setText(unitsRight);
			t = (TextView) r.findViewById(R.id.seekBarPrefUnitsLeft);
			t.setText(unitsLeft);
		}
		catch (Exception e)
		{
		}
	 }

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		try
		{
			ViewParent oldContainer = seekBar.getParent();
			ViewGroup container = (ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer);
			buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
			// Each step moves the bar by one position; SeekBar.setProgress then calls
			// onProgressChanged, which does the snapping and saving.
			buttonLeft.setOnTouchListener(new RepeatTouchListener(300, 50, new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View view)
	            {
	                seekBar.setProgress(seekBar.getProgress() - 1);
	            }
	        }));
			buttonRight = (Button) view.findViewById(R.id.buttonRight);
			buttonRight.setOnTouchListener(new RepeatTouchListener(300, 50, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    seekBar.setProgress(seekBar.getProgress() + 1);
                }
            }));
			// A view may have only one parent, so the bar is detached from its old container
			// before being added here; when it is already in this container nothing is moved.
			if (oldContainer != container)
			{
				if (oldContainer != null)
				{
					((ViewGroup) oldContainer).removeView(seekBar);
				}
				// Clears whatever the layout placed in the container, so only the bar remains.
				container.removeAllViews();
				container.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		catch (Exception e)
		{
		}
		// A disabled inflated row also disables the bar, which is a separate view not covered by
		// the row's own state.
		if ((rootLayout != null) && (rootLayout.isEnabled() == false))
		{
			seekBar.setEnabled(false);
		}
		updateViews(view);
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// Stays null if inflation throws; onDependencyChanged and onBindView use null to mean no
		// view exists yet.
		rootLayout = null;
		try
		{
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootLayout = (RelativeLayout) li.inflate(R.layout.pclock_progress, parent, false);
		}
		catch(Exception e)
		{
			;
		}
		return rootLayout;
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent)
	{
		super.onDependencyChanged(dependency, disableDependent);
		if (rootLayout != null)
		{
			// The bar follows the dependency only once a view exists.
			seekBar.setEnabled(!disableDependent);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index)
	{
		// An android:defaultValue that is missing falls back to 50.
		return array.getInt(index, defaultValue);
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int newProgress, boolean arg2)
	{
	    // Bar position plus min gives the value, which is clamped to [min, max] and then snapped
	    // to the nearest multiple of interval; e.g. with interval 5, 12 becomes 10 and 13 becomes
	    // 15. A snap past max stays at max.
	    int value = newProgress + min;
	    if (value > max)
	    {
	        value = max;
	    }
	    else if (value >= min)
	    {
	        if ((interval != 1) && (value % interval != 0))
	        {
	            value = Math.min(max, Math.round(((float) value) / interval) * interval);
	        }
	    }
	    else
	    {
	        value = min;
	    }

		// change rejected, revert to the previous value
	    if(!callChangeListener(value))
	    { 
	    	// The bar is set from progress, which still holds the last accepted value.
	    	arg0.setProgress(progress - min);
	    	return;
	    }

	    // change accepted, store it
		progress = value;
		// Shows the snapped value, and persistInt stores that same value, never the raw bar
		// position.
		percentText.setText(String.format("%d", value) + unitsMarker);
		persistInt(value);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		int temp = 0;
		
		if(restoreValue)
		{
			// Restoring reads the stored int; if none is stored, the current progress is kept.
			temp = this.getPersistedInt(progress);
		}
		else
		{
			try
			{
				// A default that is not an Integer makes the cast throw, leaving 0, which is then
				// written to storage.
				temp = (Integer) defaultValue;
			}
			catch(Exception ex)
			{
				;
			}
			
			persistInt(temp);
		}
		
		progress = temp;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Redraws the preference once dragging ends.
		notifyChanged();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Keeps the separately created bar in step with the preference's enabled state.
		seekBar.setEnabled(enabled);
	}

}
