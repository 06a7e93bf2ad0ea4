/*
 * Handles a notification dismissal by storing the current time, in whole seconds since the epoch,
 * in AppSettings and resetting the notification count to zero.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        extras.getInt("com.my.app.notificationId");
        int currentTime = (int)(System.currentTimeMillis() / 1000);

        AppSettings.getInstance().setNotificationDismissTime(currentTime);
        AppSettings.getInstance().setNotificationCount(0);
    }
   

    
}
