/*
 * Holds a widget's enabled flag, bounds, offsets and owning CallEntry.
 */
package com.zenrelix.call.recorder.callsbox;

import android.graphics.RectF;

public class WidgetLayoutInfo {

    boolean enabled = false;

    RectF bounds;
    int offsetX;
    int offsetY;

    public CallEntry owner;
}
