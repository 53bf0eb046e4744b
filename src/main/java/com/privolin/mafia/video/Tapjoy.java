/*
 * Video source backed by the Tapjoy SDK. The constructor connects to Tapjoy, and a successful
 * connect builds a placement and requests its content. When content is ready, the source becomes
 * available and tells its listener. When shown content is dismissed, it becomes unavailable, tells
 * the listener and loads the next video. isAvailable reports that flag, and show displays the
 * current placement.
 */
package com.privolin.mafia.video;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.util.Hashtable;

public class Tapjoy extends Network
{
	private boolean mAvailable;
	protected TJPlacement mPlacement;
	
	public Tapjoy(Context context, String userId) {
		super(context, userId);
		Log.i("Mafia", "Tapjoy start");
		
		// Hashtable rejects null values, so a null userId throws here.
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
		connectFlags.put("TJC_OPTION_USER_ID", userId);
			
		// The SDK gets the application context, and mPlacement stays null until onConnectSuccess
		// runs.
		com.tapjoy.Tapjoy.connect(context.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY",
				connectFlags, new TJConnectListener() {
					
					@Override
					public void onConnectSuccess() {
						// The call to Tapjoy.connect was successful and the content can now be requested
						Log.i("Mafia", "The TapjoyConnect call succeeded ");
						preloadVideo();
					}
					
					@Override
					public void onConnectFailure() {
						// The call to Tapjoy.connect has failed.
						Log.i("Mafia", "The Tapjoyconnect call failed");
					}
					
					private void preloadVideo() {
						Log.i("Mafia", "Tapjoy preload");
						
						// Each call makes a new placement and drops the reference to the one
						// before.
						mPlacement = new TJPlacement(getContext(), "DirectVideoEvent", new TJPlacementListener() {
							@Override
							public void onRequestSuccess(TJPlacement placement) {
								Log.i("Mafia", "Tapjoy send event: " + placement);
							}
							
							@Override
							public void onRequestFailure(TJPlacement placement, TJError error) {
								Log.i("Mafia", "Tapjoy event fail");
							}
							
							@Override
							public void onContentReady(TJPlacement placement) {
								Log.i("Mafia", "Tapjoy content ready: " + placement);
								// The flag is set before the listener is notified because Video's
								// handler re-reads isAvailable on every network.
								mAvailable = true;
								getListener().onAvailabilityChanged(true);
							}
							
							@Override
							public void onContentShow(TJPlacement placement) {
								Log.i("Mafia", "Tapjoy content show");
							}
							
							@Override
							public void onContentDismiss(TJPlacement placement) {
								Log.i("Mafia", "Tapjoy content disappear");
								// The flag is cleared before notifying for the same reason, so
								// Video sees no Tapjoy video until the next onContentReady.
								mAvailable = false;
								getListener().onAvailabilityChanged(false);
								// Each dismissal replaces mPlacement with a new placement and requests
								// content again.
								preloadVideo();
							}
							
							@Override
							public void onPurchaseRequest(TJPlacement placement,
									TJActionRequest request, String productId) {
								Log.i("Mafia", "Tapjoy purchase request");
							}
							
							@Override
							public void onRewardRequest(TJPlacement placement,
									TJActionRequest request, String itemId, int quantity) {
								Log.i("Mafia", "Tapjoy reward request");
							}
						});
						
							
					    mPlacement.requestContent();
					}
		});
	}

	@Override
	public void show() {
		Log.i("Mafia", "Tapjoy show");
		// Video.show calls this only after isAvailable returned true, which needs onContentReady,
		// so mPlacement is set by then.
		mPlacement.showContent();
	}

	@Override
	public boolean isAvailable() {
		return mAvailable;
	}
}
