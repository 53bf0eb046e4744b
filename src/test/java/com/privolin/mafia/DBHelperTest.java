/*
 * Robolectric tests of DBHelper.changeTable on the smiles table of a freshly opened database.
 * Columns in both the old and new lists keep their data, other new columns come back null, and
 * with no column in common the table is rebuilt empty. Each test opens the writable database in
 * setUp and closes it in tearDown.
 */
package com.privolin.mafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private DBHelper helper;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		helper = new DBHelper(RuntimeEnvironment.getApplication());
		db = helper.getWritableDatabase();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void keptColumnsCarryDataDroppedColumnsVanish() {
		helper.changeTable(db, "smiles", " (code TEXT,title TEXT);",
				new String[] { "code", "url" }, new String[] { "code", "title" });
		Cursor c = db.rawQuery("SELECT * FROM smiles WHERE code='.5.'", null);
		assertEquals(Arrays.asList("code", "title"), Arrays.asList(c.getColumnNames()));
		assertTrue(c.moveToFirst());
		assertNull(c.getString(1));
		c.close();
		assertEquals(12, count("smiles"));
	}

	@Test
	public void noCommonColumnRecreatesEmpty() {
		helper.changeTable(db, "smiles", " (name TEXT);", new String[] { "code", "url" }, new String[] { "name" });
		Cursor c = db.rawQuery("SELECT * FROM smiles", null);
		assertEquals(Arrays.asList("name"), Arrays.asList(c.getColumnNames()));
		c.close();
		assertEquals(0, count("smiles"));
	}

	private int count(String table) {
		Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
