/*
 * Checks how SeekBarPreference maps a stored integer onto a SeekBar. The bar runs from 0 to max
 * minus min and shows the value in a label beside it, and the value is written back only when a
 * touch ends. The first test uses PrefActivity's own ChatFontSize preference; the second builds
 * one from an attribute set to check that a low default is clamped.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {
	/**
	 * The Robolectric application's default preferences. A value put here before setupActivity is
	 * what the preference loads, as the stored 20 showing as "20" proves.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void progressIsStoredValueMinusMin() {
		prefs.edit().putInt("ChatFontSize", 20).commit();
		PrefActivity activity = Robolectric.setupActivity(PrefActivity.class);
		SeekBarPreference pref = (SeekBarPreference) activity.findPreference("ChatFontSize");
		View view = pref.getView(null, activity.getListView());
		SeekBar bar = (SeekBar) view.findViewById(R.id.seekBar);
		TextView value = (TextView) view.findViewById(R.id.value);
		// A stored 20 gives progress 12, so min is 8. Max 22 is the declared maximum minus 8,
		// which makes that maximum 30.
		assertEquals(22, bar.getMax());
		assertEquals(12, bar.getProgress());
		assertEquals("20", value.getText().toString());

		// Moving the bar changes the label at once (progress 3 + min 8 = 11), but the stored value
		// stays 20 until onStopTrackingTouch saves 11.
		bar.setProgress(3);
		assertEquals("11", value.getText().toString());
		assertEquals(20, prefs.getInt("ChatFontSize", -1));
		pref.onStopTrackingTouch(bar);
		assertEquals(11, prefs.getInt("ChatFontSize", -1));
	}

	@Test
	public void defaultBelowMinIsRaisedToMin() {
		// buildAttributeSet puts app attributes under res-auto, so min and max keep their
		// defaults (0 and 99) and the default value goes below 0 instead.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.defaultValue, "-3")
				.build();
		SeekBarPreference pref = new SeekBarPreference(RuntimeEnvironment.getApplication(), attrs);
		View view = pref.getView(null, null);
		SeekBar bar = (SeekBar) view.findViewById(R.id.seekBar);
		assertEquals(99, bar.getMax());
		assertEquals(0, bar.getProgress());
		assertEquals("0", ((TextView) view.findViewById(R.id.value)).getText().toString());
	}
}
