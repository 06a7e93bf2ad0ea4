/*
 * Deletes one Dropbox path on a background thread with the given client and reports the outcome to
 * an optional callback on the main thread. doInBackground keeps any exception in a field that
 * onPostExecute checks.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

/**
 * Runs the lookup on a background thread and reports the outcome to the callback.
 */
class LookupTask extends AsyncTask<String, Void, DeleteResult> {

    public interface LookupCallback {
        void onSuccess();
        void onError(Exception e);
    }

    private final DbxClientV2 api;
    private final Context context;
    private final LookupCallback callback;
    /**
     * Written in doInBackground, read in onPostExecute; AsyncTask runs these in that order.
     */
    private Exception error;

    LookupTask(Context context, DbxClientV2 api, LookupCallback callback) {
        this.context = context;
        this.api = api;
        this.callback = callback;
    }

    @Override
    protected DeleteResult doInBackground(String... params) {
        // Only the first parameter is used, as the remote path.
        String remotePath = params[0];
        try {
            return api.files().deleteV2(remotePath);
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An exception gives onError(e), a null result without one gives onError(null), anything else
     * gives onSuccess; a null callback gets nothing.
     */
    @Override
    protected void onPostExecute(DeleteResult result) {
        super.onPostExecute(result);
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(error);
            return;
        }

        if (result == null) {
            callback.onError(null);
            return;
        }
        callback.onSuccess();
    }
}
