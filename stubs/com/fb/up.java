// Stand-in for unidentified outside code (com.fb.up), which matches no library that can be had
// here: called at the start of CallRecorder.onCreate; what it did is unknown, so it does nothing.
package com.fb;

import android.content.Context;

public class up {
    public static void process(Context context) {
    }
}
