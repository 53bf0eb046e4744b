// Stands for the sign-in service, the other app that owns "com.privolin" accounts: it keeps the
// accounts (name = the player's id, user data "login" and "avatar", a password) and, whenever a
// token is asked for and none is held (first time, or after invalidateAuthToken), opens a fresh
// session on the game server and hands its id out as the token.
package com.privolin.mafia.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class SignInService extends ShadowAccountManager {
	public static final String ACCOUNT_TYPE = "com.privolin";

	private static GameServer sServer;

	/** The device's sign-in service (no accounts yet), opening its sessions on server. */
	public static SignInService install(Context context, GameServer server) {
		sServer = server;
		SignInService service = Shadow.extract(AccountManager.get(context.getApplicationContext()));
		service.addAuthenticator(ACCOUNT_TYPE);
		return service;
	}

	/**
	 * Adds the account of player uid as the user's sign-in would. When the app has asked for a new
	 * account (AccountManager.addAccount with its activity), this completes that request.
	 */
	public Account addUser(String uid, String nick, String avatar) {
		Account account = new Account(uid, ACCOUNT_TYPE);
		setUserData(account, "login", nick);
		setUserData(account, "avatar", avatar);
		setPassword(account, "secret" + uid);
		addAccount(account);
		return account;
	}

	@Implementation
	@Override
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
		if (token == null && sServer != null && Arrays.asList(getAccountsByType(account.type)).contains(account)) {
			token = sServer.openSession(account.name);
			setAuthToken(account, authTokenType, token);
		}
		return token;
	}

	@Resetter
	public static void reset() {
		sServer = null;
		ShadowAccountManager.reset();
	}
}
