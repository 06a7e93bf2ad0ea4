/*
 * Runs as a JobScheduler job that starts background cloud uploads. onStartJob hands the work to a
 * new thread, and that thread reads four boolean preferences. It starts a Dropbox upload and a
 * Google Drive upload for each provider that is both linked and set to auto-sync, then reports the
 * job finished. Drive uploads go through a started service below Android 12 and through a
 * WorkManager worker from Android 12 on.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrelix.call.recorder.callsbox.DebugFlags;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class CloudStartJobService extends JobService {
    private void runCloudSync() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dropboxLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
        boolean dropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        boolean googleDriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
        boolean googleDriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);

        if (dropboxLinked && dropboxAutoSync) {
            DropboxService.startIfNotRunning(this);
        }

        if (googleDriveLinked && googleDriveAutoSync) {
            // Below Android 12 (S) the service path is used; from S onward the upload is enqueued
            // as WorkManager work instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                GoogleDriveService.startUploadService(this);
            } else {
                GoogleDriveWorker.enqueueUpload(this);
            }
        }
    }

    private void runJob(final JobParameters params) {
        runCloudSync();
        // Passing false tells the scheduler not to reschedule; the job ends as soon as the uploads
        // have been handed off to their own service or worker.
        jobFinished(params, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DebugFlags.DEBUG) {
            Log.d("CloudStartJobService", "Service created");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugFlags.DEBUG) {
            Log.d("CloudStartJobService", "Service destroyed");
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (DebugFlags.DEBUG) {
            Log.d("CloudStartJobService", "on start job: " + params.getJobId());
        }

        new Thread(() -> runJob(params)).start();

        // Returning true keeps the job alive until jobFinished is called from the worker thread.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        if (DebugFlags.DEBUG) {
            Log.d("CloudStartJobService", "on stop job: " + params.getJobId());
        }
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
