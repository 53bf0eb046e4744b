package com.privolin.mafia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The sounds of the game events and of messages for the player.
 */
public class NotificationsPref extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notifications_prefs);
	}
}
