/*
 * Creates and upgrades the local SQLite database named Mafia at schema version 3. It holds a
 * smiles table that maps text codes to image addresses and a templates table of named message
 * templates. Each table's column list is kept as a string, so the same structure feeds every
 * CREATE statement. changeTable rebuilds a table with a new structure inside one transaction and
 * carries over only the columns that the old and new column lists share.
 */
package com.privolin.mafia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

class DBHelper extends SQLiteOpenHelper {

	private final String smiles_structure, templates_structure;

	public DBHelper(Context context) {
		// SQLiteOpenHelper compares version 3 with the stored version to choose between onCreate
		// and onUpgrade.
		super(context, "Mafia", null, 3);
		smiles_structure = " (code TEXT,url TEXT);";
		templates_structure = " (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,template TEXT);";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Таблица смайлов
		db.execSQL("CREATE TABLE smiles" + smiles_structure);
		// Seeds twelve fixed smileys, each with a dotted number code and its image address.
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.1.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley1.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.5.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley5.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.9.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley9.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.8.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley8.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.6.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley6.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.10.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley10.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.11.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley11.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.16.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley16.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.21.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley21.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.20.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley20.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.18.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley18.gif')");
		db.execSQL("INSERT INTO smiles (code,url) VALUES ('.23.','http://wap.mafia-game.example/smiles/usmiles/stat/Smiley23.gif')");

		// Таблица шаблонов сообщений
		db.execSQL("CREATE TABLE templates" + templates_structure);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Таблица шаблонов сообщений
		db.execSQL("CREATE TABLE templates" + templates_structure);
	}

	void changeTable(SQLiteDatabase db, String tableName, String structure, String[] oldList, String[] newList) {
		db.beginTransaction();
		try {
			String fields = "";
			// Ищем поля, которые перешли из старой таблицы в новую
			for (int i = 0; i < oldList.length; i++) {
				for (int j = 0; j < newList.length; j++) {
					if (TextUtils.equals(oldList[i], newList[j])) {
						fields += oldList[i] + ",";
						break;
					}
				}
			}
			if (fields.length() > 0) {
				// Drops the trailing comma, turning "b,c," into "b,c".
				fields = fields.substring(0, fields.length() - 1);
				// Rows are copied out to a temporary table, the table is dropped and recreated
				// with the new structure, and the rows are copied back, so they keep only the
				// shared columns.
				db.execSQL("CREATE TEMPORARY TABLE " + tableName + "_tmp" + structure);
				db.execSQL("INSERT INTO " + tableName + "_tmp (" + fields + ") SELECT " + fields + " FROM " + tableName + ";");
				db.execSQL("DROP TABLE " + tableName + ";");
				db.execSQL("CREATE TABLE " + tableName + structure);
				db.execSQL("INSERT INTO " + tableName + " (" + fields + ") SELECT " + fields + " FROM " + tableName + "_tmp;");
				db.execSQL("DROP TABLE " + tableName + "_tmp;");
			} else {
				// With no shared columns, the old rows are discarded and the table is recreated
				// empty.
				db.execSQL("DROP TABLE " + tableName + ";");
				db.execSQL("CREATE TABLE " + tableName + structure);
			}
			// Without this call, endTransaction rolls back every step, so an exception in any
			// statement leaves the old table as it was.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
