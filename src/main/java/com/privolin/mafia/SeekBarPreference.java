/*
 * A preference that shows a seek bar for a whole number between min and max. These bounds come
 * from app-namespace attributes with defaults 0 and 99, and the starting value from
 * android:defaultValue. The bar works in offsets from min: progress runs from 0 to max-min, and
 * min is added back for the label and the stored value. The value is saved only when a drag ends.
 */
package com.privolin.mafia;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final String NAMESPACE = "http://schemas.android.com/apk/res/com.privolin.mafia";
    private int max, min, currentValue, defaultValue;
    private TextView valueTextView;


    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        Log.d("SeekBarPreference", "Init");
        max = attrs.getAttributeIntValue(NAMESPACE, "max", 99);
        min = attrs.getAttributeIntValue(NAMESPACE, "min", 0);
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", min);
        // The default is raised to min when it is below it, but it is not capped at max.
        if (defaultValue < min) {
            defaultValue = min;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // For example, with min 10 and a stored 25, progress is 15 and the label reads 25.
        currentValue = getPersistedInt(defaultValue) - min;
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.seek_bar_preference_layout, null);
		((TextView)layout.findViewById(R.id.title)).setText(getTitle());
		((TextView)layout.findViewById(R.id.summary)).setText(getSummary());
		SeekBar sb = ((SeekBar) layout.findViewById(R.id.seekBar));
		sb.setMax(max - min);
        sb.setProgress(currentValue);
		sb.setOnSeekBarChangeListener(this);
		valueTextView = (TextView)layout.findViewById(R.id.value);
		valueTextView.setText(String.valueOf(currentValue + min));
		return layout;
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // The label follows the drag live, but nothing is saved until onStopTrackingTouch.
        valueTextView.setText(String.valueOf(min + value));
        valueTextView.invalidate();
    }

    public void onStartTrackingTouch(SeekBar seek) {}

    public void onStopTrackingTouch(SeekBar seek) {
        currentValue = seek.getProgress();
        // Saves the real value, progress plus min, so the stored number needs no conversion when
        // read elsewhere.
        persistInt(currentValue + min);
    }
}
