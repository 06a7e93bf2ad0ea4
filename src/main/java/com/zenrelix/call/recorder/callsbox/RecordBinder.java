/*
 * A Binder that hands out its RecordService through a weak reference. getService returns null
 * before setService is called, or once the service has been collected.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class RecordBinder extends Binder {
	private WeakReference<RecordService> serviceRef;
	
	public RecordService getService() {
		if (serviceRef == null) {
			return null;
		}
		
		return serviceRef.get();
	}

	public void setService(RecordService service) {
		serviceRef = new WeakReference<RecordService>(service);
	}
}
