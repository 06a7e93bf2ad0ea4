/*
 * Loads contact details for one call-list row off the UI thread and then fills that row.
 * doInBackground replaces the task's RecordingInfo with what CallDataManager returns and marks it
 * loaded. onPostExecute fills the row through the adapter only if the holder still sits at the
 * position the task was started for, because a recycled holder may now show another row.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

public class RecordLoadTask extends AsyncTask<Void, Void, RecordingInfo>
{
    private CallRowViewHolder holder;
    int position;
    RecordingInfo recordingInfo;
    Context context;
    CallListAdapter listener;

    public RecordLoadTask(CallRowViewHolder holder, int position, RecordingInfo recordingInfo, Context context, CallListAdapter listener)
    {
        this.holder = holder;
        this.position = position;
        this.recordingInfo = recordingInfo;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected RecordingInfo doInBackground(Void... params) {

        // Background process
        RecordingInfo data = CallDataManager.getInstance().fillContactInfo(recordingInfo);
        recordingInfo = data;
        recordingInfo.isLoaded = true;
        return data;
    }

    @Override
    protected void onPostExecute(RecordingInfo info) {
        super.onPostExecute(info);

        // UI, recycling aware
        if (holder.getBindingAdapterPosition() == position) {
            listener.fillRowData(recordingInfo, holder, context);
        }
    }
}
