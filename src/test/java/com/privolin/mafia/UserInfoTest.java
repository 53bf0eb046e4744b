/*
 * Checks the player card (UserInfo) and the Awards list against the GameServer. It covers the
 * fields loaded from inside.php, the links to Awards and ViewPicture, public and private messages,
 * and each More-menu action with the request it sends. Before each test the kernel is signed in as
 * 101 without the main screen, and the static card cache is cleared.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserInfoTest extends AppHost {
	private MyApplication kernel;

	@Before
	public void signIn() {
		// cachedUsersInfo is static and outlives a test. Without clearing it, a card cached by an
		// earlier test could be reused, and the inside.php request checks would not hold.
		UserInfo.cachedUsersInfo.clear();
		kernel = signInWithoutMainScreen("101");
	}

	private UserInfo openCard(String uid) {
		// The uid travels as an intent extra. The card counts as loaded once its nick field equals
		// the server's nick for that uid.
		UserInfo card = Robolectric.buildActivity(UserInfo.class, new Intent().putExtra("uid", uid)).setup().get();
		assertTrue(Device.waitFor(() -> text(card, R.id.nick).equals(server.nick(uid)), LOAD_MILLIS));
		return card;
	}

	private static String text(UserInfo card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/**
	 * Formats Unix seconds as day/month/year in the JVM's default zone, so the expected dates
	 * follow the zone of the machine running the test.
	 */
	private static String date(long unix) {
		return DateTimeFormatter.ofPattern("dd/MM/yyyy").format(Instant.ofEpochSecond(unix).atZone(ZoneId.systemDefault()));
	}

	/**
	 * Waits up to LOAD_MILLIS until at least count requests reached path, then returns all of
	 * them. On timeout the test fails with the path as its message.
	 */
	private List<GameServer.Request> awaitRequests(String path, int count) {
		assertTrue(path, Device.waitFor(() -> server.requests(path).size() >= count, LOAD_MILLIS));
		return server.requests(path);
	}

	@Test
	public void cardShowsFieldsAndOpensAwardsAndPicture() {
		// With InternalPhotoViewer on, tapping the avatar is expected to start ViewPicture with
		// the avatar URL, as checked at the end of this test.
		PreferenceManager.getDefaultSharedPreferences(kernel).edit().putBoolean("InternalPhotoViewer", true).commit();
		UserInfo card = openCard("102");
		assertEquals("Springfield", text(card, R.id.city));
		assertEquals(card.getString(R.string.male), text(card, R.id.sex));
		assertEquals(date(631152000), text(card, R.id.birthday));
		assertEquals(date(1262304000), text(card, R.id.registration_date));
		assertEquals("48%", text(card, R.id.winrate));
		assertEquals("2", text(card, R.id.award_gold_count));
		assertEquals("102", server.requests("/inside.php").get(0).params.get("uid"));

		card.findViewById(R.id.awards_block).performClick();
		// Robolectric records the Awards intent instead of opening the activity, so the test reads
		// the uid extra it carries.
		Intent awards = shadowOf(card).getNextStartedActivity();
		assertEquals(Awards.class.getName(), awards.getComponent().getClassName());
		assertEquals("102", awards.getStringExtra("uid"));

		card.findViewById(R.id.avatar).performClick();
		Intent picture = shadowOf(card).getNextStartedActivity();
		assertEquals(ViewPicture.class.getName(), picture.getComponent().getClassName());
		assertEquals(server.avatar("102"), picture.getStringExtra("url"));
	}

	@Test
	public void cardOfAPlayerWithoutAwardsCountsNone() {
		UserInfo card = openCard("105");
		// Player 105 has no awards, and each of the three counts must read 0 rather than stay
		// blank.
		assertEquals("0/0/0", text(card, R.id.award_bronze_count) + "/" + text(card, R.id.award_silver_count) + "/"
				+ text(card, R.id.award_gold_count));
	}

	@Test
	public void messageGoesPublicOrPrivateAndEmptyIsRefused() {
		// Repeats the flow on a fresh card for each radio button, because a successful send
		// finishes the card.
		for (int type : new int[] {R.id.radio_to_all, R.id.radio_private_message}) {
			UserInfo card = openCard("102");
			EditText message = card.findViewById(R.id.message);
			// An empty message is refused with an error on the field and sends nothing: the final
			// list holds only the two real messages.
			card.findViewById(R.id.send_message).performClick();
			assertEquals(card.getString(R.string.error_empty_message), String.valueOf(message.getError()));
			((RadioGroup) card.findViewById(R.id.message_type)).check(type);
			message.setText("to Boris " + type);
			card.findViewById(R.id.send_message).performClick();
			assertTrue(Device.waitFor(card::isFinishing, LOAD_MILLIS));
		}
		List<String> sent = new ArrayList<>();
		for (GameServer.Request r : server.requests("/chat.php")) {
			// Only message requests carry msg. prvt is 0 for the to-all button and 1 for the
			// private one, and towho is the card's uid.
			if (r.params.containsKey("msg")) sent.add(r.params.get("prvt") + "/" + r.params.get("towho"));
		}
		assertEquals(Arrays.asList("0/102", "1/102"), sent);
	}

	/**
	 * Opens the More menu, clicks position item as a list click, and runs the queued main-thread
	 * work so the chosen action has started before returning.
	 */
	private AlertDialog more(UserInfo card, int item) {
		shadowOf(card).clickMenuItem(R.id.menu_more);
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = more.getListView();
		list.performItemClick(null, item, item);
		Device.run(0);
		return more;
	}

	@Test
	public void menuRefreshesAndOffersLinksFriendBookmarkWarningIgnoreAndComplaint() {
		UserInfo card = openCard("104");
		// The number of card loads so far, so that refresh is shown by exactly one more inside.php
		// request.
		int asked = server.requests("/inside.php").size();
		shadowOf(card).clickMenuItem(R.id.menu_refresh);
		awaitRequests("/inside.php", asked + 1);

		// Item 0 starts a view of the photo album URL. Each adapter item is a map whose name key
		// holds the label shown.
		ListView list = more(card, 0).getListView();
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
		assertEquals(Arrays.asList("Photo album", "Add to friends", "Bookmark", "Warning", "Проголосовать", "Игнорировать",
				"Пожаловаться"), names);
		assertEquals("http://m.portal.example/photos.php?uid=104", shadowOf(card).getNextStartedActivity().getDataString());

		more(card, 1);
		// Add to friends sends the card's uid as frid, and Bookmark sends it as bookmark to
		// search.php.
		assertEquals("104", awaitRequests("/friends.php", 1).get(0).params.get("frid"));
		more(card, 2);
		assertEquals("104", awaitRequests("/search.php", 1).get(0).params.get("bookmark"));
		more(card, 3);
		Dialog warning = ShadowDialog.getLatestDialog();
		EditText text = warning.findViewById(R.id.comment);
		// A warning with no reason is refused with the empty-reason error on the field.
		warning.findViewById(R.id.send_warning).performClick();
		assertEquals(card.getString(R.string.error_empty_reason), String.valueOf(text.getError()));
		text.setText("mind your language");
		warning.findViewById(R.id.send_warning).performClick();
		assertTrue(Device.waitFor(() -> card.getString(R.string.warning_sent).equals(ShadowToast.getTextOfLatestToast()), LOAD_MILLIS));
		// Warnings also go to inside.php, so it is the newest request there, not the first, that
		// carries uwarning.
		List<GameServer.Request> inside = server.requests("/inside.php");
		Map<String, String> warned = inside.get(inside.size() - 1).params;
		assertEquals("104/mind your language", warned.get("uid") + "/" + warned.get("uwarning"));

		// Item 4 is not clicked here. Item 5 opens the ignore dialog, whose time field is sent as
		// hoursign with the uid as igid.
		more(card, 5);
		Dialog ignore = ShadowDialog.getLatestDialog();
		((EditText) ignore.findViewById(R.id.time)).setText("24");
		ignore.findViewById(R.id.ignore).performClick();
		Map<String, String> ignored = awaitRequests("/ignore.php", 1).get(0).params;
		assertEquals("104/24", ignored.get("igid") + "/" + ignored.get("hoursign"));
		assertTrue(Device.waitFor(() -> !ignore.isShowing(), LOAD_MILLIS));

		more(card, 6);
		Dialog complain = ShadowDialog.getLatestDialog();
		EditText reason = complain.findViewById(R.id.comment);
		// An empty complaint shows the empty-message error and leaves the dialog open.
		complain.findViewById(R.id.complain).performClick();
		assertEquals(card.getString(R.string.error_empty_message), String.valueOf(reason.getError()));
		assertTrue(complain.isShowing());
		reason.setText("spam in the chat");
		complain.findViewById(R.id.complain).performClick();
		Map<String, String> complaint = awaitRequests("/fileanaction.php", 1).get(0).params;
		assertEquals("104/spam in the chat", complaint.get("uid") + "/" + complaint.get("cause"));
		// Only the second click reaches fileanaction.php, so the refused empty click sent no
		// request.
		assertEquals(1, server.requests("/fileanaction.php").size());
	}

	@Test
	public void awardsListEachAwardWithItsLevels() {
		Awards awards = Robolectric.buildActivity(Awards.class, new Intent().putExtra("uid", "102")).setup().get();
		ListView list = awards.findViewById(R.id.list_view);
		// Player 102 has two awards, and the row at position 1 is the one checked.
		assertTrue(Device.waitFor(() -> list.getAdapter().getCount() == 2, LOAD_MILLIS));
		View survivor = list.getAdapter().getView(1, null, list);
		assertEquals("Survivor", ((TextView) survivor.findViewById(R.id.name)).getText().toString());
		int[] levels = {R.id.bronze, R.id.silver, R.id.gold};
		// Each level's image is the level's drawable when reached and award_none otherwise:
		// Survivor has reached bronze and silver but not gold.
		int[] expected = {R.drawable.award_bronze, R.drawable.award_silver, R.drawable.award_none};
		for (int i = 0; i < levels.length; i++) {
			ImageView level = survivor.findViewById(levels[i]);
			assertEquals(expected[i], shadowOf(level.getDrawable()).getCreatedFromResId());
		}
		assertEquals("102", server.requests("/awards.php").get(0).params.get("uid"));
	}
}
