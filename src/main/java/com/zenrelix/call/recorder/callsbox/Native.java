/*
 * Loads the callsbox native library when the class is first used and exposes Java entry points
 * into it. A failed load is reported to CrashReporter rather than thrown, and native calls made
 * after that fail with UnsatisfiedLinkError.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.media.AudioRecord;

public class Native {
    static {
        try {
            System.loadLibrary("callsbox");
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    public static native Object d(Context context, int inBufferSize, int channelConfig, int sampleRateInHz, int audioFormat, int maxAmplitude, int micOrVOip);

    /**
     * Only init catches that error; startCapture and pollCapture let it through.
     */
    public static void init() {
        try {
            b();
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Calls the same native method as pollCapture, differing only in the last argument: 1000 here,
     * 0 there.
     */
    public static int startCapture(Context ctx, AudioRecord audioRecord) {
        return a(ctx, audioRecord, 1000);

    }

    public static int pollCapture(Context ctx, AudioRecord audioRecord) {
        return a(ctx, audioRecord, 0);

    }

    private static native void b();

    private static native int a(Context ctx, AudioRecord audioRecord, int param);
}
