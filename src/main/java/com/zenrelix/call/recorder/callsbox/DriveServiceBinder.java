/*
 * Binder handing out a GoogleDriveService through a weak reference, so it returns null before
 * setService is called or once the service has been collected.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class DriveServiceBinder extends Binder {
    private WeakReference<GoogleDriveService> service;

    public GoogleDriveService getService() {
        if (service == null) {
            return null;
        }
        return service.get();
    }

    public void setService(GoogleDriveService service) {
        this.service = new WeakReference<>(service);
    }
}
