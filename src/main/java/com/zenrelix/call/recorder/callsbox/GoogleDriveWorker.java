/*
 * Schedules and runs Google Drive uploads of queued recordings through WorkManager. enqueueUpload
 * applies the same gates as GoogleDriveService: it skips when an upload is marked running, the
 * Drive queue is empty, or Wi-Fi-only is set without Wi-Fi. It then sets the shared running flag
 * and enqueues a one-time request. doWork promotes the worker to foreground with an uploading
 * notification and calls GoogleDriveHelper to upload.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import com.squareup.tape.QueueFile;

public class GoogleDriveWorker extends Worker {
    private final static String LOG_TAG = "GoogleDriveWorker";

    /**
     * Uses channel_04 and id 333, the same as GoogleDriveService's foreground notification.
     */
    private ForegroundInfo createForegroundInfo() {
        Context context = getApplicationContext();
        NotificationChannelHelper.create(context).setupDriveChannel();
        Notification notification = new NotificationCompat.Builder(context,
                "channel_04")
                .setContentTitle(context.getString(R.string.google_drive))
                .setContentText(context.getString(R.string.uploading))
                .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp)
                .build();
        return new ForegroundInfo(333, notification);
    }

    /**
     * Read failures count as non-empty, so an upload is still attempted.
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

    static void enqueueUpload(Context context) {

        if (GoogleDriveHelper.uploadRunning) {
            if (DebugFlags.DEBUG) {
                Log.d(LOG_TAG, "Already running, returning...");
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

        // This flag is shared with GoogleDriveService; it is cleared here only when enqueueing
        // throws.
        GoogleDriveHelper.uploadRunning = true;
        try {
            WorkRequest work =
                    new OneTimeWorkRequest.Builder(GoogleDriveWorker.class).build();
            if (DebugFlags.DEBUG) {
                Log.d(LOG_TAG, "enqueue()");
            }
            WorkManager.getInstance(context)
                    .enqueue(work);
        } catch (Exception e) {
            GoogleDriveHelper.uploadRunning = false;
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    public GoogleDriveWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            if (DebugFlags.DEBUG) {
                Log.d(LOG_TAG, "doWork()");
            }
            // The future from setForegroundAsync is not waited on; the upload starts right away.
            setForegroundAsync(createForegroundInfo());
            GoogleDriveHelper.getInstance().upload(getApplicationContext(),
                    false, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "doWork err", e);
            CrashReporter.recordException(e);
        }
        // Success is returned even when the upload threw, so WorkManager never retries this
        // request and a later enqueueUpload call is needed.
        return Result.success();
    }
}
