/*
 * Starts the caller-id service whenever a broadcast reaches this receiver, reporting any exception
 * so onReceive itself does not throw.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
                CallerIdService.startService(context);
            } catch (Exception e) {
                CrashReporter.recordException(e);
            }
    }
}
