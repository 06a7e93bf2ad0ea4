/*
 * Binder that hands out a GoogleDriveService through a weak reference, so holding the binder does
 * not keep the service alive; getService returns null before setService or after collection.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class GoogleDriveBinder extends Binder {
    private WeakReference<GoogleDriveService> service;

    public GoogleDriveService getService() {
        GoogleDriveService driveService = null;
        if (service != null) {
            driveService = service.get();
        }
        return driveService;
    }

    public void setService(GoogleDriveService service) {
        this.service = new WeakReference<GoogleDriveService>(service);
    }
}
