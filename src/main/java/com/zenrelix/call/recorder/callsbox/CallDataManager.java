/*
 * Reads and writes recording rows in the callbox table through the shared connection from
 * CallBoxDbHelper. It also resolves phone numbers to contact names through the contacts provider,
 * using a static in-memory cache. Writes and single-row reads match rows by FullPath, and the
 * update-or-insert methods build a RecordingInfo with RecordingCleaner.fromFile when no row
 * exists. getCallHistory pages back through time a week at a time, summarizing seven days per
 * page. Failures are caught inside each method and sent to CrashReporter, so callers get a default
 * result rather than an exception.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// Manager for dealing with call data
public class CallDataManager {
    private static CallDataManager instance;
    private static String logTag = "CallDataManager";
    /**
     * Maps a raw phone string to its cached name (first) and contact id (second). It is created
     * together with the singleton, so getInstance must run before the cache is used.
     */
    static ConcurrentHashMap<String, StringPair> contactCache;

    /**
     * One day in milliseconds: 86,400,000.
     */
    private long dayMillis = 24 * 60 * 60 * 1000;
    /**
     * Number of days summarized on each getCallHistory page.
     */
    int entriesPerPage = 7;

    /**
     * Lazy singleton; the first call also creates contactCache.
     */
    public static CallDataManager getInstance() {
        if(instance == null) {
            instance = new CallDataManager();
            contactCache = new ConcurrentHashMap<String, StringPair>();
        }
        return instance;
    }

    public void updatePath(Context context, String fullPath, String newFullPath, boolean updateFileName, String newFileName) {
        // A null context falls back to the application context. If that is also null, the error is
        // reported and nothing is written.
        if(context == null) {
            context = CallRecorderApp.getAppContext();
        }
        if(context == null) {
            CrashReporter.recordException(new NullPointerException("Context is null"));
            return;
        }
        try {
            SQLiteDatabase db = new CallBoxDbHelper(context).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("FullPath", newFullPath);
            if(updateFileName) {
                vals.put("FileName", newFileName);
            }
            // Renames the primary key in place. A path with no row changes nothing, and no row is
            // inserted.
            db.update("callbox", vals, "FullPath = ?", new String[] {fullPath});

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Fills name and userId from the cache when possible, otherwise from a PhoneLookup query on
     * the contacts provider, and then caches the outcome. A number with no contact match is cached
     * too, with whatever name and userId the record already held, so the provider is queried once
     * per distinct phone string. Any failure is logged and the record is returned as it stood.
     */
    public RecordingInfo fillContactInfo(RecordingInfo ai) {
        try {
            // An empty or null phone cannot be looked up, so the record is returned unchanged and
            // nothing is cached.
            if (ai.phone == null || ai.phone.length() == 0) {
                return ai;
            }

            StringPair s = contactCache.get(ai.phone);
            if (s != null) {
                ai.name = s.first;
                ai.userId = s.second;
                return ai;
            }

            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone._ID};

            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(ai.phone));

            Cursor cur = CallRecorderApp.getAppContext().getContentResolver().query(contactUri,
                    projection, null, null, null);

            // Only the first match is used when several contacts share the number.
            if (cur.moveToFirst()) {
                int nameIndex =
                        cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                ai.name = cur.getString(nameIndex);

                int userIdIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID);
                ai.userId = cur.getString(userIdIndex);
            }
            cur.close();

            s = new StringPair();
            s.first = ai.name;
            s.second = ai.userId;
            // Keyed by the raw phone text, so differently formatted versions of one number are
            // looked up separately.
            CallDataManager.contactCache.put(ai.phone, s);

        } catch (Exception ex) {
            Log.e(logTag, "getAdditionalData", ex);
        }
        return ai;
    }

    /**
     * An empty phone returns the record unchanged, while a cache miss or an error returns null.
     * This lets callers tell a miss apart from a record that has no number.
     */
    public RecordingInfo fillFromCache(RecordingInfo ai) {
        try {
            if (ai.phone == null || ai.phone.length() == 0) {
                return ai;
            }
            StringPair s = contactCache.get(ai.phone);
            if (s == null) {
                return null;
            } else {
                ai.name = s.first;
                ai.userId = s.second;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return ai;
    }

    /**
     * Builds one day's summary. callCount counts the rows whose Timestamp falls on the same day as start,
     * and loaded marks today. Every row is scanned, so cursor order does not matter.
     */
    private RecordingInfo2 buildCallStat(Cursor cur, long start) {
        int entries = cur.getCount();
        RecordingInfo2 day = new RecordingInfo2();
        day.loaded = RecordingLoaderFragment.isToday(start);
        day.date = new Date(start);

        int entryIndex = cur.getColumnIndexOrThrow("Timestamp");
        for (int i = 0; i < entries; ++i) {
            cur.moveToPosition(i);
            // Timestamp is stored as text and must parse as epoch milliseconds. A non-numeric or
            // null value throws and ends getCallHistory's loop early.
            long timeStamp = Long.parseLong(cur.getString(entryIndex));
            if (RecordingLoaderFragment.isSameDay(start, timeStamp)) {
                day.callCount++;
            }
        }
        return day;
    }

    /**
     * start is a page index counted in weeks back from now. Example: start = 1 gives shift = 7 ×
     * 86,400,000 = 604,800,000 ms, so the page covers the day one week ago and the six days before
     * it, newest first. Each day rescans the whole table, and on an exception the days built so
     * far are returned.
     */
    public ArrayList<RecordingInfo2> getCallHistory(int start) {
        ArrayList<RecordingInfo2> days = new ArrayList<RecordingInfo2>();
        Cursor cur = null;
        try {
            SQLiteDatabase db = new CallBoxDbHelper(CallRecorderApp.getAppContext()).getDatabase();

            // All columns and rows are fetched; the descending order has no effect on the per-day
            // counts.
            cur = db.query("callbox",
                    null, null, null, null,
                    null, "timestamp desc ");

            long shift = 7 * dayMillis * start;
            long currentTime = System.currentTimeMillis() - shift;

            for (int i = 0; i < entriesPerPage; ++i) {
                RecordingInfo2 day = buildCallStat(cur, currentTime);
                // dayTime carries the day's reference time.
                day.dayTime = currentTime;
                days.add(day);
                currentTime -= dayMillis;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);

        } finally {
            if(cur != null) {
                cur.close();
            }
        }
        return days;
    }

    /**
     * Maps the FullPath row onto a new RecordingInfo, taking fullPath and file from the arguments
     * rather than from the row. With no row it defers to RecordingCleaner.fromFile, and on an
     * exception it returns null.
     */
    public RecordingInfo findRecording(String fullPath, File file) {
        RecordingInfo returnValue = null;
        Cursor cur = null;
        try {
            SQLiteDatabase db = new CallBoxDbHelper(CallRecorderApp.getAppContext()).getDatabase();

            cur = db.query("callbox",
                    null, "FullPath = ?", new String[] {fullPath}, null,
                    null, null);

            if (cur.getCount() > 0) {
                returnValue = new RecordingInfo();
                // FullPath is the primary key, so at most one row matches.
                cur.moveToFirst();

                int tempIndex = cur.getColumnIndexOrThrow("FileName");
                returnValue.fileName = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Phone");
                returnValue.phone = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Type");
                returnValue.type = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Name");
                returnValue.name = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Timestamp");
                returnValue.timestamp = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Duration");
                returnValue.duration = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Userid");
                returnValue.userId = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Note");
                returnValue.note = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("DurationString");
                returnValue.durationString = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Size");
                returnValue.size = cur.getInt(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("Format");
                returnValue.format = cur.getString(tempIndex);

                tempIndex = cur.getColumnIndexOrThrow("SyncStatus");
                returnValue.syncStatus = cur.getInt(tempIndex);

                returnValue.fullPath = fullPath;
                returnValue.file = file;
            } else {
                returnValue = RecordingCleaner.fromFile(file);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);

        } finally {
            if(cur != null) {
                cur.close();
            }
        }
        return returnValue;
    }

    /**
     * A path with no row deletes nothing and raises no error.
     */
    public void deleteRecording(String fullPath) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(CallRecorderApp.getAppContext()).getDatabase();
            db.delete("callbox", "FullPath = ?", new String[]{fullPath});

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Updates the note in place. When no row has this path, a record is built from the file, given
     * the note and inserted, so the note is kept for recordings not yet in the table.
     */
    public void updateNote(Context ctx, String filePath, String note) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(ctx).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("Note", note);
            int rows = db.update("callbox", vals, "FullPath = ?", new String[] {filePath});
            if(rows == 0) { // recording not in DB, insert it
                File file = new File(filePath);
                RecordingInfo ai = RecordingCleaner.fromFile(file);
                ai.note = note;
                insertRecording(ctx, ai);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Same update-or-insert pattern as updateNote, applied to the name, phone and contact id
     * fields.
     */
    public void updateContact(Context ctx, String filePath, String name, String phone, String userId) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(ctx).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("Name", name);
            vals.put("Phone", phone);
            vals.put("Userid", userId);
            int rows = db.update("callbox", vals, "FullPath = ?", new String[] {filePath});
            if(rows == 0) { // recording not in DB, insert it
                File file = new File(filePath);
                RecordingInfo ai = RecordingCleaner.fromFile(file);
                ai.name = name;
                ai.phone = phone;
                ai.userId = userId;
                insertRecording(ctx, ai);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Writes every column of the record. SQLiteDatabase.insert reports a failure such as a
     * duplicate FullPath by returning -1 rather than throwing, so an existing path keeps its old
     * row.
     */
    public void insertRecording(Context ctx, RecordingInfo ai) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(ctx).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("FullPath", ai.fullPath);
            vals.put("FileName", ai.fileName);
            vals.put("Phone", ai.phone);
            vals.put("Type", ai.type);
            vals.put("Name", ai.name);
            vals.put("Timestamp", ai.timestamp);
            vals.put("Duration", ai.duration);
            vals.put("Userid", ai.userId);
            vals.put("Note", ai.note);
            vals.put("DurationString", ai.durationString);
            vals.put("Size", ai.size);
            vals.put("Format", ai.format);
            vals.put("SyncStatus", ai.syncStatus);
            db.insert("callbox", null, vals);

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Only Duration and DurationString change; no row is inserted when the path is absent.
     */
    public void updateDuration(RecordingInfo ai) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(CallRecorderApp.getAppContext()).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("Duration", ai.duration);
            vals.put("DurationString", ai.durationString);
            db.update("callbox", vals, "FullPath = ?", new String[] {ai.fullPath});

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Builds a throwaway record that holds just the path and duration, so DurationString is
     * written from the new record's default value.
     */
    public void updateDurationByPath(String fullPath, String duration) {
        RecordingInfo ai = new RecordingInfo();
        ai.fullPath = fullPath;
        ai.duration = duration;
        updateDuration(ai);
    }

    public void updateSize(RecordingInfo ai) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(CallRecorderApp.getAppContext()).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("Size", ai.size);
            db.update("callbox", vals, "FullPath = ?", new String[] {ai.fullPath});

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Wrapper that lets callers update Size knowing only the path.
     */
    public void updateSizeByPath(String fullPath, int size) {
        RecordingInfo ai = new RecordingInfo();
        ai.fullPath = fullPath;
        ai.size = size;
        updateSize(ai);
    }

    /**
     * Writes only SyncStatus, through the caller's context.
     */
    public void updateSyncStatus(Context ctx, RecordingInfo ai) {
        try {
            SQLiteDatabase db = new CallBoxDbHelper(ctx).getDatabase();
            ContentValues vals = new ContentValues();
            vals.put("SyncStatus", ai.syncStatus);
            db.update("callbox", vals, "FullPath = ?", new String[] {ai.fullPath});

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Wrapper for callers that know only the path and the status.
     */
    public void updateSyncStatusByPath(Context ctx, String fullPath, int syncStatus) {
        RecordingInfo ai = new RecordingInfo();
        ai.fullPath = fullPath;
        ai.syncStatus = syncStatus;
        updateSyncStatus(ctx, ai);
    }
}
