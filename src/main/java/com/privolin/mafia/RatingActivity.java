/*
 * Shows the player rating list fetched through the application's requestGet and parsed as an XML
 * Document. When the error element's code attribute is "0", the listener fills rating_list with
 * one line per child of the first rating element. Any other code shows that error element's text
 * in a dialog whose OK button closes the activity.
 */
package com.privolin.mafia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class RatingActivity extends AppCompatActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        MainActivity.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating);
        MainActivity.setupActionBar(this);
        ((MyApplication) getApplication()).requestGet(this, true, "http://wap.chat.example/mafiastat.php", new DataLoader.OnFinishListener() {
            public void onFinish(int statusCode, Document doc) {
                // Only statusCode 0 is handled; any other value returns and leaves the screen
                // unchanged.
                if (statusCode != 0) {
                    return;
                }
                if (doc.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
                    try {
                        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.rating_list);
                        // Old rows are removed first, so each response rebuilds the list from
                        // scratch.
                        mainLayout.removeAllViews();
                        NodeList statsList = doc.getElementsByTagName("rating").item(0).getChildNodes();
                        // A child without place, nick and rating attributes, such as a text node,
                        // throws a NullPointerException. The catch below ends the loop and keeps
                        // the rows added so far.
                        for (int i = 0; i < statsList.getLength(); i++) {
                            NamedNodeMap map = statsList.item(i).getAttributes();
                            TextView line = new TextView(RatingActivity.this);
                            // For example, the attributes place 1, nick Ann and rating 1500 give
                            // the line "1. Ann (1500)".
                            line.setText(map.getNamedItem("place").getNodeValue() + ". " + map.getNamedItem("nick").getNodeValue() + " (" + map.getNamedItem("rating").getNodeValue() + ")");
                            line.setTextAppearance(RatingActivity.this, android.R.style.TextAppearance_Medium);
                            line.setPadding(7, 7, 7, 7);
                            mainLayout.addView(line);
                        }
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(RatingActivity.this);
                    // The dialog text is the first child of the error element, usually its text
                    // content.
                    alert.setMessage(doc.getElementsByTagName("error").item(0).getFirstChild().getNodeValue());
                    alert.setTitle(R.string.rating);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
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
}
