/*
 * Shows the FAQ text as HTML with clickable links and reports start and stop to the analytics
 * tracker. Each [SID] marker in the text becomes a PHPSESSID parameter when the user is
 * authenticated.
 */
package com.privolin.mafia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class Faq extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(Faq.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		MainActivity.setupActionBar(this);

		TextView tv_text = (TextView) findViewById(R.id.text);
		tv_text.setMovementMethod(LinkMovementMethod.getInstance());

		String text = getString(R.string.faq_text);
		MyApplication kernel = ((MyApplication) Faq.this.getApplication());
		// For a guest, each [SID] is replaced by an empty string, so the links carry no session
		// id.
		tv_text.setText(Html.fromHtml(text.replace("[SID]",
						kernel.isAuthenticated() ? "PHPSESSID=" + kernel.getSID() : "")));

	}

	// [START onStart_onStop]
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	// [END onStart_onStop]

}
