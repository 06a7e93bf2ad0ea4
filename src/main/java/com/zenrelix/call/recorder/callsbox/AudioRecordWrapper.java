/*
 * Wraps a platform AudioRecord, can obtain it through the Native helper, and runs Native capture
 * calls around its lifecycle. The constructor gets a level from nativeFixLevel. A positive level
 * asks Native.d for the recorder, and a null result falls back to a plain AudioRecord. The
 * fixEnabled flag decides whether startCapture and pollCapture run, while Native.init runs on
 * release, on stop and 50 ms after start whatever the flag is. Reads and state queries go straight
 * to the wrapped recorder.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AudioRecordWrapper {

    /**
     * Holds whichever recorder the constructor obtained, from Native.d or the plain constructor;
     * callers can reach it directly.
     */
    public AudioRecord audioRecord;
    private final Context context;
    private final boolean fixEnabled;

    public AudioRecordWrapper(Context context, int deviceAudioSource, int sampleRateHz, int channelConfig, int audioFormat, int bufferSizeInBytes, boolean useFix)
            throws IllegalArgumentException {
        AudioRecord audioRecord = null;
        // A zero or negative level skips Native.d; on SDK 28, for example, the level is -2, so the
        // plain constructor is used.
        final int fixLevel = nativeFixLevel();
        if(fixLevel > 0) {
            audioRecord = (AudioRecord) Native.d(context, deviceAudioSource, sampleRateHz, channelConfig,
                    audioFormat, bufferSizeInBytes, fixLevel);
        }

        // This also covers Native.d returning null for a positive level; an
        // IllegalArgumentException from the plain constructor reaches the caller.
        if(audioRecord == null) {
            audioRecord = new AudioRecord(deviceAudioSource, sampleRateHz, channelConfig, audioFormat, bufferSizeInBytes);
        }

        this.audioRecord = audioRecord;
        this.context = context;

        // fixEnabled is false on SDK 28 and above and for the three voice-call sources; only in
        // other cases does useFix decide.
        if(android.os.Build.VERSION.SDK_INT >= 28) {
            this.fixEnabled = false;
            Log.e("CallRecorder", "PIE DETECTED, Fixing disabled");
        }
        else if (deviceAudioSource == MediaRecorder.AudioSource.VOICE_CALL ||
                deviceAudioSource == MediaRecorder.AudioSource.VOICE_DOWNLINK ||
                deviceAudioSource == MediaRecorder.AudioSource.VOICE_UPLINK) {
            this.fixEnabled = false;
        }
        else {
            this.fixEnabled = useFix;
        }
        // Runs only after fixEnabled is assigned, because both detach and attach read it.
        initNativeFix();
    }

    /**
     * UnsatisfiedLinkError is caught and reported, so a missing native library does not end
     * construction or start.
     */
    private void attachNativeFix() {
        if (fixEnabled) {
            try {
                Native.startCapture(context, audioRecord);
            } catch (UnsatisfiedLinkError e) {
                CrashReporter.recordException(e);
            }
        }
    }

    private void detachNativeFix() {
        if (fixEnabled) {
            try {
                Native.pollCapture(context, audioRecord);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
        }
    }

    /**
     * Calls pollCapture and then startCapture; both do nothing when fixEnabled is false.
     */
    private void initNativeFix() {
        detachNativeFix();
        attachNativeFix();
    }

    /**
     * Unlike attach and detach, this runs whether or not fixEnabled is set.
     */
    private void releaseNativeFix() {
        try {
            Native.init();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Returns a positive level only on SDK 26–27 for three manufacturer and board string checks,
     * which are tested in order; otherwise it returns -2 on SDK 28 and -1 elsewhere.
     */
    public static int nativeFixLevel() {
        if (android.os.Build.VERSION.SDK_INT == 28){
            return -2;
        }
        else  if (android.os.Build.VERSION.SDK_INT >= 26 && android.os.Build.VERSION.SDK_INT <= 27
                && android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && android.os.Build.BOARD.contains("universal")) {
            return 5;
        } else if (android.os.Build.VERSION.SDK_INT >= 26 && android.os.Build.VERSION.SDK_INT <= 27
                && android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && android.os.Build.BOARD.equalsIgnoreCase("MSM8998")) {
            return 6;
        } else if (android.os.Build.VERSION.SDK_INT >= 26 && android.os.Build.VERSION.SDK_INT <= 27
                && android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")
                && (android.os.Build.BOARD.startsWith("MSM") || android.os.Build.BOARD.startsWith("SDM"))) {
            return 7;
        } else
            return -1;
    }

    public void release() {
        releaseNativeFix();
        audioRecord.release();
    }

    /**
     * After capture starts, the hook is re-attached and Native.init runs on the main thread 50 ms
     * later.
     */
    public void start() throws IllegalStateException {
        audioRecord.startRecording();
        attachNativeFix();
        // Posted to the main looper, so the delayed Native.init runs on the main thread even when
        // start is called from the recording thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseNativeFix();
            }
        }, 50);
    }

    public void stop() throws IllegalStateException {
        // Exceptions from either step are caught and reported here, not passed to the caller.
        try {
            releaseNativeFix();
            audioRecord.stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    public int getState() {
        return audioRecord.getState();
    }

    public int readShort(short[] audioData, int offsetInShorts, int sizeInShortsExt) {
        return audioRecord.read(audioData, offsetInShorts, sizeInShortsExt);
    }

    /**
     * With READ_NON_BLOCKING this can return 0 when no data is ready; a negative return is an
     * AudioRecord error code.
     */
    public int readShortWithFlags(short[] audioData, int offsetInShorts, int sizeInShortsExt, int readMode) {
        return audioRecord.read(audioData, offsetInShorts, sizeInShortsExt, readMode);
    }

}
