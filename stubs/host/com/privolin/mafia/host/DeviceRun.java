// Stands for a phone starting the app from its launcher: Splash, then MainActivity signs in against
// the game server stand-in and loads; prints what the chat page, the who-where page and the side
// menu show, then sends a message through the write dialog and prints it back from the chat.
// Run: mvn -q test -Dtest=DeviceRun -Dsurefire.failIfNoSpecifiedTests=false
package com.privolin.mafia.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privolin.mafia.MainActivity;
import com.privolin.mafia.MainChat;
import com.privolin.mafia.R;
import com.privolin.mafia.Splash;
import com.privolin.mafia.WhoWhere;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DeviceRun extends AppHost {
	private static final long LOAD_MILLIS = 30000;

	@Test
	public void startTheApp() {
		addAccount("101");

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash opened " + next.getComponent().getShortClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		ListView chat = list(main, MainChat.class);
		ListView whoWhere = list(main, WhoWhere.class);
		assertTrue("the chat and who-where pages load",
				Device.waitFor(() -> rows(chat).size() > 0 && rows(whoWhere).size() > 0, LOAD_MILLIS));

		System.out.println("== Chat ==");
		for (View row : rows(chat)) System.out.println(chatLine(row));
		System.out.println("== Who-where ==");
		for (View row : rows(whoWhere)) System.out.println(texts(row));
		System.out.println("== Side menu ==");
		ListView menu = main.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			List<String> texts = texts(menu.getAdapter().getView(i, null, menu));
			if (!texts.isEmpty()) System.out.println(texts);
		}

		String text = "Hello from the device run";
		shadowOf(main).clickMenuItem(R.id.menu_write_message);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(text);
		dialog.findViewById(R.id.send_message).performClick();
		assertTrue("the sent message comes back in the chat", Device.waitFor(() -> {
			for (View row : rows(chat)) if (chatLine(row).endsWith(text)) return true;
			return false;
		}, LOAD_MILLIS));
		System.out.println("== Sent through the write dialog, back in the chat ==");
		System.out.println(chatLine(rows(chat).get(0)));
		System.out.println("Server got " + server.requests().size() + " requests; WebSocket frames: " + server.socketFrames());
	}

	private static ListView list(MainActivity main, Class<? extends Fragment> page) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(fragment)) {
				return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
			}
		}
		throw new AssertionError(page.getSimpleName() + " is not shown");
	}

	// The rows as the list's own adapter draws them, without the pull-to-refresh header and footer
	private static List<View> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
		return rows;
	}

	private static String chatLine(View row) {
		return ((TextView) row.findViewById(R.id.txtMessageTime)).getText() + " "
				+ ((TextView) row.findViewById(R.id.txtUserName)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.txtMessage)).getText();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
