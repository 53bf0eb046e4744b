/*
 * Shows a downloaded list of smileys as pages of grids in a swipeable pager and lets the user pick
 * some of them, keeping the picks in the "smiles" database table. onCreate starts with an empty
 * pager and requests the list. When the list arrives, it is parsed into `smiles` and cut into
 * pages of 24, and each page gets its own GridAdapter. Tapping a cell toggles its code in
 * `selectedSmiles`, which every cell reads to draw its highlight. onResume merges the stored codes
 * into that list, and onPause rewrites the table from it, using the URLs from `smiles`.
 */
package com.privolin.mafia;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Smiles extends AppCompatActivity {
	
	/**
	 * Each entry holds a "code" and a "url" key, in the order the server sent them.
	 */
	ArrayList<HashMap<String, String>> smiles = new ArrayList<HashMap<String, String>>();
	/**
	 * Codes the user has picked. Clicks and stored rows both feed it, so it may hold codes that
	 * are not in the current download. onPause saves only codes it can match to an entry in
	 * `smiles`.
	 */
	ArrayList<String> selectedSmiles = new ArrayList<String>();
	private final double SMILES_PER_PAGE = 6 * 4;
	/**
	 * Target size passed to MyArrayAdapter.getScaledBitmap when each picture is shown; it is read
	 * from the "SmilesSize" preference, default 7.
	 */
	private int smileSize;
	/**
	 * Page views built once the download finishes; SmilesPagerAdapter serves them by position and
	 * never rebuilds them.
	 */
	List<View> pages = new ArrayList<View>();
	SmilesPagerAdapter pagerAdapter;
	DBHelper dbHelper;
	SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		MainActivity.setupActionBar(this);
		
		smileSize = PreferenceManager.getDefaultSharedPreferences(this).getInt("SmilesSize", 7);
		pagerAdapter = new SmilesPagerAdapter();
		// The pager starts with zero pages and fills in when the download callback calls
		// notifyDataSetChanged.
		final ViewPager viewPager = new ViewPager(this);
		viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		viewPager.setAdapter(pagerAdapter);
		setContentView(viewPager);

		((MyApplication) getApplication()).requestGet(this, true, "http://wap.chatgame.example/smiles.php", new DataLoader.OnFinishListener() {
			@SuppressLint({ "NewApi", "InflateParams" })
			@Override
			public void onFinish(int result, Document data) {
				// Pages are built only when the result is 0; any other result leaves the pager
				// empty.
				if (result == 0) {
					try {
						// Each child of the first "smiles" element becomes one entry, taking its
						// text as the code and its "url" attribute. A missing element, text or
						// attribute throws a NullPointerException that ends the loop, but the
						// entries added so far are kept and still paged below.
						NodeList smilesList = data.getElementsByTagName("smiles").item(0).getChildNodes();
						for (int i = 0; i < smilesList.getLength(); i++) {
							Node smilesNode = smilesList.item(i);
							HashMap<String, String> tmp = new HashMap<String, String>();
							tmp.put("code", smilesNode.getFirstChild().getNodeValue());
							tmp.put("url", smilesNode.getAttributes().getNamedItem("url").getNodeValue());
							smiles.add(tmp);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					LayoutInflater inflater = LayoutInflater.from(Smiles.this);
					// For example, 50 smileys give ceil(50 / 24.0) = ceil(2.08) = 3 pages, and the
					// last page holds 2.
					int pages_count = (int) Math.ceil(smiles.size() / SMILES_PER_PAGE);
					for (int i = 0; i < pages_count; i++) {
						View smiles_view = inflater.inflate(R.layout.smiles, null);
						GridView smilesList = (GridView) smiles_view.findViewById(R.id.smiles_grid);
						// The column width is a third of the display width.
						smilesList.setColumnWidth(MainActivity.getDisplayWidth(getWindowManager().getDefaultDisplay()) / 3);
						TextView pageView = (TextView) smiles_view.findViewById(R.id.page);
						pageView.setText((i + 1) + "/" + pages_count);
						ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
						// For page i = 1, j runs from 24 to 47; the size check cuts the last page
						// short.
						for (int j = (int)(i * SMILES_PER_PAGE); j < smiles.size() && j < i * SMILES_PER_PAGE + SMILES_PER_PAGE; j++) {
							page.add(smiles.get(j));
						}
						GridAdapter adapter = new GridAdapter(Smiles.this, page);
						smilesList.setAdapter(adapter);
						smilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
								// The tapped smiley is identified by the code text that getView
								// put in the cell, not by its position, so the check matches the
								// entries in `selectedSmiles`.
								String code = ((TextView) view.findViewById(R.id.code)).getText().toString();
								int index = selectedSmiles.indexOf(code);
								if (index == -1) {
									view.setBackgroundResource(R.drawable.smiles_selected);
									selectedSmiles.add(code);
								} else {
									setViewBackgroundDrawable(view, null);
									selectedSmiles.remove(index);
								}
								view.invalidate();
							}
						});
						pages.add(smiles_view);
					}
					// Tells the pager that `pages` now has content; without this it keeps showing
					// zero pages.
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stored codes are added only if they are not already present, so running this on every
		// resume does not create duplicates.
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		Cursor c = db.query("smiles", new String[] { "code" }, null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				String code = c.getString(0);
				if (!selectedSmiles.contains(code)) {
					selectedSmiles.add(code);
				}
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Without the downloaded smiles list (not in yet, or failed) nothing could be rewritten, so
		// the stored table is left as it is.
		if (smiles.isEmpty()) {
			return;
		}
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		// The table is emptied first and then rebuilt entirely from `selectedSmiles`.
		db.delete("smiles", null, null);
		ArrayList<String> alreadyAdded = new ArrayList<String>();
		HashMap<String, String> tmp;
		ContentValues cv;
		for (int i = 0; i < selectedSmiles.size(); i++) {
			// Skips repeats, so each code is inserted at most once.
			if (alreadyAdded.contains(selectedSmiles.get(i))) {
				continue;
			}
			tmp = null;
			// Linear search for the first entry with this code. tmp is reset to null on each
			// mismatch, so a code with no match, such as one stored earlier but missing from this
			// download, is dropped from the table.
			for (int j = 0; j < smiles.size(); j++) {
				tmp = smiles.get(j);
				if (tmp.get("code").equals(selectedSmiles.get(i))) {
					break;
				} else {
					tmp = null;
				}
			}
			if (tmp != null) {
				cv = new ContentValues();
				cv.put("code", tmp.get("code"));
				cv.put("url", tmp.get("url"));
				db.insert("smiles", null, cv);
				alreadyAdded.add(selectedSmiles.get(i));
			}
		}
		db.close();
	}
	
	/**
	 * Backs one page's grid with that page's slice of `smiles`.
	 */
	class GridAdapter extends BaseAdapter {
		
		private Context mContext;
		private ArrayList<HashMap<String, String>> pSmiles = new ArrayList<HashMap<String, String>>();
		
		public GridAdapter(Context context, ArrayList<HashMap<String, String>> list) {
			mContext = context;
			pSmiles = list;
		}
		
		@Override
		public int getCount() {
			return pSmiles.size();
		}
		
		@Override
		public Object getItem(int position) {
			return pSmiles.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams") 
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.smiles_item, parent, false);
			}
			final ImageView smileView = (ImageView) view.findViewById(R.id.smile);
			final TextView codeView = (TextView) view.findViewById(R.id.code);
			HashMap<String, String> tmp = pSmiles.get(position);
			codeView.setText(tmp.get("code"));
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(android.R.drawable.stat_sys_download)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
			// The cell may be reused for another smile before this load ends; its tag names the smile
			// it shows now, and only that smile's picture goes in.
			smileView.setTag(tmp.get("url"));
			imageLoader.loadImage(tmp.get("url"), options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (imageUri.equals(smileView.getTag()))
						smileView.setImageBitmap(MyArrayAdapter.getScaledBitmap(Smiles.this, loadedImage, smileSize));
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			// Both branches set the background because a recycled cell may still carry the
			// highlight of the smiley it showed before.
			if (selectedSmiles.contains(tmp.get("code"))) {
				view.setBackgroundResource(R.drawable.smiles_selected);
			} else {
				setViewBackgroundDrawable(view, null);
			}
			return view;
		}
	}
	
	/**
	 * Uses setBackground on API 16 and later, and the older setBackgroundDrawable below that; a
	 * null drawable clears the highlight.
	 */
	@SuppressLint("NewApi")
	void setViewBackgroundDrawable(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * Serves the prebuilt views in `pages`, using the View-based PagerAdapter callbacks. Each item
	 * object is the view itself, which is why isViewFromObject compares them directly.
	 */
	public class SmilesPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View collection, int position) {
			// The same stored view is re-added whenever the pager needs this page; destroyItem
			// only detaches it, so page state such as highlights persists.
			View v = pages.get(position);
			((ViewPager) collection).addView(v, 0);
			return v;
		}
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
		@Override
		public int getCount() {
			return pages.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		@Override
		public void finishUpdate(View container) {}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View container) {}
	}
}
