// Stand-in for the Tapjoy SDK's TJPlacement: requested content becomes ready, shown content is dismissed at once; answers come later on the main thread.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
	private final String mName;
	private final TJPlacementListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mContentReady;

	public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
		mName = placementName;
		mListener = listener;
	}

	public void requestContent() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onRequestSuccess(TJPlacement.this);
				mContentReady = true;
				mListener.onContentReady(TJPlacement.this);
			}
		});
	}

	/** Shows ready content once: onContentShow, then onContentDismiss. Does nothing while no content is ready. */
	public void showContent() {
		if (!mContentReady) return;
		mContentReady = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onContentShow(TJPlacement.this);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onContentDismiss(TJPlacement.this);
					}
				});
			}
		});
	}

	@Override
	public String toString() {
		return "TJPlacement " + mName;
	}
}
