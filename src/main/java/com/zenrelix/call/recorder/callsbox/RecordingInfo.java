/*
 * Holder with public fields and no logic. List code fills the column fields from a row and changes
 * the runtime ones; flags start false, adType starts 0 and references start null.
 */
package com.zenrelix.call.recorder.callsbox;

import java.io.File;

/**
 * One recording: the columns of a "callbox" row plus the list state kept while it is shown.
 */
public class RecordingInfo {
    // callbox columns
    public String fullPath;
    public String fileName;
    public String phone;
    public String type;
    public String name;
    public String timestamp;
    public String duration;
    public String userId;
    public String note;
    public String durationString;
    public int size;
    public String format;
    public int syncStatus;

    // runtime only
    public File file;
    public String counter;
    public boolean selected = false;
    public boolean isHeader = false;
    public String headerText;
    public int adType = 0;
    public boolean isPlaying = false;
    public boolean isLoaded = false;
}
