/*
 * Registers the app's notification channels on Android 8.0 (API 26) and later, and does nothing on
 * older versions. Each private factory builds one low-importance channel with a fixed id and a
 * localized name. The public setup methods register one channel or all of them through the system
 * NotificationManager. Any exception during registration is logged and reported to CrashReporter
 * instead of being thrown. Instances come from create, which keeps the given context for string
 * lookups and for the system service.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class NotificationChannelHelper {

    private final Context context;

    private NotificationChannelHelper(Context context) {
        this.context = context;
    }

    /**
     * The recording channel is the only one made silent and unobtrusive: no badge, no lights, no
     * sound, and hidden on the lock screen.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createRecordingChannel() {
        CharSequence name = context.getString(R.string.notif_call_recording);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Notifications posted elsewhere must use this same id. Re-registering an existing id does
        // not reset settings the user has changed, so repeated setup calls leave those settings in
        // place.
        NotificationChannel mChannel = new NotificationChannel("channel_01", name, importance);
        mChannel.setShowBadge(false);
        mChannel.enableLights(false);
        mChannel.setSound(null, null);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        return mChannel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createAfterCallChannel() {
        CharSequence name = context.getString(R.string.notif_after_call);
        int importance = NotificationManager.IMPORTANCE_LOW;
        return new NotificationChannel("channel_02", name, importance);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createSystemChannel() {
        CharSequence name = context.getString(R.string.notif_system);
        int importance = NotificationManager.IMPORTANCE_LOW;
        return new NotificationChannel("channel_03", name, importance);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createDriveChannel() {
        CharSequence name = context.getString(R.string.google_drive);
        int importance = NotificationManager.IMPORTANCE_LOW;
        return new NotificationChannel("channel_04", name, importance);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createMigrationChannel() {
        CharSequence name = context.getString(R.string.data_migration);
        int importance = NotificationManager.IMPORTANCE_LOW;
        return new NotificationChannel("channel_05", name, importance);
    }

    public void setupRecordingChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager manager = getNotificationManager();
                manager.createNotificationChannel(createRecordingChannel());
            } catch (Exception err) {
                Log.e("NotificationHelper", "setupChannel1", err);
                CrashReporter.recordException(err);
            }
        }
    }

    public void setupDriveChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager manager = getNotificationManager();
                manager.createNotificationChannel(createDriveChannel());
            } catch (Exception err) {
                Log.e("NotificationHelper", "setupChannel4", err);
                CrashReporter.recordException(err);
            }
        }
    }

    public void setupMigrationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager manager = getNotificationManager();
                manager.createNotificationChannel(createMigrationChannel());
            } catch (Exception err) {
                Log.e("NotificationHelper", "setupChannel5", err);
                CrashReporter.recordException(err);
            }
        }
    }

    /**
     * All five channels are registered in one try block, so an exception on one skips every
     * channel registered after it.
     */
    void setupAllChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager manager = getNotificationManager();
                manager.createNotificationChannel(createRecordingChannel());
                manager.createNotificationChannel(createAfterCallChannel());
                manager.createNotificationChannel(createSystemChannel());
                manager.createNotificationChannel(createDriveChannel());
                manager.createNotificationChannel(createMigrationChannel());
            } catch (Exception err) {
                Log.e("NotificationHelper", "setupChannels", err);
                CrashReporter.recordException(err);
            }
        }
    }


    private NotificationManager getNotificationManager() {
        // A null result from getSystemService would throw NullPointerException inside the caller's
        // try, and it is logged like any other failure.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationChannelHelper create(Context context) {
        return new NotificationChannelHelper(context);
    }
}
