/*
 * Records a call's audio into a file and finishes that file when the service is destroyed.
 * onCreate copies preferences into fields that later steps read: the audio format, the notify
 * sound and its volume. Recording starts either from bindAndStart, which binds, calls
 * startRecording with the caller's extras and promotes the service to the foreground, or from
 * onStart before API 26. startRecording builds the AudioIn encoder and an output file from
 * RecordingFileManager, then starts capture and the optional sound. onDestroy stops the recorder
 * and asks the same fileManager to finish the recording. For a finished recording it syncs the
 * file, trims the folder, counts the call and can share the result.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

@SuppressWarnings("deprecation")
public class RecordService extends Service implements
		MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

	AudioIn recorder;
	/**
	 * Created on the first notify sound and reused afterwards; onDestroy stops it.
	 */
	public MediaPlayer beepPlayer = null;
	private String callType = null;
	private String phoneNumber = null;
	private boolean uploadEnabled = false;
	private boolean dropboxAutoSync = false;
	boolean callRecordingEnabled = false;
	boolean notifySound = false;
	boolean secondaryOption = false;
	int dropboxOptionType = 0;
	float notifyVolume = 0.0f;
	int audioFormat = 0;
	SharedPreferences prefs;
	Context appContext;
	private long recordStartTime;
	/**
	 * Raw sound resource chosen by loadPreferences from PREF_NOTIFY_SOUND_TYPE.
	 */
	int soundResId;
	/**
	 * Created in startRecording and needed again in onDestroy to finish the same recording.
	 */
	private RecordingFileManager fileManager;

	private void playNotifySound(final Context context){
		if(!notifySound)
			return;

		if (AppSettings.get(context).isSilentMode()) {
			return;
		}

		// Preparing and playing run on a new thread. The first call builds the player from the raw
		// resource at notifyVolume; later calls pause it and rewind to 0. Each step catches and
		// ignores its exceptions, so a sound failure never reaches the caller.
		Thread t = new Thread() {
			public void run() {
				MediaPlayer tmpPlayer = beepPlayer;
				try {
					if (tmpPlayer == null) {
						AssetFileDescriptor afd = getResources().openRawResourceFd(soundResId);
						beepPlayer = new MediaPlayer();
						beepPlayer.setVolume(notifyVolume, notifyVolume);
						beepPlayer.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
						beepPlayer.prepare();
					} else {
						tmpPlayer.pause();
						beepPlayer.seekTo(0);
					}
				} catch (Exception e) {
				}
				try {
					beepPlayer.start();
				} catch (Exception e) {
				}
			}
		};
		t.start();
	}

	public static void bindAndStart(final Context context, final Intent startIntent) {
		// Binding through the application context ties the connection to the app rather than to
		// the caller. BIND_AUTO_CREATE creates the service if needed, so onCreate has loaded
		// preferences before onBind.
		final Context appCtx = context.getApplicationContext();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (binder instanceof RecordBinder) {
					RecordService service = ((RecordBinder)binder).getService();
					if (service != null) {
						Bundle extras = null;
						if (startIntent != null) {
							extras = startIntent.getExtras();
						}
						// Recording starts before the foreground promotion, and the connection is
						// dropped right after both calls.
						service.startRecording(extras);
						service.startForegroundCompat();
					}
				}
				appCtx.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		appCtx.bindService(new Intent(context, RecordService.class), connection, Context.BIND_AUTO_CREATE);
	}

	private void loadPreferences(Context context){
		audioFormat = prefs.getInt("PREF_AUDIO_FORMAT", 0);
		callRecordingEnabled = AppSettings.get(context).isCallRecordingEnabled();
		secondaryOption = AppSettings.get(context).isSecondaryOptionEnabled();
		dropboxOptionType = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.DROPBOX_OPTION_ALL);
		uploadEnabled = AppSettings.get(context).isUploadEnabled();
		dropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
		notifySound = prefs.getBoolean("PREF_NOTIFY_SOUND", false);
		int soundType = prefs.getInt("PREF_NOTIFY_SOUND_TYPE", 0);
		// Types 0 to 3 pick one of four sounds; any other value leaves soundResId unchanged.
		if(soundType == 0)
			soundResId = R.raw.beep;
		else if(soundType == 1)
			soundResId = R.raw.coindrop;
		else if(soundType == 2)
			soundResId = R.raw.male;
		else if(soundType == 3)
			soundResId = R.raw.female;
		int soundVol = prefs.getInt("PREF_NOTIFY_SOUND_VOLUME", 50);
		// Volume is stored as a percentage; the default 50 becomes 0.5f for MediaPlayer.setVolume.
		notifyVolume = soundVol / 100.0f;
	}

	private void resetAudioFormat(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		// The fallback format 1 is saved both in preferences and in the field, and commit writes
		// it synchronously.
		editor.putInt("PREF_AUDIO_FORMAT", 1);
		audioFormat = 1;
		editor.commit();
	}

	private void startForegroundNotification() {
		Notification notification = null;
		try {
			NotificationHelper.cancelNotification(appContext);
			Intent mIntent = new Intent(this, CallRecorder.class);
			PendingIntent mPendingIntent;
			// From API 23 the PendingIntent that opens CallRecorder is created immutable.
			if (Build.VERSION.SDK_INT >= 23) {
				mPendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				mPendingIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
			}
			// The channel is set up before the builder refers to "channel_01".
			NotificationChannelHelper.create(this).setupRecordingChannel();
			notification = new NotificationCompat.Builder(this,
					"channel_01")
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(
							getResources().getString(R.string.in_app_name))
					.setContentText(getResources().getString(R.string.recording_call))
					.setContentIntent(mPendingIntent).build();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Called on every path; if building the notification throws, the error is printed and
		// startForeground still runs.
		startForeground(1337, notification );
	}

	public void startForegroundCompat() {
		// From API 26 the service is started as a foreground service and then given its
		// notification. Below that this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(this,
					new Intent(this, RecordService.class));
			startForegroundNotification();
		}
	}

	private final RecordBinder binder = new RecordBinder();

	public void startRecording(Bundle extras) {
		File tmpFile = null;
		try {
			recorder = new AudioIn(appContext);
			final boolean init = recorder.initMp3Encoder(audioFormat);
			if (!init) {
				// encoder could not be set up for this format, fall back to format 1
				resetAudioFormat();
			}
			fileManager = new RecordingFileManager(appContext);

			// Without extras phoneNumber keeps its previous value, null on a new instance, and
			// that value names the output file.
			if (extras == null) {
				Log.w("CallRecorder", "Phone number NOT provided!");
			} else {
				phoneNumber = (String) extras.get("phonenumber");
				callType = (String) extras.get("calltype");
                fileManager.setRecordingInfo(phoneNumber, callType, 0, 0);
				Log.i("CallRecorder", "Phone number:" + phoneNumber);
			}

			tmpFile = fileManager.createOutputFile(phoneNumber);
			// The output file is also stored on CallStateListener's current recording, when one
			// exists.
			RecordingInfo recInfo = CallStateListener.currentRecording;
			if (recInfo != null) {
				recInfo.file = tmpFile;
			}

			// With no output file the failure is reported and recording never starts.
			if (tmpFile == null) {
				CrashReporter.recordException(new RuntimeException("tmpfile is null"));
				Log.e("CallRecorder", "RecordService::tmp file is null");
				return;
			}

			recorder.configure(tmpFile.getAbsolutePath());
			recorder.start();
			this.recordStartTime = System.currentTimeMillis();
			playNotifySound(appContext);

		} catch (Exception e) {
			// The log line records the number, call type and file in use so the crash report has
			// context, and the recorder is stopped to release it.
			CrashReporter.log("Record Service OnStart: phone" + phoneNumber + ", calltype:" + callType + ", file:" + tmpFile);
			CrashReporter.recordException(e);

			Log.e("CallRecorder", "RecordService::onStart caught unexpected exception", e);
			if (recorder != null) {
				recorder.stopRecording();
			}
		}
		catch (OutOfMemoryError e) {
			CrashReporter.recordException(e);
			if (recorder != null) {
				recorder.stopRecording();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Attaches this instance so bindAndStart can reach it through RecordBinder.getService.
		binder.setService(this);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {

	}

	@Override
	public void onCreate() {
		appContext = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// initializes the members of this instance from the shared preferences
		loadPreferences(appContext);
	}
	@Override
	public void onDestroy() {
		Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(0)");
		super.onDestroy();

		Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(1)");
		// Any exception while finishing is logged so the sound player cleanup below still runs.
		try{
			if (recorder != null) {
				// stopping recorder if it is still active
				recorder.stopRecording();
				recorder = null;
			}

			RecordingInfo result = fileManager.finishRecording();
			// A finished recording is synced, then the recordings folder is limited. From API 29
			// the scoped folder path is used, otherwise the plain folder path.
			if (result != null) { // we have a valid finished recording
				fileManager.autoSyncFile(result.file);
				String scopedPath;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					scopedPath = AppSettings.getDefault().getScopedFolderPath();
				}else {
					scopedPath = AppSettings.getDefault().getFolderPath();
				}
				if (scopedPath != null) {
					RecordingCleaner cleaner = new RecordingCleaner(scopedPath,
							getApplicationContext(), 0);
					cleaner.enforceLimits();
				}
				else {
					CrashReporter.recordException(new NullPointerException("folder is null"));
				}
				// The call counter grows once per finished recording.
				int callCounter = AppSettings.getDefault().getCallCounter();
				callCounter++;
				AppSettings.getDefault().setCallCounter(callCounter);
				if (AppSettings.getDefault().isAutoShareEnabled()) {
					NotificationHelper.loadRecordAsync(result.duration, this, result);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("CallRecorder", "Record Service onDestroy error", e);
		}

		Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(2)");
		if (beepPlayer != null) {
			try {
				Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release()3");
				beepPlayer.stop();
				beepPlayer = null;
				Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release()4");
			} catch (Exception e) {
				Log.e("CallRecorder", "Player Release Exception:", e);
			}
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e("CallRecorder", "RecordService got MediaRecorder onError callback with what: " + what + " extra: " + extra);
		// The MediaRecorder that reported the error is released here.
		mr.release();
    }

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			Bundle extras = null;
			if (intent != null) {
			extras = intent.getExtras();
			}
			// From API 26 this returns without recording, leaving the start to bindAndStart.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				return;
			}

			startRecording(extras);
		} catch (Exception e) {
			Log.e("CallRecorder", "RecordService::onStart caught unexpected exception", e);
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.i("CallRecorder", "RecordService got MediaRecorder onInfo callback with what: " + what + " extra: " + extra);
	}

}
