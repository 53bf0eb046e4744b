// Stands for the world around the phone for tests and the device run: Robolectric as the phone,
// the game server, the sign-in service and Play services in place before the app starts.
package com.privolin.mafia.host;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInService.class)
public abstract class AppHost {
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
		server.shutdown();
	}

	/** Adds the sign-in account of player uid (101 to 105), as named on the server. */
	protected Account addAccount(String uid) {
		return signIn.addUser(uid, server.nick(uid), server.avatar(uid));
	}
}
