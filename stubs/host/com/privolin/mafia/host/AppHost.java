// Stands for the world around the phone for tests and the device run: Robolectric as the phone,
// the game server, the sign-in service and Play services in place before the app starts.
package com.privolin.mafia.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privolin.mafia.MainActivity;
import com.privolin.mafia.MainChat;
import com.privolin.mafia.MyApplication;
import com.privolin.mafia.R;
import com.privolin.mafia.Splash;
import com.privolin.mafia.WhoWhere;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInService.class)
public abstract class AppHost {
	protected static final long LOAD_MILLIS = 30000;

	protected GameServer server;
	protected SignInService signIn;

	@Before
	public void startHost() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		server = new GameServer();
		server.start();
		signIn = SignInService.install(context, server);
		Device.installPlayServices(context);
	}

	@After
	public void stopHost() throws IOException {
		// The app's timers outlive a test: stop its kernel, with nobody asked to sign in again
		MyApplication kernel = (MyApplication) RuntimeEnvironment.getApplication();
		kernel.setOnAuthenticationNeededListener(null);
		kernel.stop();
		server.shutdown();
	}

	/** Adds the sign-in account of player uid (101 to 105), as named on the server. */
	protected Account addAccount(String uid) {
		return signIn.addUser(uid, server.nick(uid), server.avatar(uid));
	}

	/** The kernel's own start with the saved account of uid, without the main screen; no timers or socket. */
	protected MyApplication signInWithoutMainScreen(String uid) {
		addAccount(uid);
		MyApplication kernel = (MyApplication) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(kernel).edit().putString("Account", uid)
				.putString("RefreshPeriod2", "0").putBoolean("UseWebSockets", false).commit();
		kernel.setActivityContext(kernel);
		kernel.start();
		if (!Device.waitFor(kernel::isAuthenticated, LOAD_MILLIS)) throw new AssertionError("not signed in");
		return kernel;
	}

	/** Starts the app from its launcher (Splash opens MainActivity) and waits until both pages have loaded. */
	protected MainActivity startApp() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView chat = pageList(main, MainChat.class);
		ListView whoWhere = pageList(main, WhoWhere.class);
		if (!Device.waitFor(() -> rows(chat).size() > 0 && rows(whoWhere).size() > 0, LOAD_MILLIS)) {
			throw new AssertionError("the chat and who-where pages did not load");
		}
		return main;
	}

	/** The list of a pager page: MainChat.class (page 0) or WhoWhere.class (page 1). */
	protected static ListView pageList(MainActivity main, Class<? extends Fragment> page) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(fragment)) {
				return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
			}
		}
		throw new AssertionError(page.getSimpleName() + " is not shown");
	}

	/** The rows as the list's own adapter draws them, without the pull-to-refresh header and footer. */
	protected static List<View> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
		return rows;
	}
}
