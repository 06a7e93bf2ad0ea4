package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

import model.LookupResult;
import service.LookupApi;

/**
 * Runs the lookup off the main thread. params[0] is the number and params[1] the location, and
 * both must be passed.
 */
class ServiceCallTask extends AsyncTask<String, Void, LookupResult> {
    private final LookupApi service;
    private Exception error;
    private final Context context;
    private final Callback callback;

    ServiceCallTask(Context context, LookupApi service, Callback callback) {
        this.context = context;
        this.service = service;
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(String... params) {
        String numberElement = params[0];
        String location = params[1];
        LookupResult result = null;
        try {
            result = service.getClient().lookup(numberElement, location);
        } catch (Exception ex) {
            error = ex;
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        super.onPostExecute(result);

        // Without a callback the result is dropped.
        if (callback == null) { return; }

        if (error != null) {
            callback.onError(error);
        } else if (result == null) {
            // A null result without an exception still counts as an error, so onError must accept
            // a null argument.
            callback.onError(null);
        } else {
            callback.onSuccess();
        }
    }

    public interface Callback {
        void onSuccess();

        void onError(Exception ex);
    }

}
