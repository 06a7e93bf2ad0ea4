/*
 * Plain holder pairing a numeric index with a display label, through package-visible fields.
 */
package com.zenrelix.call.recorder.callsbox;

public class ItemInfo {
    int index;
    String label;
}
