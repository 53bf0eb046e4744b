/*
 * Shows one chat user's profile and acts on that user: the uid and optional room come from the
 * launching intent, and the profile is fetched through the application object, or taken from a
 * static per-process cache. The XML reply becomes a flat string map in parseUserInfo, is stored in
 * cachedUsersInfo, and is trimmed by truncate before set binds each known field to its view. The
 * same screen sends a public or private chat message to the user. Its options menu lists
 * server-supplied links plus three fixed actions, some of which open small dialogs that post to
 * the server. onCreate must set kernel, roomId, db and prefs before load runs, because every later
 * step reads them.
 */
package com.privolin.mafia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity whose instance fields are filled only when a usable uid arrives; without one, kernel,
 * db, prefs and message stay null and only the error dialog is shown.
 */
public class UserInfo extends AppCompatActivity {
    /**
     * Stays null unless the intent carries a "uid" extra; the UI is wired only when it is
     * non-empty, so later handlers rely on it being set.
     */
    String uid = null;
    /**
     * Message box, also the target that the smiles and templates buttons insert into.
     */
    EditText message;
    /**
     * Static, so it is shared by every instance of this screen for the life of the process and
     * survives finish(). It is keyed by uid, and each value is a map made by parseUserInfo,
     * including the "__id" timestamp that truncate uses to pick the oldest entry.
     */
    static HashMap<String, HashMap<String, String>> cachedUsersInfo = new HashMap<String, HashMap<String, String>>();
    SharedPreferences prefs;
    /**
     * Opened writable in onCreate and closed in onDestroy; it stays null when no uid was given.
     */
    SQLiteDatabase db;
    /**
     * Sent as the room parameter ("rm" or "cid") of every request; it comes from the "room" extra,
     * or from kernel.getRoomId() when that extra is absent or empty.
     */
    private String roomId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is inflated, so whatever it applies to
        // the activity is in place when the layout is built.
        MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);

        MainActivity.setupActionBar(this);

        Intent intent = getIntent();
        // getStringExtra alone would also give null for a missing key; the hasExtra check keeps
        // uid null in that case.
        if (intent.hasExtra("uid")) {
            uid = intent.getStringExtra("uid");
        }
        if (uid != null && uid.length() != 0) {
            kernel = ((MyApplication) getApplication());
            // The room extra is optional; an empty string is treated like a missing one by the
            // isEmpty check below.
            if (intent.hasExtra("room")) {
                roomId = intent.getStringExtra("room");
            }
            if (TextUtils.isEmpty(roomId)) {
                roomId = kernel.getRoomId();
            }
			// Must come before every findViewById below, which would otherwise return null.
			setContentView(R.layout.user_info);

            // The writable handle is kept in the field so the smiles and templates listeners can
            // use it and onDestroy can close it.
            DBHelper dbHelper = new DBHelper(this);
            db = dbHelper.getWritableDatabase();

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            RadioGroup buttonGroup = (RadioGroup) findViewById(R.id.message_type);
            // Preselects the message type from the "SendPrivate" preference; when that key is
            // absent the default false selects the "to all" option.
            buttonGroup.check(prefs.getBoolean("SendPrivate", false) ? R.id.radio_private_message : R.id.radio_to_all);

            // The message block is shown only when uid parses as a number above 100 and is not the
            // signed-in user's own uid. For example, "57" hides it, and "12345" shows it when the
            // own uid is "999". A non-numeric uid throws here, so visibility stays as the layout
            // declares it.
            try {
                findViewById(R.id.message_block).setVisibility(Integer.valueOf(uid) > 100 && !uid.equals(kernel.getUid()) ? View.VISIBLE : View.GONE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            message = (EditText) findViewById(R.id.message);
            // Clears the "empty message" error as soon as the box is touched. Returning false lets
            // the EditText still handle the touch for focus and cursor placement.
            message.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    message.setError(null);
                    return false;
                }
            });

            // Both buttons get the database handle so their listeners can read stored items and
            // insert them into the message box.
            ImageButton smiles = (ImageButton) findViewById(R.id.smiles);
            MainActivity.setSmilesClickListener(this, db, smiles, message);

            ImageButton template = (ImageButton) findViewById(R.id.template);
            MainActivity.setTemplatesClickListener(this, db, template, message);

            // Marks the city view as selected; for a TextView set to marquee ellipsizing,
            // scrolling only runs while the view is selected.
            findViewById(R.id.city).setSelected(true);

        	Button send_message = (Button) findViewById(R.id.send_message);
			send_message.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty message never reaches the server; the error shown below is cleared
					// again by the touch listener above.
					if (message.length() > 0) {
						// The private or public choice is read from the radio group at click time,
						// not at creation, and becomes "1" for private and "0" for to-all.
						kernel.sendMessage(UserInfo.this, message.getText().toString(), uid, ((RadioGroup) findViewById(R.id.message_type)).getCheckedRadioButtonId() == R.id.radio_private_message ? "1" : "0", false, new DataLoader.OnFinishListener() {
							@Override
							public void onFinish(int result, Document doc) {
								// Only result 0 is handled. A null document then means the send
								// failed and the screen stays open, while a parsed reply closes
								// the screen after the toast; any other result shows nothing here.
								if (result == 0) {
									if (doc == null) {
										Toast.makeText(UserInfo.this, R.string.message_not_sent, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(UserInfo.this, R.string.message_sent, Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							}
						});
					} else {
						message.setError(getString(R.string.error_empty_message));
					}
				}
			});

            // true lets a previously cached profile for this uid be shown without a network
            // request.
            load(true);
        } else {
            // Reached for a missing or empty uid; nothing else was initialised, so the OK button
            // just closes the screen.
            AlertDialog.Builder alert = new AlertDialog.Builder(UserInfo.this);
            alert.setMessage(R.string.error_uid);
            alert.setTitle(R.string.error);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    finish();
                }
            } );
            alert.show();
        }
	}
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so each visible period of this screen is reported as
        // one activity session.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Fills the views from cachedUsersInfo when checkCache is true and the uid is cached.
     * Otherwise it requests the profile for uid and roomId, and on result 0 parses the reply,
     * caches it, trims the cache and then fills the views. Any other result closes the screen, so
     * a failed first load leaves no empty profile behind.
     */
    void load(boolean checkCache) {
        if (checkCache && cachedUsersInfo.containsKey(uid)) {
            set(cachedUsersInfo.get(uid));
        } else {
            // Both values are URI-encoded so any reserved characters in the uid or room id cannot
            // break the query string.
            kernel.requestGet(this, true, "http://wap.chat.gamehost.example/inside.php?uid=" + Uri.encode(uid) + "&rm=" + Uri.encode(roomId), new DataLoader.OnFinishListener() {
                @Override
                public void onFinish(int result, Document doc) {
                    if (result == 0) {
                        // The order matters: the fresh entry is cached before truncate runs, and
                        // because its "__id" is the newest timestamp the eviction picks an older
                        // entry rather than this one.
                        HashMap<String, String> data = parseUserInfo(doc);
                        cachedUsersInfo.put(uid, data);
                        truncate();
                        set(data);
                    } else {
                        // Also reached on a manual refresh, so a failed refresh closes the screen
                        // instead of keeping stale data.
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database is only opened when a user id was given
        if (db != null) {
            db.close();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the refresh and "more" items handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.user_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the profile, and "more" builds a one-shot chooser of actions for the
        // shown user; the event is passed on to super in both cases.
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // Skips the cache, so the reply replaces the cached entry for this uid and a new
            // "__id" timestamp is stamped.
            load(false);
            break;
        case R.id.menu_more:
            // Final because the chooser's click handler reads it after this method has returned.
            final ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
            // With no cached profile, for example before the first load finishes, only the three
            // fixed entries below are offered.
            if (cachedUsersInfo.containsKey(uid)) {
                HashMap<String, String> userInfo = cachedUsersInfo.get(uid);
                if (userInfo.containsKey("links")) {
                    JSONArray j;
                    try {
                        // "links" holds the JSON array text that parseUserInfo builds: one object
                        // per child element, with that element's attributes plus its text under
                        // "__value".
                        j = new JSONArray(userInfo.get("links"));
                        for (int i = 0; i < j.length(); i++) {
                            JSONObject jsonObject = (JSONObject) j.get(i);
                            // Only objects with a "name" are listed, since "name" is the one field
                            // the adapter displays.
                            if (jsonObject.has("name")) {
                                HashMap<String, String> tmp = new HashMap<String, String>();
                                // Every key is copied, so the "url" or "alg" that decides the
                                // action later stays attached to the entry.
                                Iterator<?> iter = jsonObject.keys();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    tmp.put(key, jsonObject.getString(key));
                                }
                                listItems.add(tmp);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The three fixed entries are always appended after any server links, each with only a
            // display name and an "alg" key.
            HashMap<String, String> tmp = new HashMap<String, String>();
            tmp.put("name", "Проголосовать");
            tmp.put("alg", "vote");
            listItems.add(tmp);

            tmp = new HashMap<String, String>();
            tmp.put("name", "Игнорировать");
            tmp.put("alg", "ignore");
            listItems.add(tmp);

            tmp = new HashMap<String, String>();
            tmp.put("name", "Пожаловаться");
            tmp.put("alg", "complain");
            listItems.add(tmp);

            // Each row shows the entry's "name" in the R.id.name view of the template list row
            // layout.
            ListAdapter adapter = new SimpleAdapter(this, listItems, R.layout.templates_list_item, new String[]{"name"}, new int[]{R.id.name});
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // -1 means no row is preselected, so the first tap is the choice.
            alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Guards the index before it is used to read from the list.
                    if (which >= 0 && which < listItems.size()) {
                        HashMap<String, String> tmp = listItems.get(which);
                        // A "url" wins over an "alg" in the same entry; the link is handed to any
                        // app that handles ACTION_VIEW for it.
                        if (tmp.containsKey("url")) {
                            Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp.get("url")));
                            startActivity(openlink);
                        } else if (tmp.containsKey("alg")) {
                            if (tmp.get("alg").equals("complain")) {
                                // Complaint dialog: the reason is required, and the dialog stays
                                // open until the server reports success.
                                final Dialog dialog2 = new Dialog(UserInfo.this);
                                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog2.setContentView(R.layout.complain);
                                // Set after setContentView so the dialog spans the screen width
                                // and fits its content in height.
                                dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                                final EditText reason = (EditText) dialog2.findViewById(R.id.comment);
                                reason.setOnTouchListener(new OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        reason.setError(null);
                                        return false;
                                    }
                                });
                                dialog2.findViewById(R.id.complain).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (reason.length() > 0) {
                                            // The reported uid, the constant "dmn" value "2", the
                                            // current room as "cid" and the typed reason make up
                                            // the form body.
                                            HashMap<String, String> post = new HashMap<String, String>();
                                            post.put("uid", uid);
                                            post.put("dmn", "2");
                                            post.put("cid", roomId);
                                            post.put("cause", reason.getText().toString());
                                            kernel.requestPost(UserInfo.this, true, "http://wap.gamehost.example/fileanaction.php", post, new DataLoader.OnFinishListener() {
                                                @Override
                                                public void onFinish(int result, Document doc) {
                                                    if (result == 0) {
                                                        try {
                                                            // The first "error" element decides the outcome.
                                                            // Code "0" closes the dialog and toasts its text,
                                                            // while any other code shows the text on the reason
                                                            // field. A missing element or attribute throws
                                                            // NullPointerException, which is caught, so the
                                                            // dialog just stays open.
                                                            Node error = doc.getElementsByTagName("error").item(0);
                                                            if (error.getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
                                                                dialog2.dismiss();
                                                                Toast.makeText(UserInfo.this, error.getFirstChild().getNodeValue(), Toast.LENGTH_LONG).show();
                                                            } else {
                                                                reason.setError(error.getFirstChild().getNodeValue());
                                                            }
                                                        } catch (NullPointerException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            reason.setError(getString(R.string.error_empty_message));
                                        }
                                    }
                                });
                                dialog2.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });
                                dialog2.show();
                            } else if (tmp.get("alg").equals("vote")) {
                                // A vote is a single GET for the shown uid in the current room;
                                // the server's error text is shown as a toast by parseError.
                                kernel.requestGet(UserInfo.this, true, "http://wap.chat.gamehost.example/inside.php?vUser=" + Uri.encode(uid) + "&rm=" + Uri.encode(roomId) + "&uid=" + Uri.encode(uid), new DataLoader.OnFinishListener() {
                                    @Override
                                    public void onFinish(int result, Document doc) {
                                        if (result == 0) {
                                            parseError(doc);
                                        }
                                    }
                                });
                            } else if (tmp.get("alg").equals("friend_add")) {
                                // Reachable only through a server link with alg "friend_add"; the
                                // reply text is shown the same way as for a vote.
                                kernel.requestGet(UserInfo.this, true, "http://wap.gamehost.example/friends.php?frid=" + Uri.encode(uid), new DataLoader.OnFinishListener() {
                                    @Override
                                    public void onFinish(int result, Document doc) {
                                        if (result == 0) {
                                            parseError(doc);
                                        }
                                    }
                                });
                            } else if (tmp.get("alg").equals("warn_message")) {
                                // Warning dialog. Unlike the complaint it closes as soon as a
                                // non-empty reason is sent, and the outcome is reported only by
                                // toast.
                                final Dialog dialog2 = new Dialog(UserInfo.this);
                                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog2.setContentView(R.layout.warning_message);
                                dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                                final EditText reason = (EditText) dialog2.findViewById(R.id.comment);
                                reason.setOnTouchListener(new OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        reason.setError(null);
                                        return false;
                                    }
                                });
                                dialog2.findViewById(R.id.send_warning).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (reason.length() > 0) {
                                            dialog2.dismiss();
                                            HashMap<String, String> post = new HashMap<String, String>();
                                            post.put("uid", uid);
                                            // The warning is posted with the shown uid, the
                                            // current room and the reason text.
                                            post.put("rm", roomId);
                                            post.put("uwarning", reason.getText().toString());
                                            kernel.requestPost(UserInfo.this, true, "http://wap.chat.gamehost.example/inside.php", post, new DataLoader.OnFinishListener() {
                                                @Override
                                                public void onFinish(int result, Document doc) {
                                                    // Only the result code decides the toast; the reply
                                                    // document is not examined here.
                                                    if (result == 0) {
                                                        Toast.makeText(UserInfo.this, R.string.warning_sent, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(UserInfo.this, R.string.warning_not_sent, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            reason.setError(getString(R.string.error_empty_reason));
                                        }
                                    }
                                });
                                dialog2.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });
                                dialog2.show();
                            } else if (tmp.get("alg").equals("ignore")) {
                                final Dialog dialog2 = new Dialog(UserInfo.this);
                                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog2.setContentView(R.layout.ignore);
                                dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                                // Ignore dialog: the duration field starts at "0" and is sent as
                                // typed as "hoursign", with only emptiness checked.
                                final EditText time = (EditText) dialog2.findViewById(R.id.time);
                                time.setText("0");
                                time.setOnTouchListener(new OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        time.setError(null);
                                        return false;
                                    }
                                });
                                dialog2.findViewById(R.id.ignore).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (time.length() > 0) {
                                            HashMap<String, String> post = new HashMap<String, String>();
                                            // "byid" is always "1"; the user to ignore goes in
                                            // "igid".
                                            post.put("byid", "1");
                                            post.put("igid", uid);
                                            post.put("hoursign", time.getText().toString());
                                            kernel.requestPost(UserInfo.this, true, "http://wap.gamehost.example/ignore.php", post, new DataLoader.OnFinishListener() {
                                                @Override
                                                public void onFinish(int result, Document doc) {
                                                    if (result == 0) {
                                                        // The server's text is always toasted first; the
                                                        // code is then read separately to decide whether the
                                                        // dialog closes.
                                                        parseError(doc);
                                                        // Defaults to "-1", so a reply without a readable
                                                        // error code leaves the dialog open.
                                                        String code = "-1";
                                                        try {
                                                            code = doc.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue();
                                                        } catch (NullPointerException e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (code.equals("0")) {
                                                            dialog2.dismiss();
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            time.setError(getString(R.string.error_empty_message));
                                        }
                                    }
                                });
                                dialog2.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });
                                dialog2.show();
                            } else if (tmp.get("alg").equals("bookmark_add")) {
                                // Reachable only through a server link with alg "bookmark_add";
                                // the shown uid fills both query parameters.
                                kernel.requestGet(UserInfo.this, true, "http://wap.gamehost.example/search.php?bookmark=" + Uri.encode(uid) + "&uid=" + Uri.encode(uid), new DataLoader.OnFinishListener() {
                                    @Override
                                    public void onFinish(int result, Document doc) {
                                        if (result == 0) {
                                            parseError(doc);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // The chooser closes after any tap, including one outside the list range,
                    // since the action dialogs are separate Dialog objects.
                    dialog.dismiss();
                }
            });
            alert.show();
            break;
        }
		// Both handled items fall through to super, so its return value is what the menu gets.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Displays an image from url into imageView through the shared ImageLoader instance; the call
     * returns at once and the image appears when loading finishes.
     */
    static void loadImage(Context context, String url, ImageView imageView) {
        // Get singleton instance of ImageLoader
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Create global configuration and initialize ImageLoader with this configuration
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Memory and disk caching let a repeat view of the same url avoid a second download.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        imageLoader.displayImage(url, imageView, options);
    }

    /**
     * Toasts the text of the first "error" element in a reply; if the element or its text node is
     * missing, the NullPointerException is caught and nothing is shown.
     */
    void parseError(Document doc) {
        try {
            Node error = doc.getElementsByTagName("error").item(0);
            Toast.makeText(UserInfo.this, error.getFirstChild().getNodeValue(), Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the cache holds more than ten profiles, removes the one entry with the smallest "__id"
     * timestamp. Example: eleven entries stamped 1000 to 1010 lose the 1000 one, which leaves ten.
     * oldRec 0 marks "nothing seen yet". Entries whose "__id" does not parse are skipped, and if
     * none parse nothing is removed. One call removes at most one entry, which matches load adding
     * one at a time.
     */
    public void truncate() {
        if (cachedUsersInfo.size() > 10) {
            long oldRec = 0;
            String recId = null;
            for (Map.Entry<String, HashMap<String, String>> entry : cachedUsersInfo.entrySet()) {
                try {
                    long id = Long.valueOf(entry.getValue().get("__id"));
                    if (oldRec == 0 || oldRec > id) {
                        oldRec = id;
                        recId = entry.getKey();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (recId != null && cachedUsersInfo.containsKey(recId)) {
                cachedUsersInfo.remove(recId);
            }
        }
    }

    /**
     * Turns the first "userinfo" element into a flat map of child element name to string. A child
     * whose first node is text or CDATA stores that text, and an empty or null value becomes "". A
     * child with element content becomes a JSON array text with one object per sub-node, holding
     * its attributes and its text under "__value". A childless element maps to "". Without a
     * "userinfo" element only "__id" is returned.
     */
    public HashMap<String, String> parseUserInfo(Document doc) {
        HashMap<String, String> r = new HashMap<>();
        // The parse time in milliseconds, which truncate compares to find the oldest cached
        // profile.
        r.put("__id", String.valueOf(System.currentTimeMillis()));
        try {
            NodeList nodeList = doc.getElementsByTagName("userinfo").item(0).getChildNodes();
            for (int j = 0; j < nodeList.getLength(); j++) {
                try {
                    Node info = nodeList.item(j);
                    String key = info.getNodeName();
                    if (info.hasChildNodes()) {
                        // Only the first child's type decides, so an element whose first node is
                        // text is stored as that text even if elements follow it.
                        if (info.getFirstChild().getNodeType() == Node.CDATA_SECTION_NODE || info.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                            String value = info.getFirstChild().getNodeValue();
                            if (value != null && value.length() > 0) {
                                r.put(key, value);
                            } else {
                                r.put(key, "");
                            }
                        } else {
                            JSONArray jsonValue = new JSONArray();
                            NodeList subList = info.getChildNodes();
                            for (int k = 0; k < subList.getLength(); k++) {
                                Node subInfo = subList.item(k);
                                NamedNodeMap attrs = subInfo.getAttributes();
                                JSONObject subObject = new JSONObject();
                                try {
                                    // A sub-element with no text has no first child; the
                                    // NullPointerException is caught and the object keeps only its
                                    // attributes.
                                    subObject.put("__value", subInfo.getFirstChild().getNodeValue());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (DOMException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                for (int l = 0; l < attrs.getLength(); l++) {
                                    try {
                                        subObject.put(attrs.item(l).getNodeName(), attrs.item(l).getNodeValue());
                                    } catch (DOMException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                jsonValue.put(subObject);
                            }
                            // Stored as JSON text so the map stays String-to-String; set and the
                            // "more" menu parse it back with JSONArray.
                            r.put(key, jsonValue.toString());
                        }
                    } else {
                        r.put(key, "");
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Writes each known field of a parsed profile into its view. Keys missing from fieldToView,
     * such as "__id" and "links", are ignored. A known field with an empty value shows "-", except
     * avatar and online, which keep their current state. Empty awards still go through their own
     * case and show zero counts.
     */
    void set(HashMap<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String name = entry.getKey();
            final String value = entry.getValue();

            // Maps profile keys to view ids; the map is rebuilt on every iteration of the loop.
            HashMap<String, Integer> fieldToView = new HashMap<String, Integer>();
            fieldToView.put("nick", R.id.nick);
            fieldToView.put("avatar", R.id.avatar);
            fieldToView.put("name", R.id.name);
            fieldToView.put("online", R.id.online);
            fieldToView.put("city", R.id.city);
            fieldToView.put("chatposts", R.id.posts);
            fieldToView.put("birthday", R.id.birthday);
            fieldToView.put("sex", R.id.sex);
            fieldToView.put("regdate", R.id.registration_date);
            fieldToView.put("votes", R.id.votes);
            fieldToView.put("gifts", R.id.gifts);
            fieldToView.put("mafiarating", R.id.rating);
            fieldToView.put("rank", R.id.rank);
            fieldToView.put("winrate", R.id.winrate);
            // -1 is not a view id; it routes awards to their own case, where three counters are
            // filled instead of one view.
            fieldToView.put("awards", -1);

            if (fieldToView.containsKey(name)) {
                // Empty awards go to their own case, which counts them as none
                if (value != null && (value.length() > 0 || fieldToView.get(name) == -1)) {
                    switch (fieldToView.get(name)) {
                    case -1:
                        // Counts default to "0" when the value is empty, is not valid JSON or has
                        // fewer than three entries.
                        String bronze = "0", silver = "0", gold = "0";
                        if (value.length() > 0) {
                            try {
                                JSONArray j = new JSONArray(value);
                                for (int k = 0; k < j.length(); k++) {
                                    JSONObject jsonObject = (JSONObject) j.get(k);
                                    if (jsonObject.has("__value")) {
                                        // Position decides the medal: entry 0 is bronze, 1 silver
                                        // and 2 gold, and any further entries are ignored.
                                        switch (k) {
                                        case 0:
                                            bronze = jsonObject.getString("__value");
                                            break;
                                        case 1:
                                            silver = jsonObject.getString("__value");
                                            break;
                                        case 2:
                                            gold = jsonObject.getString("__value");
                                            break;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        TextView tmp = (TextView) findViewById(R.id.award_bronze_count);
                        tmp.setText(bronze);
                        tmp = (TextView) findViewById(R.id.award_silver_count);
                        tmp.setText(silver);
                        tmp = (TextView) findViewById(R.id.award_gold_count);
                        tmp.setText(gold);
                        View awardsBlock = findViewById(R.id.awards_block);
                        // Tapping the awards block opens the Awards screen for the same uid.
                        awardsBlock.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(UserInfo.this, Awards.class);
                                intent.putExtra("uid", uid);
                                startActivity(intent);
                            }
                        });
                        // Long-press copies a one-line summary of all three counts.
                        setCopyAlg(awardsBlock, getString(R.string.bronze) + ": " + bronze + " / " + getString(R.string.silver) + ": " + silver + " / " + getString(R.string.gold) + ": " + gold);
                        break;
                    case R.id.avatar:
                        ImageView image = (ImageView) findViewById(R.id.avatar);
                        // The avatar url is loaded into the view asynchronously through the shared
                        // image loader.
                        loadImage(this, value, image);
                        image.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The "InternalPhotoViewer" preference chooses the in-app
                                // ViewPicture screen; by default (false) the image is loaded,
                                // saved and opened by whatever app handles image files.
                                if (prefs.getBoolean("InternalPhotoViewer", false)) {
                                    Intent intent = new Intent(UserInfo.this, ViewPicture.class);
                                    intent.putExtra("url", value);
                                    startActivity(intent);
                                } else {
                                    // Get singleton instance of ImageLoader
                                    ImageLoader imageLoader = ImageLoader.getInstance();
                                    // Create global configuration and initialize ImageLoader with this configuration
                                    imageLoader.init(ImageLoaderConfiguration.createDefault(UserInfo.this));
                                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                                            .showStubImage(android.R.drawable.stat_sys_download)
                                            .cacheInMemory()
                                            .cacheOnDisc()
                                            .build();
                                    // Nothing happens on start, failure or cancel; only a
                                    // completed load writes the file and opens the viewer.
                                    imageLoader.loadImage(value, options, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            try {
                                                // The file name uses the signed-in user's uid from
                                                // kernel, not the shown uid, so every avatar opened
                                                // this way overwrites the same file.
                                                File dir = new File(MainActivity.APP_DIRECTORY_PATH + "tmp/");
                                                // The result of mkdirs is not checked; if the
                                                // directory cannot be made, the FileOutputStream
                                                // below throws FileNotFoundException, which is
                                                // caught.
                                                dir.mkdirs();
                                                File file = new File(dir, "photo_" + kernel.getUid() + ".jpg");
                                                FileOutputStream fos = new FileOutputStream(file);
                                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                                // JPEG at quality 100 keeps the re-encoded copy as
                                                // close to the loaded bitmap as that format allows.
                                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                                bos.flush();
                                                bos.close();
                                                fos.close();
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.fromFile(file), "image/*");
                                                startActivity(intent);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                        }
                                    });
                                }
                            }
                        });
                        break;
                    case R.id.online:
                        TextView status = (TextView) findViewById(R.id.online);
                        // Only the exact string "true" counts as online; any other non-empty value
                        // shows offline.
                        status.setText(value.equals("true") ? R.string.online : R.string.offline);
                        break;
                    case R.id.sex:
                        // "1" maps to male and "2" to female; any other value shows the
                        // empty-field text, and the same label text is what gets copied.
                        int sex = R.string.empty_field;
                        if (value.equals("1")) {
                            sex = R.string.male;
                        } else if (value.equals("2")) {
                            sex = R.string.female;
                        }
                        TextView sexTextView = ((TextView) findViewById(R.id.sex));
                        sexTextView.setText(sex);
                        setCopyAlg(sexTextView, getString(sex));
                        break;
                    case R.id.birthday:
                    case R.id.registration_date:
                        // Uses the device's default time zone and locale calendar.
                        Calendar calendar = Calendar.getInstance();
                        // The value is in seconds and Calendar takes milliseconds. Example:
                        // "86400" becomes 86,400,000 ms, which in a UTC zone is day 2, month index
                        // 0 and year 1970.
                        calendar.setTimeInMillis(Long.valueOf(value) * 1000);
                        tmp = ((TextView) findViewById(fieldToView.get(name)));
                        // Calendar.MONTH is zero-based, so 1 is added; day and month each go
                        // through Utils.padDate, and the year is shown as is.
                        String text = Utils.padDate(calendar.get(Calendar.DATE)) + "/" + Utils.padDate(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                        tmp.setText(text);
                        setCopyAlg(tmp, text);
                        break;
                    case R.id.winrate:
                        ((TextView) findViewById(R.id.winrate)).setText(value + "%");
                        break;
                    default:
                        // Plain text fields take the value unchanged, and long-press copies the
                        // same text.
                        tmp = ((TextView) findViewById(fieldToView.get(name)));
                        tmp.setText(value);
                        setCopyAlg(tmp, value);
                    }
                } else if (fieldToView.get(name) != R.id.avatar && fieldToView.get(name) != R.id.online) {
                    ((TextView) findViewById(fieldToView.get(name))).setText("-");
                }
            }
        }
    }

    /**
     * Set in onCreate only when a uid is present; every request and the own-uid checks go through
     * it.
     */
    private MyApplication kernel;

    /**
     * Gives a view a long-press context menu with a single copy item that puts data on the
     * clipboard. data is captured when this runs, so a later set call installs a new listener with
     * the newer text, replacing the earlier one on that view.
     */
    void setCopyAlg(final View view, final String data) {
        view.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(getString(R.string.copy)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean onMenuItemClick(MenuItem item) {
                        // Uses the older text-only clipboard API, hence the deprecation
                        // suppression; it copies plain text only.
                        android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(data);
                        return true;
                    }
                });
            }
        });
    }
}
