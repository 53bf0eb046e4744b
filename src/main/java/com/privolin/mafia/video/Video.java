/*
 * Merges several video sources into one. Every source reports to a shared handler that checks
 * whether any source has a video, and the outside listener hears only real changes.
 */
package com.privolin.mafia.video;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class Video {
	private Context mContext = null;
	private ArrayList<Network> mNetworks = new ArrayList<Network>(); 
	private VideoListener mVideoListener;
	private boolean mAvailable = false;
	public Video(Context context) {
		mContext = context;
	}
	
	/**
	 * The class must extend Network and have a public (Context, String) constructor. Reflection
	 * failures are printed and the source is skipped.
	 */
	public void addNetwork(Class<?> c, String userId) {
		try {
			Constructor<?> ctor = c.getConstructor(Context.class, String.class);
			Network nw = (Network) ctor.newInstance(mContext, userId);
			nw.setListener(new VideoListener() {	
				@Override
				public void onAvailabilityChanged(boolean available) {
					availabilityChanged();
				}
			});
			mNetworks.add(nw);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} 
	}
	
	private void availabilityChanged() {
		boolean videoAvailable = false;
		for (int i = 0; i < mNetworks.size(); i++) {
			if (mNetworks.get(i).isAvailable()) {
				videoAvailable = true;
				break;
			}
		}
		// Only a change in the combined state reaches the listener, so setListener must come
		// before any source becomes ready.
		if (videoAvailable != mAvailable) {
			mAvailable = videoAvailable;
			mVideoListener.onAvailabilityChanged(mAvailable);
		}
	}
	
	public void setListener(VideoListener l) {
		mVideoListener = l;
	}
	
	/**
	 * Sources are tried in the order they were added, and if none is ready nothing happens.
	 */
	public void show() {
		for (int i = 0; i < mNetworks.size(); i++) {
			if (mNetworks.get(i).isAvailable()) {
				mNetworks.get(i).show();
				return;
			}
		}
	}

	public void onResume() {
		for (int i = 0; i < mNetworks.size(); i++)
			mNetworks.get(i).onResume();
	}

	public void onPause() {
		for (int i = 0; i < mNetworks.size(); i++)
			mNetworks.get(i).onPause();
	}
}
