/*
 * Keeps one periodic background job, id 1014, that runs CloudStartJobService while some cloud
 * service is set to sync. shouldScheduleJob and shouldCancelJob read the same shared-preference
 * flags and give opposite answers on Android O and later. updateJob therefore schedules when at
 * least one service qualifies and cancels when none does. Below Android O every method does
 * nothing or returns false.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrelix.call.recorder.callsbox.DebugFlags;

class CloudStartJobUtil {

    /**
     * Schedules only when no job with id 1014 is pending, so repeated calls leave the existing job
     * and its period untouched.
     */
    static void scheduleJob(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler.getPendingJob(1014) == null) {
                ComponentName serviceComponent = new ComponentName(context, CloudStartJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(1014, serviceComponent);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED); // require unmetered network
                builder.setPeriodic(60 * 60000); // 60 minutes

                builder.setPersisted(true); // save through reboot

                jobScheduler.schedule(builder.build());
                if(DebugFlags.DEBUG) {
                    Log.d("CloudStartJobUtil", "Job scheduled");
                }
            } else {
                if(DebugFlags.DEBUG) {
                    Log.d("CloudStartJobUtil", "Job already exists");
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building or scheduling is logged and reported
            // instead of thrown, and no job is added.
            Log.e("CloudStartJobUtil", "scheduleJob err", e);
            CrashReporter.recordException(e);
        }

    }

    /**
     * Cancels job 1014 whether or not it is pending; unlike scheduleJob it catches nothing.
     */
    static void cancelJob(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(1014);
        if(DebugFlags.DEBUG) {
            Log.d("CloudStartJobUtil", "Job canceled");
        }

    }

    /**
     * A link or auto sync turned on schedules only if some service is set to sync. Turned off, it
     * cancels only if none is, so another configured service keeps the job.
     */
    static void updateJob(Context context, boolean syncTurnedOn) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        if (syncTurnedOn) {
            if (shouldScheduleJob(context)) {
                scheduleJob(context);
            }
        } else {
            if (shouldCancelJob(context)) {
                cancelJob(context);
            }
        }
    }

    /**
     * True when any linked-and-auto-sync pair (Dropbox, Google Drive, SPRECORD) is set, or when
     * USE_AUTO_GMAIL is on by itself. Missing preferences read as false, so with no settings
     * stored nothing is scheduled.
     */
    static boolean shouldScheduleJob(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return false;
        }

        boolean retval = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDropBoxLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
        boolean isDropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);

        boolean isGdriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
        boolean isGdriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);

        boolean isGmailDriveLinked = prefs.getBoolean("USE_AUTO_GMAIL", false);

        boolean isSPrecordLinked = prefs.getBoolean("PREF_SPRECORD_LINKED", false);
        boolean isSPrecordAutoSync = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);

        // For example, Dropbox linked with auto sync off and every other flag off gives false,
        // while turning on USE_AUTO_GMAIL alone gives true.
        if ((isDropBoxLinked && isDropboxAutoSync) || (isGdriveLinked && isGdriveAutoSync) || isGmailDriveLinked || (isSPrecordLinked && isSPrecordAutoSync)) {
            if(DebugFlags.DEBUG) {
                Log.d("CloudStartJobUtil", "Job should be scheduled");
            }
            retval = true;
        }

        return retval;
    }


    /**
     * The exact negation of the shouldScheduleJob condition on Android O and later: true only when
     * no service qualifies. Both conditions must stay identical, or updateJob could keep a job
     * with nothing to sync or cancel one still needed.
     */
    static boolean shouldCancelJob(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDropBoxLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
        boolean isDropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);

        boolean isGdriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
        boolean isGdriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);

        boolean isGmailDriveLinked = prefs.getBoolean("USE_AUTO_GMAIL", false);


        boolean isSPrecordLinked = prefs.getBoolean("PREF_SPRECORD_LINKED", false);
        boolean isSPrecordAutoSync = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);

        boolean retval = false;
        // The empty branch means some service still qualifies, so retval stays false and the job
        // is kept.
        if ((isDropBoxLinked && isDropboxAutoSync) || (isGdriveLinked && isGdriveAutoSync) || isGmailDriveLinked || (isSPrecordLinked && isSPrecordAutoSync)) {
        } else {
            if(DebugFlags.DEBUG) {
                Log.d("CloudStartJobUtil", "Job should be canceled");
            }
            retval = true;
        }

        return retval;
    }
}
