/*
 * Binder that gives bound clients the UpgradeMoveFilesService handed to setService, held weakly so
 * the binder does not keep the service alive.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder extends Binder {
    private WeakReference<UpgradeMoveFilesService> serviceRef;

    /**
     * Returns null before setService is called or once the service has been collected.
     */
    public UpgradeMoveFilesService getService() {
        return serviceRef == null ? null : serviceRef.get();
    }

    public void setService(UpgradeMoveFilesService service) {
        serviceRef = new WeakReference<>(service);
    }
}
