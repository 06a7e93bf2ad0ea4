/*
 * Loads call entries on a background thread, then hands the list to a callback on the UI thread;
 * the list type fixed at construction selects which records CallBoxManager returns.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.AsyncTask;

import java.util.ArrayList;

public class LoadListTask extends AsyncTask<Integer, String, ArrayList<CallEntry>> {

    private final String logTag = "CallRecorder";
    LoadCallback callback;
    int listType;
    public interface LoadCallback {
        public void onLoaded(ArrayList<CallEntry> items);
    }

    public LoadListTask(LoadCallback callback, int listType) {
        super();
        this.callback = callback;
        this.listType = listType;
    }

    @Override
    protected void onPostExecute(ArrayList<CallEntry> callEntries) {
        super.onPostExecute(callEntries);
        // The callback may be null, in which case the loaded list is dropped.
        if(callback != null) {
            callback.onLoaded(callEntries);
        }
    }

    @Override
    protected ArrayList<CallEntry> doInBackground(Integer... integers) {
        // Any Integer arguments passed to execute are ignored.
        return CallBoxManager.getInstance().getRecordsByWeeks(this.listType);
    }
}
