/*
 * Runs RecordingCleaner.enforceLimits for a folder and limit on a background thread, then tells
 * the listener on the main thread.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

public class ConversionTask extends AsyncTask<Void, Void, Void> {

    RecordingCleaner worker = null;
    private OnFinishedListener listener;

    public interface OnFinishedListener {
        void onFinished(ConversionTask task);
    }

    public ConversionTask(Context context, String folder,  OnFinishedListener listener, int maxLimit) {
        this.listener = listener;
        worker = new RecordingCleaner(folder, context, maxLimit);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // Any exception from the callback, including a null listener, is caught so the worker
            // reference below is still cleared.
            listener.onFinished(this);
        } catch (Exception e) {
        }
        worker = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        worker.enforceLimits();
        return null;
    }
}
