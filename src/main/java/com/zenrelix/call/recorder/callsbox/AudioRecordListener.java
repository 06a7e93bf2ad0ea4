package com.zenrelix.call.recorder.callsbox;

/**
 * Listen to events while capturing raw audio data.
 */
public interface AudioRecordListener {
    void onStart();

    void onConfigure(short audioFormat, short channels, int sampleRate, short bitsPerSample,
                     int numBytes, int bufferSize, String filePath);

    void onStop();

    /**
     * actualRead is the count of valid shorts in audioBuffer for this call.
     */
    void onAudioData(short[] audioBuffer, int actualRead);
}
