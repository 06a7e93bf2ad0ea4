package com.zenrelix.call.recorder.callsbox;

import java.sql.Date;

/**
 * One day of the week graph. callDate is a java.sql.Date, and selected starts false.
 */
public class CallEntry {
    Date callDate;
    long dayTime;
    int callCount;
    boolean selected = false;
}
