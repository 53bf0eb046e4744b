package com.privolin.mafia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinksHandler extends AppCompatActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
	    super.onCreate(savedInstanceState);
	    MainActivity.setupActionBar(this);
	    Intent intent =  getIntent();
	    Uri uri = intent.getData();
	    boolean needFinish = true;
	    if (uri != null) {
	    	String link = uri.toString();
	    	Log.d("Mafia", link);
	    	if (link.startsWith("mafia://")) {
	    		link = link.substring(8);
	    		if (link.startsWith("market://")) {
	    			needFinish = false;
    				openLink(link);
	    		} else {
	    			if (!link.startsWith("http://") && !link.startsWith("https://")) {
	    				String prefix = "http://m.portal.example";
	    				if (!link.startsWith("/")) {
	    					prefix += "/";
	    				}
	    				link = prefix + link;
	    			}
					try {
						URL url = new URL(link);
						needFinish = false;
						// Any host containing ".portal." matches here; a profile link without a
						// "uid=" digit run closes silently.
						if (url.getHost().contains(".portal.") && url.getPath().startsWith("/inside.php")) {
							String query = url.getQuery();
							needFinish = true;
							if (query != null) {
								Pattern pattern = Pattern.compile("uid=(\\d+)");
								Matcher matcher = pattern.matcher(query);
								if (matcher.find()) {
									needFinish = false;
									Intent i = new Intent(this, UserInfo.class);
									i.putExtra("uid", matcher.group(1));
									// The result from UserInfo is not read; onActivityResult just
									// closes this activity.
									startActivityForResult(i, 0);
								}
							}				
						} else if (url.getHost().equals("m.portal.example") && url.getPath().startsWith("/chat.php")) {
							Uri parsedUri = Uri.parse(link);
							if (parsedUri.getQueryParameter("mafia") != null) {
								needFinish = true;
								Pattern pattern = Pattern.compile("rm=(\\d+)");
								Matcher matcher = pattern.matcher(url.getQuery());
								if (matcher.find()) {
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
							        SharedPreferences.Editor editor = settings.edit();
									// Only the room id is saved, under the ChangeRoom key, and the
									// activity then closes.
									editor.putString("ChangeRoom", matcher.group(1));
									editor.commit();
									Log.d("Mafia", "Change room to " + matcher.group(1));
								}
							} else {
								openLink(url.toString());							
							} 
						} else {
							openLink(url.toString());							
						}
					} catch (MalformedURLException e) {
						// A malformed URL leaves needFinish true, so the activity closes with no
						// prompt.
						e.printStackTrace();
					}
	    		}
	    	}
	    }
	    if (needFinish) {
	    	finish();
	    }
	}
	
	/**
	 * Both buttons finish the activity, which is why callers clear needFinish before showing this
	 * prompt.
	 */
	private void openLink(final String addr) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.open_browser_question);
        alert.setTitle(R.string.app_name);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		Uri address = Uri.parse(addr);
        		Intent openlink = new Intent(Intent.ACTION_VIEW, address);
        		startActivity(openlink);
        		finish();
        	}
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        });
        alert.show();	
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

}
