/*
 * Shows the HTML text of one info module fetched from the portal. onCreate requires a module extra
 * and closes at once without it. It adds an optional role extra to the request, URI-encoding both
 * values into the query along with the current room id. The callback joins the values of the
 * children of the first text element and renders them as HTML with clickable links.
 */
package com.privolin.mafia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InfoView extends AppCompatActivity {
	
	private MyApplication kernel;
	private TextView textView;
	private String module, role;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.faq);
	    MainActivity.setupActionBar(this);
		Intent intent = getIntent();
		if (!intent.hasExtra("module")) {
		    finish();
		} else {
			module = intent.getStringExtra("module");
			if (intent.hasExtra("role")) {
				role = intent.getStringExtra("role");
			}
		    textView = (TextView)findViewById(R.id.text);
		    // Needed so that links inside the HTML set later respond to taps.
		    textView.setMovementMethod(LinkMovementMethod.getInstance());
		    kernel = (MyApplication)getApplication();
		    // For example, module "a b" with no role gives "...?module=a%20b&rm=" plus the room
		    // id, and no role parameter.
		    kernel.requestGet(this, true, "http://m.portal.example/mfaq.php?module=" + Uri.encode(module) + "&rm=" + kernel.getRoomId() + (!TextUtils.isEmpty(role) ? "&role=" + Uri.encode(role) : ""), new DataLoader.OnFinishListener() {
		    	public void onFinish(int errorId, final Document xml) {
		    		if (errorId == 0 && xml != null) {
			    		try {
				    		Node data = xml.getElementsByTagName("text").item(0);
				    		if (data.hasChildNodes()) {
				    			NodeList childs = data.getChildNodes();
				    			StringBuffer text = new StringBuffer();
				    			for (int i=0; i<childs.getLength(); i++) {
				    				Node el = childs.item(i);
			    					// Child node values are joined in order, so text split across
			    					// several nodes is put back together before parsing.
			    					text.append(el.getNodeValue());
				    			}
				    			textView.setText(Html.fromHtml(text.toString()));
				    		}
			    		} catch (NullPointerException e) {
			    			e.printStackTrace();
			    			// Any NullPointerException during parsing, such as a missing text
			    			// element, ends in this toast and closes the screen.
			    			Toast.makeText(InfoView.this, R.string.error_info_loading, Toast.LENGTH_LONG).show();
			    			finish();
			    		}
		    		}
		    	}
		    });
		}
	}
	
}
