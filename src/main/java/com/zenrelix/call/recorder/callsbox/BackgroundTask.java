package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs RecordingCleaner.enforceLimits off the main thread, then reports through TaskCallback.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    private BackgroundTask.TaskCallback callback;
    RecordingCleaner worker;

    public BackgroundTask(Context context, String recordDir, BackgroundTask.TaskCallback callback, int recordingType) {
        // asign fields
        this.callback = callback;
        worker = new RecordingCleaner(recordDir, context, recordingType);
    }

    @Override
    protected void onPostExecute(Void result) {
        // after end let the class know that we finished
        super.onPostExecute(result);
        try {
            // Exceptions from the listener are swallowed so that a callback whose owner has gone
            // away cannot crash the UI thread.
            callback.onTaskFinished(this);
        } catch (Exception e) {
            // the callback may no longer be valid
        }
        worker = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        worker.enforceLimits();
        return null;
    }

    public interface TaskCallback {
        void onTaskFinished(BackgroundTask task); // If you want to pass something back to the listener add a param to this method
    }
}
