/*
 * Uploads recorded files to Dropbox from a file-backed queue of path strings. startIfNotRunning
 * gates on the static alreadyRunning flag and the Wi-Fi-only setting, then enqueues work.
 * onHandleWork waits for a network and initialises the client from the stored token. It then
 * loops: peek the head path, upload it to /allcalls or /favorites with overwrite, remove it from
 * the queue and mark its sync state. The loop ends when the queue is empty, twenty minutes pass,
 * or the Wi-Fi-only rule fails. An invalid token unlinks Dropbox and shows a relink notification.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenrelix.call.recorder.callsbox.DebugFlags;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.files.WriteMode;
import com.squareup.tape.QueueFile;

public class DropboxService extends JobIntentService {
    /**
     * Set at the start of onHandleWork; readQueueEntry measures the run's elapsed time from it.
     */
    private long lastRunTime = 0;
    /**
     * Set when readQueueEntry stops because the run exceeded its time limit; cleared again on each
     * read.
     */
    boolean timedOut = false;
    public static String TAG = "DropboxService";

    /**
     * Peeks at the head of the queue without removing it, so an entry whose upload fails stays for
     * a later run. Returns null when the queue is empty, on an error, or once more than 20 minutes
     * (1,200,000 ms) have passed since lastRunTime, and that null ends the upload loop. On
     * OutOfMemoryError the whole queue is cleared.
     */
    private String readQueueEntry() {
        try {
            timedOut = false;
            long currenttime = System.currentTimeMillis();
            long runtime = currenttime - lastRunTime;
            // 20 minutes
            if (runtime > 20 * 60 * 1000) {
                timedOut = true;
                return null;
            }

            File queueFile = new File(getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFile);
            byte[] bytes = queue.peek();
            queue.close();
            if (bytes != null) {
                return new String(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            CrashReporter.recordException(err);
            resetQueueFile();
        }
        return null;

    }

    /**
     * Polls connectivity up to five times, sleeping 2 seconds before each check, so it waits at
     * most about 10 seconds. Any exception, including interruption of the sleep, ends the wait
     * early with false.
     */
    private boolean waitForNetwork() {
        int count = 0;
        while (count++ < 5) {
            try {
                Thread.sleep(2000);
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Device Online! ");
                    }
                    return true;
                } else {
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Device NOT Online sleeping....");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return false;
    }

    /**
     * Removes the head entry and returns its path, so it must only be called after the head has
     * been handled. If the queue is empty, peek yields null, the String constructor throws, and
     * the catch returns null.
     */
    private String consumeQueueFile() {
        try {
            File queueFile = new File(getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFile);
            byte[] bytes = queue.peek();
            String path = new String(bytes);
            queue.remove();
            queue.close();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empties the queue file entirely; called after an OutOfMemoryError while reading it.
     */
    private void resetQueueFile() {
        try {
            File queueFile = new File(getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFile);
            queue.clear();
            queue.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process-wide guard shared by startIfNotRunning and onHandleWork. It is set before enqueuing,
     * serves as the upload loop condition, and is cleared on every exit from onHandleWork.
     */
    static boolean alreadyRunning = false;

    public static void startIfNotRunning(Context context) {
        if (alreadyRunning) {
            Log.i(TAG, "alreadyRunning is true, abandoning....");
            return;
        }

        // Wi-Fi only uploads are enabled but there is no Wi-Fi connection
        if (AppSettings.getInstance(context).isDropboxWifiOnly() && !ConnectionPolicy.isWifiConnected(context)) {
            return;
        }

        // Set before enqueueWork so a second call arriving meanwhile returns early; it is reset if
        // enqueueing throws so later calls can retry.
        alreadyRunning = true;
        try {
            Intent intent = new Intent();
            // All work for this service is enqueued under job id 1011.
            JobIntentService.enqueueWork(context, DropboxService.class, 1011, intent);
        } catch (Exception e) {
            Log.e(TAG, "runThisService err", e);
            CrashReporter.recordException(e);
            alreadyRunning = false;
        }
    }

    /**
     * Sets the shared CallRecorder.isLoading flag and sends a local broadcast with sync_status 1
     * and index 0. It is called only from onHandleWork's finally block, after at least one upload
     * succeeded.
     */
    private void sendSyncStatus(Context context) {
        CallRecorder.isLoading = true;
        Intent intent = new Intent(AppConstants.ACTION_SYNC_STATUS);
        intent.putExtra("sync_status", 1);
        intent.putExtra("index", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Errors while updating the stored sync state are logged and swallowed, so they cannot abort
     * the upload loop.
     */
    private void updateSyncStatus(Context context, String path, int status) {
        try {
            CallDataManager.getInstance().updateSyncStatusByPath(context, path, status);

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }


    @Override
    public void onHandleWork(Intent intent) {
        // Re-checks the Wi-Fi rule because conditions may have changed between enqueueing and
        // running.
        if (AppSettings.getInstance(this).isDropboxWifiOnly() && !ConnectionPolicy.isWifiConnected(DropboxService.this)) {
            alreadyRunning = false;
            return;
        }

        if (!waitForNetwork()) {
            alreadyRunning = false;
            return;
        }
        String path = null;
        boolean sendLoadingStatus = false;
        // Starts the 20-minute budget that readQueueEntry checks.
        lastRunTime = System.currentTimeMillis();

        try {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "Starting upload....");
            }
            ApiClientHolder.initClient(AppSettings.getInstance(DropboxService.this).getDropboxToken());
            while (alreadyRunning) {
                path = readQueueEntry();
                if (path != null && path.length() > 0) {
                    // Checked before every file, so losing Wi-Fi mid-run stops the loop with the
                    // current entry still queued.
                    if (AppSettings.getInstance(this).isDropboxWifiOnly() && !ConnectionPolicy.isWifiConnected(DropboxService.this)) {
                        alreadyRunning = false;
                        return;
                    }
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Found file for upload: " + path);
                    }
                    File localFile = new File(path);
                    if (localFile.exists()) {
                        FileInputStream inputStream = new FileInputStream(path);
                        DbxClientV2 client =
                                ApiClientHolder.getClient();
                        String folderName = "/favorites";
                        String calls = "/mycallbox/allcalls/";
                        // Paths containing /mycallbox/allcalls/ go to /allcalls and anything else
                        // goes to /favorites. For example, .../mycallbox/allcalls/rec1.amr is
                        // uploaded as /allcalls/rec1.amr.
                        if (path.contains(calls)) {
                            folderName = "/allcalls";
                        }
                        try {
                            client.files().uploadBuilder(folderName + "/" + localFile.getName()).withMode(WriteMode.OVERWRITE)
                                    .uploadAndFinish(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        sendLoadingStatus = true;
                        // The entry is removed only after uploadAndFinish returns, so an upload
                        // that throws leaves it at the head unless a catch branch below drops it.
                        consumeQueueFile();
                        updateSyncStatus(DropboxService.this, path, RecordingFileManager.STATE_UPLOADED);
                        AppSettings.getInstance(this).setDropboxError(0, this);
                        if (DebugFlags.DEBUG) {
                            Log.d(TAG, "File uploaded to Dropbox:" + path);
                        }

                    } else {
                        if (DebugFlags.DEBUG) {
                            Log.d(TAG, "File does not exist");
                        }
                        // A missing local file is dropped from the queue and the loop moves on to
                        // the next entry.
                        consumeQueueFile();
                        continue;
                    }
                } else {
                    if (DebugFlags.DEBUG) {
                        Log.d(TAG, "Nothing to upload, out a here...");
                    }
                    // An empty queue, a timeout, or a read error all end the loop here.
                    alreadyRunning = false;
                }
            }
        } catch (InvalidAccessTokenException e) {
            e.printStackTrace();
            AppSettings.getInstance(this).setDropboxLinked(false);
            if (CloudStartJobUtil.shouldCancelJob(this)) {
                CloudStartJobUtil.cancelJob(this);
            }
            AppSettings.getInstance(this).setDropboxRelinkNeeded(true);

            NotificationHelper.showNotification(DropboxService.this,
                    4,
                    getResources().getString(R.string.not_linked));
        } catch (FileNotFoundException e) {
            // The file could not be opened even though it existed at the check, so its entry is
            // dropped rather than retried on every run.
            consumeQueueFile();
            e.printStackTrace();
            CrashReporter.recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            // When setDropboxError(1, ...) returns false, the entry is dropped, its record is
            // marked pending and the error state is reset to 0. When it returns true, the entry
            // stays queued.
            if (!AppSettings.getInstance(DropboxService.this).setDropboxError(1, DropboxService.this)) {
                try {
                    consumeQueueFile();
                    updateSyncStatus(DropboxService.this, path, RecordingFileManager.STATE_PENDING);
                    AppSettings.getInstance(this).setDropboxError(0, this);

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } finally {
            Log.i(TAG, "Exiting, alreadyrunning:" + alreadyRunning);
            alreadyRunning = false;
            if (sendLoadingStatus) {
                sendSyncStatus(this);
            }
        }
    }
}
