/*
 * Scans one recordings folder for mp3 and wav files and deletes files to keep the folder within a
 * user-chosen limit on count, total size or age. enforceLimits drives each run. loadSettings reads
 * the limit kind and option from default shared preferences, listRecordings returns the files
 * sorted newest first, and fromFile turns each file into a RecordingInfo in the shared recordings
 * list. The chosen clean method then walks that list by index. Because the list is newest first,
 * the count and size rules delete from its tail and keep the latest recordings.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class RecordingCleaner {

    private static String logTag = "CallRecorder";
    private static final long cutoffTime = System.currentTimeMillis() - (7 * 86400000L);
    private String folderPath;
    private int recordingType;

    /**
     * limitType 1 means count, 2 means size and 3 means age; limitOption indexes the matching
     * six-entry array below.
     */
    boolean limitEnabled = false;
    private int limitType = 1;
    private int limitOption = 0;
    int[] countLimits = {10, 50, 100, 200, 500, 1000};
    /**
     * Byte values run from 5 MiB to 500 MiB; the largest, 524288000, still fits in int arithmetic
     * before widening to long.
     */
    long[] sizeLimits = {5 * 1024 * 1024, 10 * 1024 * 1024, 50 * 1024 * 1024, 100 * 1024 * 1024, 200 * 1024 * 1024, 500 * 1024 * 1024};
    int[] ageLimits = {7, 14, 30, 60, 90, 180}; // in days

    private Context context;
    RecordingFileManager deleter;
    private ArrayList<RecordingInfo> recordings;

    public RecordingCleaner(String folderPath, Context context, int recordingType) {
        this.folderPath = folderPath;
        this.context = context;
        this.recordingType = recordingType;
        deleter = new RecordingFileManager(context);
    }

    /**
     * Builds the info from file metadata only: timestamp is the last-modified milliseconds as a
     * decimal string, size is the length cast to int, and phone falls back to the whole file name.
     */
    public static RecordingInfo fromFile(File file) {

        RecordingInfo newInfo = new RecordingInfo();

        String filename = file.getName();

        newInfo.fullPath = file.getAbsolutePath();
        newInfo.file = file;
        newInfo.fileName = filename;
        // Default number
        newInfo.phone = newInfo.fileName;
        newInfo.type = "0";
        newInfo.duration = "0";
        newInfo.note = "";
        newInfo.timestamp = "" + file.lastModified();
        newInfo.size = (int) file.length();

        if (filename.startsWith("CALLBOX_", 0))
        {
            // Only a name with exactly three underscores yields a phone. "CALLBOX_a_b_p100.wav"
            // splits into four parts, the last one loses its four trailing characters to become
            // "p100", and "p" then becomes "+", giving "+100".
            String[] parts = filename.split("\\_");

            if (parts.length == 4)
            {
                newInfo.phone = parts[3];
                newInfo.phone = newInfo.phone.substring(0, newInfo.phone.length() - 4);
                newInfo.phone = newInfo.phone.replace("p", "+");
            }
        }

        return newInfo;
    }

    /**
     * Deletes every recording whose daysSince value exceeds ageLimits[limitOption]. With option 0
     * the limit is 7, so a file 8 days old goes and one 7 days old stays.
     */
    private void cleanByAge(String latestTimestamp, int count) {

        if (limitOption < 0 || limitOption > countLimits.length - 1)
            return;

        try {
            int limit = ageLimits[limitOption];

            long age;
            for(int i = 0; i < count; i++)
            {
                RecordingInfo info = recordings.get(i);
                if (info == null)
                    continue;

                age = daysSince(info.timestamp);
                if (age > limit)
                {
                    deleter.deleteFile(info.file);
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, "", ex);
        }
    }

    private void cleanByCount(int count) {

        try {
            if (limitOption < 0 || limitOption > countLimits.length - 1)
                return;

            // The list is newest first, so the first limit entries are kept. With option 2 the
            // limit is 100, and 130 recordings lose indices 100 to 129.
            int limit = countLimits[limitOption];
            if (count <= limit)
                return;

            for(int i = limit; i < count; i++)
            {
                RecordingInfo info = recordings.get(i);
                if (info != null)
                {
                    deleter.deleteFile(info.file);
                }
            }

            RecordingInfo info = null;
            for(int i = 0; i < limit; i++)
            {
                info = recordings.get(i);
            }

        } catch (Exception ex) {
            Log.e(logTag, "", ex);
        }
    }


    private void cleanBySize(long totalSize, int count) {

        if (limitOption < 0 || limitOption > sizeLimits.length - 1)
            return;

        try {
            long limit = sizeLimits[limitOption];

            // Limit not reached, return
            if (totalSize <= limit)
                return;

            // Newest files are added to the running total until it passes the limit, and each
            // later file is then deleted. The file that crosses the limit is kept: with a 5 MiB
            // limit and sizes 3, 3 and 2 MiB, the first two stay (6 MiB) and the third goes.
            long runningTotal = 0;
            for(int i = 0; i < count; i++)
            {
                RecordingInfo info = recordings.get(i);
                if (info == null)
                    continue;

                if (runningTotal > limit)
                {
                    deleter.deleteFile(info.file);
                } else {
                    runningTotal += info.size;
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, "", ex);
        }
    }

    private void loadSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        limitEnabled = sp.getBoolean("USE_MEMORY_LIMIT", false);
        limitType = sp.getInt("MEMORY_LIMIT_TYPE", 1);

        // Each kind has its own option key and default: count uses option 2 (100 files), while
        // size and date use option 0. Any other limitType leaves limitOption unchanged, and
        // enforceLimits then runs no rule.
        if (limitType == 1) {
            limitOption = sp.getInt("FILE_NUMBER_LIMIT_OPTION", 2);
        } else if (limitType == 2) {
            limitOption = sp.getInt("FILE_SIZE_LIMIT_OPTION", 0);
        } else if (limitType == 3) {
            limitOption = sp.getInt("FILE_DATE_LIMIT_OPTION", 0);
        }
    }

    private long daysSince(String timestamp) {
        long lastTimestamp = Long.parseLong(timestamp);
        long currentTimestamp = System.currentTimeMillis();
        Date createdDate = new java.sql.Date(lastTimestamp);
        Date currentDate = new java.sql.Date(currentTimestamp);

        // Both times are floored to whole days since the epoch before subtracting, so this counts
        // UTC day changes rather than 24-hour spans: 23:00 to 01:00 the next day gives 1.
        long days1 = createdDate.getTime()/86400000;
        long days2 = currentDate.getTime()/86400000;
        return days2 - days1;
    }

    /**
     * Returns null when the folder cannot be listed, because sorting the null from listFiles
     * throws and the exception is logged.
     */
    public File[] listRecordings() {
        File[] files = null;
        try {
            File directory = new File(folderPath);
            files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String lowerCaseName = name.toLowerCase();
                    return (lowerCaseName.endsWith("mp3") || lowerCaseName.endsWith("wav")) && !lowerCaseName.startsWith("part");
                }
            });

            // Sort files by modified date (newest first)
            files = sortNewestFirst(files);
        } catch (Exception ex) {
            Log.e(logTag, "ERROR", ex);
        }
        return files;
    }

    /**
     * Always returns false. latestTimestamp ends with the timestamp of the last file in the list,
     * which is the oldest.
     */
    public boolean enforceLimits() {
        loadSettings();

        if (!limitEnabled) {
            return false;
        }

        try {
            recordings = new ArrayList<>();
            RecordingInfo lastInfo;
            String latestTimestamp = "";
            long totalSize = 0;
            File[] files = listRecordings();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    lastInfo = fromFile(files[i]);
                    if (lastInfo != null) {
                        totalSize += lastInfo.size;
                        latestTimestamp = lastInfo.timestamp;
                        recordings.add(lastInfo);
                    }
                }
                if (limitType == 1) {
                    cleanByCount(recordings.size());
                } else if (limitType == 2) {
                    cleanBySize(totalSize, recordings.size());
                } else if (limitType == 3) {
                    cleanByAge(latestTimestamp, recordings.size());
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, "ERROR", ex);
        }

        return false;
    }

    /**
     * Sorts the array in place by last-modified time, newest first, and returns the same array;
     * equal times compare as equal.
     */
    public File[] sortNewestFirst(File[] files) {
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                File a = null;
                File b = null;
                try {
                    a = (File) o1;
                    b = (File) o2;

                    long first = a.lastModified();
                    long second = b.lastModified();
                    if( first > second )
                        return -1;
                    else if (first < second)
                        return 1;
                } catch (Exception ex) {
                }
               return 0;
            }
        });

        return files;
    }
}
