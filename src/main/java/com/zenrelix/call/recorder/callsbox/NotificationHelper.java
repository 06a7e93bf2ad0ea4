/*
 * Builds the app's notifications. One is a status notification that opens the main screen. The
 * other is a playback notification for a finished recording, with Play and Share actions. The
 * playback path starts in loadRecordAsync, which hands the record to a LoadRecordThread; that
 * thread fills in contact details off the main thread, then posts a runnable to the main looper
 * that calls showPlaybackNotification. The playback notification and cancelNotification both use
 * id 3, so a status notification shown with id 3 is replaced by playback and removed by cancel.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Holds the record of the latest playback loader. The loader thread writes it; the main-thread
     * runnable builds the notification from its own loader's record.
     */
    public static RecordingInfo currentRecord = null;

    /**
     * Removes whatever notification holds id 3; a failure such as a missing service is only
     * printed.
     */
    public static void cancelNotification(Context ctx) {
        try {
            NotificationManager nMgr = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a count of seconds into clock text. For "3725": 3725 / 3600 = 1 hour, 125 / 60 = 2
     * minutes, 3725 % 60 = 5, giving "01:02:05". "75" gives "01:15" with no hour part, and text
     * that does not parse gives "00:00".
     */
    private static String formatDuration(String durationSeconds) {
        try {
            int seconds = Integer.parseInt(durationSeconds);
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            seconds = seconds % 60;
            String stringValue = "";
            if (hours > 0) {
                stringValue = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                stringValue = String.format("%02d:%02d", minutes, seconds);
            }
            return stringValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "00:00";
    }

    // Creates the broadcast intent that is sent when the notification is dismissed.
    private static PendingIntent createPendingIntent(Context ctx, int notificationID) {

        Intent intent = new Intent(ctx, NotificationDismissReceiver.class);
        intent.putExtra("com.my.app.notificationId", notificationID);   // Keeping the ID of the current notification as extra parameter.

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code is the notification id, so each id gets its own PendingIntent.
            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), notificationID, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), notificationID, intent, 0);
        }
        return pendingIntent;
    }

    /**
     * Returns at once, and the notification appears later on the main thread. If the thread cannot
     * be created for lack of memory, nothing is shown and the error is reported.
     */
    public static void loadRecordAsync(String duration, Context ctx, RecordingInfo rec) {
        LoadRecordThread worker = null;
        try {
            worker = new LoadRecordThread(rec, ctx, duration);
            worker.start();
        } catch (OutOfMemoryError e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * Carries one record, its context and its duration from loadRecordAsync to the main thread.
     * The fields are final, so the posted runnable reads exactly what this loader was given.
     */
    static class LoadRecordThread extends Thread {
        final RecordingInfo recordData;
        final Context ctx;
        final String durationStr;

        @Override
        public void run() {
            // The runnable shows this loader's recordData, filled in place, so a loader that
            // stores currentRecord later does not change it.
            currentRecord = recordData;
            // currentRecord ends up as fillContactInfo's return value, while the runnable below
            // reads recordData rather than this value.
            currentRecord = CallDataManager.getInstance().fillContactInfo(recordData);
            // A handler on ctx's main looper moves the building of the notification onto the main
            // thread.
            Handler mainHandler = new Handler(ctx.getMainLooper());
            mainHandler.post(new PlaybackNotifyRunnable(this));
        }

        /**
         * Static nested class that keeps an explicit reference to its loader and reads the
         * loader's fields when the main thread runs it.
         */
        static class PlaybackNotifyRunnable implements Runnable {

            final LoadRecordThread outer;

            PlaybackNotifyRunnable(LoadRecordThread outer) {
                this.outer = outer;
            }

            @Override
            public void run() {
                showPlaybackNotification(outer.durationStr, outer.ctx, outer.recordData);
            }
        }

        LoadRecordThread(RecordingInfo data, Context c, String duration) {
            recordData = data;
            ctx = c;
            this.durationStr = duration;
        }
    }

    /**
     * Posts a status notification on channel_03, titled with the app name and showing status as
     * its text, under notificationID; tapping it opens CallRecorder. Any exception is printed and
     * the notification is not shown.
     */
    public static void showNotification(Context ctx, int notificationID, String status) {
        try {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 0 with FLAG_UPDATE_CURRENT: the playback notification builds the
                // same code and intent, so both share one PendingIntent.
                pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, CallRecorder.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, CallRecorder.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The dismiss broadcast is built for id 3 whatever notificationID is, so the receiver
            // always gets 3 in its extra.
            PendingIntent deleteIntent = createPendingIntent(ctx, 3);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(ctx, "channel_03")
                            .setContentTitle(ctx.getResources().getString(R.string.in_app_name))
                            .setContentText(status)
                            .setSmallIcon(R.drawable.icon).setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                                    R.drawable.icon))
                            .setContentIntent(pi)
                            .setDeleteIntent(deleteIntent);

            Notification n = notificationBuilder.build();

            // Looks up the framework's own right_icon view id; 0 means the platform has none, so
            // the hiding step is skipped.
            int rightIconId = ctx.getResources().getIdentifier("right_icon", "id",
                    android.R.class.getPackage().getName());
            if (rightIconId != 0) {

                if (n.contentView != null) {
                    // View.INVISIBLE hides the icon but keeps its space in the layout.
                    n.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }

                if (n.headsUpContentView != null) {
                    n.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }
                if (n.bigContentView != null) {
                    n.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }
            }
            notificationManager.notify(notificationID, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts, under id 3 on channel_02, a notification for rec, which must not be null since its
     * fields are read at once. The title is the contact name, or the phone number when the name is
     * null or empty, followed by the formatted duration, e.g. "name (01:15)".
     */
    public static void showPlaybackNotification(String duration, Context ctx, RecordingInfo rec) {
        String formatedDuration = formatDuration(duration);
        String fullPath = rec.fullPath;
        // Clicking the notification opens the application
        PendingIntent pi;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, CallRecorder.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, CallRecorder.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PendingIntent playIntent;
        Intent iActivity;
        // When a PIN lock should be shown, Play opens PinEntryDialog instead of CallRecorder, with
        // the same extras.
        if (PinLockManager.shouldShowPin(ctx)) {
            iActivity = new Intent(ctx, PinEntryDialog.class);
        } else {
            iActivity = new Intent(ctx, CallRecorder.class);
        }
        Intent sendActivity = new Intent(ctx, CallRecorder.class);
        // These extras tell the opened screen which recording to play right away; duration is
        // passed as it came in, not formatted.
        iActivity.putExtra("runinstantplayer", true);
        iActivity.putExtra("fullpath", fullPath);
        iActivity.putExtra("filename", rec.fileName);
        iActivity.putExtra("phone", rec.phone);
        iActivity.putExtra("user", rec.name);
        iActivity.putExtra("userid", rec.userId);
        iActivity.putExtra("duration", duration);
        iActivity.putExtra("ct", rec.type);
        iActivity.putExtra("size", rec.size);
        iActivity.putExtra("format", rec.format);

        String title = "";
        if (rec.name != null && rec.name.length() > 0) {
            title = rec.name + " (" + formatedDuration + ")";
        } else {
            title = rec.phone + " (" + formatedDuration + ")";
        }

        NotificationCompat.Builder wb =
                new NotificationCompat.Builder(ctx, "channel_02")
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                                R.drawable.icon))
                        .setContentTitle(ctx.getResources().getString(R.string.share_email_subject))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(title))
                        .setContentText(title)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setWhen(0L);
        wb.setContentIntent(pi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request codes 0, 1 and 2 keep the content, Play and Share PendingIntents apart. The
            // content and Share intents both target CallRecorder and extras do not count toward
            // matching, so only their codes stop FLAG_UPDATE_CURRENT from merging them.
            playIntent = PendingIntent.getActivity(ctx, 1, iActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            playIntent = PendingIntent.getActivity(ctx, 1, iActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }

// Create the send intent
        PendingIntent shareIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shareIntent = PendingIntent.getActivity(ctx, 2, sendActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            shareIntent = PendingIntent.getActivity(ctx, 2, sendActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        wb.addAction(R.drawable.ic_play_circle_filled_black_24dp, ctx.getResources().getString(R.string.btn_play), playIntent);
        // Share opens CallRecorder with no extras.
        wb.addAction(R.drawable.ic_share_black_24dp, "share", shareIntent);

        // Tapping the notification leaves it in place.
        wb.setAutoCancel(false);
        try {
            Notification n = wb.build();
            // Here the right icon is hidden only on API 21.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                int rightIconId = ctx.getResources().getIdentifier("right_icon", "id",
                        android.R.class.getPackage().getName());
                if (rightIconId != 0) {
                    if (n.contentIntent != null) {
                        n.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                    if (n.headsUpContentView != null) {
                        n.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                    if (n.bigContentView != null) {
                        n.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                }
            }

            NotificationManager nMgr = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id 3 as cancelNotification and the status notification shown with id
            // 3, so it replaces that notification.
            nMgr.notify(3, n);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }
}
