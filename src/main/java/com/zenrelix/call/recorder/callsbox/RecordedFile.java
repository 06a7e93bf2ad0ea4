/*
 * Holder for one recording's file, timestamp and name, with package-private fields.
 */
package com.zenrelix.call.recorder.callsbox;

import java.io.File;

public class RecordedFile {
    File file;
    long timestamp;
    String name;
}
