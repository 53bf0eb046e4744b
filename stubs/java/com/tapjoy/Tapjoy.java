// Stand-in for the Tapjoy SDK (an ad network, not rebuilt): connecting always succeeds, answered later on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy {
	private Tapjoy() {
	}

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, final TJConnectListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConnectSuccess();
			}
		});
	}
}
