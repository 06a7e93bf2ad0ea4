/*
 * Pairs a RecordingInfo2 with drawn bounds, a selection flag and start/end indexes.
 */
package com.zenrelix.call.recorder.callsbox;

import android.graphics.RectF;

public class DrawItem {
    boolean selected = false;
    public RecordingInfo2 model;
    RectF bounds;
    int startIndex;
    int endIndex;
}
