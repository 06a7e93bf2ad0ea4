/*
 * Passes a Message's what, arg1 and arg2 to a RecordingStateListener that is held only weakly, so
 * queued messages do not keep the listener reachable. Messages that arrive after the listener is
 * collected are dropped.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    private final WeakReference<RecordingStateListener> listenerRef;

    public WeakHandler(RecordingStateListener listener) {

        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        if (listenerRef.get() != null) {
            listenerRef.get().onRecordingStatus(msg.what, msg.arg1, msg.arg2);
        }
    }
}
