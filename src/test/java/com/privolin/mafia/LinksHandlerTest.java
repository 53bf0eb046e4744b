package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinksHandlerTest {
	private LinksHandler open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Building stops after create, so all routing has to happen in onCreate.
		return Robolectric.buildActivity(LinksHandler.class, intent).create().get();
	}

	@Test
	public void playerLinkOpensPlayerCard() {
		LinksHandler activity = open("mafia://inside.php?uid=123&rm=4");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), started.getComponent().getClassName());
		// The uid from the query, 123, is passed on as an extra; the rm parameter is not checked
		// here.
		assertEquals("123", started.getStringExtra("uid"));
	}

	@Test
	public void chatLinkChangesRoomAndFinishes() {
		LinksHandler activity = open("mafia://chat.php?mafia=1&rm=57");
		// Room 57 is stored under ChangeRoom in the default preferences and no dialog is shown.
		assertEquals("57", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("ChangeRoom", null));
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void otherLinkAsksToOpenBrowser() {
		LinksHandler activity = open("mafia://forum.php?t=3");
		// No activity may start until the dialog is confirmed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work queued by the click before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The mafia scheme is replaced by an http address on a web host, while the path and query
		// stay as given.
		assertEquals("http://m.portal.example/forum.php?t=3", started.getDataString());
		assertTrue(activity.isFinishing());
	}
}
