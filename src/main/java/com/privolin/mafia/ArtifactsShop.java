/*
 * Fetches a shop catalogue as an XML document and shows one scrolling list of items per mod, each
 * mod on its own ViewPager page under a title indicator. The catalogue callback fills two
 * SparseArrays under the same mod ids, and pager position i maps to the key at index i, which the
 * list adapter and the click handler use to look up items. Tapping an item opens a quantity dialog
 * whose buy button posts the item id and count. The cash balance is reloaded on creation, after a
 * successful purchase and whenever a started activity returns.
 */
package com.privolin.mafia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shop of artifacts and mods
 * 
 */
public class ArtifactsShop extends AppCompatActivity {
	/**
	 * Mod title and selection flag keyed by server mod id; SparseArray keeps keys sorted
	 * ascending, so page order follows the ids rather than their order in the document.
	 */
	private SparseArray<Mod> mods;
	/**
	 * Item rows per mod id, each a map with keys id, name, description, image, price, insight and
	 * discount, all held as strings.
	 */
	private SparseArray<ArrayList<HashMap<String, String>>> artefacts;
	private MyApplication kernel;
	private LinearLayout loading;
	/**
	 * Size preference handed to getScaledBitmap for item images; 7 when the preference is unset.
	 */
	private int smileSize;
	/**
	 * Created only inside the catalogue callback, after parsing.
	 */
	private MyPagerAdapter pagerAdapter;
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artifacts_shop);
		MainActivity.setupActionBar(this);
		
		mods = new SparseArray<ArtifactsShop.Mod>();
		artefacts = new SparseArray<ArrayList<HashMap<String, String>>>();
		smileSize = PreferenceManager.getDefaultSharedPreferences(this).getInt("SmilesSize", 7);
		kernel = (MyApplication) getApplication();
		loading = (LinearLayout) findViewById(R.id.loading);
		// Stays visible until the catalogue callback builds the pager; with a nonzero result or no
		// document it is never hidden.
		loading.setVisibility(View.VISIBLE);
		Button buyButton = (Button) findViewById(R.id.buy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("portal".equals("google")) {
					Intent intent = new Intent(ArtifactsShop.this, BuyCash.class);
					startActivityForResult(intent, 0);
				} else if ("portal".equals("portal")) {
					// Opens the top-up page in a browser with the application's session id
					// appended as a query parameter.
					Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wap.mafiaportal.example/topup.php?PHPSESSID=" + kernel.getSID()));
					startActivity(openlink);
				}
			}
		});
		loadCashCount();
		
		// Catalogue request for the current room; all parsing and pager setup happen in this
		// callback.
		kernel.requestGet(this, false, "http://wap.chat.mafiaportal.example/mafiashop.php?rm=" + kernel.getRoomId(), new DataLoader.OnFinishListener() {
			@Override
			public void onFinish(int result, Document document) {
				if (result == 0 && document != null) {
					try {
						// A missing mods element throws NullPointerException here, which is caught
						// below, and the pager is still built from whatever was parsed, possibly
						// nothing.
						NodeList nodeList = document.getElementsByTagName("mods").item(0).getChildNodes();
						for (int i = 0; i < nodeList.getLength(); i++) {
							// Per-mod guard: a non-numeric id or a missing attribute drops only
							// this mod, and since both puts come after the item loop, a mod is
							// never stored without its items.
							try {
								NamedNodeMap attributes = nodeList.item(i).getAttributes();
								int modId = Integer.valueOf(attributes.getNamedItem("id").getNodeValue());
								Mod mod = new Mod();
								mod.name = attributes.getNamedItem("name").getNodeValue();
								// Only the exact string "true" marks the mod as selected.
								mod.isSelected = attributes.getNamedItem("selected").getNodeValue().equals("true");
								
								NodeList nodeList2 = nodeList.item(i).getChildNodes();
								ArrayList<HashMap<String, String>> modItems = new ArrayList<HashMap<String,String>>();
								for (int j = 0; j < nodeList2.getLength(); j++) {
									Node node = nodeList2.item(j);
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("id", node.getAttributes().getNamedItem("id").getNodeValue());
									item.put("name", node.getAttributes().getNamedItem("name").getNodeValue());
									// The description is the text of the item element's first
									// child.
									item.put("description", node.getFirstChild().getNodeValue());
									item.put("image", node.getAttributes().getNamedItem("image").getNodeValue());
									item.put("price", node.getAttributes().getNamedItem("price").getNodeValue());
									item.put("insight", node.getAttributes().getNamedItem("insight").getNodeValue());
									item.put("discount", node.getAttributes().getNamedItem("discount").getNodeValue());
									modItems.add(item);
								}
								mods.put(modId, mod);
								artefacts.put(modId, modItems);
							} catch (NumberFormatException e) {e.printStackTrace();} catch (NullPointerException e) {e.printStackTrace();}
						}
					} catch (DOMException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					
					ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
					pagerAdapter = new MyPagerAdapter();
					viewPager.setAdapter(pagerAdapter);
					// Index i in SparseArray order equals the pager position; the first selected
					// mod wins, and with none selected the pager stays on page 0.
					for (int i = 0; i < mods.size(); i++) {
						if (mods.valueAt(i).isSelected) {
							viewPager.setCurrentItem(i);
							break;
						}
					}
					
					TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.title);
					
					// Sizes are scaled by screen density, e.g. text size 12 * density gives 24 at
					// density 2.
					if (MainActivity.THEME.equals("blue")) {
						titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
						float density = getResources().getDisplayMetrics().density;
						titleIndicator.setFooterLineHeight(0);
						titleIndicator.setTextSize(12 * density);
						// setPadding takes raw pixels, so this 10 is not scaled the way the
						// indicator values are.
						findViewById(R.id.title_container).setPadding(0, 10, 0, 0);
						titleIndicator.setTopPadding(1 * density);
						titleIndicator.setFooterIndicatorPadding(2 * density);
						titleIndicator.setBackgroundColor(0xFF01A0A4);
						titleIndicator.setTextColor(0xFFFFFFFF);
						titleIndicator.setSelectedColor(0xFF000000);
						titleIndicator.setFooterColor(0xFF01BCEF);
					} else {
						// The black and default themes differ only in colours and then share the
						// density-scaled footer line, indicator height and text size.
						if (MainActivity.THEME.equals("black")) {
							titleIndicator.setTextColor(0xAAFFFFFF);
							titleIndicator.setSelectedColor(0xFFFFFFFF);
							titleIndicator.setFooterColor(0xFFFFFFFF);
						} else {
							titleIndicator.setTextColor(0xAA000000);
							titleIndicator.setSelectedColor(0xFF000000);
							titleIndicator.setFooterColor(0xFF000000);
						}
						float density = getResources().getDisplayMetrics().density;
						titleIndicator.setFooterLineHeight(1 * density);
						titleIndicator.setFooterIndicatorHeight(2 * density);
						titleIndicator.setTextSize(12 * density);
					}
					// Bound after the adapter is set, so the indicator sees the pages and their
					// titles.
					titleIndicator.setViewPager(viewPager);
					loading.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	/**
	 * Reloads the balance; Utils.parseInt is called with a default of -1, and a -1 result hides
	 * the buy block while any other value is formatted into the balance text.
	 */
	private void loadCashCount() {
		kernel.requestGet(this, false, "http://wap.chat.mafiaportal.example/mafiastat.php", new DataLoader.OnFinishListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onFinish(int result, Document document) {
				int cash = Utils.parseInt(document, "my", "cash", -1);
				if (cash == -1) {
					findViewById(R.id.buy_block).setVisibility(View.GONE);
				} else {
					findViewById(R.id.buy_block).setVisibility(View.VISIBLE);
					((TextView)ArtifactsShop.this.findViewById(R.id.cash)).setText(String.format(ArtifactsShop.this.getString(R.string.your_cash_count), cash));
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart(); 
		// Analytics tracking is started and stopped in step with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop(); 
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Supplies one ListView per mod, built when the pager asks for a page and removed when it
	 * drops it.
	 */
	class MyPagerAdapter extends PagerAdapter implements IconPagerAdapter {
		public MyPagerAdapter() {}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			// The same keyAt order as getPageTitle, so a page's list and its title refer to the
			// same mod.
			final int modId = mods.keyAt(position);
			ArtifactsListAdapter adapter = new ArtifactsListAdapter(modId);
			ListView view = new ListView(ArtifactsShop.this);
			view.setAdapter(adapter);
			
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
					// position2 indexes the same list the row adapter shows, so the tapped row
					// maps to its item map.
					final HashMap<String, String> item = artefacts.get(modId).get(position2);
					final Dialog dialog = new Dialog(ArtifactsShop.this);
					dialog.setTitle(item.get("name"));
					dialog.setContentView(R.layout.artifacts_buy);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					final TextView sumTextView = (TextView) dialog.findViewById(R.id.total_sum_message);
					final EditText countTextView = (EditText) dialog.findViewById(R.id.count);
					// Keeps the quantity at 1 or more and recomputes the total, e.g. price 50 and
					// count 3 show 150.
					countTextView.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Empty or non-numeric text parses to nothing, leaves 0, and is then
							// reset to 1.
							int countValue = 0;
							try {
								countValue = Integer.valueOf(countTextView.getText().toString());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							
							if (countValue < 1) {
								countValue = 1;
								// This setText fires the watcher again; the nested call reads "1",
								// so it doesn't reset again and the recursion stops after one
								// level.
								countTextView.setText("1");
							}
							
							try {
								// A non-numeric price leaves the total text as it was.
								sumTextView.setText(String.format(getString(R.string.total_sum_message), Integer.valueOf(item.get("price")) * countValue));
							} catch (NumberFormatException e) { e.printStackTrace(); }
						}
					});
					// Firing the watcher once here shows the total for one item before the user
					// types anything.
					countTextView.setText("1");
					
					Button buy = (Button) dialog.findViewById(R.id.buy);
					buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, String> post = new HashMap<String, String>();
							post.put("buy", item.get("id"));
							// The count is sent as the typed text; the watcher has already forced
							// it to 1 or more.
							post.put("quntt", countTextView.getText().toString());
							
							kernel.requestPost(ArtifactsShop.this, true, "http://wap.chat.mafiaportal.example/mafiashop.php", post, new DataLoader.OnFinishListener() {
								@Override
								public void onFinish(int result, Document document) {
									// The text of the reply's first error element is shown as a
									// toast; only code "0" closes the dialog and refreshes the
									// balance, and a missing element or attribute is caught so the
									// dialog stays open.
									if (result == 0) {
										try {
											Node node = document.getElementsByTagName("error").item(0);
											Toast.makeText(ArtifactsShop.this, node.getFirstChild().getNodeValue(), Toast.LENGTH_LONG).show();
											if (node.getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
												dialog.dismiss();
												loadCashCount();
											}
										} catch (NullPointerException e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					});
					
					Button cancel = (Button) dialog.findViewById(R.id.cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}
			});
			
			((ViewPager) collection).addView(view, 0);
			return view;
		}
		
		/**
		 * Removes the ListView that instantiateItem added, which is also the page key.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((ListView) view);
		}
		
		@Override
		public int getCount() {
			return mods.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Builds every title in SparseArray order on each call, then returns the one at
			// position.
			String[] titles = new String[mods.size()];
			for (int i = 0; i < mods.size(); i++) {
				titles[i] = mods.valueAt(i).name;
			}
			return titles[position];
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key object is the ListView itself, so identity decides the match.
			return view.equals(object);
		}

		@Override
		public int getIconResId(int index) {
			// No icons are used; every index returns 0.
			return 0; 
		}
	}
	
	/**
	 * Any return, whatever its request or result code, triggers a balance reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		loadCashCount();
	}
	
	/**
	 * Rows for one mod; each call reads artefacts afresh under the stored mod id.
	 */
	public class ArtifactsListAdapter extends BaseAdapter {
		private int modId;
		
		public ArtifactsListAdapter(int modId) {
			super();
			
			this.modId = modId;
		}
		
		@Override
		public int getCount() {
			return artefacts.get(modId).size();
		}
		
		@Override
		public Object getItem(int position) {
			return artefacts.get(modId).get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row position doubles as the item id.
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> item = artefacts.get(modId).get(position);
			// A new row is inflated on every call.
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(ArtifactsShop.this).inflate(R.layout.artifacts_shop_item, parent, false);
			
			((TextView) view.findViewById(R.id.name)).setText(item.get("name"));
			((TextView) view.findViewById(R.id.description)).setText(item.get("description"));
			((TextView) view.findViewById(R.id.price)).setText(item.get("price") + " " + getString(R.string.cash_suffix));
			((TextView) view.findViewById(R.id.insight)).setText(item.get("insight"));
			
			View discountBlockView = view.findViewById(R.id.discount_block);
			// "0" hides the discount block; any other value is shown with a percent sign, e.g.
			// "15" becomes "15%".
			if (item.get("discount").equals("0")) {
				discountBlockView.setVisibility(View.GONE);
			} else {
				((TextView) view.findViewById(R.id.discount)).setText(item.get("discount") + "%");
				discountBlockView.setVisibility(View.VISIBLE);
			}
			
			final ImageView imageView = (ImageView) view.findViewById(R.id.image);
			
			// Get singleton instance of ImageLoader
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(ArtifactsShop.this));
			// Options for displaying image on UI
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(android.R.drawable.stat_sys_download) // loading icon
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();
			// The bitmap arrives in the callback and is scaled with smileSize before being set on
			// this row's image view; a failed or cancelled load leaves the view as inflated.
			imageLoader.loadImage(item.get("image"), options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap image) {
					imageView.setImageBitmap(MyArrayAdapter.getScaledBitmap(ArtifactsShop.this, image, smileSize));
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
			
			return view;
		}
	}

	/**
	 * Title and selection flag for one mod; its items are kept in artefacts under the same id.
	 */
	private class Mod {
		String name;
		boolean isSelected;
	}
}
