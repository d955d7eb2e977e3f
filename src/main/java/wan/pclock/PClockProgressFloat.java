/*
 * Offers the same seek-bar preference, but shows the stored integer divided by ten with one
 * decimal place and an "X " prefix. The value stored is still an int; only the label differs, so
 * 15 is stored and "X 1.5" plus the marker is shown. Attributes read at construction set the
 * range, units and snap interval; the bar spans 0..max - min and is offset by min. Views are
 * inflated in onCreateView and filled in onBindView, and each bar move goes through
 * onProgressChanged, which snaps, checks the listener and persists.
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

public class PClockProgressFloat extends Preference implements SeekBar.OnSeekBarChangeListener
{
	private TextView percentText;
	private Button buttonLeft;
	private Button buttonRight;
    /**
     * Built once in init and moved into each newly bound container, so it must be detached from
     * any earlier parent first.
     */
    private SeekBar seekBar;
    private RelativeLayout rootLayout;

	/**
	 * The persisted integer in tenths of the shown number, e.g. 25 is shown as 2.5.
	 */
	private int progress;
	private int max = 100;
	private int min = 0;
	private int interval = 1;

	private String unitsLeft = "";
	private String unitsRight = "";
	private String unitsMarker = "";

	public PClockProgressFloat(Context context, AttributeSet atrs) { 
		super(context, atrs); 
		init(context, atrs); 
	}

	public PClockProgressFloat(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private String getAttributeOrDefault(AttributeSet atrs, String namespace, String attributeName, String defaultValue)
	{
		String attributeValue = atrs.getAttributeValue(namespace, attributeName);

		if (attributeValue == null)
		{
			attributeValue = defaultValue;
		}

		return attributeValue;
	}

	private void init(Context context, AttributeSet attrs)
	{
		readAttributes(attrs);
		// setMax comes after readAttributes so it sees the attribute max and min; e.g. max 100 and
		// min 10 leave 90 bar steps.
		seekBar = new SeekBar(context, attrs);
		seekBar.setMax(max - min);
		seekBar.setOnSeekBarChangeListener(this);
	}

	private void readAttributes(AttributeSet atrs)
	{
		max = atrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		min = atrs.getAttributeIntValue("http://schemas.android.com/apk/res/wan.pclock", "min", 0);
		unitsLeft = getAttributeOrDefault(atrs, "http://schemas.android.com/apk/res/wan.pclock", "unitsLeft", "");
		String units = getAttributeOrDefault(atrs, "http://schemas.android.com/apk/res/wan.pclock", "units", "");
		// When unitsRight is absent, the generic units attribute is used instead, then the empty
		// string.
		unitsRight = getAttributeOrDefault(atrs, "http://schemas.android.com/apk/res/wan.pclock", "unitsRight", units);
		unitsMarker = getAttributeOrDefault(atrs, "http://schemas.android.com/apk/res/wan.pclock", "unitsMarker", "%");
		try
		{
			String newInterval = atrs.getAttributeValue("http://schemas.android.com/apk/res/wan.pclock", "interval");
			if (newInterval != null)
			{
				// If parseInt throws on a non-numeric interval, the exception is caught and
				// interval keeps its value of 1.
				interval = Integer.parseInt(newInterval);
			}
		}
		catch (Exception e)
		{
		}
	}

	protected void updateViews(View v)
	 {
		try
		{
			RelativeLayout r = (RelativeLayout) v;
			percentText = (TextView) r.findViewById(R.id.textViewPercent);
			// Dividing by ten as a double keeps the decimal; progress 50 gives "X 5.0%" with the
			// default marker.
			percentText.setText("X " + String.format("%.1f", (double)progress/10) + unitsMarker);
			// The bar holds an offset position, e.g. min 10 and progress 35 put it at 25.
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
			// The click callback steps the bar by one position; SeekBar.setProgress then runs
			// onProgressChanged for the snapping and storing.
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
			// Moving is needed only when this bind uses a different container, because a view can
			// be attached to just one parent at a time.
			if (oldContainer != container)
			{
				if (oldContainer != null)
					((ViewGroup) oldContainer).removeView(seekBar);

				container.removeAllViews();
				container.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		catch (Exception e)
		{
		}
		// The bar is its own view, so a disabled row must disable it explicitly.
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
		// Reset to null first, so that a failed inflation leaves null and later checks treat the
		// view as missing.
		rootLayout = null;
		try
		{
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootLayout = (RelativeLayout) li.inflate(R.layout.pclock_progress, parent, false);
		}
		catch(Exception e)
		{
		}
		return rootLayout;
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent)
	{
		super.onDependencyChanged(dependency, disableDependent);
		if (rootLayout != null)
		{
			// Ignored until a view has been created, because rootLayout is null until then.
			seekBar.setEnabled(!disableDependent);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// Falls back to a stored default of 50, shown as "X 5.0".
		return a.getInt(index, 50);
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int newProgress, boolean arg2)
	{
	    // Bar position plus min, clamped to [min, max], then rounded to the nearest multiple of
	    // interval, but not past max; e.g. with interval 5, 13 becomes 15.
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

		//change rejected, revert to the previous value
	    if(!callChangeListener(value))
	    { 
	    	arg0.setProgress(progress - min); 
	    	return; 
	    }

	    //change accepted, store it
		progress = value;
		// The label uses the accepted value; e.g. value 13 shows "X 1.3" and 13 is persisted.
		percentText.setText("X " + String.format("%.1f", (double)value/10) + unitsMarker);
		persistInt(value);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		int temp = 0;
		
		if(restore)
		{
			// Reads the stored int, or keeps the current progress when nothing is stored.
			temp = this.getPersistedInt(progress);
		}
		else
		{
			try
			{
				// A default that is not an Integer leaves temp at 0, and that 0 is what gets
				// persisted.
				temp = (Integer) defaultValue;
			}
			catch(Exception ex)
			{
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
		// Refreshes the preference display after the drag ends.
		notifyChanged();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The preference and the bar are separate, so both must be switched.
		seekBar.setEnabled(enabled);
	}

}
