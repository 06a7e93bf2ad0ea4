package com.zenrelix.call.recorder.callsbox;

import java.sql.Date;

/**
 * Data for one call row. callDate is a java.sql.Date, and selected starts false.
 */
public class CallEntry {
    Date callDate;
    long duration;
    int callType;
    boolean selected = false;
}
