/*
 * Runs Google Drive uploads of queued recordings in a service; CloudStartJobService uses this path
 * below Android 12. startUploadService returns early if an upload is already marked running, the
 * Drive queue file is empty, or Wi-Fi-only is set without Wi-Fi. Otherwise it sets the shared
 * running flag and starts the service directly below Android 8. From Android 8 on it binds first
 * and, once connected, promotes the service to foreground with an uploading notification.
 * onStartCommand performs the upload on a new thread through GoogleDriveHelper.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import com.squareup.tape.QueueFile;

public class GoogleDriveService extends Service {
    private final DriveServiceBinder binder = new DriveServiceBinder();

    /**
     * Binds through the application context and unbinds as soon as the connection callback has
     * run. By then startForegroundUpload has started the service as a foreground service, so it
     * keeps running.
     */
    private static void bindAndStart(Context context) {
        final Context app = context.getApplicationContext();
        app.bindService(new Intent(context, GoogleDriveService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The instanceof check skips binders of any other type; the connection is unbound
                // in either case.
                if (service instanceof DriveServiceBinder) {
                    DriveServiceBinder driveBinder = (DriveServiceBinder) service;
                    GoogleDriveService driveService = driveBinder.getService();
                    if (driveService != null) {
                        startForegroundInternal(driveService);
                    }
                }
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starting itself with startForegroundService requires a prompt startForeground call, which
     * showForegroundNotification makes; below Android 8 nothing happens here.
     */
    private void startForegroundUpload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(this, GoogleDriveService.class));
            showForegroundNotification(this);
        }
    }

    /**
     * Reports false when the queue cannot be read, so the caller still goes on to start an upload.
     */
    private static boolean isQueueEmpty(Context context) {
        boolean empty;
        try {
            RecordingFileManager rfmgr = new RecordingFileManager(context);
            File queueFile = rfmgr.getGdriveQueueFile();
            QueueFile queue = new QueueFile(queueFile);
            empty = queue.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
            empty = false;
        }
        return empty;
    }

    public static void startUploadService(Context context) {

        if (GoogleDriveHelper.uploadRunning) {
            if (DebugFlags.DEBUG) {
                Log.d(LOG_TAG, "Gdrive Service already running, returning...");
            }
            return;
        }

        if (isQueueEmpty(context)) {
            return;
        }

        if (AppSettings.getInstance(context).isGoogleDriveWifiOnly()
                && !ConnectionPolicy.isWifiConnected(context)) {
            return;
        }

        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "Starting Gdrive Service...");
        }

        // Set before starting so overlapping calls return early; it is reset here only if starting
        // throws.
        GoogleDriveHelper.uploadRunning = true;
        try {
            Intent intent = new Intent(context, GoogleDriveService.class);
            // Below Android 8 a plain startService is used; from 8 on, the service is bound first
            // and then made a foreground service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                bindAndStart(context);
            }
        } catch (Exception e) {
            GoogleDriveHelper.uploadRunning = false;
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    private final static String LOG_TAG = "GDriveUtil";


    @Override
    public int onStartCommand(final Intent intent, int flags, int startid) {
        // The upload runs on its own thread because onStartCommand is called on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContextWrapper context = GoogleDriveService.this;
                if (context == null) {
                    context = getApplication();
                }
                GoogleDriveHelper.getInstance().upload(context, true, GoogleDriveService.this);
            }
        });
        thread.start();
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Stores this instance in the binder so bindAndStart's connection callback can reach the
        // service object.
        binder.setService(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    static void startForegroundInternal(GoogleDriveService service) {
        service.startForegroundUpload();
    }

    private void showForegroundNotification(Context context) {
        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "startForeground");
        }

        NotificationChannelHelper.create(context).setupDriveChannel();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                "channel_04")
                .setContentTitle(context.getString(R.string.google_drive))
                .setContentText(context.getString(R.string.uploading))
                .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp);

        // Foreground id 333 and channel_04 are the same ones GoogleDriveWorker uses for its upload
        // notification.
        int foregroundId = 333;
        startForeground(foregroundId, mBuilder.build());
    }
}
