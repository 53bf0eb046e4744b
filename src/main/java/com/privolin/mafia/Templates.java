/*
 * Lists the rows of the SQLite "templates" table by name and lets the user add and delete them.
 * The database opens in onCreate and closes in onDestroy. load() refills the list of id/name maps
 * that the SimpleAdapter holds and then tells the adapter, so every insert and delete is followed
 * by load(). A long press asks before deleting by id; the add item opens a dialog with name and
 * text fields.
 */
package com.privolin.mafia;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The message templates that the write dialogs paste: add with the menu, delete with a long press.
 */
public class Templates extends AppCompatActivity {
	private SQLiteDatabase db;
	/**
	 * The adapter is given this same list instance, so load() clears and fills it in place rather
	 * than replacing it.
	 */
	private ArrayList<HashMap<String, String>> templates = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_view);
		MainActivity.setupActionBar(this);
		db = new DBHelper(this).getWritableDatabase();
		// Binds each map's "name" value to the row's R.id.name view; the "id" value is kept only
		// for deletion.
		adapter = new SimpleAdapter(this, templates, R.layout.templates_list_item, new String[] { "name" }, new int[] { R.id.name });
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is read when the press happens, so the dialog deletes the row it was
				// shown for.
				final String templateId = templates.get(position).get("id");
				AlertDialog.Builder alert = new AlertDialog.Builder(Templates.this);
				alert.setMessage(R.string.delete_question);
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						db.delete("templates", "id=?", new String[] { templateId });
						load();
					}
				});
				alert.setNegativeButton(R.string.no, null);
				alert.show();
				return true;
			}
		});
		load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed after super.onDestroy; it was opened once in onCreate.
		db.close();
	}

	void load() {
		templates.clear();
		// The projection order fixes the indexes below: 0 is id and 1 is name. There is no order
		// clause, so rows come in the order SQLite returns them.
		Cursor c = db.query("templates", new String[] { "id", "name" }, null, null, null, null, null);
		while (c.moveToNext()) {
			HashMap<String, String> tmp = new HashMap<String, String>();
			tmp.put("id", c.getString(0));
			tmp.put("name", c.getString(1));
			templates.add(tmp);
		}
		c.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.templates, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			final View view = LayoutInflater.from(this).inflate(R.layout.template_edit, null);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.add);
			alert.setView(view);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String name = ((EditText) view.findViewById(R.id.name)).getText().toString();
					String template = ((EditText) view.findViewById(R.id.template)).getText().toString();
					// If either field is empty, the dialog closes without inserting.
					if (name.length() > 0 && template.length() > 0) {
						ContentValues cv = new ContentValues();
						cv.put("name", name);
						cv.put("template", template);
						db.insert("templates", null, cv);
						load();
					}
				}
			});
			alert.setNegativeButton(R.string.no, null);
			alert.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
