/*
 * Backs a chat ListView for a mafia game. It keeps the visible, possibly filtered message list,
 * which is the same list handed to ArrayAdapter, beside a full list of every message and the ids
 * seen so far, which are used to drop duplicates. addItem prepends new messages, plays sounds and
 * tells the listener about game events, and marks messages addressed to the current user. The next
 * notifyDataSetChanged then vibrates and ends the silent initial fill. getView renders message
 * HTML whose smile images come from a weak memory cache, from files under the app directory, or
 * from a background download that redraws the row.
 */
package com.privolin.mafia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MyArrayAdapter extends ArrayAdapter<ListItemObject> {
	private Activity m_activity = null;
	/**
	 * The constructor's list is stored here and also given to ArrayAdapter, so ArrayAdapter's own
	 * add and clear change this same list. m_allMessages keeps every message whatever the filter.
	 */
	private ArrayList<ListItemObject> m_fMessages = null;
	private ArrayList<ListItemObject> m_allMessages = null;

	/**
	 * Ids of every message added since the last clear. addItem rejects an id already present,
	 * using a linear contains check.
	 */
	private ArrayList<Long> mIds = new ArrayList<Long>();

	MessageViewHolder holder = null;

	/**
	 * messageId of the newest event handled. An event item triggers sound and the listener only if
	 * its id is greater than this.
	 */
	private long lastEventId = 0;
	private MyFilter filter;
	private ArrayList<String> m_inGameList = new ArrayList<String>();
	/**
	 * Refreshed from the "SmilesSize" preference on each notifyDataSetChanged and passed to
	 * getScaledBitmap.
	 */
	private int smileSize = 7;
	/**
	 * Bitmask of the FILTER_* flags in force. Zero means every message is visible.
	 */
	private int mConstraint;
	private String mFilterData;
	private ArrayList<ListItemObject> mFilterItems;
	/**
	 * Set by addItem and consumed, then reset, by the next notifyDataSetChanged.
	 */
	private boolean notifyAboutIncomeMessage = false;

	private OnEventListener mOnEventListener;
	private SharedPreferences prefs;
	/**
	 * True after construction and after clear. While it is true, addItem plays no sound, fires no
	 * event and flags nothing, so loading history stays silent. The first notifyDataSetChanged
	 * sets it to false.
	 */
	private boolean fillingEmptyList;
	private MyApplication kernel;

	public MyArrayAdapter(Activity activity, List<ListItemObject> list) {
		super(activity, R.layout.list_item, list);

		m_activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
		m_fMessages = (ArrayList<ListItemObject>) list;
		lastEventId = 0;
		fillingEmptyList = true;
		kernel = (MyApplication) activity.getApplication();

		// Seeds the duplicate check with the ids of the initial items.
		for (int i = 0; i < m_fMessages.size(); i++) {
			mIds.add(m_fMessages.get(i).messageId);
		}
		// A shallow copy, so later adds to either list don't appear in the other.
		if(m_allMessages == null)
			m_allMessages = (ArrayList<ListItemObject>) m_fMessages.clone();
	}

	/**
	 * Puts both lists newest first.
	 */
	public void sortItems() {
		Collections.sort(m_fMessages, itemsComparator);
		Collections.sort(m_allMessages, itemsComparator);
	}

	static Comparator<ListItemObject> itemsComparator = new Comparator<ListItemObject>() {
		@Override
		public int compare(ListItemObject item1, ListItemObject item2) {
			// Orders by descending messageTime. With times 100 and 200 it returns 1, putting 200
			// first. Comparing instead of subtracting avoids overflow when a long difference is
			// cast to int.
			return item1.messageTime > item2.messageTime ? -1
					: item1.messageTime < item2.messageTime ? 1 : 0;
		}
	};

	public void setInGameList(ArrayList<String> inGameList) {
		m_inGameList = inGameList;
	}

	/**
	 * Returns true only for a new messageId. The caller must call notifyDataSetChanged for the
	 * list to redraw.
	 */
	public boolean addItem(ListItemObject item) {
		boolean funcResult = false;
		if (mIds.contains(item.messageId)) {
			Log.d("Mafia", "Message " + item.messageId + " already exists");
		} else {
			Log.d("Mafia", "Message " + item.messageId + " - OK");
			funcResult = true;
			mIds.add(item.messageId);

			// Expects toId to be a decimal integer. The sign is ignored, so toId "-42" matches uid
			// "42", and 0 means the message is addressed to nobody.
			if ((item.toId != null) && (item.toId.length() > 0) && !fillingEmptyList) {
				int toId = Integer.valueOf(item.toId);
				if ((toId != 0)
						&& (String.valueOf(Math.abs(toId))
								.equals(kernel.getUid()))) {
					notifyAboutIncomeMessage = true;
				}
			}
			// Any other event name still moves lastEventId and reaches the listener, but plays no
			// sound.
			if ((item.event != null) && (item.event.length() > 0)
					&& (lastEventId < item.messageId) && !fillingEmptyList) {
				if(item.event.equals("day"))
					playNotificationSound(m_activity, prefs, "NotificationDay");
				else if(item.event.equals("night"))
					playNotificationSound(m_activity, prefs, "NotificationNight");
				else if(item.event.equals("death"))
					playNotificationSound(m_activity, prefs, "NotificationDeath");
				else if(item.event.equals("end"))
					playNotificationSound(m_activity, prefs, "NotificationEnd");
				lastEventId = item.messageId;
				if (mOnEventListener != null) {
					mOnEventListener.onEvent(item.event);
				}
			}

			// While a filter is active, the visible list only gets matching items. The full list
			// gets every item so that a later filter change can include it. Prepending keeps both
			// lists newest first.
			if( mConstraint == 0 || isQualified(item) ) {
				m_fMessages.add(0, item);
			}
			m_allMessages.add(0, item);
		}
		return funcResult;
	}

	public void setOnEventListener(OnEventListener onEventListener) {
		mOnEventListener = onEventListener;
	}

	public interface OnEventListener {
		public void onEvent(String event);
	}

	@Override
	public void notifyDataSetChanged() {
		// Read before the rows rebind, so redrawn smiles use the current size.
		smileSize = kernel.getPrefsInt("SmilesSize", 7);
		super.notifyDataSetChanged();
		fillingEmptyList = false;
		if (notifyAboutIncomeMessage) {
			notifyAboutIncomeMessage = false;
			Log.i("Mafia", "Vibrate!");
			if (prefs.getBoolean("VibrateOnNewMessageForMe", true))
				vibrate();
			playNotificationSound(m_activity, prefs, "NotificationMessage");
		}
	}

	/**
	 * key names a preference holding a sound URI string. An absent or empty value means no sound,
	 * and MediaPlayer.create returns null if the sound can't be prepared.
	 */
	static void playNotificationSound(Context context, SharedPreferences prefs, String key) {
		try {
			String strRingtone = prefs.getString(key, null);
			if (strRingtone != null && strRingtone.length() > 0) {
				MediaPlayer mMediaPlayer = MediaPlayer.create(context,
						Uri.parse(strRingtone));
				if (mMediaPlayer != null) {
					// Released when the sound ends, or each sound would keep its player.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mMediaPlayer.start();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void vibrate() {
		Vibrator v = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		// No delay, then 300 ms of vibration. The -1 means the pattern doesn't repeat.
		long[] vPattern = { 0, 300 };
		v.vibrate(vPattern, -1);
	}

	@Override
	public void clear() {
		// Empties ArrayAdapter's list, which is m_fMessages, and returns the adapter to silent
		// fill mode so the reload raises no alerts.
		super.clear();
		lastEventId = 0;
		m_fMessages.clear();
		m_allMessages.clear();
		mIds.clear();
		fillingEmptyList = true;
	}

	@Override
	public int getCount() {
		return m_fMessages != null ? m_fMessages.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The layout is chosen only when a row is inflated. A recycled row keeps the layout it was
		// created with.
		int layoutId = MainActivity.THEME.equals("blue") ? R.layout.blue_theme_list_item
				: R.layout.list_item;

		if (convertView == null) {
			holder = new MessageViewHolder();
			convertView = LayoutInflater.from(m_activity).inflate(layoutId,
					parent, false);
			holder.senderImage = (ImageView) convertView
					.findViewById(R.id.imgUserImage);
			holder.privateImage = (ImageView) convertView
					.findViewById(R.id.private_message);
			holder.senderName = (TextView) convertView
					.findViewById(R.id.txtUserName);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.txtMessage);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.txtMessageTime);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		// Colors are set on every bind because a recycled row keeps the colors from its last use.
		if (MainActivity.THEME.equals("black")) {
			holder.senderName.setTextColor(Color.WHITE);
			holder.messageText.setTextColor(Color.WHITE);
			holder.messageTime.setTextColor(Color.WHITE);
		} else {
			holder.senderName.setTextColor(Color.BLACK);
			holder.messageText.setTextColor(Color.BLACK);
			holder.messageTime.setTextColor(Color.BLACK);
		}
		final ListItemObject message = m_fMessages.get(position);

		// Tapping the avatar or the name opens the sender's profile.
		ListItemsClickListener onClickListener = new ListItemsClickListener(message.fromId);
		if (message.senderPhoto != null && message.senderPhoto.length() != 0) {
			UserInfo.loadImage(m_activity, message.senderPhoto, holder.senderImage);
		} else {
			holder.senderImage.setImageResource(R.drawable.no_avatar);
		}

		holder.senderImage.setOnClickListener(onClickListener);

		holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());

		Html.ImageGetter igLoader = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				// The weak reference may already have been cleared. In that case the drawable is
				// rebuilt from disk.
				if (mDrawableCache.containsKey(source)) {
					WeakReference<Drawable> wr = mDrawableCache.get(source);
					if (wr != null) {
						drawable = wr.get();
						if (drawable != null)
							return drawable;
					}
				}
				drawable = getDrawableFromFile(source);
				if (drawable == null) {
					// Not cached on disk yet: fetch it in the background and show a 1x1 placeholder
					smileDownloader(source, message.messageText, holder.messageText);
					drawable = new BitmapDrawable(m_activity.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				}
				return drawable;
				}
			};

			// The tag names the text the row shows now, for a smile download that ends after the
			// row was reused for another message.
			holder.messageText.setTag(message.messageText);
			holder.messageText.setText(Html.fromHtml(message.messageText, igLoader, null));
			holder.messageText.setTextSize(kernel.getPrefsInt("ChatFontSize", 14));

			holder.privateImage.setVisibility(message.isPrivate ? View.VISIBLE : View.GONE);
			holder.senderName.setText(message.senderName);
			holder.senderName.setOnClickListener(onClickListener);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(message.messageTime);
			// Shows the hour without padding followed by the minute from Utils.padDate.
			holder.messageTime.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ Utils.padDate(calendar.get(Calendar.MINUTE)));

			// Only the black theme sets this background. Other themes leave the row's background
			// as it is.
			if (MainActivity.THEME.equals("black")) {
				convertView.findViewById(R.id.layoutMessageRow).setBackgroundResource(R.drawable.border_black);
			}

			return convertView;
	}

	private class MessageViewHolder {
		ImageView senderImage;
		ImageView privateImage;
		TextView senderName;
		TextView messageText;
		TextView messageTime;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so the constraint fields are shared by every filter call.
		if (filter == null)
			filter = new MyFilter();
		return filter;
	}

	class MyFilter extends Filter {
		void filter(int constraint) {
			// The constraint travels in fields, not in the CharSequence. Filter runs
			// performFiltering on a worker thread and publishResults on the UI thread, so the
			// worker gets a copy of m_allMessages, which addItem changes on the UI thread.
			mConstraint = constraint;
			mFilterData = null;
			mFilterItems = (ArrayList<ListItemObject>) m_allMessages.clone();
			super.filter(null);
		}

		/**
		 * data is compared with each item's fromId when FILTER_BY_NICK is set.
		 */
		void filter(int constraint, String data) {
			mConstraint = constraint;
			mFilterData = data;
			mFilterItems = (ArrayList<ListItemObject>) m_allMessages.clone();
			super.filter(null);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			if (mConstraint > 0) {
				ArrayList<ListItemObject> founded = new ArrayList<ListItemObject>();
				for (ListItemObject p : mFilterItems) {
					if (isQualified(p))
						founded.add(p);
				}
				result.values = founded;
				result.count = founded.size();
			} else {
				// Publishes the snapshot copy, so items that addItem later prepends to m_allMessages
				// don't change the list being published.
				result.values = mFilterItems;
				result.count = mFilterItems.size();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Calls ArrayAdapter's clear, not the override, so mIds, m_allMessages and lastEventId
			// survive the refilter. Each add then goes into m_fMessages.
			MyArrayAdapter.super.clear();
			if(results != null && results.values != null) {
				for (ListItemObject item : (ArrayList<ListItemObject>) results.values) {
					MyArrayAdapter.this.add(item);
				}
			}
			MyArrayAdapter.this.notifyDataSetChanged();
		}
	}

	// mConstraint is a bitmask of FILTER_* flags; an item qualifies if any set flag matches it
	private boolean isQualified(ListItemObject item) {
		if ((mConstraint != 0)
				&& !(((mConstraint & FILTER_FROM_ME) != 0) && (item.fromId
						.equals(kernel.getUid())))) {
			if ((mConstraint & FILTER_FOR_ME) != 0) {
				int toId = 0;
				int myId = 0;
				// If either value fails to parse, it stays 0 for the comparison below.
				try {
					toId = Integer.valueOf(item.toId);
					myId = Integer.valueOf(kernel.getUid());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (Math.abs(toId) == myId) {
					return true;
				}
			}
			if (((mConstraint & FILTER_PRESENTER) != 0)
					&& item.fromId.equals("2")) {
				return true;
			}
			if (((mConstraint & FILTER_MESSENGER) != 0)
					&& item.fromId.equals("5")) {
				return true;
			}
			if (((mConstraint & FILTER_GAMERS) != 0)
					&& m_inGameList.contains(item.fromId)) {
				return true;
			}
			if (((mConstraint & FILTER_BY_NICK) != 0)
					&& mFilterData != null
					&& item.fromId.equals(mFilterData)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Maps the smile URL to its local file, then decodes and scales it. DENSITY_NONE keeps the
	 * drawable at the scaled pixel size, and the bounds must be set for Html to lay the image out.
	 * Returns null when the file is missing or can't be decoded.
	 */
	Drawable getDrawableFromFile(String source) {
		try {
			URL url = new URL(source);
			File file = localFileFor(url);
			if (file != null && file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bmp != null) {
					bmp = getScaledBitmap(m_activity, bmp, smileSize);
					bmp.setDensity(Bitmap.DENSITY_NONE);
					Drawable drawable = new BitmapDrawable(
							m_activity.getResources(), bmp);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					mDrawableCache.put(source, new WeakReference<Drawable>(
							drawable));
					return drawable;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static File localFileFor(URL url) {
		try {
			String base = new File(MainActivity.APP_DIRECTORY_PATH).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			File file = new File(MainActivity.APP_DIRECTORY_PATH + url.getFile());
			if (file.getCanonicalPath().startsWith(prefix))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	static Bitmap getScaledBitmap(Context context, Bitmap bmp, int smileSize) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// With density 2.0 and smileSize 7, the divisor is 0.7 + 1.3 = 2.0, giving a ratio of
			// 1.0. smileSize 20 gives 2.0 / 0.7, about 2.86. A larger size means larger smiles.
			float ratio = dm.density / (0.7f + (20 - smileSize) / 10.f);
			bmp = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * ratio),
					(int) (bmp.getHeight() * ratio), true);
		} catch (OutOfMemoryError e) {
			// On running out of memory, the unscaled bitmap is returned.
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Entries go away once their drawable is no longer referenced elsewhere. The synchronized
	 * wrapper guards the map's own operations.
	 */
	static final Map<String, WeakReference<Drawable>> mDrawableCache = Collections
			.synchronizedMap(new WeakHashMap<String, WeakReference<Drawable>>());

	/**
	 * Starts a new thread for each call. It downloads only when the local file is absent, then
	 * re-renders the row on the UI thread.
	 */
	void smileDownloader(final String source, final String message,
			final TextView textView) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(source);
					File file = localFileFor(url);
					if (file != null && !file.exists()) {
						URLConnection connection = url.openConnection();
						InputStream is = connection.getInputStream();
						File folder = new File(file.getParent());
						folder.mkdirs();
						FileOutputStream output = new FileOutputStream(
								file.getAbsolutePath());
						int length;
						byte[] b = new byte[4096];
						try {
							// Copies in 4 KB chunks until read reports end of stream.
							while ((length = is.read(b)) > 0) {
								output.write(b, 0, length);
							}
						} catch (IOException e) {
							// A partial file would pass the exists() check above and never be fetched again.
							file.delete();
							throw e;
						} finally {
							output.close();
							is.close();
						}
						m_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// Reads from disk only and never starts another download, so
								// redrawing can't loop.
								Html.ImageGetter igCached = new Html.ImageGetter() {
									@Override
									public Drawable getDrawable(String source) {
										return getDrawableFromFile(source);
									}
								};
								// Redraws only if the row still shows this message. A reused row
								// has a different tag and is left alone.
								if (message.equals(textView.getTag()))
									textView.setText(Html.fromHtml(message,
											igCached, null));
							}
						});
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Throwable ee) {
					ee.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Opens the UserInfo screen with the user id in the "uid" extra.
	 */
	void viewUserInfo(String userId) {
		Intent intent = new Intent(m_activity, UserInfo.class);
		intent.putExtra("uid", userId);
		m_activity.startActivity(intent);
	}

	class ListItemsClickListener implements View.OnClickListener {
		String uid;
		ListItemsClickListener(String uid) {
			this.uid = uid;
		}
		@Override
		public void onClick(View v) {
			viewUserInfo(uid);
		}
	}

	/**
	 * Single-bit flags that callers OR together into the filter's constraint.
	 */
	static final int FILTER_FROM_ME = 0x01;
	static final int FILTER_FOR_ME = 0x02;
	static final int FILTER_PRESENTER = 0x04;
	static final int FILTER_MESSENGER = 0x08;
	static final int FILTER_GAMERS = 0x10;
	static final int FILTER_BY_NICK = 0x20;
}
