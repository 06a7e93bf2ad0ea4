/*
 * Opens the app's SQLite file at schema version 2. It creates a recordings table keyed by full
 * path and three contact-selection tables, and gives every caller one process-wide writable
 * connection.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallBoxDbHelper extends SQLiteOpenHelper {
    private static SQLiteDatabase sharedDatabase;

    public CallBoxDbHelper(Context ctx) {
        super(ctx, "callbox.db", null,2);
    }

    /**
     * Synchronized so that concurrent first calls open only one connection. After that, the helper
     * argument is ignored and the stored database is returned.
     */
    public static synchronized SQLiteDatabase getSharedDatabase(
            CallBoxDbHelper dbHelper) {

        if (sharedDatabase == null) {
            sharedDatabase = dbHelper.getWritableDatabase();
        }
        return sharedDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE callbox (FullPath TEXT PRIMARY KEY,FileName TEXT,Phone TEXT,Type TEXT,Name TEXT,Timestamp TEXT,Duration TEXT,Userid TEXT,Note TEXT,DurationString TEXT,Size INTEGER,Format TEXT,SyncStatus INTEGER )");
        db.execSQL("CREATE TABLE all_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INTEGER,selected INTEGER)");
        db.execSQL("CREATE TABLE contact_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INTEGER,selected INTEGER)");
        db.execSQL("CREATE TABLE unknown_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INTEGER,selected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables had no selected column. On upgrade, existing rows default to 1 in the
        // all and contact lists and to 0 in the unknown list.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE all_contact_list ADD COLUMN selected INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE contact_contact_list ADD COLUMN selected INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE unknown_contact_list ADD COLUMN selected INTEGER DEFAULT 0;");
        }
    }

    public SQLiteDatabase getDatabase() {
        return getSharedDatabase(this);
    }

    /**
     * The empty override stops SQLiteOpenHelper's default downgrade exception and leaves the
     * schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
