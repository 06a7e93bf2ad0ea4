/*
 * Turns broadcasts into Messages sent to a Handler. The ad status extra picks one of three fixed
 * message codes, and anything else is treated as a sync status carrying a position and an index.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ContactsReceiver extends BroadcastReceiver {

    /**
     * Held weakly so that a registered receiver does not keep the handler and its owner alive;
     * once the handler is collected, broadcasts are ignored.
     */
    private final WeakReference<Handler> handlerRef;

    public ContactsReceiver(Handler handler)
    {
        handlerRef = new WeakReference<Handler>(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Handler handler = handlerRef.get();
        if(handler == null)
        {
            return;
        }

        // A missing extra gives 0, which falls through to the sync branch.
        int adStatus = intent.getIntExtra("ad_status_change", 0);
        if (adStatus == 1)
        {
            Message msg = new Message();
            msg.what = AppConstants.AD_STATUS_1_MESSAGE;
            handler.sendMessage(msg);
        }
        else if (adStatus == 2)
        {
            Message msg = new Message();
            msg.what = AppConstants.AD_STATUS_2_MESSAGE;
            handler.sendMessage(msg);
        }
        else if (adStatus == 3)
        {
            Message msg = new Message();
            msg.what = AppConstants.AD_STATUS_3_MESSAGE;
            handler.sendMessage(msg);
        } else {
            int reverseSyncMsgCode = intent.getIntExtra("sync_status", 0);
            int position = intent.getIntExtra("position", -1);
            int index = intent.getIntExtra("index", -1);
            // A positive sync_status becomes the message code, with position in arg1 and index in
            // arg2 (-1 when absent); any other value sends code 0.
            if (reverseSyncMsgCode > 0) {
                Message msg = new Message();
                msg.what = reverseSyncMsgCode;
                msg.arg1 = position;
                msg.arg2 = index;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }
    }
}
