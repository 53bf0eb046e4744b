/*
 * Drives the app from its launcher through account choice and sign-in against AppHost's
 * GameServer. One saved account signs in directly, several bring up a chooser, and none sends no
 * request until an account is added. The last two tests expire the server's sessions: a refused
 * request is retried once with a fresh session, and a second refusal signs out and waits for
 * another account. Sign-in counts as done when the chat rows load and the last WebSocket auth
 * frame carries the uid and the kernel's session id.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppHost {

	/**
	 * The Robolectric application object, cast to MyApplication so the tests can read its session
	 * id and sign-in state.
	 */
	private MyApplication kernel() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** The launcher: Splash opens MainActivity and closes. */
	private static MainActivity open() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Robolectric records the activity Splash starts instead of opening it, so the test builds
		// MainActivity from that recorded intent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Waits until the chat has loaded as player uid: the WebSocket signs in with its session. */
	private void assertSignedInAs(MainActivity main, String uid) throws JSONException {
		// Loaded chat rows show the HTTP side signed in; the auth-frame check that follows covers
		// the WebSocket.
		assertTrue("the chat loads", Device.waitFor(() -> rows(pageList(main, MainChat.class)).size() > 0, LOAD_MILLIS));
		assertTrue("the WebSocket (wss only on the server) signs in as " + uid,
				Device.waitFor(() -> lastAuth() != null && lastAuth().optString("uid").equals(uid), LOAD_MILLIS));
		assertEquals(kernel().getSID(), lastAuth().getString("sid"));
	}

	/**
	 * Scans every frame the server received in order and keeps the last one of type auth, so after
	 * a second sign-in the newest one counts. Returns null when no auth frame came. A frame that
	 * is not JSON or has no type fails the test through the AssertionError.
	 */
	private JSONObject lastAuth() {
		JSONObject auth = null;
		try {
			for (String frame : server.socketFrames()) {
				JSONObject json = new JSONObject(frame);
				if (json.getString("type").equals("auth")) auth = json;
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return auth;
	}

	@Test
	public void oneAccountSignsInAndLoads() throws JSONException {
		addAccount("101");
		MainActivity main = open();
		assertSignedInAs(main, "101");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("a loader without a form sends GET", "GET", server.requests("/chat.php").get(0).method);
	}

	@Test
	public void severalAccountsAskWhichOne() throws JSONException {
		addAccount("101");
		addAccount("102");
		MainActivity main = open();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.choose_account), shadowOf(chooser).getTitle());
		ListAdapter accounts = chooser.getListView().getAdapter();
		assertEquals(2, accounts.getCount());
		// Each chooser entry is the server's nick followed by the uid in brackets.
		assertEquals("Anna [101]", accounts.getItem(0));
		assertEquals("Boris [102]", accounts.getItem(1));
		// Picking the second entry must sign in as 102, not as the first saved account.
		shadowOf(chooser).clickOnItem(1);
		assertSignedInAs(main, "102");
	}

	@Test
	public void noAccountAsksToAddOne() throws JSONException {
		MainActivity main = open();
		// After half a second with no account the server has seen no request. Adding an account
		// later, with the same screen still open, is enough for sign-in to go on.
		Device.run(500);
		assertTrue(server.requests().isEmpty());
		addAccount("103");
		assertSignedInAs(main, "103");
	}

	@Test
	public void refusedSessionIsRenewedAndTheRequestRetriedOnce() {
		addAccount("101");
		MainActivity main = open();
		assertTrue(Device.waitFor(() -> rows(pageList(main, MainChat.class)).size() > 0, LOAD_MILLIS));
		String oldSid = kernel().getSID();
		// Expires the current session on the server, so the next request carrying oldSid is
		// refused.
		server.expireSessions();

		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText("Still here");
		dialog.findViewById(R.id.send_message).performClick();
		assertTrue("the message is sent", Device.waitFor(() -> !dialog.isShowing(), LOAD_MILLIS));

		// Collects the session id of every chat request that carried this message. Two are
		// expected: the first with the expired sid, and the retry with the new sid the kernel now
		// holds. The server stores the message only once.
		List<String> sids = new ArrayList<>();
		for (GameServer.Request request : server.requests("/chat.php")) {
			if ("Still here".equals(request.params.get("msg"))) sids.add(request.params.get("PHPSESSID"));
		}
		assertEquals(2, sids.size());
		assertEquals(oldSid, sids.get(0));
		assertNotEquals(oldSid, sids.get(1));
		assertEquals(kernel().getSID(), sids.get(1));
		int sent = 0;
		for (GameServer.Message message : server.messages()) if (message.text.equals("Still here")) sent++;
		assertEquals(1, sent);
		assertTrue(kernel().isAuthenticated());
	}

	@Test
	public void secondRefusalSignsOutAndAsksForAnAccount() throws JSONException {
		addAccount("101");
		MainActivity main = open();
		assertSignedInAs(main, "101");
		// The count of chat requests before the refusals, so exactly the request plus one retry
		// can be checked.
		int before = server.requests("/chat.php").size();
		// With new sessions refused and the current one expired, both the request and its retry
		// fail, which leads to sign-out.
		server.setAcceptSessions(false);
		server.expireSessions();

		kernel().refreshChat(false, null);
		assertTrue("signed out", Device.waitFor(() -> !kernel().isAuthenticated(), LOAD_MILLIS));
		// Two more seconds pass to show that no further retries follow the sign-out.
		Device.run(2000);
		assertEquals("the request and one retry", before + 2, server.requests("/chat.php").size());

		// Once sessions are accepted again, adding account 102 lets the app that is still open
		// sign in as that player.
		server.setAcceptSessions(true);
		addAccount("102");
		assertSignedInAs(main, "102");
	}
}
