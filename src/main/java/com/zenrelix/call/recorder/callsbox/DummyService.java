/*
 * Runs only for creation: it enters the foreground with an empty notification built on channel
 * "channel_01", then removes that notification and stops itself.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DummyService extends Service {
@Override
public IBinder onBind(Intent intent) {
    // Binding is not supported.
    return null;
}

@Override
public void onCreate() {
    Intent notificationIntent = new Intent();
    // The content intent wraps an empty Intent and is created immutable.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01");
    builder.setSmallIcon(R.drawable.transparent);
    builder.setContentTitle("");
    builder.setContentText("");
    builder.setContentIntent(pendingIntent);// Content Intent
    Notification notification = builder.build();
    startForeground(1337, notification);
    stopForeground(true);
    stopSelf();
    }
}
