/*
 * Keeps two process-wide slots, each holding a recording list, a time and an active flag. Id 0
 * selects slot A and the other ids select slot B.
 */
package com.zenrelix.call.recorder.callsbox;

import java.util.ArrayList;

public class RecordStore {
    private static boolean activeFlagA = false;
    private static boolean activeFlagB = false;

    private static ArrayList<RecordingInfo> primaryRecords = null;
    private static ArrayList<RecordingInfo> secondaryRecords = null;
    private static long timeA = 0;
    private static long timeB = 0;

    /**
     * Each list is made on first request and the same instance is returned after that, so callers
     * change the stored list in place.
     */
    public static ArrayList<RecordingInfo> getRecordList(int id) {
        switch (id) {
            case 0: {
                if (primaryRecords == null) {
                    primaryRecords = new ArrayList<RecordingInfo>();
                }
                return primaryRecords;
            }
            default: {
                if (secondaryRecords == null) {
                    secondaryRecords = new ArrayList<RecordingInfo>();
                }
                return secondaryRecords;
            }
        }
    }

    public static long getTime(int id) {
        if (id == 0) {
            return timeA;
        }
        return timeB;
    }

    public static boolean isActive(int id) {
        if (id == 0)
            return activeFlagA;
        return activeFlagB;
    }

    /**
     * Unlike the getters, the setters ignore ids other than 0 and 1: setTime(2, t) changes
     * nothing, yet getTime(2) returns slot B's time.
     */
    public static void setTime(int id, long time) {
        if (id == 0) {
            timeA = time;
        } else if (id == 1) {
            timeB = time;
        }
    }

    public static void setActive(int id, boolean active) {
        if (id == 0)
            activeFlagA = active;
        else if (id == 1)
            activeFlagB = active;
    }
}
