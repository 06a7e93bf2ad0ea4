/*
 * Implementations receive the format, frame and part settings and the target path once in prepare,
 * then sample buffers; release is a separate call from stopEncoding.
 */
package com.zenrelix.call.recorder.callsbox;

/**
 * An encoder fed with PCM samples: prepare, then writeSamples while recording, then stopEncoding.
 */
public interface AudioEncoder {
    void prepare(short recordingState, short encoding, int sampleRate, short bitRate, int frameSize, int partLengthInFrames, String filePath);

    void writeSamples(short[] buffer, int bufferLength);

    void release();

    void stopEncoding();
}
