/*
 * Reads and writes rows of the callbox table, one per recording keyed by FullPath, and resolves
 * phone numbers to contact names. Every database method builds a fresh CallBoxDatabase helper but
 * goes through getDatabase, so all of them share the single connection. Single-column updates
 * match rows by FullPath and change nothing when no row matches. updateNote and updateContact
 * instead fall back to inserting a row built by RecordingCleaner.fromFile. Exceptions in the
 * database and contact methods are caught and only reported, so callers see a missing or partial
 * effect rather than an error; fillContactInfo and loadCachedContactInfo share a static per-phone
 * cache.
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
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CallBoxManager {
    private static String TAG = "CallDataManager";
    private static CallBoxManager instance = null;
    /**
     * Maps a phone number to a (name, user id) pair; it is created together with the singleton in
     * getInstance, so it stays null until getInstance has run once.
     */
    static ConcurrentHashMap<String, NameValuePair> contactCache;

    /**
     * Milliseconds in one day: 24*60*60*1000 = 86,400,000, which still fits in int arithmetic
     * before widening.
     */
    private long dayMillis = 24*60*60*1000;

    /**
     * Number of daily entries getRecordsByWeeks produces.
     */
    int weekCount = 7;

    /**
     * Lazily creates the singleton and, in the same step, a fresh empty contact cache.
     */
    public static CallBoxManager getInstance() {
        if(instance == null) {
            instance = new CallBoxManager();
            contactCache = new ConcurrentHashMap<>();
        }
        return instance;
    }

    public void updateFilePath(Context context, String oldPath, String newPath,
                               boolean updateFileName, String newFileName) {

        // With no caller context, this falls back to the application instance; if that is also
        // null, the failure is reported and nothing is written.
        if(context == null) {
            context = CallRecorderApp.getInstance();
            // still null?
            if(context == null) {
                CrashReporter.recordException(new NullPointerException("Context is null"));
                return;
            }
        }
        try {
            CallBoxDatabase db = new CallBoxDatabase(context);
            SQLiteDatabase database = db.getDatabase();
            ContentValues v = new ContentValues();
            // Changes the primary key in place, so the row's other columns follow the file to its
            // new path; FileName changes only when updateFileName is true.
            v.put("FullPath", newPath);
            if(updateFileName) {
                v.put("FileName", newFileName);
            }
            // An oldPath with no row leaves the table unchanged; unlike updateNote, nothing is
            // inserted.
            database.update("callbox", v, "FullPath = ?", new String [] {
                    oldPath });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }
    /**
     * Fills name and userId from the cache, or on a miss from a PhoneLookup query against the
     * contacts provider, then caches the result; the same record object is returned, untouched
     * when phone is null or empty.
     */
    public RecordingInfo fillContactInfo(RecordingInfo record) {
        try {
            if (record.phone == null || record.phone.length() == 0) {
                return record;
            }

            NameValuePair cachedData = contactCache.get(record.phone);
            if(cachedData != null) {
                record.name = cachedData.key;
                record.userId = cachedData.value;
                return record;
            }

            String [] projection = {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};

            // The number is URI-encoded before being appended as the lookup path segment, so
            // characters such as + or spaces survive.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(record.phone));
            Cursor cursor = CallRecorderApp.getInstance().getContentResolver().query(contactUri,
                    projection, null, null, null);
            // Only the first matching contact is used; with no match, the record keeps whatever
            // name and userId it already had.
            if (cursor.moveToFirst()) {
                int nameFieldColumnIndex = cursor.getColumnIndexOrThrow(
                        ContactsContract.PhoneLookup.DISPLAY_NAME);
                String resolvedName = cursor.getString(nameFieldColumnIndex);
                int id = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
                String userId = cursor.getString(id);
                record.name = resolvedName;
                record.userId = userId;
            }
            cursor.close();
            // The pair is cached even when no contact matched, holding the record's prior name and
            // userId, so later calls for this number skip the provider query.
            NameValuePair pair = new NameValuePair();
            pair.key = record.name;
            pair.value = record.userId;
            contactCache.put(record.phone, pair);
        } catch (Exception  e) {
            Log.e(TAG, "getAdditionalData", e);
        }

        return record;
    }
    /**
     * Cache-only lookup: returns the record filled from the cache, the record untouched when it
     * has no phone, and null when the phone is not cached or an exception occurs.
     */
    public RecordingInfo loadCachedContactInfo(RecordingInfo record) {
        try {
            if (record.phone != null && record.phone.length() != 0) {
                NameValuePair cachedData = contactCache.get(record.phone);
                if(cachedData != null) {
                    record.name = cachedData.key;
                    record.userId = cachedData.value;
                } else {
                    return null;
                }
            }
            return record;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one day's entry, using callCount as the count of rows whose Timestamp falls on the
     * same day as date. Timestamp is text holding epoch millis; a non-numeric value throws
     * NumberFormatException.
     */
    private CallEntry buildWeekSummary(Cursor cursor, long date) {
        // Each call scans every row of the whole table, so getRecordsByWeeks walks the same cursor
        // seven times.
        int count = cursor.getCount();
        CallEntry entry = new CallEntry();
        // selected marks the entry whose date is today.
        entry.selected = RecordingsLoaderFragment.isToday(date);
        entry.callDate = new java.sql.Date(date);
        int index = cursor.getColumnIndexOrThrow("Timestamp");
        for(int a = 0; a < count; a++) {
            // Positions are set explicitly, so where earlier calls left the cursor doesn't matter.
            cursor.moveToPosition(a);
            String time = cursor.getString(index);
            long ltime = Long.parseLong(time);
            boolean ifDay = RecordingsLoaderFragment.isSameDay(date, ltime);
            if(ifDay) {
                entry.callCount++;
            }
        }
        return entry;
    }

    /**
     * Returns seven daily entries, newest first, starting weeks*7 days before now: weeks=0 gives
     * today and the six days before it, and weeks=1 gives the days from 7 back to 13 days ago. On
     * an exception, the list holds only the entries built so far.
     */
    public ArrayList<CallEntry> getRecordsByWeeks(int weeks) {
        SQLiteDatabase database = null;
        ArrayList<CallEntry> weekSummary = new ArrayList<>();
        Cursor cursor = null;
        try {
            database = (new CallBoxDatabase(CallRecorderApp.getInstance())).getDatabase();
            // The ordering has no effect on the counts, since buildWeekSummary tests every row
            // regardless of position.
            cursor = database.query(
                    "callbox", null, null, null, null, null, "timestamp desc ");

            // For example, weeks=2 gives now minus 14*86,400,000 = 1,209,600,000 ms; each entry
            // keeps the current time of day rather than midnight.
            long startDate =  System.currentTimeMillis() - weeks * 7 * dayMillis;
            for(int a = 0; a < weekCount; a++) {
                CallEntry dayEntry = buildWeekSummary(cursor, startDate);
                // dayTime carries the reference millis for that day.
                dayEntry.dayTime = startDate;
                weekSummary.add(dayEntry);
                // Steps back one day, so the seven entries run from startDate back six days.
                startDate -= dayMillis;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return weekSummary;
    }

    /**
     * Looks up the row for path. With no row, the record comes from
     * RecordingCleaner.fromFile(file) instead. On an exception the result is whatever was
     * assigned before it, possibly null.
     */
    public RecordingInfo getRecord(String path, File file) {
        SQLiteDatabase database = null;
        Cursor cursor =  null;
        RecordingInfo callRecord = null;
        try {
            database = (new CallBoxDatabase(CallRecorderApp.getInstance())).getDatabase();
            // FullPath is the primary key, so at most one row matches.
            cursor = database.query(
                    "callbox", null, "FullPath = ?", new String [] {
                    path }, null, null, null);
            int rows = cursor.getCount();
            if(rows > 0) {
                callRecord = new RecordingInfo();
                cursor.moveToFirst();
                callRecord.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FileName"));
                callRecord.phone = cursor.getString(cursor.getColumnIndexOrThrow("Phone"));
                callRecord.type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                callRecord.name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                callRecord.timestamp = cursor.getString(cursor.getColumnIndexOrThrow("Timestamp"));
                callRecord.duration = cursor.getString(cursor.getColumnIndexOrThrow("Duration"));
                callRecord.userId = cursor.getString(cursor.getColumnIndexOrThrow("Userid"));
                callRecord.note = cursor.getString(cursor.getColumnIndexOrThrow("Note"));
                callRecord.durationString = cursor.getString(cursor.getColumnIndexOrThrow("DurationString"));
                // Size and SyncStatus are read as ints; every other column comes back as a string,
                // even where it holds a number.
                callRecord.size = cursor.getInt(cursor.getColumnIndexOrThrow("Size"));
                callRecord.format = cursor.getString(cursor.getColumnIndexOrThrow("Format"));
                callRecord.syncStatus = cursor.getInt(cursor.getColumnIndexOrThrow("SyncStatus"));
                // fullPath and file come from the arguments, not from the row.
                callRecord.fullPath = path;
                callRecord.file = file;
            } else {
                callRecord = RecordingCleaner.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return callRecord;
    }

    /**
     * Removes only the row for path; the file on disk is not touched here, and a path with no row
     * changes nothing.
     */
    public void deleteRecord(String path) {
        SQLiteDatabase database = null;
        try {
            database = (new CallBoxDatabase(CallRecorderApp.getInstance())).getDatabase();
            database.delete("callbox", "FullPath = ?", new String [] {
                    path });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Sets Note on the row for path; when no row matched, it builds a record from the file, sets
     * the note and inserts it, so a note on an untracked file creates its row.
     */
    public void updateNote(Context context, String path, String note) {
        SQLiteDatabase database = null;
        try {
            CallBoxDatabase db = new CallBoxDatabase(context);
            database = db.getDatabase();
            ContentValues v = new ContentValues();
            v.put("Note", note);
            int changed = database.update("callbox", v, "FullPath = ?", new String [] {
                    path });
            // update returns the number of rows changed, and 0 means path has no row yet.
            if(changed == 0) {
                RecordingInfo callRecord = RecordingCleaner.fromFile(new File(path));
                callRecord.note = note;
                insertRecord(context, callRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Same update-or-insert pattern as updateNote, writing Name, Phone and Userid together.
     */
    public void updateContact(Context context, String path, String name,
                              String phone, String userId) {
        SQLiteDatabase database = null;
        try {
            CallBoxDatabase db = new CallBoxDatabase(context);
            database = db.getDatabase();
            ContentValues v = new ContentValues();
            v.put("Name", name);
            v.put("Phone", phone);
            v.put("Userid", userId);
            int changed = database.update("callbox", v, "FullPath = ?", new String [] {
                    path });

            if(changed == 0) {
                RecordingInfo callRecord = RecordingCleaner.fromFile(new File(path));
                callRecord.name = name;
                callRecord.phone = phone;
                callRecord.userId = userId;
                insertRecord(context, callRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Writes every column from callRecord as a new row. SQLiteDatabase.insert returns -1 instead
     * of throwing when fullPath already has a row, so a duplicate leaves the existing row
     * unchanged and nothing is reported.
     */
    public void insertRecord(Context context, RecordingInfo callRecord) {
        SQLiteDatabase database = null;
        try {
            CallBoxDatabase db = new CallBoxDatabase(context);
            database = db.getDatabase();
            ContentValues v = new ContentValues();
            v.put("FullPath", callRecord.fullPath);
            v.put("FileName", callRecord.fileName);
            v.put("Phone", callRecord.phone);
            v.put("Type", callRecord.type);
            v.put("Name", callRecord.name);
            v.put("Timestamp", callRecord.timestamp);
            v.put("Duration", callRecord.duration);
            v.put("Userid", callRecord.userId);
            v.put("Note", callRecord.note);
            v.put("DurationString", callRecord.durationString);
            v.put("Size", callRecord.size);
            v.put("Format", callRecord.format);
            v.put("SyncStatus", callRecord.syncStatus);
            database.insert("callbox", null, v);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Writes only Duration and DurationString for the row at callRecord.fullPath.
     */
    public void updateDuration(RecordingInfo callRecord) {
        SQLiteDatabase database = null;
        try {
            CallBoxDatabase db = new CallBoxDatabase(CallRecorderApp.getInstance());
            database = db.getDatabase();
            ContentValues v = new ContentValues();
            v.put("Duration", callRecord.duration);
            v.put("DurationString", callRecord.durationString);
            database.update("callbox", v, "FullPath = ?", new String [] {
                    callRecord.fullPath });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Wraps the arguments in a throwaway record; whatever RecordingInfo initializes durationString
     * to is also written to DurationString.
     */
    public void updateDurationByPath(String fullPath, String duration) {
        RecordingInfo callRecord = new RecordingInfo();
        callRecord.fullPath = fullPath;
        callRecord.duration = duration;
        updateDuration(callRecord);
    }

    /**
     * Writes only Size, so the other fields of callRecord are ignored.
     */
    public void updateSize(RecordingInfo callRecord) {
        SQLiteDatabase database = null;
        try {
            CallBoxDatabase db = new CallBoxDatabase(CallRecorderApp.getInstance());
            database = db.getDatabase();
            ContentValues v = new ContentValues();
            v.put("Size", callRecord.size);
            database.update("callbox", v, "FullPath = ?", new String [] {
                    callRecord.fullPath });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Wraps the arguments in a throwaway record; only fullPath and size are read from it.
     */
    public void updateSizeByPath(String fullPath, int size) {
        RecordingInfo callRecord = new RecordingInfo();
        callRecord.fullPath = fullPath;
        callRecord.size = size;
        updateSize(callRecord);
    }

    /**
     * Uses the caller's context for the helper, where updateSize and updateDuration use the
     * application instance; once the shared connection exists, the context makes no difference.
     */
    public void updateSyncStatus(Context context, RecordingInfo callRecord) {
        SQLiteDatabase database = null;
        try {
            CallBoxDatabase db = new CallBoxDatabase(context);
            database = db.getDatabase();
            ContentValues v = new ContentValues();
            v.put("SyncStatus", callRecord.syncStatus);
            database.update("callbox", v, "FullPath = ?", new String [] {
                    callRecord.fullPath });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    public void updateSyncStatusByPath(Context context, String fullPath, int syncStatus) {
        RecordingInfo callRecord = new RecordingInfo();
        callRecord.fullPath = fullPath;
        callRecord.syncStatus = syncStatus;
        updateSyncStatus(context, callRecord);
    }
}
