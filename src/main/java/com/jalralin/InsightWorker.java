/*
 * A background job that reschedules itself. Each run enqueues a new one-time request for this same
 * class, delayed by WorkConfig.DELAY milliseconds, then reports success. The request goes under
 * one unique work name with the REPLACE policy, so it supersedes any unfinished work under that
 * name. The chain only starts once something outside this class enqueues the first run.
 */
package com.jalralin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalralin.internal.WorkConfig;

import java.util.concurrent.TimeUnit;

public class InsightWorker extends Worker {
    public static final String TAG = InsightWorker.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Used both as the unique work name and as the tag, so the queued run is identified by the
     * simple class name.
     */
    private static final String WORK_NAME = InsightWorker.class.getSimpleName();
    @NonNull
    @Override
    public Result doWork()
    {
        // Re-enqueue itself so the work keeps running after the configured delay
        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniqueWork(
                        WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                            new OneTimeWorkRequest.Builder(InsightWorker.class).
                                    addTag(WORK_NAME).
                                    setInitialDelay(WorkConfig.DELAY, TimeUnit.MILLISECONDS).
                                    build());

        return Result.success();
    }
    public InsightWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }
}
