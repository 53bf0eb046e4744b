/*
 * Tests the backup and restore actions of PrefActivity, which write the templates table as a SQL
 * dump and the preferences as JSON into BACKUP_PATH, then read them back. Helpers click a
 * preference and confirm its dialog, swap the contents of the templates table, and count rows,
 * each opening and closing its own database handle. The tests check that quotes and line breaks
 * survive the round trip and that the Advertisiment key is neither saved nor restored. They also
 * check that a dump that cannot be written shows the error toast, and that restore runs only the
 * dump lines it accepts.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
	/**
	 * Holds both kinds of quote, to check escaping in the SQL dump and in the JSON.
	 */
	private static final String QUOTED = "it's \"q\"";
	private PrefActivity activity;
	private SharedPreferences prefs;
	private File dir;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(PrefActivity.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The backup directory comes from a private static field read by reflection, so the tests
		// use the same place as the activity.
		Field path = PrefActivity.class.getDeclaredField("BACKUP_PATH");
		path.setAccessible(true);
		dir = new File((String) path.get(null));
	}

	// Clicks the preference and the positive button of the dialog it shows
	private void confirm(String key) {
		Preference p = activity.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Replaces the templates by the given name/template pairs and returns the table as it was
	private List<String> templates(String... pairs) {
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		List<String> rows = new ArrayList<String>();
		// Rows are read before any change, ordered by id and joined as name|template; a null
		// template shows as "null".
		Cursor c = db.rawQuery("SELECT name, template FROM templates ORDER BY id", null);
		while (c.moveToNext())
			rows.add(c.getString(0) + "|" + c.getString(1));
		c.close();
		// With no pairs given the table is left untouched, so calling templates() alone only reads
		// it.
		if (pairs.length > 0)
			db.delete("templates", null, null);
		for (int i = 0; i < pairs.length; i += 2) {
			ContentValues cv = new ContentValues();
			cv.put("name", pairs[i]);
			cv.put("template", pairs[i + 1]);
			db.insert("templates", null, cv);
		}
		db.close();
		return rows;
	}

	private long count(String table) {
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
		// count(*) always yields exactly one row, so moving to the first row is enough.
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void backupThenRestoreBringsBackDataAndPreferences() throws Exception {
		// The first template holds a single quote and a CR LF pair, to check that both come back
		// unchanged.
		templates(QUOTED, "say 'hi'\r\nbye", "none", null);
		prefs.edit().putString("Advertisiment", "ad").putLong("MarketFeedback", 5).putString("Nick", QUOTED)
				.putBoolean("ShowTitles", false).commit();
		confirm("Backup");
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(dir, "preferences.txt").toPath()),
				StandardCharsets.UTF_8));
		// The advertising key must be left out of the saved preferences.
		assertFalse(saved.has("Advertisiment"));

		// Both the table and the preferences are changed after the backup, so the restore has
		// something to undo.
		templates("other", "x");
		prefs.edit().putString("Advertisiment", "kept").putLong("MarketFeedback", 9).putString("Nick", "n")
				.putBoolean("ShowTitles", true).commit();
		confirm("Restore");
		assertEquals(Arrays.asList(QUOTED + "|say 'hi'\r\nbye", "none|null"), templates());
		assertEquals(QUOTED, prefs.getString("Nick", null));
		assertEquals(5L, prefs.getLong("MarketFeedback", 0));
		assertFalse(prefs.getBoolean("ShowTitles", true));
		// The current Advertisiment value is kept, because the backup never held it.
		assertEquals("kept", prefs.getString("Advertisiment", null));
	}

	@Test
	public void backupThatCannotWriteItsDumpSaysSo() {
		// A directory in place of dump.sql means the file cannot be opened for writing, so the
		// backup fails. It is deleted again before the check.
		File dump = new File(dir, "dump.sql");
		dump.delete();
		dump.mkdirs();
		confirm("Backup");
		dump.delete();
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreRunsOnlyDumpLinesForKnownTables() throws Exception {
		templates("z", "z");
		dir.mkdirs();
		FileWriter dump = new FileWriter(new File(dir, "dump.sql"));
		// Only the first two lines should take effect. The DROP, the metadata delete and the line
		// with a second statement after a semicolon are skipped, as shown by smiles keeping 12
		// rows and android_metadata keeping 1.
		dump.write("DELETE FROM templates;\n"
				+ "INSERT INTO templates (id,name,template) VALUES ('1','a','it''s');\n"
				+ "DROP TABLE smiles;\n"
				+ "DELETE FROM android_metadata;\n"
				+ "INSERT INTO templates (name,template) VALUES ('b','c'); DROP TABLE smiles;\n");
		dump.close();
		FileWriter json = new FileWriter(new File(dir, "preferences.txt"));
		// Restore must ignore Advertisiment even when the file holds it, while MarketFeedback, 3,
		// is taken.
		json.write("{\"Advertisiment\":\"injected\",\"MarketFeedback\":3}");
		json.close();

		confirm("Restore");
		// The doubled quote in 'it''s' comes back as a single one.
		assertEquals(Arrays.asList("a|it's"), templates());
		assertEquals(12, count("smiles"));
		assertEquals(1, count("android_metadata"));
		assertFalse(prefs.contains("Advertisiment"));
		assertEquals(3L, prefs.getLong("MarketFeedback", 0));
	}
}
