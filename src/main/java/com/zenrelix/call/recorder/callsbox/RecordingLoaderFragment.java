/*
 * Loads the recordings of one type on a background thread into RecordStore's per-type list,
 * inserting a header entry before the first recording of each new day. startLoading captures the
 * application context and starts the task, whose loadRecordings clears the list and adds each file
 * mapped to a RecordingInfo. On completion the attached activity is told through LoadListener and
 * the type is marked inactive in RecordStore.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

public class RecordingLoaderFragment extends Fragment {
    private Context appContext = null;
    private LoadListener callback;

    public interface LoadListener {
        void onLoadComplete(boolean success, int type);
    }

    /**
     * RecordStore's time for the type marks the day of the last header; a new header goes in when
     * that time is 0 or falls on a different day. Example: items at 10:00 and 08:00 on one day
     * share a header, while an item from the previous day gets another. An empty timestamp becomes
     * now; a non-numeric one throws in parseLong, so the item is logged and dropped.
     */
    private void addWithHeader(RecordingInfo rf, int type) {
        try {
            if (rf.timestamp == null || rf.timestamp.length() == 0) {
                rf.timestamp = Long.valueOf(System.currentTimeMillis()).toString();
            }

            if (RecordStore.getTime(type) == 0
                    || !isSameDay(RecordStore.getTime(type), Long.parseLong(rf.timestamp))) {
                RecordStore.setTime(type, Long.parseLong(rf.timestamp));
                RecordingInfo rfHeader = new RecordingInfo();
                rfHeader.isHeader = true;
                rfHeader.headerText = "";
                // Today or yesterday prefixes the weekday and date, which are shown without the
                // year.
                if (DateUtils.isToday(RecordStore.getTime(type))) {
                    rfHeader.headerText = appContext.getResources().getString(R.string.today) + ", ";
                } else if (isYesterday(RecordStore.getTime(type))) {
                    rfHeader.headerText = appContext.getResources().getString(R.string.yesterday) + ", ";
                }

                String dateString = rfHeader.headerText;
                dateString += DateUtils.formatDateTime(appContext, RecordStore.getTime(type),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                rfHeader.headerText = dateString;
                RecordStore.getRecordList(type).add(rfHeader);
            }
            RecordStore.getRecordList(type).add(rf);
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment", "checkforheader", e);
        }
    }

    /**
     * Compares year and day of year in the default time zone, so 23:59 and 00:01 on the next day
     * count as different days.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar dt1 = Calendar.getInstance();
        Calendar dt2 = Calendar.getInstance();
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        dt1.setTime(date1);
        dt2.setTime(date2);

        return dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)
                && dt1.get(Calendar.DAY_OF_YEAR) == dt2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(long time1) {
        Calendar dt1 = Calendar.getInstance();
        Calendar dt2 = Calendar.getInstance();
        Date date1 = new Date(time1);
        Date date2 = new Date(System.currentTimeMillis());
        dt1.setTime(date1);
        dt2.setTime(date2);

        return dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)
                && dt1.get(Calendar.DAY_OF_YEAR) == dt2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Example: on 1 January, stepping now back one day gives 31 December of the prior year, which
     * then matches on both year and day.
     */
    private static boolean isYesterday(long time1) {
        Calendar dt2 = Calendar.getInstance();
        Calendar dt1 = Calendar.getInstance();
        Date date1 = new Date(System.currentTimeMillis());
        Date date2 = new Date(time1);
        dt1.setTime(date1);
        dt2.setTime(date2);
        // step back one day so that year boundaries are handled
        dt1.add(Calendar.DAY_OF_YEAR, -1);

        return dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)
                && dt1.get(Calendar.DAY_OF_YEAR) == dt2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Synchronized, so loads for different types run one at a time over RecordStore's shared
     * state; errors are logged and keep whatever was added so far.
     */
    private synchronized void loadRecordings(int type, String folderText) {
        try {
            ArrayList<RecordingInfo> recordList;
            long timestart = 0;

            RecordingCleaner fileMover = new RecordingCleaner(folderText, appContext, type);
            recordList = RecordStore.getRecordList(type);
            // Resetting the time to 0 makes the first item open a fresh header.
            recordList.clear();
            RecordStore.setTime(type, 0L);

            if (type == 0) {
                timestart = System.currentTimeMillis();
                Log.i("LoadFilesTaskFragment", "Load started:" + folderText);
            }

            File[] recordingsList = fileMover.listRecordings();

            for (int i = 0; recordingsList != null && i < recordingsList.length; i++) {
                File file = recordingsList[i];
                RecordingInfo item = toRecording(file);
                // Files mapped to null are skipped.
                if (item != null) {
                    addWithHeader(item, type);
                }
            }

            if (type == 0) {
                Log.i("LoadFilesTaskFragment", "Load finished, total files:" + recordingsList.length
                        + ", Time:" + (System.currentTimeMillis() - timestart));
            }
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment", "loadRecordingsFromDir", e);
        }
    }

    /**
     * Starts loading all required files
     */
    public void startLoading(int type, String folderName) {
        // Set before the task starts, since addWithHeader reads string resources through it.
        appContext = CallRecorderApp.getInstance().getApplicationContext();
        ItemInfo params = new ItemInfo();
        params.index = type;
        params.label = folderName;
        LoadRecordingsTask loadTask = new LoadRecordingsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LoadListener, or this cast throws.
        callback = (LoadListener) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the fragment keeps a running task reporting to whichever activity is attached
        // when it finishes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A load that finishes while detached reports to no one, but the type is still marked
        // inactive.
        callback = null;
    }

    /**
     * Keeps type so onPostExecute, on the main thread, reports which list finished; the result is
     * always true because loadRecordings handles its own errors.
     */
    private class LoadRecordingsTask extends AsyncTask<ItemInfo, String, Boolean> {
        int type;
        String dir;

        @Override
        protected Boolean doInBackground(ItemInfo... loadParams) {
            ItemInfo params = loadParams[0];
            type = params.index;
            dir = params.label;
            loadRecordings(type, dir);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (RecordingLoaderFragment.this.callback != null) {
                    RecordingLoaderFragment.this.callback.onLoadComplete(result, type);
                }
                RecordStore.setActive(type, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null result means the file produces no list entry.
     */
    private RecordingInfo toRecording(File file) {
        return CallDataManager.getInstance().findRecording(file.getAbsolutePath(), file);
    }

}
