/*
 * Hands the bound RecordService to clients through a weak reference, so the binder does not keep
 * the service alive.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class RecordServiceBinder extends Binder {
    private WeakReference<RecordService> service;

    /**
     * Returns null before setService runs or once the service has been collected.
     */
    public RecordService getService(){
        if (service == null) {
            return null;
        }
        return service.get();
    }

    public void setService(RecordService service) {
        this.service = new WeakReference<>(service);
    }
}
