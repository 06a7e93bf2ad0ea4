/*
 * Hands out a CallerIdService through a weak reference, so holding the binder does not keep the
 * service alive.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class CallerIdBinder extends Binder {

    private WeakReference<CallerIdService> serviceRef;


    /**
     * Returns null before setService has been called and also after the service has been garbage
     * collected.
     */
    public CallerIdService getService() {
        CallerIdService retval = null;
        if(serviceRef != null) {
            retval = serviceRef.get();
        }

        return retval;
    }

    public void setService(CallerIdService serv) {
        serviceRef = new WeakReference<CallerIdService>(serv);
    }
}
