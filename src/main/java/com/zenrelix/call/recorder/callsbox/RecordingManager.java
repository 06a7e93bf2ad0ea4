/*
 * Runs a single call recording. init loads preferences; startRecording builds an AudioIn encoder,
 * creates an output file through RecordingFileManager and starts capture; release stops capture,
 * finishes the file and runs the after-recording work. Calls must come in the order init,
 * startRecording, release, because release depends on the fileManager that startRecording sets.
 * For a finished recording, release syncs the file, enforces folder limits through
 * RecordingCleaner, increments the recording count and may show a notification. A notification
 * sound can play on a background thread once capture starts, and MediaRecorder callbacks are
 * logged.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BaseBundle;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import logging.AppLogger;

public class RecordingManager implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    /**
     * Created on the first sound and reused after that; release stops it and clears the reference.
     */
    public MediaPlayer notifyPlayer = null;
    Context context;
    AudioIn recorder;
    SharedPreferences preferences;
    int notifySoundResId;
    private RecordingFileManager fileManager;
    private String phoneNumber = null;
    private String callType = null;
    boolean shouldRecord = true;
    boolean notifySound = false;
    boolean uploadEnabled = false;
    int dropboxOptionType = 0;
    int audioFormat = 0;
    /**
     * Playback volume from 0 to 1, taken as the stored percentage divided by 100.
     */
    float soundVolume = 0;

    /**
     * Plays the selected notification sound on a background thread
     */
    private void playNotificationSound(final Context context) {
        if (!notifySound) {
            return;
        }
        // Sound plays only when both the saved preference and the app-level setting allow it.
        if (AppSettings.getInstance(context).isNotifySoundDisabled()) {
            return;
        }
        Thread soundPlayer = new Thread() {
            @Override
            public void run() {
                // The first call prepares a player from the chosen raw resource; later calls pause
                // and rewind the existing player so the sound replays from its start.
                if (notifyPlayer == null) {
                    try {
                        AssetFileDescriptor afd = context.getResources().openRawResourceFd(notifySoundResId);
                        notifyPlayer = new MediaPlayer();
                        notifyPlayer.setVolume(soundVolume, soundVolume);
                        notifyPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        notifyPlayer.prepare();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        notifyPlayer.pause();
                        notifyPlayer.seekTo(0);
                    } catch (Exception e) {
                    }
                }

                // Any exception from start is ignored, so a sound failure never affects the
                // recording.
                try {
                    notifyPlayer.start();
                } catch (Exception e) {
                }
            }
        };
        soundPlayer.start();
    }

    private void loadPreferences(Context context) {
        audioFormat = preferences.getInt("PREF_AUDIO_FORMAT", 0);
        shouldRecord = AppSettings.getInstance(context).isRecordingEnabled();
        uploadEnabled = AppSettings.getInstance(context).isUploadEnabled();
        dropboxOptionType = preferences.getInt("PREF_DROPBOX_OPTION_TYPE",
                AppConstants.DROPBOX_OPTION_ALL);
        notifySound = preferences.getBoolean("PREF_NOTIFY_SOUND", false);
        // Types 0 to 3 map to four raw sounds; any other value leaves notifySoundResId as it was,
        // which is 0 before any load.
        int soundType = preferences.getInt("PREF_NOTIFY_SOUND_TYPE", 0);
        if (soundType == 0) {
            notifySoundResId = R.raw.beep;
        } else if (soundType == 1) {
            notifySoundResId = R.raw.coindrop;
        } else if (soundType == 2) {
            notifySoundResId = R.raw.male;
        } else if (soundType == 3) {
            notifySoundResId = R.raw.female;
        }
        // Example: a stored 50 becomes 50.0f here and 0.5f after the next line; the division is
        // done in float, so the fraction is kept.
        soundVolume = preferences.getInt("PREF_NOTIFY_SOUND_VOLUME", 50);
        soundVolume = soundVolume / 100;
    }

    @SuppressLint("ApplySharedPref")
    private void setDefaultAudioFormat() {
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        prefs.putInt("PREF_AUDIO_FORMAT", 1);
        audioFormat = 1;
        prefs.commit();
    }

    public void init(Context context) {
        // Keeps the application context, so the manager does not hold on to whatever context was
        // passed in.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        loadPreferences(this.context);
    }

    public void startRecording(Intent intent) {
        File tmpFile = null;
        try {
            recorder = new AudioIn(context);

            // When the encoder rejects the saved format, format 1 is stored for later recordings;
            // the current recorder is not set up again here.
            boolean formatSet = recorder.initMp3Encoder(audioFormat);
            if (!formatSet) {
                setDefaultAudioFormat();
            }
            fileManager = new RecordingFileManager(context);
            BaseBundle extras = intent.getExtras();
            // Without extras, phoneNumber and callType keep their previous values (null on the
            // first call) and setRecordingInfo is not called.
            if (extras == null) {
                Log.w("RecordingManager", "Phone number NOT provided!");
            } else {
                phoneNumber = (String) extras.get("phonenumber");
                callType = (String) extras.get("calltype");
                fileManager.setRecordingInfo(phoneNumber, callType, 0, 0);
                Log.i("RecordingManager", "Phone number:" + phoneNumber);
            }

            tmpFile = fileManager.createOutputFile(phoneNumber);
            // Shares the output file with the recording tracked by CallStateListener, and does so
            // even when the file is null.
            RecordingInfo current = CallStateListener.currentRecording;
            if (current != null) {
                current.file = tmpFile;
            }
            // A null file returns here before configure, so the recorder exists but was never
            // started.
            if (tmpFile == null) {
                CrashReporter.recordException(new RuntimeException("tmpfile is null"));
                Log.e("RecordingManager", "RecordService::tmp file is null");
                return;
            }
            recorder.configure(tmpFile.getAbsolutePath());
            recorder.start();
            playNotificationSound(context);
        } catch (Exception exception) {
            CrashReporter.log("Record Service OnStart: phone" + phoneNumber + ", calltype:"
                    + callType + ", file:" + tmpFile);
            CrashReporter.recordException(exception);
            Log.e("RecordingManager", "RecordService::onStart caught unexpected exception",
                    exception);
            // On any failure after AudioIn is built, the recorder is stopped so a partly started
            // capture does not keep running.
            if (recorder != null) {
                recorder.stopRecording();
            }
        } catch (OutOfMemoryError error) {
            CrashReporter.recordException(error);
            if (recorder != null) {
                recorder.stopRecording();
            }
        }
    }

    public void release() {
        Log.i("RecordingManager", "RecordService::onDestroy calling recorder.release(0)");
        Log.i("RecordingManager", "RecordService::onDestroy calling recorder.release(1)");
        try {
            if (recorder != null) {
                recorder.stopRecording();
                // Cleared after stopping, so a second call to release does not stop the same
                // recorder again.
                recorder = null;
            }
            RecordingInfo fileInfo = fileManager.finishRecording();

            // A null result means no recording was finished, so there is no sync, cleanup, count
            // change or notification.
            if (fileInfo != null) {
                fileManager.autoSyncFile(fileInfo.file);
                String scanPath;
                // Android 10 (Q) and later use the scoped folder; earlier versions use the regular
                // recording folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    scanPath = AppSettings.getInstance().getScopedRecordingFolder();
                } else {
                    scanPath = AppSettings.getInstance().getRecordingFolder();
                }
                if (scanPath != null) {
                    RecordingCleaner cleaner = new RecordingCleaner(scanPath, context.getApplicationContext(), 0);
                    cleaner.enforceLimits();
                } else {
                    CrashReporter.recordException(new NullPointerException("folder is null"));

                }
                int count = AppSettings.getInstance().getRecordingCount();
                // Goes up by exactly one for each finished recording.
                AppSettings.getInstance().setRecordingCount(count + 1);
                if (AppSettings.getInstance().isRecordNotificationEnabled()) {
                    NotificationHelper.loadRecordAsync(fileInfo.duration, context, fileInfo);
                }
            }

        } catch (Exception e) {
            Log.e("RecordingManager", "Record Service onDestroy error", e);
        }
        Log.i("RecordingManager", "RecordService::onDestroy calling recorder.release(2)");
        // Stopped and dropped, so the next playNotificationSound builds a new player.
        if (notifyPlayer != null) {
            try {
                Log.i("RecordingManager", "RecordService::onDestroy calling recorder.release()3");
                notifyPlayer.stop();
                notifyPlayer = null;
                Log.i("RecordingManager", "RecordService::onDestroy calling recorder.release()4");
            } catch (Exception e) {
                Log.e("RecordingManager", "Player Release Exception:", e);
            }
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        AppLogger.error("RecordService got MediaRecorder onError callback with what: " + what + " extra: " + extra);
        // Releases the MediaRecorder passed to this callback after logging the what and extra
        // codes.
        mediaRecorder.release();
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        AppLogger.info("RecordService got MediaRecorder onInfo callback with what: " + what + " extra: " + extra);
    }
}
