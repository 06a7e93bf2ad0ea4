/*
 * Each broadcast stores the current time as the app-used time and resets the new-recordings count
 * to zero in the shared AppSettings instance.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getExtras().getInt("com.my.app.notificationId");
        // Milliseconds divided by 1000 give whole seconds since the epoch, cast to int.
        int dateInSec = (int) (System.currentTimeMillis() / 1000);
        AppSettings.getInstance().setAppUsedTime(dateInSec);
        AppSettings.getInstance().setNewRecordingsCount(0);
    }
}
