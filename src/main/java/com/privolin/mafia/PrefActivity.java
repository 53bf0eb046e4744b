/*
 * A settings screen built from R.xml.prefs. Some entries open other activities, and others run
 * backup, restore, cache clearing or log sending after a yes/no dialog. Backup writes each user
 * table of the DBHelper database to dump.sql as DELETE and INSERT lines. It writes the default
 * shared preferences to preferences.txt as one JSON object, and both files go to the Mafia folder
 * on external storage. Restore reads both files back, runs only dump lines that pass
 * isDumpStatement, and puts JSON values back by type. The excludedPreferences and longFields lists
 * are filled in onCreate and read by both the backup and restore dialogs.
 */
package com.privolin.mafia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefActivity extends PreferenceActivity {
    /**
     * Keys skipped on both backup and restore, so a restore never overwrites them; onCreate fills
     * it with "Advertisiment".
     */
    private ArrayList<String> excludedPreferences;
    // Preferences that are restored as long even when the JSON holds a smaller number
    private ArrayList<String> longFields;
    /**
     * Evaluated once when the class loads; writeFile and the restore dialog both build their files
     * from this same folder.
     */
    private static final String BACKUP_PATH = Environment.getExternalStorageDirectory().getPath() + "/Mafia/";
    // Statement forms written to dump.sql by the backup
    private static final Pattern DUMP_DELETE = Pattern.compile("DELETE FROM (\\w+);");
    /**
     * Matches one whole INSERT line in the form the backup writes it: every value NULL or
     * single-quoted, with inner quotes doubled and line breaks joined in as X'0A' or X'0D', and
     * group 1 is the table name. For example, INSERT INTO t (a,b,c) VALUES ('x','it''s'||X'0A'||'',NULL);
     * matches. The possessive quantifiers keep long values from backtracking.
     */
    private static final String DUMP_VALUE = "(?:NULL|'(?:[^']++|'')*+'(?:\\|\\|X'0[AD]'\\|\\|'(?:[^']++|'')*+')*+)";
    /**
     * Column names must be word characters joined by commas with no spaces, the exact shape the
     * backup builds; the line must end right after the closing ");".
     */
    private static final Pattern DUMP_INSERT = Pattern.compile("INSERT INTO (\\w+) \\(\\w+(?:,\\w+)*\\) VALUES \\(" + DUMP_VALUE + "(?:," + DUMP_VALUE + ")*\\);");

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
        // Both lists are built before any click listener can read them.
        excludedPreferences = new ArrayList<String>();
        excludedPreferences.add("Advertisiment");
        longFields = new ArrayList<String>();
        longFields.add("MarketFeedback");
		addPreferencesFromResource(R.xml.prefs);
        // Below API level 8 the UseWebSockets checkbox is shown disabled and unchecked, so the
        // user cannot turn it on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            CheckBoxPreference uws = (CheckBoxPreference)findPreference("UseWebSockets");
            uws.setEnabled(false);
            uws.setChecked(false);
        }
        // Smiles, Templates and Notifications each only start their own activity; returning true
        // marks the click as handled.
        Preference smiles = findPreference("Smiles");
		smiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(), Smiles.class);
				startActivity(intent);
				return true;
			}
		});
        Preference templates = findPreference("Templates");
        templates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), Templates.class);
                startActivity(intent);
                return true;
            }
        });
        Preference notifications = findPreference("Notifications");
        notifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), NotificationsPref.class);
                startActivity(intent);
                return true;
            }
        });
        Preference backup = findPreference("Backup");
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alert = new AlertDialog.Builder(PrefActivity.this);
                alert.setMessage(R.string.backup_question);
                alert.setTitle(R.string.app_name);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper dbHelper = new DBHelper(PrefActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // SQLite's own tables and android_metadata are left out, and ORDER BY name
                        // makes the dump list tables alphabetically.
                        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name!='android_metadata' ORDER BY name;", null);
                        // The array is sized from the row count, so each name fills exactly one
                        // slot in the loop below.
                        String[] tables = new String[c.getCount()];
                        if (c.moveToFirst()) {
                            int i = 0;
                            do {
                                tables[i] = c.getString(0);
                                i++;
                            } while (c.moveToNext());
                        }
                        c.close();
                        StringBuilder dump = new StringBuilder();
                        String query;
                        for (int i = 0; i < tables.length; i++) {
                            // Every table gets a DELETE first, even one with no rows, so a restore
                            // replaces its contents instead of adding to them.
                            dump.append("DELETE FROM " + tables[i] + ";\n");
                            // SELECT * returns columns in table order, and the same names head
                            // each INSERT, so restore does not depend on column order.
                            c = db.rawQuery("SELECT * FROM " + tables[i] + ";", null);
                            if (c.moveToFirst()) {
                                String[] columns = c.getColumnNames();
                                do {
                                    // Every value is read with getString, so numbers are written
                                    // as quoted text. For example, INSERT INTO t (a,b) VALUES
                                    // ('5',NULL);
                                    query = "INSERT INTO " + tables[i] + " (";
                                    int j;
                                    for (j = 0; j < columns.length; j++) {
                                        query += columns[j];
                                        if (j < columns.length - 1) {
                                            query += ",";
                                        }
                                    }
                                    query += ") VALUES (";
                                    for (j = 0; j < columns.length; j++) {
                                        // SQLite escapes a quote inside a literal by doubling it. A line
                                        // break is joined in as a blob literal, so the row stays one line.
                                        String value = c.getString(c.getColumnIndex(columns[j]));
                                        // For example, the text it's followed by a newline and ok
                                        // becomes 'it''s'||X'0A'||'ok'.
                                        query += value == null ? "NULL" : "'" + value.replace("'", "''").replace("\n", "'||X'0A'||'").replace("\r", "'||X'0D'||'") + "'";
                                        if (j < columns.length - 1) {
                                            query += ",";
                                        }
                                    }
                                    query += ");\n";
                                    dump.append(query);
                                } while (c.moveToNext());
                            }
                            c.close();
                        }
                        db.close();
                        // A write that is skipped counts as success; the &= below makes the toast
                        // report an error if either file fails to write.
                        boolean written = true;
                        // The dump is empty only when there are no tables, and then any older
                        // dump.sql is left as it was.
                        if (dump.length() > 0) {
                            written = writeFile("dump.sql", dump.toString());
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrefActivity.this);
                        // getAll returns each stored value with its own type, and JSONObject.put
                        // keeps that type in the output.
                        Map<String, ?> prefsData = prefs.getAll();
                        JSONObject json = new JSONObject();
                        for (Map.Entry<String, ?> entry : prefsData.entrySet()) {
                            if (!excludedPreferences.contains(entry.getKey())) {
                                try {
                                    json.put(entry.getKey(), entry.getValue());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // With no preferences left after exclusion, preferences.txt is not written
                        // and any older copy stays.
                        if (json.length() > 0) {
                            written &= writeFile("preferences.txt", json.toString());
                        }
                        Toast toast = Toast.makeText(PrefActivity.this, written ? R.string.backup_complete : R.string.error, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                alert.setNegativeButton(R.string.no, null);
                alert.show();
                return true;
            }
        });
        Preference restore = findPreference("Restore");
        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	AlertDialog.Builder alert = new AlertDialog.Builder(PrefActivity.this);
    			alert.setMessage(R.string.restore_question);
    			alert.setTitle(R.string.app_name);
    			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
                        DBHelper dbHelper = new DBHelper(PrefActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Current table names, so restore runs only lines that name a table that
                        // exists now.
                        ArrayList<String> tables = new ArrayList<String>();
                        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name!='android_metadata' ORDER BY name;", null);
                        if (c.moveToFirst()) {
                            do {
                                tables.add(c.getString(0));
                            } while (c.moveToNext());
                        }
                        c.close();
                        String str;
                        File dir = new File(BACKUP_PATH);
                        File file = new File(dir, "dump.sql");
                        // This becomes false only when dump.sql is missing; a read error partway
                        // through still counts as restored.
                        boolean restored = true;
                        BufferedReader br;
                        try {
                            br = new BufferedReader(new FileReader(file));
                            while ((str = br.readLine()) != null) {
                                // Lines that match neither pattern, or that name an unknown table,
                                // are skipped without notice.
                                if (!isDumpStatement(str, tables)) {
                                    continue;
                                }
                                // Each statement runs on its own with no transaction, so a failing
                                // line is logged, earlier lines stay applied and later ones still
                                // run.
                                try {
                                    db.execSQL(str);
                                } catch (SQLiteException e) {
                                    e.printStackTrace();
                                }
                            }
                            br.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            restored = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The database is closed before preferences are read, so it stays closed
                        // even if that part throws.
                        db.close();
                        file = new File(dir, "preferences.txt");
                        try {
                            br = new BufferedReader(new FileReader(file));
                            StringBuilder prefsData = new StringBuilder();
                            // readLine drops line breaks. This is harmless here because
                            // JSONObject.toString writes newlines inside strings as \n escapes.
                            while ((str = br.readLine()) != null) {
                                prefsData.append(str);
                            }
                            br.close();
                            // An empty preferences.txt commits nothing and shows no toast. A
                            // missing or unparseable file also ends here without a toast, even if
                            // the dump was restored.
                            if (prefsData.length() > 0) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrefActivity.this).edit();
                                JSONObject json = new JSONObject(prefsData.toString());
                                for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                                    String key = (String) iterator.next();
                                    if (!excludedPreferences.contains(key)) {
                                        Object value = json.get(key);
                                        // org.json parses a whole number that fits in an int as
                                        // Integer and a larger one as Long. A value of any other
                                        // type, such as a decimal, matches no branch and is not
                                        // restored.
                                        if (value instanceof String) {
                                            editor.putString(key, (String) value);
                                        } else if (value instanceof Boolean) {
                                            editor.putBoolean(key, (Boolean) value);
                                        } else if (value instanceof Long || longFields.contains(key)) {
                                            editor.putLong(key, json.getLong(key));
                                        } else if (value instanceof Integer) {
                                            editor.putInt(key, (Integer) value);
                                        }
                                    }
                                }
                                // commit writes all restored keys at once; if JSON parsing throws
                                // before this point, no preference is changed.
                                editor.commit();
                                // The error toast here means dump.sql was missing, even though the
                                // preferences were restored.
                                Toast toast = Toast.makeText(PrefActivity.this, restored ? R.string.restore_complete : R.string.error, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
    				}
    			});
    			alert.setNegativeButton(R.string.no, null);
    			alert.show();
                return true;
            }
        });
        Preference clearCache = findPreference("ClearCache");
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alert = new AlertDialog.Builder(PrefActivity.this);
                alert.setMessage(R.string.clear_cache_question);
                alert.setTitle(R.string.app_name);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.clearCache();
                        Toast.makeText(PrefActivity.this, R.string.cache_clearing_complete, Toast.LENGTH_SHORT).show();
                    }
                });
                alert.setNegativeButton(R.string.no, null);
                alert.show();
                return true;
            }
        });
        Preference sendLog = findPreference("SendLog");
        sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Sends an ACRA report with a null exception, so it carries the log rather than a
                // crash.
                ACRA.getErrorReporter().handleException(null);
                return true;
            }
        });
	}

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking starts here and stops in onStop, so each visible span of this screen
        // is counted once.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication)getApplication()).clearPrefsCache();
    }

    /**
     * Tries the DELETE form first, then the INSERT form. It returns true only when the whole line
     * matches one of them and group 1 names a table in the list. For example, DELETE FROM games;
     * passes only if games is listed.
     */
    private boolean isDumpStatement(String line, ArrayList<String> tables) {
        Matcher m = DUMP_DELETE.matcher(line);
        if (!m.matches()) {
            m = DUMP_INSERT.matcher(line);
            if (!m.matches()) {
                return false;
            }
        }
        // contains is case-sensitive, so the table name must match sqlite_master's spelling
        // exactly.
        return tables.contains(m.group(1));
    }

    /**
     * Writes data to BACKUP_PATH/fileName, creating the directory if needed and replacing any
     * existing file. Write errors are logged, and false tells of them.
     */
    boolean writeFile(String fileName, String data) {
        File dir = new File(BACKUP_PATH);
        // The result of mkdirs is ignored; if the folder cannot be made, FileWriter throws and
        // false is returned.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            bw.write(data);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
