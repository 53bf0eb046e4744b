// Stands for the phone's parts that Robolectric lacks and the app's start needs: Google Play
// services and the Play Store installed (signed as the Play services library expects), and a main
// looper whose clock runs with the wall clock while the app loads in the background.
package com.privolin.mafia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Device {
	private static final long STEP_MILLIS = 20;

	private Device() {
	}

	/** Installs com.google.android.gms and com.android.vending at the version the library needs. */
	public static void installPlayServices(Context context) {
		Signature google = new Signature(googleCertificate());
		for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			info.versionName = "8.4.0";
			info.signatures = new Signature[] {google};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
	}

	// The first of the Google certificates that play-services-basement 8.4.0 checks packages against
	private static byte[] googleCertificate() {
		try {
			Field known = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
			known.setAccessible(true);
			Method getBytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
			getBytes.setAccessible(true);
			return (byte[]) getBytes.invoke(Array.get(known.get(null), 0));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("play-services-basement is not 8.4.0", e);
		}
	}

	/** Lets millis of time pass on the main looper (its tasks run) and in the background. */
	public static void run(long millis) {
		waitFor(() -> false, millis);
	}

	/**
	 * Runs the main looper, its clock moving with the wall clock, until condition holds (checked on
	 * the main thread) or timeoutMillis pass; answers whether it held.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() >= end) return false;
			try {
				Thread.sleep(STEP_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		}
	}
}
