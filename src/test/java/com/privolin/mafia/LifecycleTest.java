/*
 * Robolectric tests of app-wide behaviour around MainActivity: leaving through the exit question,
 * crash reports sent through ACRA, the offer to remove an old package, and the side menu's
 * screens. Most tests start the main screen with no account, so they check only what it shows at
 * once. The exit test swaps in a SecurityManager to catch System.exit and restores the previous
 * one in finally.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.privolin.mafia.host.AppHost;
import com.privolin.mafia.host.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.dialog.CrashReportDialog;
import org.acra.file.CrashReportPersister;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LifecycleTest extends AppHost {
	private final Context app = RuntimeEnvironment.getApplication();

	/** The main screen before sign-in (no account: the app waits for one); enough for what it shows at once. */
	private static MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Turns System.exit into an exception, so the app's exit can run without ending the JVM. */
	private static class NoExit extends SecurityManager {
		/**
		 * Every other permission check is allowed, so the rest of the test keeps running under
		 * this manager.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("System.exit(" + status + ")");
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void backAsksThenExitsClearingTheCache() throws Exception {
		// A shown notification, id 1, lets the test check that exit removes it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowNotification", true).commit();
		MainActivity main = openMain();
		File photo = new File(MainActivity.APP_DIRECTORY_PATH + "tmp/photo.jpg");
		File smile = new File(MainActivity.APP_DIRECTORY_PATH + "smiles/smile.gif");
		// One cached photo and one smile, to tell which folder the exit clears.
		for (File file : new File[] {photo, smile}) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] {1});
		}

		// Back is consumed and only asks; the activity stays open.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_question), shadowOf(ask).getMessage().toString());
		assertFalse(main.isFinishing());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1));
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the exit work posted by the click; reaching fail means
			// System.exit was never called.
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not exit");
		} catch (SecurityException e) {
			// The exit code is 0.
			assertEquals("System.exit(0)", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(main.isFinishing());
		// The photo under tmp is gone, the smile stays, and the notification has been cancelled.
		assertFalse(photo.exists());
		assertTrue(smile.exists());
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void sendLogShowsAcrasDialogAndTheSenderPostsTheReport() throws Exception {
		// A phone starts ACRA once per process; Robolectric keeps its statics from this JVM's first application
		Field started = ACRA.class.getDeclaredField("mApplication");
		started.setAccessible(true);
		// Clearing the recorded application lets ACRA.init run again in this JVM.
		started.set(null, null);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		ACRA.init((Application) app);
		// Puts the previous default uncaught-exception handler back after ACRA.init, which may
		// replace it.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference sendLog = settings.findPreference("SendLog");
		sendLog.getOnPreferenceClickListener().onPreferenceClick(sendLog);
		// ACRA starts its dialog from a worker once its toast has been up for 2 s
		assertTrue(Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, LOAD_MILLIS));
		Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CrashReportDialog.class.getName(), dialog.getComponent().getClassName());

		File saved = (File) dialog.getSerializableExtra(ACRAConstants.EXTRA_REPORT_FILE);
		// Sends the saved report straight through the app's sender, which must post it to
		// app-email-report.php with aid 0.
		new MyApplication.MyReportSenderFactory().create(app, ACRA.getConfig()).send(app, new CrashReportPersister().load(saved));
		Map<String, String> posted = server.requests("/utils/app-email-report.php").get(0).params;
		assertEquals("0", posted.get("aid"));
		// The report text holds each field as a name line between dashed lines, e.g. PACKAGE_NAME
		// and the package.
		assertTrue(posted.get("text"), posted.get("text").contains("------\nPACKAGE_NAME:\ncom.privolin.mafia\n------"));
	}

	@Test
	public void oldAppIsOfferedForUninstall() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.oldmafia";
		// A package with this name is installed before the main screen starts.
		shadowOf(app.getPackageManager()).installPackage(old);
		MainActivity main = openMain();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.uninstall_old_app), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks posted by the button, so the delete intent gets started.
		Device.run(0);
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.oldmafia", delete.getDataString());
	}

	@Test
	public void sideMenuOpensTheScreens() {
		MainActivity main = openMain();
		// A plain start shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ListView menu = main.findViewById(R.id.menu_list);
		Class<?>[] screens = {PrefActivity.class, RatingActivity.class, ArtifactsShop.class, InfoList.class, Faq.class};
		for (int i = 0; i < screens.length; i++) {
			// Menu items start after the list's headers, and the five screens follow in this
			// order.
			int position = menu.getHeaderViewsCount() + i;
			menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
