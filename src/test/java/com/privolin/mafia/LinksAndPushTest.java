/*
 * Drives the signed-in app through its outside entry points: a room deep link that arrives while
 * the main screen is paused, push registration and a pushed message, the free-cash offer in the
 * side menu, and the ongoing notification. Each test builds its state through the AppHost base,
 * which provides an account, a started app and a fake game server. It then checks effects a user
 * or the server would see: chat rows, requests the server received, posted notifications, shared
 * preferences and log lines. Every wait is bounded by LOAD_MILLIS, and the test fails if its
 * condition does not hold by then.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;
import com.privolin.mafia.host.GameServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class LinksAndPushTest extends AppHost {
	/**
	 * This is the application context shared by every test here; preferences and the notification
	 * manager are both read through it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void roomLinkMovesTheRunningChatWhenTheAppResumes() {
		addAccount("101");
		MainActivity main = startApp();
		Instrumentation phone = InstrumentationRegistry.getInstrumentation();
		// The main screen is paused before the link is handled and resumed after it, so the room
		// change has to be picked up on resume.
		phone.callActivityOnPause(main);
		// The link's rm parameter, 44, names the room the chat should move to. The handler
		// activity is built and set up separately from main.
		Robolectric.buildActivity(LinksHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mafia://chat.php?mafia=1&rm=44"))).setup();
		phone.callActivityOnResume(main);

		ListView chat = pageList(main, MainChat.class);
		assertTrue(Device.waitFor(() -> {
			List<View> rows = rows(chat);
			return rows.size() == 1 && ((TextView) rows.get(0).findViewById(R.id.txtMessage)).getText().toString().equals("Anyone here?");
		}, LOAD_MILLIS));
		// Only the last chat request is checked, because earlier requests may have been made
		// before the link was handled.
		List<GameServer.Request> asked = server.requests("/chat.php");
		assertEquals("44", asked.get(asked.size() - 1).params.get("rm"));
		// The pending room change stored under ChangeRoom must be removed once it has been
		// applied.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ChangeRoom"));
	}

	@Test
	public void pushRegistrationReachesTheServerAndAPushedNoticeIsShown() {
		addAccount("101");
		startApp();
		// Registration state is kept in the private "MainActivity" preferences file, not in the
		// default preferences.
		SharedPreferences gcm = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		String path = "/utils/app-push-registration.php";
		// Both conditions are awaited together because the server request and the stored
		// registration id may appear in either order.
		assertTrue(Device.waitFor(() -> !server.requests(path).isEmpty() && gcm.contains(MainActivity.PROPERTY_REG_ID), LOAD_MILLIS));
		Map<String, String> registration = server.requests(path).get(0).params;
		// Joining the three values into one string checks id, os and app in a single assertion.
		// The id sent to the server must equal the one stored locally.
		assertEquals(gcm.getString(MainActivity.PROPERTY_REG_ID, "") + " android mafia", registration.get("id") + " " + registration.get("os") + " " + registration.get("app"));

		// The broadcast imitates a GCM receive aimed at this package. Its message extra is JSON
		// whose type is notification.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "{\"type\":\"notification\",\"message\":\"Your turn to vote\"}");
		app.sendBroadcast(push);
		Device.run(0);
		// The receiver is expected to pass the push on by starting a service. Robolectric records
		// that start but does not run the service.
		Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), delivered.getComponent().getClassName());
		// The intent service is run by hand with the recorded intent, because onHandleIntent is
		// what posts the notice.
		Robolectric.buildIntentService(GcmIntentService.class, delivered).get().onHandleIntent(delivered);
		// Pushed notices are looked up under id 2, while the ongoing notification checked below
		// uses id 1.
		Notification notice = shadowOf(notifications()).getNotification(2);
		assertEquals("Your turn to vote", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void freeCashLinkShowsWhenAVideoIsReadyAndYesShowsIt() {
		addAccount("101");
		MainActivity main = startApp();
		// The free-cash link is a view inside the menu list and stays hidden until it becomes
		// visible.
		TextView link = ((ListView) main.findViewById(R.id.menu_list)).findViewById(R.id.free_cash);
		assertTrue(Device.waitFor(() -> link.getVisibility() == View.VISIBLE, LOAD_MILLIS));
		link.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.free_cash_question), shadowOf(ask).getMessage().toString());
		// Nothing may be shown before the positive button is pressed; shown() reads this from the
		// log.
		assertFalse(shown());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(LinksAndPushTest::shown, LOAD_MILLIS));
	}

	private static boolean shown() {
		// Scans every log line under the "Mafia" tag for an exact match, and the first match
		// returns true.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mafia")) if (item.msg.equals("Tapjoy content show")) return true;
		return false;
	}

	@Test
	public void ongoingNotificationReopensTheApp() {
		// ShowNotification is turned on before MainActivity starts, so startup is expected to post
		// the ongoing notification under id 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowNotification", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Notification ongoing = shadowOf(notifications()).getNotification(1);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification's pending intent must start an activity, and that activity must be
		// Splash.
		Intent reopen = shadowOf(ongoing.contentIntent).getSavedIntent();
		assertTrue(shadowOf(ongoing.contentIntent).isActivityIntent());
		assertEquals(Splash.class.getName(), reopen.getComponent().getClassName());
	}
}
