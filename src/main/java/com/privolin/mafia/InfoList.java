/*
 * Shows a list of info entries fetched as XML from the portal and opens InfoView for entries that
 * carry a module. onCreate first wires an empty data list to the adapter and only then sends the
 * request. The callback fills that list with one map per child of the first list element and
 * notifies the adapter. The adapter and the click listener both read the same list by position, so
 * drawn rows and clicks stay aligned. onStart and onStop bracket the screen with EasyTracker
 * analytics.
 */
package com.privolin.mafia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InfoList extends AppCompatActivity {
	
	private FaqListAdapter adapter;
	/**
	 * Backing rows shared by the adapter and the click listener; each map holds the keys type,
	 * text and module, and module may be null.
	 */
	private ArrayList<HashMap<String,String>> data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_list_view);
	    MainActivity.setupActionBar(this);
	    ListView listView = (ListView) findViewById(R.id.list_view);
	    data = new ArrayList<HashMap<String,String>>();
	    adapter = new FaqListAdapter();
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without a module attribute have a null module, so clicking them does
				// nothing.
				String module = data.get(position).get("module");
	    		if (!TextUtils.isEmpty(module)) {
	    			Intent intent = new Intent(InfoList.this, InfoView.class);
	    			intent.putExtra("module", module);
	    			startActivity(intent);
	    		}
			}
	    	
	    });
	    MyApplication kernel = (MyApplication)getApplication();
	    // Only a result with errorId 0 and a parsed document is used; any other outcome leaves the
	    // list empty and shows no message.
	    kernel.requestGet(this, true, "http://m.portal.example/mfaq.php?rm=" + kernel.getRoomId(), new DataLoader.OnFinishListener() {
	    	public void onFinish(int errorId, final Document xml) {
	    		if (errorId == 0 && xml != null) {
		    		try {
			    		// A missing list element, or a child lacking a type attribute or a first
			    		// child, throws NullPointerException; the catch below shows an error toast
			    		// and closes the screen.
			    		Node list = xml.getElementsByTagName("list").item(0);
			    		if (list.hasChildNodes()) {
			    			NodeList childs = list.getChildNodes();
			    			for (int i=0; i<childs.getLength(); i++) {
			    				Node el = childs.item(i);
			    				String module = null;
			    				try {
			    					// A missing module attribute is tolerated here, so the row is
			    					// still added but cannot be opened.
			    					module = el.getAttributes().getNamedItem("module").getNodeValue();
			    				} catch (NullPointerException e) {
			    					e.printStackTrace();
			    				}
			    				HashMap<String,String> obj = new HashMap<String,String>();
			    				obj.put("type", el.getAttributes().getNamedItem("type").getNodeValue());
			    				obj.put("text", el.getFirstChild().getNodeValue());
			    				obj.put("module", module);
			    				data.add(obj);
			    			}
			    			adapter.notifyDataSetChanged();
			    		}
		    		} catch (NullPointerException e) {
		    			e.printStackTrace();
		    			Toast.makeText(InfoList.this, R.string.error_info_loading, Toast.LENGTH_LONG).show();
		    			finish();
		    		}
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
	
    public class FaqListAdapter extends BaseAdapter {
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		HashMap<String,String> obj = data.get(position);
			// A type of "text" picks the plain text layout; any other type value gets the link
			// layout.
			View view = LayoutInflater.from(InfoList.this).inflate(obj.get("type").equals("text") ? R.layout.faq_item_text : R.layout.faq_item_link, parent, false);
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(obj.get("text"));
    		return view;   
    	}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * The row position doubles as its id.
		 */
		public long getItemId(int id) {
			return id;
		}
   	
    }
	
}
