/*
 * Lazily created shared holder of two lists of RecordingViewHolder objects, chosen through getList
 * by index 0 or 1.
 */
package com.zenrelix.call.recorder.callsbox;

import java.util.ArrayList;

public class RecordingLists {
    private ArrayList<RecordingViewHolder> primaryList = new ArrayList<>();
    private ArrayList<RecordingViewHolder> secondaryList = new ArrayList<>();
    private static RecordingLists instance;

    public static RecordingLists getInstance()
    {
        if (null == instance) {
            instance = new RecordingLists();
        }
        return instance;
    }

    public ArrayList<RecordingViewHolder> getList(int which) {
        if (which == 0)
            return primaryList;
        if (which == 1)
            return secondaryList;
        // Any selector other than 0 or 1 returns null, so callers must check before use.
        return null;
    }
}
