/*
 * Shows a user's awards for the uid passed in the intent, and without a uid shows an alert whose
 * OK button finishes the activity. With a uid it fetches an XML document, turns each award element
 * into a row holding its name and bronze, silver and gold flags, appends the rows to the list
 * backing the SimpleAdapter and then notifies it. A view binder turns each flag into a medal or an
 * empty-award drawable.
 */
package com.privolin.mafia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Awards information activity
 * 
 */
public class Awards extends AppCompatActivity {
	/**
	 * Stays null when the intent has no uid extra, which selects the alert branch.
	 */
	private String uid;
	/**
	 * Backing list shared with the adapter; it is filled in the request callback.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private SimpleAdapter adapter;
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_view);
		MainActivity.setupActionBar(this);
		listData = new ArrayList<HashMap<String, String>>();
		
		Intent intent = getIntent();
		if (intent.hasExtra("uid")) {
			uid = intent.getStringExtra("uid");
		}
		
		if (uid == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.error_uid);
			alert.setTitle(R.string.app_name);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { finish(); }
			});
			alert.show();
		} else {
			adapter = new SimpleAdapter(this, listData, R.layout.awards_item, new String[] {"name", "bronze", "silver", "gold"}, new int[] {R.id.name, R.id.bronze, R.id.silver, R.id.gold});
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					// Returns true only for the three medal views, so SimpleAdapter binds the name
					// text itself.
					boolean result = false;
					int noAward = R.drawable.award_none;
					switch (view.getId()) {
						// Only "true" shows the medal; "false", or an empty string when the key
						// was never set, shows the empty award.
						case R.id.bronze:
							((ImageView)view).setImageResource(textRepresentation.equals("true") ? R.drawable.award_bronze : noAward);
							result = true;
							break;
						case R.id.silver:
							((ImageView)view).setImageResource(textRepresentation.equals("true") ? R.drawable.award_silver : noAward);
							result = true;
							break;
						case R.id.gold:
							((ImageView)view).setImageResource(textRepresentation.equals("true") ? R.drawable.award_gold : noAward);
							result = true;
							break;
					}
					
					return result;
				}
			});
			
			ListView listView = (ListView) findViewById(R.id.list_view);
			listView.setClickable(false);
			listView.setAdapter(adapter);
			
			((MyApplication) getApplication()).requestGet(this, true, "http://wap.mafiaportal.example/awards.php?uid=" + uid, new DataLoader.OnFinishListener() {
				@Override
				public void onFinish(int result, Document document) {
					// A missing element or attribute throws NullPointerException, which ends the
					// parse; rows added before it remain in the list.
					if (result == 0) {
						try {
							NodeList nodeList = document.getElementsByTagName("awards").item(0).getChildNodes();
							for (int i = 0; i < nodeList.getLength(); i++) {
								HashMap<String, String> tmp = new HashMap<String, String>();
								Node node = nodeList.item(i);
								
								tmp.put("name", node.getAttributes().getNamedItem("name").getNodeValue());
								
								NodeList nodeList2 = node.getChildNodes();
								for (int j = 0; j < nodeList2.getLength(); j++) {
									Node node2 = nodeList2.item(j);
									String id = node2.getAttributes().getNamedItem("id").getNodeValue();
									// The child element's text "true" marks that medal as awarded.
									boolean isAwarded = node2.getFirstChild().getNodeValue().equals("true");
									// Child ids 1, 2 and 4 map to bronze, silver and gold; any
									// other id is ignored.
									if (id.equals("1")) {
										tmp.put("bronze", isAwarded ? "true" : "false");
									} else if (id.equals("2")) {
										tmp.put("silver", isAwarded ? "true" : "false");
									} else if (id.equals("4")) {
										tmp.put("gold", isAwarded ? "true" : "false");
									}
								}
								
								listData.add(tmp);
							}
							
							// One notify after all rows are appended redraws the list.
							adapter.notifyDataSetChanged();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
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
}
