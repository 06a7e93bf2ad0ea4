/*
 * Wraps an AudioRecord that may be built by native code, and runs native calls around recording.
 * The constructor asks getFixType for a device fix type: a positive type lets Native.d supply the
 * recorder, otherwise a standard AudioRecord is created. Separately, fixEnabled gates
 * Native.pollCapture and Native.startCapture. Both run once at construction, and startCapture runs
 * again after start. Native.init runs on stop, on release, and 50 ms after start through the main
 * looper. An UnsatisfiedLinkError from any Native call is caught and reported, not thrown.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

@SuppressLint("NewApi")
public class NativeAudioRecord {
    public AudioRecord audioRecord;
    private final Context context;
    private final boolean fixEnabled;

    public NativeAudioRecord(Context context, int audioSource, int sampleRateInHz, int channelConfig,
                             int audioFormat, int bufferSizeInBytes, boolean enableFix) throws IllegalArgumentException {
        AudioRecord record = null;
        // Only a positive fix type tries Native.d. If that returns null or the library is
        // missing, a plain AudioRecord with the same arguments is used.
        int fixType = getFixType();
        if (fixType > 0) {
            try {
                record = (AudioRecord) Native.d(context, audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, fixType);
            } catch (UnsatisfiedLinkError ule) {
                CrashReporter.recordException(ule);
            }
        }

        if (record != null) {
            audioRecord = record;
        } else {
            audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        }
        this.context = context;

        // The caller's enableFix is overridden to false on API 28 and above, and for the voice
        // call, downlink and uplink sources.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            enableFix = false;
            Log.e("CallRecorder", "PIE DETECTED, Fixing disabled" );
        } else  if (audioSource == MediaRecorder.AudioSource.VOICE_CALL
                || audioSource == MediaRecorder.AudioSource.VOICE_DOWNLINK
                || audioSource == MediaRecorder.AudioSource.VOICE_UPLINK) {
            enableFix = false;
        }
        fixEnabled = enableFix;
        // Runs both native calls right after construction, before startRecording; each returns at
        // once when fixEnabled is false.
        applyFixes();
    }

    private void applyFixAfterStart() {
        if (!fixEnabled) {
            return;
        }
        try {
            Native.startCapture(context, audioRecord);
        } catch (UnsatisfiedLinkError exception) {
            CrashReporter.recordException(exception);
        }
    }

    private void applyFixBeforeStart() {
        if (!fixEnabled) {
            return;
        }
        try {
            Native.pollCapture(context, audioRecord);
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
            CrashReporter.recordException(ule);
        }
    }

    private void applyFixes() {
        applyFixBeforeStart();
        applyFixAfterStart();
    }

    /**
     * Calls Native.init; it runs on stop, on release and shortly after start.
     */
    private void releaseNativeFix() {
        try {
            Native.init();
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
            CrashReporter.recordException(ule);
        }
    }

    /**
     * Returns the native fix to apply for this device, or a non-positive value for none
     */
    public static int getFixType() {
        // Example: API 27 on a Samsung whose board contains "universal" gives 5. API 28 gives -2,
        // and API 25 or 29 gives -1. Only APIs 26 and 27 reach the manufacturer checks.
        if (android.os.Build.VERSION.SDK_INT == 28) {
            return -2;
        }

        if (android.os.Build.VERSION.SDK_INT < 26) {
            return -1;
        }

        if (android.os.Build.VERSION.SDK_INT > 27) {
            return -1;
        }

        if(android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && android.os.Build.BOARD.contains("universal")) {
            return 5;
        }

        if(android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && android.os.Build.BOARD.equalsIgnoreCase("MSM8998")) {
            return 6;

        }

        // Motorola boards starting with "MSM" or "SDM" give 7; any other device on API 26 or 27
        // gives -1.
        if(android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")
                && (android.os.Build.BOARD.startsWith("MSM")
                || android.os.Build.BOARD.startsWith("SDM") )) {
            return 7;
        }

        return -1;

    }

    public void release() {
        releaseNativeFix();
        // The native call runs first, then the AudioRecord is released.
        audioRecord.release();
    }

    public void start() throws IllegalStateException {
        audioRecord.startRecording();
        applyFixAfterStart();
        // Uses the main looper, so Native.init runs on the main thread 50 ms after recording
        // starts, whichever thread called start.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseNativeFix();
            }
        }, 50);
    }

    public void stop() throws IllegalStateException {
        // Exceptions from stop, including IllegalStateException, are caught and reported, so the
        // declared exception never reaches the caller.
        try {
            releaseNativeFix();
            audioRecord.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    public int getState() {
        return audioRecord.getState();
    }

    /**
     * Returns AudioRecord.read's result, which is the number of shorts read or a negative error
     * code.
     */
    public int readShorts(short[] audioData, int offsetInShorts, int sizeInShorts) {
        return audioRecord.read(audioData, offsetInShorts, sizeInShorts);
    }

    public int readShortsBlocking(short[] audioData, int offsetInShorts, int sizeInShorts, int readBlocking) {
        return audioRecord.read(audioData, offsetInShorts, sizeInShorts, readBlocking);
    }
}
