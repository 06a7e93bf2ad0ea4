/*
 * Plain package-private fields holding one recording row's views, file and path, caller details,
 * date text, label, call type and list position.
 */
package com.zenrelix.call.recorder.callsbox;

import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

public class RecordingViewHolder {
    RelativeLayout layout;
    String filePath;
    String phoneNumber;
    String contactName;
    String dateText;
    String label;
    int position;
    File file;
    View view;
    String callType;
}
