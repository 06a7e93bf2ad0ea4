package com.zenrelix.call.recorder.callsbox;

/**
 * Receives recording events: start, audio format and file name, sample buffers with their rate,
 * and stop.
 */
public interface RecordingCallback {
    void onStart();
    void onFormatChanged(short channels, short bitDepth, int rate, short parsedFormat, int bufferSize, int framsize, String fileName);
    void onAudioData(short[] bytes, int rate);
    void onStop();
}
