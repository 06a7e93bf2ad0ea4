/*
 * Records audio on its own thread and passes it to an MP3 or WAV encoder that writes to a file.
 * configure reads the audio source, sample rate, channels, encoding, gain and output format from
 * preferences and AppSettings. Starting the thread then runs run, which builds the recorder,
 * starts the encoder and reads shorts into audioBuffer until stopRequested is set. stopRecording
 * sets that flag from another thread and waits for released, which releaseResources sets once
 * everything is freed. The recorder field is static, so all instances share one recorder.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.uraroji.garage.android.lame.Lame;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import prefs.EditorUtil;

public class AudioIn extends Thread {

    /**
     * Static, so it is shared by every AudioIn; releaseResources stops, releases and nulls it.
     */
    private static NativeAudioRecord recorder = null;
    /**
     * True only after configure switched the audio mode to MODE_IN_COMMUNICATION, so stopRecording
     * knows to restore MODE_NORMAL.
     */
    boolean audioModeSet = false;

    AudioRecordListener encoder;
    /**
     * Volatile because stopRecording writes it on the caller's thread while run polls it on this
     * thread; released is handled the same way in reverse.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean released = false;

    private boolean amplify;
    private float gain;
    private int sampleRate = 8000;
    private String filePath;
    /**
     * 0 selects MP3 in run and any other value selects WAV. configure loads it from AppSettings,
     * and adjustFormat or a failed MP3 library load set it to 1.
     */
    private int fallbackFlag = 0;
    /**
     * Passed to the MP3 encoder as its bit rate; only the 8000 Hz case sets it, to 16.
     */
    private int mp3BitRate = 0;
    /**
     * With splitIntervalMs, spaces the repeated beep: a new beep plays once more than 15000 ms
     * have passed since the last one.
     */
    private long lastSplitTime = 0;
    private int splitIntervalMs = 15000;

    private int channelConfig;
    private int encodingFormat;
    private int audioSource;

    //MediaPlayer for playing beep sound
    private MediaPlayer beepPlayer = null;

    /**
     * Set by writeAudio; if it is still false when run ends, the file is reported through
     * onNoDataRecorded.
     */
    private boolean dataWritten = false;

    private Context context = null;
    /**
     * The recorder's internal buffer is this multiple of the platform minimum buffer size.
     */
    private static int bufferFactor = 2;

    AudioIn(Context context) {
        this.context = context;
    }

    /**
     * Creates and prepares the player on the first call and only rewinds it on later calls. Every
     * failure is caught and ignored, so a beep can fail silently without stopping the recording.
     */
    private void playBeep() {
        if (beepPlayer == null) {
            try {
                AssetFileDescriptor beepAssetFileDescriptor = CallRecorderApp.getInstance().getResources().openRawResourceFd(R.raw.beep_sp);
                beepPlayer = new MediaPlayer();
                beepPlayer.setVolume(50, 50);
                beepPlayer.setDataSource(beepAssetFileDescriptor.getFileDescriptor(), beepAssetFileDescriptor.getStartOffset(), beepAssetFileDescriptor.getLength());
                beepAssetFileDescriptor.close();
                beepPlayer.prepare();
            } catch (Exception ignored) {
            }
        } else {
            try {
                beepPlayer.seekTo(0);
            } catch (Exception ignored) {
            }
        }

        try {
            beepPlayer.start();
        } catch (Exception ignored) {
        }
    }

    int minBufferSize;
    int bufferBytes;
    short[] audioBuffer;

    /**
     * Sizes the buffer for five seconds of audio as rate × bytes per sample × channels × 5. For
     * example, 8000 Hz, 16-bit mono gives 8000 × 2 × 1 × 5 = 80000 elements. bufferBytes is also
     * passed to the encoder as its size.
     */
    private void allocateBuffer() {
        int usedNumberOfChannels = 2;
        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            usedNumberOfChannels = 1;
        }

        int bytesPerSample = 1;
        if (encodingFormat == AudioFormat.ENCODING_PCM_16BIT) {
            bytesPerSample = 2;
        }
        bufferBytes = sampleRate * bytesPerSample * usedNumberOfChannels * 5;
        audioBuffer = new short[bufferBytes];
    }

    // Might return null if initialization failed
    private NativeAudioRecord createRecorder() {
        // Tries the configured rate, channel and encoding first. If that recorder is not ready, it
        // walks through 16 combinations: 16-bit before 8-bit, mono before stereo, and rates 44100,
        // 22050, 8000, 11025. Returns null when none initialise.
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encodingFormat);
        try {
            NativeAudioRecord newRecorder = new NativeAudioRecord(context, audioSource,
                    sampleRate, channelConfig, encodingFormat, minBufferSize * bufferFactor, true);

            int state = 0;
            // Polls the state up to six times, 100 ms apart, so a slow device gets about 600 ms to
            // initialise.
            for (int i = 0; i < 6; i++) {
                state = newRecorder.getState();
                if (state == AudioRecord.STATE_INITIALIZED) {
                    break;
                }
                SystemClock.sleep(100);
            }

            // Checked again because the polling loop can also end by running out of attempts.
            if (newRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.d("CallRecorder", "RECORDER CREATED" + sampleRate + channelConfig + encodingFormat + "source:" + audioSource);
                allocateBuffer();
                return newRecorder;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

        // Try a combination of other options
        int[] sampleRatesO = {44100, 22050, 8000, 11025};
        short[] encodingFormatsO = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
        for (short encodingFormatO : encodingFormatsO) {
            short[] channelConfigsO = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
            for (short channelConfigO : channelConfigsO) {
                for (int sampleRateO : sampleRatesO) {
                    try {
                        Log.d("CallRecorder", "Attempting rate " + sampleRateO + "Hz, bits: " + encodingFormatO + ", channel: " + channelConfigO);
                        minBufferSize = AudioRecord.getMinBufferSize(sampleRateO, channelConfigO, encodingFormatO);
                        // Combinations the platform rejects as bad values are skipped without
                        // building a recorder.
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE && minBufferSize != AudioRecord.ERROR) {
                            NativeAudioRecord newRecorder = new NativeAudioRecord(context, audioSource, sampleRateO,
                                    channelConfigO, encodingFormatO, minBufferSize * bufferFactor, true);
                            int state = 0;
                            for (int i = 0; i < 6; i++) {
                                state = newRecorder.getState();
                                if (state == AudioRecord.STATE_INITIALIZED) {
                                    break;
                                }
                                SystemClock.sleep(100);
                            }

                            if (newRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                // Copies the working combination into the fields before
                                // allocateBuffer sizes the buffer, and persists it so later runs
                                // start from it.
                                adjustFormat(sampleRateO, channelConfigO, encodingFormatO);
                                allocateBuffer();
                                String msg = "RECORDER CREATED IN LOOP, rate:" + sampleRateO + " channels:"
                                        + channelConfigO + " encoding:" + encodingFormatO;
                                Log.d("CallRecorder", msg);
                                CrashReporter.log(msg);
                                CrashReporter.recordException(new RuntimeException("LOOP"));
                                return newRecorder;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CallRecorder", sampleRateO + "Exception, keep trying.", e);
                    }
                }
            }
        }

        return null;
    }

    private void startMp3Encoding(int size) {
        try {
            Log.d("CallRecorder", "MP3, Using MP3 Encoder");
            encoder = new Mp3EncoderThread();
            // The MP3 path is always configured as mono. The bit rate comes from mp3BitRate,
            // which is 16 only when the rate type is 8000.
            encoder.onConfigure((short) 1, (short) 1, sampleRate, (short) mp3BitRate,
                    1000000,
                    size, filePath);
        } catch (UnsatisfiedLinkError e) {
            // The native encoder could not be linked, so WAV is stored as the preferred format and
            // this recording continues as WAV with the same size.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_AUDIO_FORMAT", 1);
            fallbackFlag = 1;
            editor.commit();
            this.startWavEncoding(size);
        }
    }

    /**
     * Derives the channel count and bit depth from the current fields: mono gives 1 and anything
     * else 2, 16-bit PCM gives 16 and anything else 8.
     */
    private void startWavEncoding(int size) {
        Log.d("CallRecorder", "WAV, Using WAV Audio format");
        encoder = new WavWriter();
        int usedNumberOfChannels = 2;
        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            usedNumberOfChannels = 1;
        }

        int bitsPerSample = 8;
        if (encodingFormat == AudioFormat.ENCODING_PCM_16BIT) {
            bitsPerSample = 16;
        }

        encoder.onConfigure((short) 1, (short) usedNumberOfChannels, sampleRate, (short) bitsPerSample,
                1000000, size, filePath);
        encoder.onStart();
    }

    /**
     * Stores VOICE_COMMUNICATION as the source preference, which configure reads in every branch
     * except the one for Nokia or HMD devices on API levels above 28.
     */
    private void forceMicSource() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        EditorUtil.apply(editor);
    }

    /**
     * Maps the rate to a stored type: 8000→0 with mp3BitRate 16, 11025→1, 22050→2, 44100→3. An
     * 11025 rate, 8-bit encoding or stereo forces fallbackFlag to 1, which means WAV. For example,
     * 22050 Hz mono 16-bit gives type 2, flag 0, MP3.
     */
    private void adjustFormat(int sampleRate, int channelConfig, int encodingFormat) {
        mp3BitRate = 0;
        fallbackFlag = 0;
        int sampleRateType = 0;

        if (sampleRate == 8000) {
            this.sampleRate = 8000;
            mp3BitRate = 16;
        } else if (sampleRate == 11025) {
            this.sampleRate = 11025;
            fallbackFlag = 1;
            Log.d("CallRecorder", "11025, Forced to use 11025");
            CrashReporter.log("11025, Forced to use 11025");
            CrashReporter.recordException(new RuntimeException("11025"));
            sampleRateType = 1;
        } else if (sampleRate == 22050) {
            this.sampleRate = 22050;
            sampleRateType = 2;
        } else if (sampleRate == 44100) {
            this.sampleRate = 44100;
            sampleRateType = 3;
        }

        if (encodingFormat == AudioFormat.ENCODING_PCM_8BIT) {
            fallbackFlag = 1;
            Log.d("CallRecorder", "8BITOCM, Forced to use ENCODING_PCM_8BIT");
            CrashReporter.log("8BITOCM, Forced to use ENCODING_PCM_8BIT");
            CrashReporter.recordException(new RuntimeException("ENCODING_PCM_8BIT"));
        }
        if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
            fallbackFlag = 1;
            Log.d("CallRecorder", "STEREO, Forced to use CHANNEL_IN_STEREO");
            CrashReporter.log("STEREO, Forced to use CHANNEL_IN_STEREO");
            CrashReporter.recordException(new RuntimeException("CHANNEL_IN_STEREO"));
        }

        // Update the settings so that next time we start from the right point
        this.channelConfig = channelConfig;
        this.encodingFormat = encodingFormat;
        AppSettings.get().setChannelConfig(channelConfig);
        AppSettings.get().setEncodingFormat(encodingFormat);
        AppSettings.get().setSampleRateType(sampleRateType);
        AppSettings.get().setAudioFormat(fallbackFlag);
    }

    /**
     * Scales the samples in place when amplification is on, so the encoder receives the boosted
     * values.
     */
    private void writeAudio(short[] buffer, int size) {
        dataWritten = true;
        if (amplify) {
            try {
                short[] sData = buffer;
                int i = 0;
                while (i < size) {
                    //convert to int, added some boost
                    int cur = (int) (sData[i] * gain);

                    //clipping
                    if (cur < Short.MIN_VALUE) {
                        cur = Short.MIN_VALUE;
                    } else if (cur > Short.MAX_VALUE) {
                        cur = Short.MAX_VALUE;
                    }

                    sData[i] = (short) cur;
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }

        }

        encoder.onAudioData(buffer, size);
    }

    /**
     * Asks run to leave its loop, then waits up to 10 × 200 ms, about two seconds, for
     * releaseResources to finish.
     */
    public void stopRecording() {
        Log.i("CallRecorder", "Trying to STOP recording");
        stopRequested = true;
        int num = 0;
        while (!released && (num++ < 10)) {
            try {
                Log.d("CallRecorder", "SLEEPING, WAITING...");
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!released) {
            Log.e("CallRecorder", "Audio IN Close, done is still false");
            CrashReporter.log("Audio IN Close, done is still false");
            CrashReporter.recordException(new RuntimeException("Audio IN Close"));
            // If run has not released the resources in time, a separate thread releases them so
            // this caller does not block any longer.
            Thread t = new Thread() {
                @Override
                public void run() {
                    Log.e("CallRecorder", "Releaseing Resources from the Thread");
                    releaseResources();
                }
            };
            t.start();
        }

        if (audioModeSet) {
            try {
                AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioModeSet = false;
            } catch (
                    Exception e) {
                CrashReporter.recordException(e);
            }
        }
        Log.d("CallRecorder", "DONE");
    }

    /**
     * Only format 0 loads the native library. The method returns false only when that load throws
     * UnsatisfiedLinkError.
     */
    public boolean initMp3Encoder(int format) {
        try {
            // 0 is the MP3 format
            if (format == 0) {
                Lame.loadLibrary();
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            CrashReporter.log("UnsatisfiedLinkError");
            CrashReporter.recordException(e);
            return false;
        }
        return true;
    }

    public void configure(String fileName) {
        filePath = fileName;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Fixer case
        if(NativeAudioRecord.getFixType() > 0) {
            audioSource = prefs.getInt("PREF_AUDIO_SOURCE",
                    MediaRecorder.AudioSource.VOICE_CALL);
        } else {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion == 28) {
                audioSource = prefs.getInt("PREF_AUDIO_SOURCE",
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            } else if (sdkVersion > 28) {
                if (DeviceUtils.isNokiaOrHmdDevice()) {
                    audioSource = MediaRecorder.AudioSource.MIC;
                    try {
                        AudioManager audioManager = (AudioManager) context.getApplicationContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioModeSet = true;
                    } catch (
                            Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else {
                    audioSource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.MIC);
                }
            } else if (sdkVersion < 23
                    && !(sdkVersion == 22 && Build.BOARD.contains("msm89"))) {
                audioSource = prefs.getInt("PREF_AUDIO_SOURCE",
                        MediaRecorder.AudioSource.VOICE_CALL);
            } else {
                audioSource = prefs.getInt("PREF_AUDIO_SOURCE",
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            }
        }

        int rate = AppSettings.getInstance(context).getSampleRateType();
        fallbackFlag = AppSettings.getInstance(context).getAudioFormat();
        amplify = AppSettings.getInstance(context).isAmplifyEnabled();
        // A gain level of 5 gives 5 / 10 + 1 = 1.5.
        gain = AppSettings.getInstance(context).getGainLevel() / 10.0f + 1.0f;

        // Rate types outside 0–3 leave sampleRate at its previous value, 8000 on a new instance.
        if (rate == 0) {
            sampleRate = 8000;
            mp3BitRate = 16;
        } else if (rate == 1) {
            sampleRate = 11025;
        } else if (rate == 2) {
            sampleRate = 22050;
        } else if (rate == 3) {
            sampleRate = 44100;
        }

        channelConfig = AppSettings.getInstance(context).getChannelConfig();
        encodingFormat = AppSettings.getInstance(context).getEncodingFormat();

        Log.i("CallRecorder", "Setting Sampling rate to" + sampleRate);
    }


    /**
     * Frees the recorder, the encoder and the beep player, each in its own try block so one
     * failure does not skip the rest. It can run twice, from run's finally and from
     * stopRecording's helper thread.
     */
    public void releaseResources() {
        Log.i("CallRecorder", "Trying to release resources");
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (encoder != null) {
                encoder.onStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (beepPlayer != null) {
            try {
                beepPlayer.stop();
                beepPlayer.release();
                beepPlayer = null;
            } catch (Exception ignored) {
            }
        }

        Log.i("CallRecorder", "Resources Released");
        // Set last, so stopRecording's wait ends only after every release step has been attempted.
        released = true;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Cleared at the start so stopRecording waits for this run rather than seeing a value left
        // by an earlier one.
        released = false;
        boolean fallbackDisabled = AppSettings.get().isMicFallbackUsed();
        try {
            recorder = createRecorder();
            // Retry with another source
            if ((recorder == null) && (audioSource == MediaRecorder.AudioSource.VOICE_CALL) && !fallbackDisabled) {
                Log.d("CallRecorder", "ERROR while setting audio source, retrying with MIC");
                AppSettings.get().setMicFallbackUsed(true);
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                forceMicSource();
                CrashReporter.log("Audio IN::Run, Error Creating recorder with default source, switched to MIC");
                CrashReporter.recordException(new RuntimeException("Recorder Exception"));
                recorder = createRecorder();
            }

            if (recorder == null) {
                CrashReporter.log("Audio IN::FATAL, Error Creating recorder with all possible options!");
                CrashReporter.recordException(new RuntimeException("Recorder Exception"));
                // Returning still runs the finally block, which reports the empty file and
                // releases anything allocated.
                return;
            }

            // 0 selects MP3, anything else WAV
            if (fallbackFlag == 0) {
                startMp3Encoding(bufferBytes);
            } else {
                startWavEncoding(bufferBytes);
            }

            recorder.start();
            Log.d("CallRecorder", "Entering main loop");
            short[] buffer = audioBuffer;
            boolean toneEnabled = AppSettings.get().isBeepEnabled();
            if (toneEnabled) {
                lastSplitTime = System.currentTimeMillis();
                playBeep();
            }
            while (!stopRequested) {
                int size = 0;

                // From API 23 on the read is non-blocking and can return 0. Older levels use
                // readShorts. Both read at most minBufferSize shorts into the larger audioBuffer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    size = recorder.readShortsBlocking(buffer, 0, minBufferSize, AudioRecord.READ_NON_BLOCKING);
                } else {
                    size = recorder.readShorts(buffer, 0, minBufferSize);
                }

                if (size == 0) {
                    // Buffer not filled, wait a bit
                    Thread.sleep(20);
                    continue;
                } else if (size < 0) {
                    Log.e("CallRecorder", "Error reading voice audio, read returned:" + size);
                    CrashReporter.log("Error reading voice audio, read returned:" + size);
                    CrashReporter.recordException(new RuntimeException("Recorder Read Exception"));
                    // A negative count is an error code from the recorder, so the loop stops and
                    // finally closes the file.
                    break;
                }

                writeAudio(buffer, size);
                if (toneEnabled) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastSplitTime > splitIntervalMs) {
                        lastSplitTime = currentTime;
                        playBeep();
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CallRecorder", "Error reading voice audio", e);
            CrashReporter.log("Audio IN::Run, Error reading voice audio");
            CrashReporter.recordException(e);
        } finally {
            if (DebugFlags.DEBUG) {
                Log.d("CallRecorder", "AudioIn.run() - m_filePath: " + filePath + "; writeDataCalled: " + dataWritten);
            }
            if (!dataWritten) {
                AppSettings.get().onNoDataRecorded(filePath);
            } else {
                // Reset so this flag does not carry over into a later run.
                dataWritten = false;
            }
            try {
                releaseResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
