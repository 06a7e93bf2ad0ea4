/*
 * Process-wide singleton holding two recording lists chosen by index: 0 and 1 return the lists
 * themselves, and any other index returns null. Callers receive the lists directly, not copies, so
 * every change is seen by all users.
 */
package com.zenrelix.call.recorder.callsbox;

import java.util.ArrayList;

public class RecordingRegistry {
    private static RecordingRegistry instance = null;

    private ArrayList<RecordingItem> firstList = new ArrayList<RecordingItem>();
    private ArrayList<RecordingItem> secondList = new ArrayList<RecordingItem>();

    public static RecordingRegistry getInstance() {
        if (instance == null) {
            instance = new RecordingRegistry();
        }
        return instance;
    }

    public ArrayList<RecordingItem> getList(int listIndex) {
        if (listIndex == 0) {
            return firstList;
        }
        if (listIndex == 1) {
            return secondList;
        }
        return null;
    }
}
