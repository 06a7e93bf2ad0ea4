/*
 * Runs call recording as expedited WorkManager work instead of a service. enqueueRecording first
 * checks device support with SdkCheck. On unsupported devices it only creates an output file with
 * no number, counts the call and sets CallRecorder.isLoading. Otherwise it packs the phone number
 * and call type into input Data, enqueues a one-time expedited request and keeps its id in workId
 * for cancelRecording. doWork passes those values to RecordingManager, getForegroundInfoAsync
 * supplies the notification for foreground execution, and onStopped releases the manager.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

import logging.AppLogger;

public class RecordingWork extends Worker {
    /**
     * Static id of the most recently enqueued request; a newer enqueue replaces it, so
     * cancelRecording can only reach the latest one.
     */
    public static UUID workId;
    RecordingManager callHandler;

    public RecordingWork(Context context, WorkerParameters params) {
        super(context, params);
        // Each worker instance gets its own RecordingManager, initialised before doWork or
        // onStopped can use it.
        callHandler = new RecordingManager();
        callHandler.init(context);
    }

    public static void enqueueRecording(Context context, Intent intent) {

        boolean isSupported = SdkCheck.isBelowSdk(Build.VERSION.SDK_INT, Build.MODEL, Build.MANUFACTURER);
        if (!isSupported) {
            AppLogger.log("Record call rejected!");
            new RecordingFileManager(context).createOutputFile(null);
            int callCounter = AppSettings.getDefault().getCallCounter();
            callCounter++;
            AppSettings.getDefault().setCallCounter(callCounter);
            CallRecorder.isLoading = true;
            return;
        }

        Data workerInput;
        // Missing extras give empty input, so doWork reads null for both values.
        if (intent != null && intent.getExtras() != null) {
            String mPhoneNumber = (String) intent.getExtras().get("phonenumber");
            String callType = (String) intent.getExtras().get("calltype");
            workerInput = new Data.Builder()
                    .putString("phonenumber", mPhoneNumber)
                    .putString("calltype", callType)
                    .build();
        } else {
            workerInput = new Data.Builder()
                    .build();
        }
        
        WorkRequest saveRequest =
                new OneTimeWorkRequest.Builder(RecordingWork.class)
                        .setInputData(workerInput)
                        .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                        .build();
        workId = saveRequest.getId();
        WorkManager
                .getInstance(context)
                .enqueue(saveRequest);
    }

    public static void cancelRecording(Context context) {
        try {
            if (workId == null) {
                return;
            }

            WorkManager
                    .getInstance(context)
                    .cancelWorkById(workId);
            // Clearing the id makes a second cancel call a no-op until the next enqueue.
            workId = null;
        }
        catch (Exception ex) {
             Log.e("RecordingWork", "", ex);
        }
    }


    @Override
    public Result doWork() {
        Intent serviceIntent = new Intent();
        String phoneNumber = getInputData().getString("phonenumber");
        String callType = getInputData().getString("calltype");
        serviceIntent.putExtra("phonenumber", phoneNumber);
        serviceIntent.putExtra("calltype", callType);
        // Success is returned as soon as startRecording returns.
        callHandler.startRecording(serviceIntent);
        return Result.success();
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Context context = getApplicationContext();
        Notification notification;
        Intent mIntent = new Intent(context, CallRecorder.class);
        PendingIntent mPendingIntent;
        // FLAG_IMMUTABLE is added from API 23; FLAG_UPDATE_CURRENT refreshes any existing
        // PendingIntent for CallRecorder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            mPendingIntent = PendingIntent.getActivity(context, 0, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationChannelHelper.create(context).setupRecordingChannel();
        notification =
        new NotificationCompat.Builder(context, "channel_01")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.in_app_name))
                .setContentText(context.getString(R.string.recording_call))
                .setContentIntent(mPendingIntent)
                .build();

        // The notification is built synchronously, so an already-completed future is returned. Id
        // 102399 differs from RecordService's 1337.
        return Futures.immediateFuture(new ForegroundInfo(102399, notification));
    }

    @Override
    public void onStopped() {
        // Releases the manager when WorkManager stops the work, including after cancelRecording.
        callHandler.release();
    }
}
