/*
 * Defines the SQLite schema for the callbox store and hands out one process-wide writable
 * connection. onCreate builds the recordings table, keyed by FullPath, plus three identically
 * shaped contact-list tables. onUpgrade adds the selected column when coming from version 1.
 * getDatabase sends every helper instance through the synchronized openSharedDatabase. The first
 * helper to ask opens the connection, and later helpers reuse it whatever context they were built
 * with.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallBoxDatabase extends SQLiteOpenHelper {
    /**
     * Set by the first openSharedDatabase call and never closed or reset here.
     */
    private static SQLiteDatabase sharedDatabase;

    public CallBoxDatabase(Context context) {
        // Version 2, so a device still holding a version 1 file runs onUpgrade on first open.
        super(context, "callbox.db", null, 2);
    }

    /**
     * Synchronized so two threads can't both see null and open separate connections; once a
     * connection exists the argument is ignored.
     */
    public static synchronized SQLiteDatabase openSharedDatabase(CallBoxDatabase toOpen) {
        if(sharedDatabase == null) {
            sharedDatabase = toOpen.getWritableDatabase();
        }

        return sharedDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE callbox (" +
                "FullPath TEXT PRIMARY KEY," +
                "FileName TEXT," +
                "Phone TEXT," +
                "Type TEXT," +
                "Name TEXT," +
                "Timestamp TEXT," +
                "Duration TEXT," +
                "Userid TEXT," +
                "Note TEXT," +
                "DurationString TEXT," +
                "Size INTEGER," +
                "Format TEXT," +
                "SyncStatus INTEGER" +
                " )");

        db.execSQL("CREATE TABLE all_contact_list (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userid INTEGER," +
                "selected INTEGER)");

        db.execSQL("CREATE TABLE contact_contact_list (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userid INTEGER," +
                "selected INTEGER)");

        db.execSQL("CREATE TABLE unknown_contact_list (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userid INTEGER," +
                "selected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 is migrated; unknown_contact_list defaults selected to 0 while the other
        // two lists default to 1.
        if(oldVersion == 1) { // add selected to all tables
            String sql = "ALTER TABLE all_contact_list ADD COLUMN selected INTEGER DEFAULT 1;";
            db.execSQL(sql);
            sql = "ALTER TABLE contact_contact_list ADD COLUMN selected INTEGER DEFAULT 1;";
            db.execSQL(sql);
            sql = "ALTER TABLE unknown_contact_list ADD COLUMN selected INTEGER DEFAULT 0;";
            db.execSQL(sql);
        }
    }

    /**
     * Overriding with an empty body means a file with a higher version than 2 is opened as is,
     * instead of raising SQLiteOpenHelper's default downgrade error.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public SQLiteDatabase getDatabase() {
        return CallBoxDatabase.openSharedDatabase(this);
    }
}
