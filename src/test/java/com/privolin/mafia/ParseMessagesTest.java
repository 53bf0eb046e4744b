/*
 * Covers how the app turns server chat messages into rows on the refresh-timer path, with
 * WebSockets switched off in preferences before the app starts. Messages are posted to the fake
 * server and a refresh is triggered by calling refreshChat directly. Each test then waits until
 * the newest row matches the last post before checking private marks, bold names, skipped
 * deletions, event sounds and the startId sent on later requests.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** MyApplication.parseMessages as refreshChat (the refresh timer) calls it; the WebSocket is off. */
public class ParseMessagesTest extends AppHost {
	private MyApplication kernel;
	private ListView chat;

	@Before
	public void start() {
		kernel = (MyApplication) RuntimeEnvironment.getApplication();
		// This is committed before startApp so that the app uses the polling refresh from the
		// start.
		PreferenceManager.getDefaultSharedPreferences(kernel).edit().putBoolean("UseWebSockets", false).commit();
		addAccount("101");
		chat = pageList(startApp(), MainChat.class);
	}

	/** Refreshes as the timer does and waits until the newest row is from the last message posted. */
	private void refresh(GameServer.Message last) {
		kernel.refreshChat(false, null);
		String text = last.text;
		// Row 0 is the newest. endsWith is used because a rendered message may carry a prefix,
		// such as a name followed by a comma.
		assertTrue(Device.waitFor(() -> ChatTest.text(rows(chat).get(0), R.id.txtMessage).endsWith(text), LOAD_MILLIS));
	}

	private View row(String text) {
		// Matches on the exact rendered text; a missing row fails the test with that text in the
		// error.
		for (View row : rows(chat)) if (ChatTest.text(row, R.id.txtMessage).equals(text)) return row;
		throw new AssertionError("no row " + text);
	}

	@Test
	public void toMarksPrivateOrAddressesAndDeletedMessagesAreSkipped() {
		// Addressed to 101, the signed-in account, so this message should get the private mark.
		server.post("43", "102", "101", "meet me tonight", "", false);
		// A negative to id addresses player 104 by name without making the message private.
		server.post("43", "103", "-104", "where are you?", "", false);
		GameServer.Message deleted = server.post("43", "103", "0", "oops", "", false);
		server.delete(deleted.id);
		refresh(server.post("43", "104", "0", "here", "", false));

		// The room already holds six rows, so four posts minus the deleted one give nine.
		assertEquals("6 + 3, the deleted one skipped", 9, rows(chat).size());
		View toMe = row("Anna, meet me tonight");
		View addressed = row("Gleb, where are you?");
		View toAll = row("here");
		assertEquals(View.VISIBLE, toMe.findViewById(R.id.private_message).getVisibility());
		assertEquals(View.GONE, addressed.findViewById(R.id.private_message).getVisibility());
		assertEquals(View.GONE, toAll.findViewById(R.id.private_message).getVisibility());
		// In both messages the addressee's name is the only bold text.
		assertEquals(Arrays.asList("Anna"), ChatTest.bold(toMe));
		assertEquals(Arrays.asList("Gleb"), ChatTest.bold(addressed));
	}

	@Test
	public void eventSoundsAndTheNextRefreshAsksAfterTheLastMessage() {
		Context context = RuntimeEnvironment.getApplication();
		Uri day = Uri.parse("content://media/internal/audio/media/7");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("NotificationDay", day.toString()).commit();
		// Registering media info with a 1000 ms duration lets the shadow player prepare and start
		// this sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, day), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is collected, so a single player means a single
		// sound was played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		// The event JSON names day, which should select the NotificationDay sound set above.
		GameServer.Message event = server.post("43", GameServer.PRESENTER, "0", "Day comes again.", "{\"event\":\"day\"}", false);
		refresh(event);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(context, day), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		refresh(server.post("43", "102", "0", "Again?", "", false));
		List<String> startIds = new ArrayList<>();
		for (GameServer.Request request : server.requests("/chat.php")) startIds.add(request.params.get("startId"));
		// startId is 0 on the first load, 6 after the six starting messages, then the event's id.
		// Each refresh asks only for messages after the last one it has seen.
		assertEquals(Arrays.asList("0", "6", String.valueOf(event.id)), startIds);
	}
}
