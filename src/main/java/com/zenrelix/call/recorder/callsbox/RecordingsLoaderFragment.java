/*
 * Loads the recordings of one folder on a background thread into a shared per-index list held by
 * RecorderState, putting a date header item before each recording that starts a new calendar day.
 * loadRecordings packs the index and folder into an ItemInfo and runs LoadTask on the thread pool.
 * The task calls loadFromDirectory, which rebuilds the list through addWithDateHeader. On the main
 * thread the task then notifies the attached activity through LoadListener and clears that index's
 * flag in RecorderState.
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
import java.util.Calendar;

public class RecordingsLoaderFragment extends Fragment {
    public interface LoadListener {
        void onLoadFinished(boolean succeeded, int index);
    }

    private Context context = null;
    private LoadListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // LoadListener.
        listener = (LoadListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener null, a task that finishes after detach skips the callback but still
        // clears its flag.
        listener = null;
    }

    public void loadRecordings(int index, String folderName) {
        // Stored before the task starts so the background load can read resources and format dates
        // for headers.
        context = CallRecorderApp.getInstance().getApplicationContext();

        ItemInfo itemInfo = new ItemInfo();
        itemInfo.index = index;
        itemInfo.label = folderName;
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemInfo);
    }

    private class LoadTask extends AsyncTask<ItemInfo, String, Boolean> {
        int position;
        String directory;

        @Override
        protected Boolean doInBackground(ItemInfo... params) {
            ItemInfo itemInfo = params[0];
            position = itemInfo.index;
            directory = itemInfo.label;

            loadFromDirectory(position, directory);
            // Always reports success, because loadFromDirectory logs its own exceptions instead of
            // passing them back.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {
                if (listener != null) {
                    listener.onLoadFinished(aBoolean, position);
                }
                RecorderState.setFlag(position, false);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Synchronized on the fragment, so loads for different indexes run one at a time. Clearing the
     * list and setting the stored header time to 0 first makes each load rebuild the list from
     * scratch.
     */
    private synchronized void loadFromDirectory(int index, String folderName) {
        try {
            RecordingCleaner fileLister = new RecordingCleaner(folderName, context, index);
            RecorderState.getList(index).clear();
            RecorderState.setTime(index, 0);
            long start = 0;
            // Only loads for index 0 are timed and logged.
            if (index == 0) {
                start = System.currentTimeMillis();
                Log.i("LoadFilesTaskFragment", "Load started:" + folderName);
            }

            File[] files = fileLister.listRecordings();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    RecordingInfo recordingInfo = loadFile(file);
                    // Files for which no record is returned are skipped and get no header.
                    if (recordingInfo != null) {
                        addWithDateHeader(recordingInfo, index);
                    }
                }
            }
            if (index == 0) {
                long end = System.currentTimeMillis();
                int totalFiles = files != null ? files.length : 0;
                String message = "Load finished, total files:" + totalFiles + ", Time:" + (end - start);
                Log.i("LoadFilesTaskFragment", message);
            }
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment", "loadRecordingsFromDir", e);
        }
    }

    private RecordingInfo loadFile(File file) {
        String name = file.getAbsolutePath();
        return CallBoxManager.getInstance().getRecord(name, file);
    }

    // Adds a date header before the recording when it starts a new day
    private void addWithDateHeader(RecordingInfo recording, int index) {
        try {
            String time = recording.timestamp;
            // A missing timestamp is replaced with the current time and written back, so that
            // recording is grouped under today.
            if (time == null || time.length() == 0) {
                time = Long.valueOf(System.currentTimeMillis()).toString();
                recording.timestamp = time;
            }
            // A stored time of 0 means no header has been added yet in this load. Each timestamp
            // is compared only with the last header's day, so files at 10:00 and 15:00 on one day
            // share a header. A file from another day gets a new header, even if an earlier header
            // was for that same day.
            if (RecorderState.getTime(index) == 0 ||
                    !isSameDay(RecorderState.getTime(index), Long.parseLong(recording.timestamp))) {
                RecorderState.setTime(index, Long.parseLong(recording.timestamp));
                RecordingInfo header = new RecordingInfo();
                header.isHeader = true;
                // Uses the platform's DateUtils.isToday rather than this class's isToday; the
                // prefix is then followed by the weekday and date, without the year.
                if (DateUtils.isToday(RecorderState.getTime(index))) {
                    header.headerText = context.getResources().getString(R.string.today) + ", ";
                } else if (isYesterday(RecorderState.getTime(index))) {
                    header.headerText = context.getResources().getString(R.string.yesterday) + ", ";
                }
                header.headerText += DateUtils.formatDateTime(context,
                        RecorderState.getTime(index), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                RecorderState.getList(index).add(header);
            }
            RecorderState.getList(index).add(recording);
        } catch (Exception ee) {
            Log.e("LoadFilesTaskFragment", "checkforheader", ee);
        }
    }

    /**
     * Compares year and day of year in the default time zone, so 23:59 and 00:01 on the next day
     * count as different days.
     */
    public static boolean isSameDay(long ts1, long ts2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date mDate1 = new Date(ts1);
        Date mDate2 = new Date(ts2);
        cal1.setTime(mDate1);
        cal2.setTime(mDate2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(long time) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date mDate1 = new Date(time);
        Date mDate2 = new Date(System.currentTimeMillis());
        cal1.setTime(mDate1);
        cal2.setTime(mDate2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the year matches and today's day of year is one more than that of the time.
     * Because the years must match, a time on 31 December checked on 1 January gives false.
     */
    private static boolean isYesterday(long time) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date mDate1 = new Date(System.currentTimeMillis());
        Date mDate2 = new Date(time);
        cal1.setTime(mDate1);
        cal2.setTime(mDate2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == (cal2.get(Calendar.DAY_OF_YEAR) + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is kept across activity recreation, and onAttach points the listener at the
        // new activity.
        setRetainInstance(true);
    }
}
