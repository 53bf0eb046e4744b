/*
 * Base page fragment that listens for the local broadcast "activity-fragment-intent" from onCreate
 * until onDestroy and hands each intent to onActivityMessageReceived, which does nothing unless a
 * subclass overrides it.
 */
package com.privolin.mafia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the pager's pages. Hands MainActivity's "activity-fragment-intent" broadcast (the title
 * bar's height) to onActivityMessageReceived.
 */
public class MainFragment extends Fragment {

	private BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pages whose view is not built yet, or is already destroyed, skip the message, so
			// overrides may touch their views.
			if (getView() != null) onActivityMessageReceived(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mActivityReceiver, new IntentFilter("activity-fragment-intent"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mActivityReceiver);
		super.onDestroy();
	}

	public void onActivityMessageReceived(Intent message) {
	}
}
