/*
 * Moves a Dropbox file or folder with moveV2 on a background thread, then reports success or
 * failure to a Callback on the main thread.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.files.RelocationResult;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Runs the Dropbox move off the main thread. params[0] is the path to move from and params[1] the
 * path to move to, and both must be passed.
 */
class ServiceCallTask extends AsyncTask<String, Void, RelocationResult> {
    private final DbxClientV2 service;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private Exception error;
    private final Context context;
    private final Callback callback;

    ServiceCallTask(Context context, DbxClientV2 service, Callback callback) {
        this.context = context;
        this.service = service;
        this.callback = callback;
    }

    @Override
    protected RelocationResult doInBackground(String... params) {
        String fromPath = params[0];
        String toPath = params[1];
        RelocationResult result = null;
        try {
            result = service.files().moveV2(fromPath, toPath);
        } catch (Exception ex) {
            error = ex;
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(RelocationResult result) {
        super.onPostExecute(result);

        // With no callback, the result is dropped.
        if (callback == null) { return; }

        // A caught exception takes priority. A null result without an exception still calls
        // onError, passing null.
        if (error != null) {
            callback.onError(error);
        } else if (result == null) {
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
