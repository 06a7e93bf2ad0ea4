/*
 * Holds a recording's name, size and File in package-private fields.
 */
package com.zenrelix.call.recorder.callsbox;

import java.io.File;

public class RecordingFile {
    String name;
    long size;
    File file;
}
