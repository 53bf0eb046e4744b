/*
 * Base for one video ad source: it keeps the context and listener for subclasses, while show,
 * isAvailable and the pause and resume hooks do nothing by default.
 */
package com.privolin.mafia.video;

import android.content.Context;

public class Network {
	private Context mContext;
	private VideoListener mVideoListener;
	
	public Network(Context context, String userId) {
		mContext = context;
	}
	public void show() { }
	public boolean isAvailable() { return false; }
	public void setListener(VideoListener l) {
		mVideoListener = l;
	}
	protected VideoListener getListener() {
		return mVideoListener;
	}
	protected Context getContext() {
		return mContext;
	}
	public void onPause() {
	}
	public void onResume() {
	}
}
