/*
 * Fills in a list row's contact details off the UI thread, then updates the row only if its view
 * holder still shows the same position. The filled record is marked as loaded before it is handed
 * back.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

public class LoadRecordTask extends AsyncTask <Void, Void, RecordingInfo>{
    RecordingInfo info;
    Context context;
    private CallRowViewHolder holder;
    int position;
    CallListAdapter listener;

    public LoadRecordTask(CallRowViewHolder holder, int position, RecordingInfo info, Context context, CallListAdapter listener){

        this.holder = holder;
        this.position = position;
        this.info = info;
        this.context = context;
        this.listener = listener;
    }
    @Override
    protected RecordingInfo doInBackground(Void... voids) {
        RecordingInfo resultInfo = CallDataManager.getInstance().fillContactInfo(info);
        // Replacing the field lets onPostExecute use the filled record.
        info = resultInfo;
        info.isLoaded = true;
        return resultInfo;
    }

    @Override
    protected void onPostExecute(RecordingInfo resultInfo) {
        super.onPostExecute(resultInfo);
        // A recycled holder may now show another row; without this check stale data would
        // overwrite it.
        if (holder.getBindingAdapterPosition() == position){
            listener.fillRowData(info, holder, context);
        }
    }
}
