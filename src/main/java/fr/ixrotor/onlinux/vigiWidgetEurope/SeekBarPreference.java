package fr.ixrotor.onlinux.vigiWidgetEurope;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference that stores an int between minValue and maxValue, chosen with a SeekBar.
 */
public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	// these values come from the XML
	private final int maxValue, minValue, defaultValue;
	
	// store the current value
	private int currentValue;
	
	// display current value in text view
	private TextView valueView;
	private SeekBar seekBar;
	
	public SeekBarPreference(Context c, AttributeSet attrs) {

		super(c, attrs);
		String androidNS="http://schemas.android.com/apk/res/android";
		String appNS="http://schemas.android.com/apk/res/fr.ixrotor.onlinux.vigiWidgetEurope";
		
		// minValue and maxValue are read from the app namespace and defaultValue from the android
		// namespace. The fallbacks are 0, 100 and 50.
		minValue = attrs.getAttributeIntValue(appNS, "minValue", 0);
		maxValue = attrs.getAttributeIntValue(appNS, "maxValue", 100);
		defaultValue = attrs.getAttributeIntValue(androidNS, "defaultValue", 50);
	}
	
	// this attaches the current value at the end of the dialog.
	@Override
	public final CharSequence getSummary () {
		// The summary must hold one integer specifier such as %d. A summary without one is shown
		// unchanged, and a null summary throws.
		return String.format(super.getSummary().toString(), 
				Integer.valueOf(getPersistedInt(defaultValue)));
	}
	
	@Override
	protected final View onCreateDialogView() {
		// store current value
		currentValue = getPersistedInt(defaultValue);
		
		// get dialog view
		LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.dialog_slider, null);
		
		// set min & max on text views
		((TextView) view.findViewById(R.id.min_value)).setText(Integer
				.toString(minValue));
		((TextView) view.findViewById(R.id.max_value)).setText(Integer
				.toString(maxValue));
		
		// store seekbar view
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		
		// range is 0..(maxValue - minValue), progress is offset by minValue
		seekBar.setMax(maxValue - minValue);
		// For example, min 5, max 60 and value 20 give max 55 and progress 15.
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		
		// store readout of current progress
		valueView = (TextView) view.findViewById(R.id.current_value);
		valueView.setText(Integer.toString(currentValue));
		
		return view;
	}
	
	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// Cancel leaves the stored value unchanged even though currentValue moved.
		if (positiveResult) {
			if (shouldPersist())
				// persist current value if needed
				persistInt(currentValue);
			
			// notify activity about changes (to update preference summary
			// line)
			notifyChanged();
		}
	}
	
	@Override
	public final void onProgressChanged(SeekBar seek, int value,
			boolean fromTouch) {
		// Progress 15 with min 5 gives 20.
		currentValue = minValue + value;
		
		// show the new value
		valueView.setText(Integer.toString(currentValue));
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seek) {
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seek) {
	}
	
}
