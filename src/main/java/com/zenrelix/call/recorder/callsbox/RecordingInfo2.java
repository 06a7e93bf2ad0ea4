/*
 * Plain data holder with a call count, a date, a dayTime value and a loaded flag.
 */
package com.zenrelix.call.recorder.callsbox;

import java.sql.Date;

public class RecordingInfo2 {
    int callCount;
    Date date;
    long dayTime;
    boolean loaded = false;
}
