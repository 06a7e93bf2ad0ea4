/*
 * Keeps a per-contact selected flag in three SQLite tables, one for each list type 0, 1 and 2, and
 * a recording type string in default shared preferences. isSelected reads the flag and, when a
 * contact has no row yet, inserts its default through saveSelection; updateSelection later changes
 * an existing row, and clearSelections empties all three tables. Each database method opens its
 * own CallBoxDbHelper and reports failures to CrashReporter instead of throwing.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import prefs.EditorUtil;

public class ContactSelectionStore {

    /**
     * listType values passed to the methods below; each selects one table, and any other value
     * matches none of the branches.
     */
    private static final int ALL_CONTACT_LIST = 0;
    private static final int CONTACT_CONTACT_LIST = 1;
    private static final int UNKNOWN_CONTACT_LIST = 2;

    private static ContactSelectionStore instance = null;

    /**
     * Replaced by every getInstance call, so the preference methods use whichever context was
     * passed last; the database methods use CallRecorderApp.getAppContext() instead.
     */
    private static Context appContext = null;

    public static ContactSelectionStore getInstance(Context context) {
        appContext = context;

        if (instance == null) {
            instance = new ContactSelectionStore();
        }
        return instance;
    }

    /**
     * contactId must parse as an integer; otherwise the error is reported and nothing is written.
     * An unknown listType also writes nothing. Existing rows are not changed here; updateSelection
     * does that.
     */
    public synchronized void saveSelection(String contactId, int listType, int value) {

        try {
            final int userID = Integer.parseInt(contactId);

            CallBoxDbHelper dbh = new CallBoxDbHelper(CallRecorderApp.getAppContext());
            SQLiteDatabase db = dbh.getDatabase();

            if (listType == ALL_CONTACT_LIST) {

                ContentValues vals = new ContentValues();
                vals.put("userid", userID);
                vals.put("selected", value);
                db.insert("all_contact_list", null, vals);

            } else if (listType == CONTACT_CONTACT_LIST) {

                ContentValues vals = new ContentValues();
                vals.put("userid", userID);
                vals.put("selected", value);
                db.insert("contact_contact_list", null, vals);

            } else if (listType == UNKNOWN_CONTACT_LIST) {

                ContentValues vals = new ContentValues();
                vals.put("userid", userID);
                vals.put("selected", value);
                db.insert("unknown_contact_list", null, vals);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            CrashReporter.recordException(ex);
        }

    }

    /**
     * Removes every row from all three tables; afterwards isSelected treats each contact as new
     * and inserts its default again.
     */
    public synchronized void clearSelections() {

        try {

            CallBoxDbHelper dbh = new CallBoxDbHelper(CallRecorderApp.getAppContext());
            SQLiteDatabase db = dbh.getDatabase();
            db.delete("all_contact_list", null, null);
            db.delete("contact_contact_list", null, null);
            db.delete("unknown_contact_list", null, null);

        } catch (Exception ex) {
            ex.printStackTrace();

            CrashReporter.recordException(ex);

        }
    }

    /**
     * Returns the stored flag, true only for 1, from the first matching row. When no row exists it
     * inserts the default (1 for lists 0 and 1, 0 for list 2) and returns that same default.
     * Example: the first isSelected("42", 2) inserts (42, 0) and returns false, and later calls
     * read that row until updateSelection changes it. A non-numeric id makes saveSelection write
     * nothing, so the default comes back on every call.
     */
    public boolean isSelected(String contactId, int listType) {

        Cursor cursor = null;
        try {


            CallBoxDbHelper dbh = new CallBoxDbHelper(CallRecorderApp.getAppContext());
            SQLiteDatabase db = dbh.getDatabase();
            String[] args = new String[]{String.valueOf(contactId)};

            if (listType == ALL_CONTACT_LIST) {

                cursor = db.rawQuery("SELECT * FROM all_contact_list WHERE userid = ?", args);
            } else if (listType == CONTACT_CONTACT_LIST) {

                cursor = db.rawQuery("SELECT * FROM contact_contact_list WHERE userid = ?", args);
            } else if (listType == UNKNOWN_CONTACT_LIST) {

                cursor = db.rawQuery("SELECT * FROM unknown_contact_list WHERE userid = ?", args);
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int sel = cursor.getInt(cursor.getColumnIndex("selected"));
                return sel == 1;
            }
            else {
                // If not found add it as selected, except in case of unknown locations
                if (listType == ALL_CONTACT_LIST) {
                    saveSelection(contactId, ALL_CONTACT_LIST, 1);
                }
                else if (listType == CONTACT_CONTACT_LIST) {
                    saveSelection(contactId, CONTACT_CONTACT_LIST, 1);
                }
                else  if (listType == UNKNOWN_CONTACT_LIST) {
                     saveSelection(contactId, UNKNOWN_CONTACT_LIST, 0);
                }
            }

            // By default include all calls from contacts
            return listType == ALL_CONTACT_LIST || listType == CONTACT_CONTACT_LIST;

        } catch (Exception ex) {
            // Any failure while querying is reported and answers false, whatever the list type.
            ex.printStackTrace();

            CrashReporter.recordException(ex);
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    /**
     * True only when a row for the contact exists with selected = 0; a missing row gives false
     * and, unlike isSelected, nothing is inserted.
     */
    public boolean hasUnselected(String contactId, int listType) {
        boolean hasUnselected = false;

        Cursor cursor = null;
        try {

            CallBoxDbHelper dbh = new CallBoxDbHelper(CallRecorderApp.getAppContext());
            SQLiteDatabase db = dbh.getDatabase();
            String[] args = new String[]{String.valueOf(contactId)};

            if (listType == ALL_CONTACT_LIST) {

                cursor = db.rawQuery("SELECT * FROM all_contact_list WHERE userid = ? AND selected = 0", args);
            } else if (listType == CONTACT_CONTACT_LIST) {

                cursor = db.rawQuery("SELECT * FROM contact_contact_list WHERE userid = ? AND selected = 0", args);
            } else if (listType == UNKNOWN_CONTACT_LIST) {

                cursor = db.rawQuery("SELECT * FROM unknown_contact_list WHERE userid = ? AND selected = 0", args);
            }
            if (cursor.getCount() > 0) {
                hasUnselected = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            CrashReporter.recordException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return hasUnselected;
    }

    /**
     * Returns "999" when rec_type has never been written.
     */
    public String getRecordingType() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("rec_type", "999");
    }

    /**
     * Stored through EditorUtil.commit into the same default preferences that getRecordingType
     * reads.
     */
    public void setRecordingType(String type) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("rec_type", type);
        EditorUtil.commit(edit);
    }

    /**
     * Changes only rows that already exist and inserts none, so a contact with no row stays
     * unchanged until isSelected or saveSelection creates one. value is an int written into the
     * SQL text, while the id is bound as a parameter.
     */
    public void updateSelection(String contactId, int listType, int value) {
       try {

           CallBoxDbHelper dbh = new CallBoxDbHelper(CallRecorderApp.getAppContext());
           SQLiteDatabase db = dbh.getDatabase();
           Object[] args = new Object[]{String.valueOf(contactId)};

           if (listType == ALL_CONTACT_LIST) {

               db.execSQL("UPDATE all_contact_list SET selected = " + value + " WHERE userid = ?", args);
           }
           else if (listType == CONTACT_CONTACT_LIST) {

               db.execSQL("UPDATE contact_contact_list SET selected = " + value + " WHERE userid = ?", args);
           }
           else if (listType == UNKNOWN_CONTACT_LIST) {

               db.execSQL("UPDATE unknown_contact_list SET selected = " + value + " WHERE userid = ?", args);
           }

       }
       catch (Exception ex) {
           ex.printStackTrace();

           CrashReporter.recordException(ex);
       }
    }

}
