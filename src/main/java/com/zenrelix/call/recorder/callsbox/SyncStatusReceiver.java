/*
 * Turns broadcasts into Handler messages. An ad_status_change of 1, 2 or 3 becomes the matching
 * AppConstants ad message. Otherwise a positive sync_status is sent as the message's what, with
 * position and index as arg1 and arg2. Because the handler is held weakly, broadcasts that arrive
 * after it has been collected are dropped.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SyncStatusReceiver extends BroadcastReceiver {
    /**
     * Weak, so a registered receiver does not keep the handler, or anything it references, alive.
     */
    private final WeakReference<Handler> handlerRef;
    public SyncStatusReceiver(Handler handler) {
        handlerRef = new WeakReference<>(handler);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Handler handler = handlerRef.get();
        if (handler != null) {
            // A missing extra reads as 0 and falls through to the sync-status branch.
            int adStatusChange = intent.getIntExtra("ad_status_change", 0);
            if (adStatusChange == 1) {
                Message message = new Message();
                message.what = AppConstants.AD_STATUS_1_MESSAGE;
                handler.sendMessage(message);
            }
            else if (adStatusChange == 2) {
                Message message = new Message();
                message.what = AppConstants.AD_STATUS_2_MESSAGE;
                handler.sendMessage(message);
            }
            else if (adStatusChange == 3) {
                Message message = new Message();
                message.what = AppConstants.AD_STATUS_3_MESSAGE;
                handler.sendMessage(message);
            }
            else {
                int syncStatus = intent.getIntExtra("sync_status", 0);
                // Missing position or index extras arrive as -1.
                int position = intent.getIntExtra("position", -1);
                int index = intent.getIntExtra("index", -1);
                if (syncStatus > 0) {
                    Message message = new Message();
                    message.what = syncStatus;
                    message.arg1 = position;
                    message.arg2 = index;
                    handler.sendMessage(message);
                } else {
                    // A zero or negative sync_status, including a missing one, is sent as what 0
                    // with no arguments.
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        }
    }
}
