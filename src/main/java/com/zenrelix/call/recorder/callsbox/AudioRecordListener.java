package com.zenrelix.call.recorder.callsbox;

/**
 * Listen to events while capturing raw audio data.
 */
public interface AudioRecordListener {
    void onStart();

    void onConfigure(short audioFormat, short channelConfig, int sampleRate, short channelCount,
                     int bytesPerSample, int byteRate, String mimetype);

    void onStop();

    /**
     * actualRead is the count of valid shorts in audioBuffer for this call.
     */
    void onAudioData(short[] audioBuffer, int actualRead);
}
