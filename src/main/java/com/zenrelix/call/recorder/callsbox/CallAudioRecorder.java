/*
 * Records audio on its own thread, reads PCM from an AudioRecordWrapper and hands it to an MP3 or
 * WAV encoder. Callers run prepare first, which picks the audio source and reads rate, channels,
 * encoding, output format and gain from settings. Starting the thread runs run, which builds the
 * recorder (falling back through other formats and, once, a voice-communication source), picks the
 * encoder and reads in a loop until stopRecording sets stopRequested. The recorder sits in a
 * static field shared by all instances. releaseResources tears everything down and sets done,
 * which stopRecording polls for about two seconds.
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
import android.preference.PreferenceManager;
import android.util.Log;

import com.uraroji.garage.android.lame.Lame;

import prefs.EditorUtil;

public class CallAudioRecorder extends Thread {

    /**
     * Recorders get getMinBufferSize times this value; a minimum of 640 bytes, for example, gives
     * a 1280-byte buffer.
     */
    private static int bufferMultiplier = 2;

    /**
     * Static, so one live recorder is shared across instances, and releaseResources on any
     * instance stops and clears it.
     */
    private static AudioRecordWrapper activeRecorder;


    private String filePath;
    private int sampleRate;

    /**
     * Volatile because stopRecording writes stopRequested and reads done from another thread while
     * run reads and writes them.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean done = false;

    private int audioSource;
    private int channelConfig;
    private int encodingFormat;

    private Context context;

    /**
     * run picks MP3 only when this is 0 and WAV otherwise; configureFormat and the MP3 fallback
     * can set it to 1.
     */
    private int useWavEncoder = 0;
    private int mp3BitRate = 0;
    private boolean gainEnabled;
    private float volumeGain;

    private long lastBeepTime = 0;
    private int beepIntervalMs = 15000;

    /**
     * Created on the first beep and reused afterwards; releaseResources frees it.
     */
    private MediaPlayer beepPlayer = null;

    /**
     * Set by writeAudio; the finally block in run uses it to flag the output path as having no
     * recorded data.
     */
    private boolean writeDataCalled = false;


    AudioRecordListener encoder;

    /**
     * Starts at 8000 Hz and MP3 with bit rate 0; prepare overwrites these from settings.
     */
    CallAudioRecorder(Context context) {
        sampleRate = 8000;
        useWavEncoder = 0;
        mp3BitRate = 0;
        this.context = context;
    }

    private void playBeep() {
        // On the first call the player is built from the raw beep resource; later calls rewind it.
        // Each failure is caught and ignored, so a player that fails only gives no beep.
        if (beepPlayer == null) {
            try {
                AssetFileDescriptor afd = CallRecorderApp.getInstance().getResources().openRawResourceFd(R.raw.beep_sp);
                beepPlayer = new MediaPlayer();
                beepPlayer.setVolume(50, 50);
                beepPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                beepPlayer.prepare();
            } catch (Exception e) {
            }
        } else {
            try {
                beepPlayer.seekTo(0);
            }
            catch (Exception e) {

            }
        }
        try {
            beepPlayer.start();
        }
        catch (Exception e) {

        }
    }

    /**
     * run passes minBufferSize as the number of shorts to read each time, and createRecorder
     * overwrites it on every attempt.
     */
    int minBufferSize;
    int bufferSize;
    short[] audioBuffer;

    /**
     * Sizes audioBuffer to five seconds of bytes, counted as shorts; 8000 Hz, 16-bit mono gives
     * 8000*2*1*5 = 80000 shorts, and any non-16-bit encoding counts as one byte.
     */
    private void allocateBuffer() {
        int channels = 2;
        if(channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            channels = 1;
        }
        int bytesPerSample = 2;
        if(encodingFormat != AudioFormat.ENCODING_PCM_16BIT) {
            bytesPerSample = 1;
        }
        int bytesPerSecond = sampleRate*bytesPerSample*channels;
        bufferSize = bytesPerSecond*5;
        audioBuffer = new short[bufferSize];

    }

    /**
     * The MP3 encoder is always configured as mono. mp3BitRate is 16 only after an 8000 Hz
     * choice and 0 otherwise.
     */
    private void startMp3Encoding(int bufferSize) {
        // If the native MP3 library is missing, PREF_AUDIO_FORMAT is stored as 1 so later
        // recordings use WAV, and this recording moves to WAV with the same buffer size.
        try {
            Log.d("CallRecorder", "MP3, Using MP3 Encoder");
            encoder = new Mp3EncoderThread();
            encoder.onConfigure((short) 1, (short) 1, sampleRate, (short) mp3BitRate, 1000000, bufferSize, filePath);
        }
        catch(UnsatisfiedLinkError ex) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("PREF_AUDIO_FORMAT", 1);
            useWavEncoder = 1;
            editor.commit();
            startWavEncoding(bufferSize);
        }
    }

    private void startWavEncoding(int bufferSize) {
        Log.d("CallRecorder", "WAV, Using WAV Audio format");
        encoder = new WavWriter();
        // The WAV header follows the recorder's real layout: one channel for CHANNEL_IN_MONO and
        // two otherwise, 16 bits for ENCODING_PCM_16BIT and 8 otherwise.
        int channels = 2;
        if(channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            channels = 1;
        }
        int bitsPerSample = 16;
        if(encodingFormat != AudioFormat.ENCODING_PCM_16BIT) {
            bitsPerSample = 8;
        }
        encoder.onConfigure((short)1, (short)channels, sampleRate, (short)bitsPerSample, 1000000, bufferSize, filePath);
        encoder.onStart();
    }

    /**
     * Tries the prepared settings first, then scans 16-bit then 8-bit, mono then stereo, at 44100,
     * 22050, 8000 and 11025 Hz. It returns the first wrapper that reaches STATE_INITIALIZED, or
     * null if none does. Only a success in the loop calls configureFormat, so settings change only
     * when a fallback was needed.
     */
    private AudioRecordWrapper createRecorder() {
        AudioRecordWrapper recorderLocal = null;

        minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, encodingFormat);

        try {
            recorderLocal = new AudioRecordWrapper(context,
                    audioSource, sampleRate,
                    channelConfig,
                    encodingFormat,
                    minBufferSize * bufferMultiplier, true);
            // Polls the state up to six times, 100 ms apart: the check runs after the sleep, so i
            // = 5 breaks after the sixth sleep, about 0.6 s in all.
            int i = 0;
            while (recorderLocal.getState() != AudioRecord.STATE_INITIALIZED) {
                android.os.SystemClock.sleep(100);
                if (i > 4) {
                    break;
                }
                i++;
            }

            if (recorderLocal.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.d("CallRecorder", "RECORDER CREATED" + sampleRate + channelConfig
                        + encodingFormat + "source:" + audioSource);
                // The fields from prepare are unchanged on this path, so the buffer matches the
                // requested format.
                allocateBuffer();
                return recorderLocal;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }

        // The AudioFormat constants fit in a short, so short arrays can carry them into
        // getMinBufferSize and the constructor.
        short[] audioFormats = new short[]{AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.ENCODING_PCM_8BIT};

        for (short formatEntry : audioFormats) {

            short[] channelArray = new short[]{
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.CHANNEL_IN_STEREO
            };

            for (short channelEntry : channelArray) {

                int rates[] = {
                        44100,
                        22050,
                        8000,
                        11025
                       ,};

                for (int rateEntry : rates) {

                    try {

                        Log.d("CallRecorder", "Attempting rate " + rateEntry + "Hz, bits: "
                                + formatEntry + ", channel: "
                                + channelEntry);

                        // A negative result means the platform rejects this combination, and the
                        // branch below skips it without building a recorder.
                        minBufferSize = AudioRecord.getMinBufferSize(rateEntry,
                                channelEntry, formatEntry);

                        // Make sure recorder.getMinBufferSize did not return an error
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE &&
                                minBufferSize != AudioRecord.ERROR) {

                            // Check if we can instantiate and have a success
                            recorderLocal = new AudioRecordWrapper(context,
                                    audioSource, rateEntry,
                                    channelEntry,
                                    formatEntry,
                                    minBufferSize * bufferMultiplier, true);

                            int i = 0;
                            while (recorderLocal.getState() != AudioRecord.STATE_INITIALIZED) {
                                android.os.SystemClock.sleep(100);
                                if (i > 4) {
                                    break;
                                }
                                i++;
                            }

                            if (recorderLocal.getState() == AudioRecord.STATE_INITIALIZED) {
                                // configureFormat must come before allocateBuffer, which reads the
                                // channel, encoding and rate fields it sets.
                                configureFormat(rateEntry, channelEntry, formatEntry);
                                allocateBuffer();
                                String log = "RECORDER CREATED IN LOOP, rate:" + rateEntry + " channels:" + channelEntry
                                        + " encoding:" + formatEntry;
                                Log.d("CallRecorder", log);
                                CrashReporter.log(log);
                                // Reported as a non-fatal exception so crash reports show that a
                                // fallback combination was used.
                                CrashReporter.recordException(new RuntimeException("LOOP"));
                                return recorderLocal;
                            }
                        } else {
                            continue;
                        }

                    } catch (Exception e) {
                        // An exception for one combination is logged, and the scan goes on to the
                        // next.
                        Log.e("CallRecorder", rateEntry + "Exception, keep trying.", e);
                    }
                }

            }
        }

        return null;
    }

    /**
     * Stores VOICE_COMMUNICATION as the source, so the next prepare reads it from preferences.
     */
    private void switchToMicSource() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        EditorUtil.commit(editor);
    }

    private void configureFormat(int rate, int channels, int format) {
        // Maps the combination found onto settings: 8000 Hz gives quality 0 with MP3 bit rate 16,
        // 11025 gives quality 1 and forces WAV, 22050 and 44100 give 2 and 3. 8-bit or stereo
        // input also forces WAV. For example, 22050 Hz stereo 16-bit stores quality 2 and WAV.
        int qualityLevel = 0;
        // The configuration that was actually used may differ from the one the user chose,
        // so it is stored back in the preferences here.
        mp3BitRate = 0;
        useWavEncoder = 0;

        if (rate == 8000) {
            sampleRate = 8000;
            mp3BitRate = 16;
        } else {
            if (rate == 11025) {
                sampleRate = 11025;
                useWavEncoder = 1;
                String text = "11025, Forced to use 11025";
                Log.d("CallRecorder", text);
                CrashReporter.log(text);
                CrashReporter.recordException(new RuntimeException("11025"));
                qualityLevel = 1;
            } else {
                if (rate == 22050) {
                    sampleRate = 22050;
                    qualityLevel = 2;
                } else {
                    if (rate == 44100) {
                        sampleRate = 44100;
                        qualityLevel = 3;
                    }
                }
            }
        }


        if (format == AudioFormat.ENCODING_PCM_8BIT) {
            useWavEncoder = 1;
            String text = "8BITOCM, Forced to use ENCODING_PCM_8BIT";
            Log.d("CallRecorder", text);
            CrashReporter.log(text);
            CrashReporter.recordException(new RuntimeException("ENCODING_PCM_8BIT"));
        }


        if (channels == AudioFormat.CHANNEL_IN_STEREO) {
            useWavEncoder = 1;
            String text = "STEREO, Forced to use CHANNEL_IN_STEREO";
            Log.d("CallRecorder", text);
            CrashReporter.log(text);
            CrashReporter.recordException(new RuntimeException("CHANNEL_IN_STEREO"));
        }

        // Stored after the checks because allocateBuffer and startWavEncoding read these fields
        // next.
        this.channelConfig = channels;
        this.encodingFormat = format;

        AppSettings.getInstance().setAudioChannels(channelConfig);
        AppSettings.getInstance().setAudioEncodingBitRate(encodingFormat);
        AppSettings.getInstance().setQualityLevel(qualityLevel);
        AppSettings.getInstance().setAudioFormat(useWavEncoder);


    }

    /**
     * When gain is on, scales the first size samples in place by volumeGain and clamps them to the
     * 16-bit range before the encoder gets them; gain 1.5 turns 30000 into 45000, which is clamped
     * to 32767.
     */
    private void writeAudio(short[] buffer, int size) {


        writeDataCalled = true;



        if(gainEnabled) {
            try {
                for (int i = 0; i < size; i++) {
                    // The int cast truncates toward zero, so -3 at gain 1.5 gives -4.5 and becomes
                    // -4.
                    int sample = (int) (buffer[i] * volumeGain);
                    if (sample < Short.MIN_VALUE) {
                        sample = Short.MIN_VALUE;
                    } else if (sample > Short.MAX_VALUE) {
                        sample = Short.MAX_VALUE;
                    }
                    buffer[i] = (short) sample;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }
        }



        encoder.onAudioData(buffer, size);
    }

    /**
     * Runs on the caller's thread: sets the flag, then waits up to 10 × 200 ms for run to set
     * done. If run has not finished, releaseResources is started on a new thread so the caller
     * does not block further. Last, it resets the audio mode that prepare may have set.
     */
    public void stopRecording() {
        Log.i("CallRecorder", "Trying to STOP recording");
        stopRequested = true;
        int count = 0;
        final int maxWait = 10;

        while (!done && count < maxWait) {
            try {
                Log.d("CallRecorder", "SLEEPING, WAITING...");
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
        }

        if (!done) {
            Log.e("CallRecorder", "Audio IN Close, done is still false");
            CrashReporter.log("Audio IN Close, done is still false");
            CrashReporter.recordException(new RuntimeException("Audio IN Close"));
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Log.e("CallRecorder", "Releaseing Resources from the Thread");
                    releaseResources();
                }
            };
            thread.start();
        }

        if (audioModeSet == true)
        {
            try {
                AudioManager audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioModeSet = false;
            }
            catch (Exception ex) {
                CrashReporter.recordException(ex);
            }
        }
        Log.d("CallRecorder", "DONE");
    }

    boolean audioModeSet = false;

    /**
     * Format 0 means MP3, and only then is the encoder library loaded; false is returned only when
     * that load fails.
     */
    public boolean initEncoder(int format) {
        try {

            if (format == 0) {
                Lame.loadLibrary();
            }
        }
        catch(UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            CrashReporter.log("UnsatisfiedLinkError");
            CrashReporter.recordException(ex);
            return false;
        }
        return true;
    }

    /**
     * Must run before the thread starts. It stores the output path and picks the audio source, and
     * the stored PREF_AUDIO_SOURCE wins in every branch except the DeviceUtils check above SDK 28,
     * which forces MIC and sets the in-communication audio mode. Rate, channels, encoding, output
     * format and gain then come from AppSettings.
     */
    public void prepare(String fpath)
    {
        filePath = fpath;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(AudioRecordWrapper.nativeFixLevel() > 0) {
            audioSource = sharedPreferences.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
        }
        else if(Build.VERSION.SDK_INT == 28) {
            audioSource = sharedPreferences.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);;
        }
        else if(Build.VERSION.SDK_INT > 28) {
            if(DeviceUtils.isNokiaOrHmdDevice()) {
                audioSource = MediaRecorder.AudioSource.MIC;

                try {
                    AudioManager audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioModeSet = true;
                }
                catch (Exception ex) {
                    CrashReporter.recordException(ex);
                }

            }
            else {
                audioSource = sharedPreferences.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.MIC);
            }
        }
        else if(Build.VERSION.SDK_INT < 23) {
            // On SDK 22 a board containing "msm89" defaults to VOICE_COMMUNICATION; every other
            // pre-23 device defaults to VOICE_CALL.
            if (Build.VERSION.SDK_INT != 22 || !Build.BOARD.contains("msm89"))
            {
                audioSource = sharedPreferences.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
            }
            else {
                audioSource = sharedPreferences.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            }
        }
        else {
            audioSource = sharedPreferences.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }

        int qualityLevel = AppSettings.getInstanceWithContext(context).getQualityLevel();
        useWavEncoder = AppSettings.getInstanceWithContext(context).getAudioFormat();

        gainEnabled = AppSettings.getInstanceWithContext(context).isUseAudioGain();
        // volumeGain is 1 + level/10, so level 5 gives 1.5 and level 0 leaves samples unchanged.
        volumeGain = 1 + (float)AppSettings.getInstanceWithContext(context).getAudioGainLevel()/10;

        // Only quality 0 sets mp3BitRate; other levels leave it as it was, and an unknown level
        // keeps the current sampleRate.
        if (qualityLevel == 0) {
            sampleRate = 8000;
            mp3BitRate = 16;
        }
        else if (qualityLevel == 1) {
            sampleRate = 11025;
        }
        else if (qualityLevel == 2) {
            sampleRate = 22050;
        }
        else if (qualityLevel == 3) {
            sampleRate = 44100;
        }

        channelConfig = AppSettings.getInstanceWithContext(context).getAudioChannels();
        encodingFormat = AppSettings.getInstanceWithContext(context).getAudioEncodingBitRate();

        Log.i("CallRecorder", "Setting Sampling rate to" + sampleRate);
    }

    /**
     * Stops and releases the shared recorder, stops the encoder and frees the beep player, each in
     * its own try so one failure does not skip the rest. done is set last, and stopRecording waits
     * on it.
     */
    public void releaseResources() {
        Log.i("CallRecorder", "Trying to release resources");
        if (activeRecorder != null) {
            try {
                activeRecorder.stop();
                activeRecorder.release();
                activeRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (encoder != null) {
                encoder.onStop();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (beepPlayer != null) {
            try {
                beepPlayer.stop();
                beepPlayer.release();
                beepPlayer = null;
            } catch (Exception e) {
            }
        }
        Log.i("CallRecorder", "Resources Released");
        done = true;
    }

    @Override
    public void run() {
        // Urgent audio priority helps the read loop keep up with the recorder.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        done = false;
        boolean switchedToMic = AppSettings.getInstance().isSwitchedToMic();

        try {

            // If creation fails with VOICE_CALL and no earlier switch has been made, the source
            // becomes VOICE_COMMUNICATION, the switch is saved in both AppSettings and
            // preferences, and creation is tried once more.
            activeRecorder = createRecorder();

            if(activeRecorder == null) {
                if(audioSource == MediaRecorder.AudioSource.VOICE_CALL && !switchedToMic) {
                    Log.d("CallRecorder", "ERROR while setting audio source, retrying with MIC");

                    AppSettings.getInstance().setSwitchedToMic(true);
                    audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    switchToMicSource();
                    CrashReporter.log("Audio IN::Run, Error Creating recorder with default source, switched to MIC");
                    CrashReporter.recordException(new RuntimeException("Recorder Exception"));
                    activeRecorder = createRecorder();
                }
            }

            // Returning here still runs the finally block, which flags the file as empty and
            // releases resources, so done is set.
            if(activeRecorder == null) {
                CrashReporter.log("Audio IN::FATAL, Error Creating recorder with all possible options!");
                CrashReporter.recordException(new RuntimeException("Recorder Exception"));
                return;
            }


            // The encoder is chosen after createRecorder because configureFormat may have forced
            // WAV.
            if (useWavEncoder == 0) {
                startMp3Encoding(bufferSize);
            } else {
                startWavEncoding(bufferSize);
            }


            // Recording starts only after the encoder exists, so the first read already has
            // somewhere to go.
            activeRecorder.start();

            Log.d("CallRecorder", "Entering main loop");

            boolean beepEnabled = AppSettings.getInstance().isBeepEnabled();

            if(beepEnabled) {
                lastBeepTime = System.currentTimeMillis();
                playBeep();
            }

            // On SDK 23+ reads are non-blocking, so 0 means no data yet and the loop sleeps 20 ms;
            // older SDKs block in read. A negative count is an error code and ends recording.
            while (!stopRequested) {
                int n;
                if(Build.VERSION.SDK_INT >= 23) {
                    n = activeRecorder.readShortWithFlags(audioBuffer, 0, minBufferSize, AudioRecord.READ_NON_BLOCKING);
                }
                else {
                    n = activeRecorder.readShort(audioBuffer, 0, minBufferSize);
                }
                if (n != 0) {
                    if (n < 0) {
                        Log.e("CallRecorder", "Error reading voice audio, read returned:" + n);
                        CrashReporter.log("Error reading voice audio, read returned:" + n);
                        CrashReporter.recordException(new RuntimeException("Recorder Read Exception"));
                        return;
                    }
                    writeAudio(audioBuffer, n);

                    if(beepEnabled) {
                        long currentTime = System.currentTimeMillis();
                        // Beeps when more than 15 s have passed since the last one; this is
                        // checked only after a read returns data.
                        if(currentTime - lastBeepTime > beepIntervalMs) {
                            lastBeepTime = currentTime;
                            playBeep();
                        }
                    }
                } else {
                    Thread.sleep(20);
                }
            }

        } catch (Exception e) {
            Log.e("CallRecorder", "Error reading voice audio", e);
            CrashReporter.log("Audio IN::Run, Error reading voice audio");
            CrashReporter.recordException(e);
        } finally {

            if (DebugFlags.DEBUG) {
                Log.d("CallRecorder", "AudioIn.run() - m_filePath: " + filePath + "; writeDataCalled: " + writeDataCalled);
            }
            // A recording that never reached writeAudio marks its path as empty in settings;
            // otherwise the flag is reset for the next run.
            if (!writeDataCalled) {
                AppSettings.getInstance().setFileNoDataRecorded(filePath);
            } else {
                writeDataCalled = false;
            }
            try {
                releaseResources();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
