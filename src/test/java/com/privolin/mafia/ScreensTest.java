/*
 * Opens the app's secondary screens against the fake game server and checks what each shows and
 * sends: the rating list, the artifacts shop with its buy dialog and top-up link, cancelling a
 * cash purchase, the info list and page, FAQ links, the settings screen with its sub-screens and
 * smile chooser, and the templates editor with its use from the write-message dialog. Most tests
 * sign in without the main screen, start one activity fully through setup, and wait for
 * asynchronous loads with await. await fails the test if its condition does not hold within
 * LOAD_MILLIS. Results are read from views, dialogs, started intents, server request logs and the
 * app database.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppHost {
	/**
	 * The application object returned by sign-in. It supplies the session id and records intents
	 * started through it.
	 */
	private MyApplication kernel;

	private void signIn() {
		kernel = signInWithoutMainScreen("101");
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static void await(java.util.function.BooleanSupplier condition) {
		assertTrue(Device.waitFor(condition, LOAD_MILLIS));
	}

	/**
	 * Waits for at least one request on the path, then returns the parameters of the first one.
	 */
	private Map<String, String> awaitRequest(String path) {
		await(() -> !server.requests(path).isEmpty());
		return server.requests(path).get(0).params;
	}

	@Test
	public void ratingListsPlaceNickAndRating() {
		signIn();
		LinearLayout list = open(RatingActivity.class).findViewById(R.id.rating_list);
		// Three rows is the full list, so waiting on the count is waiting for the load to finish.
		await(() -> list.getChildCount() == 3);
		// Each row shows the place, the nick and the rating in parentheses.
		assertEquals("1. Boris (1620)", text(list.getChildAt(0)));
		assertEquals("3. Anna (1500)", text(list.getChildAt(2)));
	}

	@Test
	public void shopShowsModsItemsBuysAndTopsUp() {
		signIn();
		ArtifactsShop shop = open(ArtifactsShop.class);
		TextView cash = shop.findViewById(R.id.cash);
		ViewPager pager = shop.findViewById(R.id.pager);
		// The adapter, both pages and the cash text arrive separately, so all of them are awaited
		// before anything is read.
		await(() -> pager.getAdapter() != null && pager.getChildCount() == 2 && cash.length() > 0);
		assertEquals(shop.getString(R.string.your_cash_count, 1200), text(cash));
		assertEquals("Classic/Detective", pager.getAdapter().getPageTitle(0) + "/" + pager.getAdapter().getPageTitle(1));
		List<String> items = new ArrayList<>();
		ListView classic = null;
		// Items from both pages are gathered and sorted so the check does not depend on page
		// order. The page that holds Alibi is kept for the purchase.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView page = (ListView) pager.getChildAt(i);
			for (int j = 0; j < page.getAdapter().getCount(); j++) {
				View row = page.getAdapter().getView(j, null, page);
				items.add(text(row.findViewById(R.id.name)) + " " + text(row.findViewById(R.id.price)));
				if (text(row.findViewById(R.id.name)).equals("Alibi")) classic = page;
			}
		}
		items.sort(null);
		String coins = " " + shop.getString(R.string.cash_suffix);
		assertEquals(Arrays.asList("Alibi 150" + coins, "Bulletproof vest 100" + coins, "Magnifier 200" + coins), items);

		// The item at position 1 on that page is the one bought below, priced at 150, and the
		// server should receive its id, 6.
		classic.performItemClick(null, 1, 1);
		Dialog buy = ShadowDialog.getLatestDialog();
		EditText count = buy.findViewById(R.id.count);
		// Entering 0 is raised to 1, so the count never falls below one.
		count.setText("0");
		assertEquals("1", count.getText().toString());
		count.setText("3");
		// The total is price times count: 150 × 3 = 450.
		assertEquals(shop.getString(R.string.total_sum_message, 450), text(buy.findViewById(R.id.total_sum_message)));
		buy.findViewById(R.id.buy).performClick();
		// Cash falls from 1200 to 750, which is the 450 spent.
		await(() -> text(cash).equals(shop.getString(R.string.your_cash_count, 750)));
		Map<String, String> bought = null;
		// The last request carrying buy is taken, because the shop also loads through the same
		// path without it.
		for (GameServer.Request r : server.requests("/mafiashop.php")) if (r.params.containsKey("buy")) bought = r.params;
		assertEquals("6 x 3", bought.get("buy") + " x " + bought.get("quntt"));
		assertFalse(buy.isShowing());

		// The shop's own buy button opens a web page whose address ends with the current session
		// id.
		shop.findViewById(R.id.buy).performClick();
		Intent topUp = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, topUp.getAction());
		assertTrue(topUp.getDataString().endsWith("PHPSESSID=" + kernel.getSID()));
	}

	@Test
	public void shopLeavesOutAModWhoseItemLacksAnAttribute() {
		signIn();
		// The item's attribute list is left open so that each mod can close it differently: the
		// first adds discount and the second leaves it out.
		String item = "<item id=\"5\" name=\"Vest\" image=\"http://wap.chat.mafiaportal.example/img/5.png\" price=\"100\" insight=\"I\"";
		server.setAnswer("/mafiashop.php", "<mods><mod id=\"1\" name=\"Classic\" selected=\"true\">" + item + " discount=\"0\">d</item></mod>"
				+ "<mod id=\"2\" name=\"Detective\" selected=\"false\">" + item + ">d</item></mod></mods>");
		ViewPager pager = open(ArtifactsShop.class).findViewById(R.id.pager);
		// Only one page appears, so the Detective mod, whose item lacks discount, is dropped as a
		// whole.
		await(() -> pager.getAdapter() != null && pager.getChildCount() == 1);
		assertEquals("Classic", pager.getAdapter().getPageTitle(0));
		assertEquals(1, ((ListView) pager.getChildAt(0)).getAdapter().getCount());
	}

	@Test
	public void buyingCashEndsCancelledAndTellsTheServer() {
		signIn();
		// Pressing buy without completing a purchase should report the cancelled state for item
		// cash_1000 on the push-registration path.
		open(BuyCash.class).findViewById(R.id.buy).performClick();
		Map<String, String> state = awaitRequest("/utils/app-push-registration.php");
		assertEquals("cancelled cash_1000", state.get("state") + " " + state.get("item"));
	}

	@Test
	public void infoListOpensInfoPageWithItsText() {
		signIn();
		InfoList info = open(InfoList.class);
		ListView list = info.findViewById(R.id.list_view);
		await(() -> list.getAdapter().getCount() == 3);
		// Row 1 is Roles; clicking it passes the module "roles" to the info page.
		assertEquals("Roles", text(list.getAdapter().getView(1, null, list)));
		list.performItemClick(null, 1, 1);
		Intent page = shadowOf(info).getNextStartedActivity();
		assertEquals("roles", page.getStringExtra("module"));
		TextView text = Robolectric.buildActivity(InfoView.class, page).setup().get().findViewById(R.id.text);
		await(() -> text(text).contains("the mafia acts by night"));
		// The loaded text must begin with the module name.
		assertTrue(text(text).startsWith("roles"));
	}

	@Test
	public void faqLinksCarryTheSession() {
		signIn();
		Spanned text = (Spanned) ((TextView) open(Faq.class).findViewById(R.id.text)).getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(3, links.length);
		// Every link must end with the session id as its query, so pages opened from the FAQ share
		// the session.
		for (URLSpan link : links) assertTrue(link.getURL(), link.getURL().endsWith("?PHPSESSID=" + kernel.getSID()));
	}

	@Test
	public void settingsHoldEveryKeyOpenTheirScreensAndTheSmilesChooserSaves() {
		signIn();
		PrefActivity settings = open(PrefActivity.class);
		// Each of these keys must exist on the settings screen, and a missing key fails with its
		// name.
		for (String key : new String[] {"Theme", "ShowTitles", "KeepScreenOn", "ShowNotification", "ConfirmExit",
				"ShowRefreshButton", "ClearCacheOnExit", "AdForCash", "RefreshPeriod2", "UseWebSockets", "SmilesSize",
				"ChatFontSize", "InsertSmileSize", "VibrateOnNewMessageForMe", "InternalPhotoViewer", "SendPrivate",
				"Backup", "Restore", "ClearCache", "SendLog"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		for (Class<?> screen : new Class<?>[] {Smiles.class, Templates.class, NotificationsPref.class}) {
			// Sub-screen preferences are keyed by the screen's simple class name, except the
			// notifications screen, which is keyed "Notifications".
			Preference item = settings.findPreference(screen == NotificationsPref.class ? "Notifications" : screen.getSimpleName());
			item.getOnPreferenceClickListener().onPreferenceClick(item);
			// These activities are started through the application, so the intent is read from
			// kernel's shadow.
			assertEquals(screen.getName(), shadowOf(kernel).getNextStartedActivity().getComponent().getClassName());
		}

		ActivityController<Smiles> chooser = Robolectric.buildActivity(Smiles.class).setup();
		// The chooser's content root is a ViewPager.
		ViewPager pager = (ViewPager) ((ViewGroup) chooser.get().findViewById(android.R.id.content)).getChildAt(0);
		await(() -> pager.getChildCount() == 1);
		GridView grid = pager.getChildAt(0).findViewById(R.id.smiles_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Picking the second smile and then pausing the chooser must save it, and afterwards the
		// table holds only that row.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		chooser.pause();
		Cursor saved = new DBHelper(kernel).getReadableDatabase().query("smiles", new String[] {"code", "url"}, null, null, null, null, null);
		assertTrue(saved.moveToFirst());
		assertEquals(";) http://wap.chatgame.example/smiles/wink.gif", saved.getString(0) + " " + saved.getString(1));
		assertEquals(1, saved.getCount());
		saved.close();

		// offline the chooser gets no list; leaving it keeps the saved smile
		shadowOf(kernel.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(Smiles.class).setup().pause();
		saved = new DBHelper(kernel).getReadableDatabase().query("smiles", new String[] {"code"}, null, null, null, null, null);
		assertEquals(1, saved.getCount());
		saved.close();
	}

	@Test
	public void templatesEditorAddsAndDeletesAndTheWriteDialogPastes() {
		Templates editor = open(Templates.class);
		for (String name : new String[] {"Greeting", "Vote"}) {
			shadowOf(editor).clickMenuItem(R.id.menu_add);
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) add.findViewById(R.id.name)).setText(name);
			((EditText) add.findViewById(R.id.template)).setText(name + ", everyone!");
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Device.run(0) runs once after each confirm, before the next add.
			Device.run(0);
		}
		ListView list = editor.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		// Long-clicking position 1 and confirming deletes Vote, the second template, so only
		// Greeting is left in the list and in the table.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(0);
		assertEquals(1, list.getAdapter().getCount());
		Cursor rows = new DBHelper(editor).getReadableDatabase().query("templates", new String[] {"name"}, null, null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.close();

		MainActivity main = open(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog write = ShadowDialog.getLatestDialog();
		write.findViewById(R.id.template).performClick();
		// Picking the first template, Greeting, fills the message field with its text.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals("Greeting, everyone!", text(write.findViewById(R.id.message)));
	}
}
