package com.zenrelix.call.recorder.callsbox;

import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

/* Holds the views and details of a recording item
* */
public class RecordingItem {
    /**
     * Plain holder with package-level fields and no checks. Any field may be null.
     */
    RelativeLayout layout;
    View view;
    File file;
    String contactName;
    String number;
    String title;
    String label;
    String detail;
    int position;
    String subtitle;
}
