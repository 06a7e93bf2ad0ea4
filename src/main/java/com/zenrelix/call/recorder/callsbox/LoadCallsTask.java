/*
 * Runs CallDataManager.getCallHistory off the main thread for the page given by weeks. It then
 * hands the seven day summaries to a listener on the main thread.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.AsyncTask;

import java.util.ArrayList;

public class LoadCallsTask extends AsyncTask<Integer, String, ArrayList<RecordingInfo2> > {

    private final String tag = "CallRecorder";
    int weeks;
    OnCallsLoadedListener listener;

    public interface OnCallsLoadedListener{
        void onCallsLoaded(ArrayList<RecordingInfo2> result);
    }

    @SuppressWarnings("deprecation")
    public LoadCallsTask(OnCallsLoadedListener listener, int weeks)
    {
        super();
        this.listener = listener;
        this.weeks = weeks;
    }

    @Override
    protected void onPostExecute(ArrayList<RecordingInfo2> days) {
        super.onPostExecute(days);

        // A null listener drops the result.
        if( listener != null) {
            listener.onCallsLoaded(days);
        }
    }

    /**
     * The execute parameters are ignored; the page comes from the weeks value passed to the
     * constructor.
     */
    @Override
    protected ArrayList<RecordingInfo2> doInBackground(Integer... params) {
        return CallDataManager.getInstance().getCallHistory(weeks);
    }
}
