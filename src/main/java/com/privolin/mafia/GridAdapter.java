/*
 * Feeds a grid one square ImageView per URL, with the side converted from dp to pixels once in the
 * constructor. getView reuses a recycled view, sets size and scaling only on a new one, and on
 * every call passes the position's URL and the view to UserInfo.loadImage.
 */
package com.privolin.mafia;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The smiles of the insert dialog: one image each, sizeDp across.
 */
public class GridAdapter extends BaseAdapter {
	private Context mContext;
	private int mSize;
	private ArrayList<String> mUrls;

	public GridAdapter(Context context, int sizeDp, ArrayList<String> urls) {
		mContext = context;
		// At density 2.0, 40 dp gives 80 px; the cast drops any fraction.
		mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, context.getResources().getDisplayMetrics());
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		UserInfo.loadImage(mContext, mUrls.get(position), imageView);
		return imageView;
	}
}
