/*
 * Checks the who-where page. Each room row shows its player count and names, and a tap moves the
 * chat to that room, telling the server through chat.php and the WebSocket. A long press lists a
 * room's players, and a server answer whose room lacks an attribute is also tested. start() signs
 * in as 101 through the launcher and waits for both pages to load.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WhoWhereTest extends AppHost {

	private MainActivity main;
	private ListView rooms;
	private int first;

	private void start() {
		addAccount("101");
		main = startApp();
		rooms = pageList(main, WhoWhere.class);
		// The pull-to-refresh header rows come before the rooms in the ListView, so room i sits at
		// position first + i.
		first = rooms.getHeaderViewsCount();
	}

	@Test
	public void roomsShowTheirPlayersAndATapMovesTheChatThere() {
		start();
		List<String> shown = new ArrayList<>();
		for (View row : rows(rooms)) shown.add(text(row, R.id.room) + " | " + text(row, R.id.users_list));
		assertEquals(Arrays.asList("Mafia club (4) | Presenter, Anna, Boris, Vera", "Night city (1) | Gleb"), shown);

		// Waits for the auth frame, so the change-room frame is checked after the socket has
		// signed in.
		assertTrue(Device.waitFor(() -> server.socketFrames().toString().contains("\"auth\""), LOAD_MILLIS));
		// The test starts on page 1; the tap must bring the pager back to the chat page, 0.
		main.viewPager.setCurrentItem(1);
		rooms.performItemClick(null, first + 1, rooms.getItemIdAtPosition(first + 1));
		assertEquals(0, main.viewPager.getCurrentItem());
		ListView chat = pageList(main, MainChat.class);
		assertTrue(Device.waitFor(() -> rows(chat).size() == 1 && text(rows(chat).get(0), R.id.txtMessage).equals("Anyone here?"),
				LOAD_MILLIS));
		List<GameServer.Request> asked = server.requests("/chat.php");
		// The last chat request carries rm 44, the second room, showing the chat was reloaded for
		// it.
		assertEquals("44", asked.get(asked.size() - 1).params.get("rm"));
		assertTrue(Device.waitFor(() -> server.socketFrames().contains("{\"type\":\"change-room\",\"room\":\"44\"}"), LOAD_MILLIS));
	}

	@Test
	public void longPressListsTheRoomsPlayersLeavesRoomAndPageAndATapOpensOne() {
		start();
		main.viewPager.setCurrentItem(1);
		// the finger rests on the second room past the long-press timeout, then lifts
		View row = rooms.getChildAt(first + 1 - rooms.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		rooms.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Keeps the main looper running past the long-press timeout, so the long click fires
		// before the finger lifts.
		Device.run(ViewConfiguration.getLongPressTimeout() + 300);
		rooms.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Device.run(300);
		assertArrayEquals(new CharSequence[] {"Gleb"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The long press changes neither the page nor the room, which stays 43.
		assertEquals(1, main.viewPager.getCurrentItem());
		assertEquals("43", ((MyApplication) main.getApplication()).getRoomId());

		// Calls the long-click listener directly for the first room. Item 2 in its list is Boris,
		// whose card opens with uid 102 and the room he is listed in.
		rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, first, rooms.getItemIdAtPosition(first));
		AlertDialog players = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"Presenter", "Anna", "Boris", "Vera"}, shadowOf(players).getItems());
		shadowOf(players).clickOnItem(2);
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), card.getComponent().getClassName());
		assertEquals("102", card.getStringExtra("uid"));
		assertEquals("43", card.getStringExtra("room"));
	}

	@Test
	public void aRoomWithoutAnAttributeLeavesTheRoomsBeforeItShownAndTheListTold() {
		start();
		// Night city has no alert attribute. Only Mafia club, the room before it, is expected to
		// show, and the ListView's count matching its adapter's count shows the list was told of
		// the change.
		server.setAnswer("/whowhere.php", "<rooms><room id=\"43\" name=\"Mafia club\" module=\"mafia\" reg=\"false\" alert=\"false\"></room>"
				+ "<room id=\"44\" name=\"Night city\" module=\"mafia\" reg=\"true\"></room></rooms>");
		// Calls refresh on the WhoWhere fragment directly, since no pull gesture is made.
		for (Object page : main.getSupportFragmentManager().getFragments()) if (page instanceof WhoWhere) ((WhoWhere) page).refresh();
		assertTrue(Device.waitFor(() -> rows(rooms).size() == 1 && rooms.getCount() == rooms.getAdapter().getCount(), LOAD_MILLIS));
		assertEquals("Mafia club", text(rows(rooms).get(0), R.id.room));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
