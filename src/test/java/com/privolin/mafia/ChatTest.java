/*
 * Robolectric tests of the chat page against the fake game server that AppHost provides. start()
 * signs in account 101, launches the app and finds MainChat's list. The helpers read each row back
 * as "sender: message", so assertions compare whole screens, newest first. Tests post to the
 * server, then use Device.waitFor until the list, the menu, a dialog, the vibrator, the sounds or
 * the server's logged requests change.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppHost {
	/**
	 * Room 43 as the list shows it, newest first; Boris's line to Anna is the one private row, and
	 * the presenter's night line is the oldest.
	 */
	private static final List<String> ROOM_43 = Arrays.asList("Vera: Who is the mafia?",
			"Boris: Anna, psst, I am the detective", "Presenter: Day comes. Time to vote!",
			"Vera: Boris, hello, how are you?", "Boris: Good evening, everyone!", "Presenter: Night falls. The city sleeps.");

	private MainActivity main;
	private ListView chat;

	private void start() {
		addAccount("101");
		main = startApp();
		chat = pageList(main, MainChat.class);
	}

	private MyApplication kernel() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void chatShowsTheRoomNewestFirstAndLiveMessages() {
		start();
		List<View> rows = rows(chat);
		assertEquals(ROOM_43, lines(rows));
		Calendar time = Calendar.getInstance();
		// The server's message at index 5 gives the top row's time; it is in seconds, hence the
		// 1000.
		time.setTimeInMillis(server.messages().get(5).time * 1000);
		int minute = time.get(Calendar.MINUTE);
		// The hour is unpadded and the minute padded: 9:05, 21:30.
		assertEquals(time.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute,
				text(rows.get(0), R.id.txtMessageTime));
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(i == 1, rows.get(i).findViewById(R.id.private_message).getVisibility() == View.VISIBLE);
		}
		// In the oldest row only "Night falls." carries a bold span.
		assertEquals(Arrays.asList("Night falls."), bold(rows.get(5)));

		waitForSocket();
		// A live post over the WebSocket; its [i] tag is rendered, not shown, so the row's text is
		// plain.
		server.post("43", "104", "0", "I am [i]back[/i]", "", false);
		assertTrue(Device.waitFor(() -> lines(rows(chat)).get(0).equals("Gleb: I am back"), LOAD_MILLIS));
	}

	@Test
	public void pullAtTheEndLoadsOlderMessages() {
		// The oldest of 30 new posts; its id is what the history request must send.
		long oldest = server.post("43", "104", "0", "message 0", "", false).id;
		for (int i = 1; i < 30; i++) server.post("43", "104", "0", "message " + i, "", false);
		start();
		// The first load shows 30 rows, so the room's six older messages are left out.
		assertEquals(30, rows(chat).size());

		// the player scrolls to the last message, then drags the list up past its end
		chat.setSelection(chat.getCount() - 2);
		Device.run(100);
		// The list's grandparent is the pull-to-refresh view that takes the drag.
		View pull = (View) chat.getParent().getParent();
		int x = pull.getWidth() / 2, y = pull.getHeight() - 10;
		long now = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves up 400 px in 20 px steps, starting 10 px above the bottom.
		for (int dy = 20; dy <= 400; dy += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, y - 400, 0));

		assertTrue(Device.waitFor(() -> rows(chat).size() == 36, LOAD_MILLIS));
		assertEquals(ROOM_43, lines(rows(chat)).subList(30, 36));
		List<GameServer.Request> asked = server.requests("/chat.php");
		// The last chat request names the oldest shown message as endId.
		assertEquals(String.valueOf(oldest), asked.get(asked.size() - 1).params.get("endId"));
	}

	@Test
	public void firstLoadIsSilentThenEventsSoundAndOnlyAMessageForMeVibrates() {
		List<MediaPlayer> sounds = new ArrayList<>();
		// Records every MediaPlayer created from here on, so sounds.size() counts the sounds
		// played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("NotificationNight", "content://sounds/night").commit();
		start();
		waitForSocket();
		// the room's old night event and Boris's old message to Anna neither sound nor vibrate
		assertEquals(0, sounds.size());
		assertNull(shadowOf(main.getSystemService(Vibrator.class)).getPattern());
		// A new night event carrying the presenter's event data plays the set sound.
		server.post("43", GameServer.PRESENTER, "0", "Night falls again.", "{\"event\":\"night\"}", false);
		assertTrue(Device.waitFor(() -> sounds.size() == 1, LOAD_MILLIS));

		// A message to Boris (102), as its "Boris, " prefix shows, reaches the list but not the
		// vibrator.
		server.post("43", "103", "-102", "not for you", "", false);
		assertTrue(Device.waitFor(() -> lines(rows(chat)).get(0).equals("Vera: Boris, not for you"), LOAD_MILLIS));
		assertNull(shadowOf(main.getSystemService(Vibrator.class)).getPattern());

		server.post("43", "102", "101", "for you", "", false);
		assertTrue(Device.waitFor(() -> lines(rows(chat)).get(0).equals("Boris: Anna, for you"), LOAD_MILLIS));
		// Only Boris's message to Anna (101), the signed-in account, vibrates: 300 ms with no
		// delay.
		assertArrayEquals(new long[] {0, 300}, shadowOf(main.getSystemService(Vibrator.class)).getPattern());
	}

	@Test
	public void tapsOnARowOpenThePlayerTheWriteDialogAndTheSendersMessages() {
		start();
		View vera = rows(chat).get(0);
		// The name opens the sender's card with Vera's uid, 103.
		vera.findViewById(R.id.txtUserName).performClick();
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), card.getComponent().getClassName());
		assertEquals("103", card.getStringExtra("uid"));

		// Header rows come first, so this is the position of the top row.
		int first = chat.getHeaderViewsCount();
		chat.performItemClick(vera, first, 0);
		assertEquals("Vera, ", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

		// the menu filter shows only messages to me; a long press on Boris shows all of his
		chooseInMenuFilter(0, 2, 3, 4);
		assertTrue(Device.waitFor(() -> rows(chat).size() == 1, LOAD_MILLIS));
		// A long press on the one row left, Boris's message to Anna, then shows both of Boris's
		// messages.
		chat.getOnItemLongClickListener().onItemLongClick(chat, null, first, 0);
		assertTrue(Device.waitFor(() -> rows(chat).size() == 2, LOAD_MILLIS));
		assertEquals(Arrays.asList(ROOM_43.get(1), ROOM_43.get(4)), lines(rows(chat)));
		assertTrue(main.menuFilter.isChecked());
	}

	@Test
	public void writeMessageOffersCompanionsToTheBadRefusesEmptyAndSends() {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Not offered to a player who is not bad.
		assertEquals(View.GONE, dialog.findViewById(R.id.send_to_companions).getVisibility());
		EditText message = dialog.findViewById(R.id.message);
		dialog.findViewById(R.id.send_message).performClick();
		// An empty message is refused with an error on the field.
		assertEquals(main.getString(R.string.error_empty_message), message.getError().toString());
		dialog.dismiss();

		server.setBad(true);
		// After a refresh with the server's bad flag set, the application reports the player as
		// bad.
		kernel().refreshChat(false, null);
		assertTrue(Device.waitFor(() -> kernel().getBad(), LOAD_MILLIS));
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog second = ShadowDialog.getLatestDialog();
		CheckBox companions = second.findViewById(R.id.send_to_companions);
		assertEquals(View.VISIBLE, companions.getVisibility());
		companions.setChecked(true);
		((EditText) second.findViewById(R.id.message)).setText("Tonight: Boris");
		second.findViewById(R.id.send_message).performClick();
		assertTrue(Device.waitFor(() -> !second.isShowing(), LOAD_MILLIS));

		List<GameServer.Request> sent = new ArrayList<>();
		// Only requests carrying msg are sends; the others are chat loads.
		for (GameServer.Request request : server.requests("/chat.php")) if (request.params.containsKey("msg")) sent.add(request);
		assertEquals(1, sent.size());
		assertEquals("Tonight: Boris", sent.get(0).params.get("msg"));
		assertEquals("43", sent.get(0).params.get("rm"));
		// badonly=1 comes from the ticked companions box.
		assertEquals("1", sent.get(0).params.get("badonly"));
	}

	@Test
	public void filterShowsTheChosenKindsAndChoosingAgainClearsIt() {
		start();
		// Unchecking 0, 1, 3 and 4 keeps kind 2, the presenter's lines, which are rows 2 and 5 of
		// the room.
		AlertDialog dialog = chooseInMenuFilter(0, 1, 3, 4);
		assertArrayEquals(main.getResources().getStringArray(R.array.filter_menu_items), shadowOf(dialog).getItems());
		assertTrue(Device.waitFor(() -> rows(chat).size() == 2, LOAD_MILLIS));
		assertEquals(Arrays.asList(ROOM_43.get(2), ROOM_43.get(5)), lines(rows(chat)));
		assertTrue(main.menuFilter.isChecked());

		// Choosing the filter item again while it is on clears the filter.
		main.onOptionsItemSelected(main.menuFilter);
		assertTrue(Device.waitFor(() -> rows(chat).size() == 6, LOAD_MILLIS));
		assertFalse(main.menuFilter.isChecked());
	}

	@Test
	public void callModeratorNeedsAReason() {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_moderator);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText reason = dialog.findViewById(R.id.comment);
		dialog.findViewById(R.id.call).performClick();
		assertEquals(main.getString(R.string.error_empty_reason), reason.getError().toString());
		// The dialog stays open until a reason is given.
		assertTrue(dialog.isShowing());

		reason.setText("Insults");
		dialog.findViewById(R.id.call).performClick();
		assertTrue(Device.waitFor(() -> main.getString(R.string.moderator_called).equals(ShadowToast.getTextOfLatestToast()), LOAD_MILLIS));
		List<GameServer.Request> asked = server.requests("/chat.php");
		GameServer.Request call = asked.get(asked.size() - 1);
		// The call goes to chat.php with moder=1, the room, and the reason as cause.
		assertEquals("1", call.params.get("moder"));
		assertEquals("43", call.params.get("rm"));
		assertEquals("Insults", call.params.get("cause"));
	}

	@Test
	public void lettersOpenTheMailPageWithTheSession() {
		start();
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.menu_letters);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri mail = browser.getData();
		assertEquals("/mail.php", mail.getPath());
		// The mail link carries the same session id as the first chat request.
		assertEquals(server.requests("/chat.php").get(0).params.get("PHPSESSID"), mail.getQueryParameter("PHPSESSID"));
	}

	@Test
	public void refreshItemShowsWhenSetAndReloadsTheChat() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("UseWebSockets", false).commit();
		start();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_refresh).isVisible());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ShowRefreshButton", true).commit();
		// A fresh menu is built after the change, because the item's visibility is set when the
		// menu is created.
		menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_refresh).isVisible());

		server.post("43", "104", "0", "Knock knock", "", false);
		// One and a half seconds pass with no change on screen.
		Device.run(1500);
		assertEquals(ROOM_43, lines(rows(chat)));
		main.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
		assertTrue(Device.waitFor(() -> lines(rows(chat)).get(0).equals("Gleb: Knock knock"), LOAD_MILLIS));
	}

	/** Opens the menu filter, unchecks the given kinds (all start checked) and confirms. */
	private AlertDialog chooseInMenuFilter(int... unchecked) {
		main.onOptionsItemSelected(main.menuFilter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Device.run(100); // the shown list lays out and takes its checks
		// Item indexes follow R.array.filter_menu_items.
		for (int item : unchecked) shadowOf(dialog).clickOnItem(item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private void waitForSocket() {
		// The socket's auth frame shows that the live connection has signed in.
		assertTrue("the WebSocket signs in", Device.waitFor(() -> server.socketFrames().toString().contains("\"auth\""), LOAD_MILLIS));
	}

	static List<String> lines(List<View> rows) {
		List<String> lines = new ArrayList<>();
		// Joins sender and text, e.g. "Vera: Who is the mafia?".
		for (View row : rows) lines.add(text(row, R.id.txtUserName) + ": " + text(row, R.id.txtMessage));
		return lines;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static List<String> bold(View row) {
		Spanned text = (Spanned) ((TextView) row.findViewById(R.id.txtMessage)).getText();
		List<String> bold = new ArrayList<>();
		for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
			// Only BOLD StyleSpans count; italic and other styles are skipped.
			if (span.getStyle() == Typeface.BOLD) bold.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		return bold;
	}
}
