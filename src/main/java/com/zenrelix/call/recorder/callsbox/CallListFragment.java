/*
 * Shows one tab's list of call recordings in a RecyclerView backed by CallListAdapter, loading the
 * files through a headless RecordingsLoaderFragment. onCreateView reads the "index" argument,
 * resolves the folders through updateFolderPaths and builds the adapter. onResume decides whether
 * refreshFolders starts a load, and onDataLoaded then clears the loading flag and reloads the
 * adapter. Row taps and long presses build a RecordingItem and pass the row to the CallRecorder
 * activity. The index picks which list is used in RecorderState and RecordingRegistry, and which
 * of the two configured folders is the source.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CallListFragment extends Fragment implements RecordingStateListener {

    private static final String TAG = "RecListFragment";
    public CallListAdapter adapter;
    String folder;
    String destFolder;
    View unusedView;
    /**
     * Tab selector set from the "index" argument: 0 reads the primary folder as the source, and 1
     * reads the secondary one. Any other value leaves folder and destFolder unchanged.
     */
    int index = 0;
    /**
     * Guards against overlapping loads that are not forced. refreshFolders sets it once a load is
     * started, and onDataLoaded clears it.
     */
    private boolean loading = false;
    View rootView = null;
    public RecyclerView recyclerView = null;
    private int firstVisibleItem = 0;
    ImageView emptyListView;
    private TextView noFilesText;
    /**
     * Scroll position captured in refreshFolders before a reload and restored by
     * scrollToPositionWithOffset in setupAdapter.
     */
    int savedFirstPosition = 0;
    int savedTopOffset = 0;
    private Context appContext;
    private Handler handler = new WeakHandler(this);

    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            // While the player panel is open, the long press is not consumed, because returning
            // false lets the view treat it as not handled.
            if (CallRecorder.isPanelOpen) {
                return  false;
            }

            CallRecordViewHolder holder = (CallRecordViewHolder)view.getTag();
            int row = holder.getBindingAdapterPosition();
            Log.w(TAG, "CallLog just got an item long-clicked: " + row);
            // The result of the selection path becomes the long-click result, so false leaves the
            // press unconsumed.
            return onItemLongPress(view, row);
        }
    };

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            CallRecordViewHolder holder = (CallRecordViewHolder)view.getTag();
            int row = holder.getBindingAdapterPosition();
            Log.w(TAG, "CallLog just got an item clicked: " + row);

            // The holder has no adapter position, for example while a layout change is pending, so
            // the tap is reported and ignored.
            if (row == RecyclerView.NO_POSITION) {
                CrashReporter.recordException(new RuntimeException("RecyclerView.NO_POSITION"));
                return;
            }
            // While the long-press menu is open, a tap goes through the same selection path as a
            // long press instead of opening the player.
            if (CallRecorder.isLongpressMenuOpen) {
                onItemLongPress(view, row);
                return;
            }

            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("m_folder is null"));
                return;
            }

            // The adapter position is used directly as an index into getItems(), so that list must
            // stay in step with what the adapter displays.
            RecordingInfo wav = adapter.getItems().get(row);

            ImageView imageView = (ImageView) view.findViewWithTag("play_anim");
            // The row's "play_anim" image and the list are handed to the activity along with the
            // row and the source folder.
            CallRecorder.getInstance().showPlayerPanel(wav, folder, imageView, recyclerView);


        }
    };

    public void redrawList() {
        recyclerView.invalidate();
    }
    View.OnClickListener contactPickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CallRecordViewHolder holder = (CallRecordViewHolder) v.getTag();
                int row = holder.getBindingAdapterPosition();

                final RecordingInfo item = adapter.getItems().get(row);
                // The holder's callRowHolder is the root used for the tag lookups inside
                // startPlayback.
                startPlayback(item, holder.callRowHolder, row, true);

            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }

        }
    };

    View.OnClickListener selectContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CallRecordViewHolder holder = (CallRecordViewHolder) v.getTag();
                int row = holder.getBindingAdapterPosition();

                final RecordingInfo item = adapter.getItems().get(row);
                Intent i = new Intent();
                i.setClass(getActivity(), SelectContactActivity.class);
                i.putExtra("file", item.fileName);
                // The SelectContactActivity result returns under CallRecorder.longpressRequest.
                // The file name travels as "file".
                startActivityForResult(i, CallRecorder.longpressRequest);

            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }

        }
    };


    /*
     * Marks the row as selected in the adapter and hands the item to the activity.
     */
    private boolean startPlayback(
            final RecordingInfo item, final View rootView, int row, boolean forcePlay) {
        // Both folders come from updateFolderPaths; without them the item cannot be described, so
        // the call is reported and refused.
        if (folder == null || destFolder == null) {
            CrashReporter.recordException(new NullPointerException("m_folder or m_destfolder is null"));
            return false;
        }

        RecordingItem currentItem = new RecordingItem();
        currentItem.view = rootView.findViewWithTag("zika_row_header");
        currentItem.layout = (RelativeLayout) rootView.findViewWithTag("check_frame");
        currentItem.position = row;
        currentItem.title = item.fileName;
        // number and contactName carry the source and destination folders here, not a phone number
        // or a contact name.
        currentItem.number = folder;
        currentItem.contactName = destFolder;
        currentItem.subtitle = item.phone;
        currentItem.detail = item.timestamp;
        currentItem.file = item.file;

        // Falls back to the number when the contact name is null or empty.
        if ((item.name != null) && (item.name.length() > 0)) {
            currentItem.label = item.name;
        } else {
            currentItem.label = item.phone;
        }


        // When selectItem returns false, the list is invalidated on the UI thread so that it
        // redraws.
        if (!adapter.selectItem(row, currentItem)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null) {
                        recyclerView.invalidate();
                    }
                }
            });
        }

        CallRecorder main = (CallRecorder) getActivity();
        if (main != null) {
            // The activity decides the final result; a detached fragment, where getActivity() is
            // null, returns false.
            return main.onLongpressItemClicked(item, row, index);
        }
        return false;
    }

    /**
     * onCreateView needs the "index" argument, so fragments for this list should be created here
     * and not with the bare constructor.
     */
    public static CallListFragment newInstance(int index) {
        CallListFragment f = new CallListFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }


    /**
     * Posted by queueFilesForPlayback after it queues rows. The try block catches the failure when
     * getActivity() is null or is not a CallRecorder.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                CallRecorder main = (CallRecorder) getActivity();
                main.onLongpressItemClicked(null, 1, index);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * forceRefresh skips the in-progress check, and showProgress shows the loading bar before the
     * load starts. The loader later calls back through onDataLoaded.
     */
    public void refreshFolders(boolean forceRefresh, boolean showProgress) {
        try {
            if (!forceRefresh) {
                if (loading) {
                    Log.i(TAG, "Refresh all from Service, DIR LOADING ALREADY, returning...");
                    return;
                }
            }

            // The first visible item and its pixel offset are saved for setupAdapter. For example,
            // item 12 shown 40 px above the top saves 12 and -40.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                savedFirstPosition = layoutManager.findFirstVisibleItemPosition();
            }
            View firstChild = recyclerView.getChildAt(0);
            savedTopOffset = (firstChild == null) ? 0 : firstChild.getTop();


            if (showProgress && rootView != null) {
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loadingprogress);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            // Only on Android 10 exactly, the load stops when folder access has not been granted.
            // It stops before loading is set, so a later call can try again.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                AppSettings appSettings = AppSettings.getInstance(this.appContext);
                if (appSettings.isFolderAccessGranted() == false) {
                    return;
                }
            }
            // The paths are resolved again on each load, so changes to the folder settings are
            // picked up.
            updateFolderPaths();

            if (getActivity() == null) {
                return;
            }
            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("m_folder is null"));
                return;
            }
            // Set only once a load is started, and only onDataLoaded clears it. A non-forced call
            // made before that returns early.
            loading = true;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // An existing loader fragment is found by its tag and reused; a new one is added only
            // when none is registered under that tag.
            RecordingsLoaderFragment taskFragment = (RecordingsLoaderFragment) fm.findFragmentByTag("LoadFilesTaskFragment");

            if (taskFragment == null) {
                taskFragment = new RecordingsLoaderFragment();
                fm.beginTransaction().add(taskFragment, "LoadFilesTaskFragment").commit();
            }

            // now pass the request to the fragment
            taskFragment.loadRecordings(index, folder);
        } catch (OutOfMemoryError oom) {
            CrashReporter.recordException(oom);
        } catch (Exception ex) {
            Log.e(TAG, "Error in RefreshFolders:", ex);

        }
    }

    private void updateFolderPaths() {
        // Android 10 and later use the scoped folder settings. Index 1 swaps source and
        // destination relative to index 0.
        if (index == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folder = AppSettings.getInstance().getPrimaryFolderScoped();
                destFolder = AppSettings.getInstance().getSecondaryFolderScoped();
            } else {
                folder = AppSettings.getInstance().getPrimaryFolder();
                destFolder = AppSettings.getInstance().getSecondaryFolder();
            }
        } else if (index == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folder = AppSettings.getInstance().getSecondaryFolderScoped();
                destFolder = AppSettings.getInstance().getPrimaryFolderScoped();
            } else {
                folder = AppSettings.getInstance().getSecondaryFolder();
                destFolder = AppSettings.getInstance().getPrimaryFolder();
            }
        }
    }

    /**
     * Called when a load finishes: it clears the loading flag, reloads the adapter, hides the
     * progress bar and toggles the empty-list image.
     */
    public void onDataLoaded() {
        loading = false;
        Log.e(TAG, "DATA LOADED. Index: " + index + ", Folder: " + folder);
        adapter.reloadItems();
        if (rootView != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loadingprogress);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        // RecorderState.getList(index) must be non-null here; an empty list shows the empty image.
        if (RecorderState.getList(index).size() == 0) {
            emptyListView.setVisibility(View.VISIBLE);
        } else {
            emptyListView.setVisibility(View.GONE);
        }
    }

    public void onRefreshEvent(CallEntry day) {
        if (this.adapter != null) {
            this.adapter.scrollToCurrentItem(recyclerView, day);
        }
    }

    @Override
    public void onRecordingStatus(int state, int dailyLimit, int cloudStorage) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // If inflation runs out of memory, the error is reported and rootView stays null, so
            // the view lookups below are skipped.
            rootView = inflater.inflate(R.layout.call_log, null);

        } catch (OutOfMemoryError e) {
            CrashReporter.recordException(e);
        }

        if (rootView != null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.play_file_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setNestedScrollingEnabled(true);
            noFilesText = (TextView) rootView.findViewById(R.id.no_files);
            emptyListView = (ImageView) rootView.findViewById(R.id.empty_list);
        }

        Bundle args = getArguments();
        // getArguments() must be non-null here, which newInstance ensures.
        index = args.getInt("index");

        updateFolderPaths();

        // The application context is kept for the adapter and for the AppSettings lookup in
        // refreshFolders.
        appContext = getActivity().getApplicationContext();
        setupAdapter();

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) CallListFragment.this.recyclerView.getLayoutManager();
                // isMenuBusy is cleared once the first visible row differs from firstVisibleItem
                // by more than one. For example, with firstVisibleItem 0, scrolling until row 2 is
                // first clears it.
                if (layoutManager != null
                        && Math.abs(firstVisibleItem - layoutManager.findFirstVisibleItemPosition()) > 1) {
                    CallRecorder.isMenuBusy = false;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "CallLog onResume about to load recording list again, does this work?, index:" + index);

        // A reload happens when the activity reports isLoading, when no list is cached for this
        // tab, or when its RecorderState flag is set. Otherwise the playback queue is emptied and
        // any open long-press menu is closed.
        if (CallRecorder.isLoading) {
            Log.i(TAG, "CallLog Refreshing Folder, new recordings");
            refreshFolders(false, true);
        } else {
            if (RecorderState.getList(index) == null) {
                refreshFolders(false, true);
            } else {
                if (RecorderState.getFlag(index)) {
                    refreshFolders(false, true);
                } else {
                    RecordingRegistry.getInstance().getList(index).clear();
                    if (CallRecorder.isLongpressMenuOpen) {
                        CallRecorder main = (CallRecorder) getActivity();
                        main.closeLongpressMenu(0, 0, 0);
                    }
                }
            }
        }
    }
    public void clearState() {
        if (this.adapter != null) {
            this.adapter.clearFilter();
        }
    }

    /*
     * Queues every local, non-header row for playback and selects the first one.
     */
    public void queueFilesForPlayback() {

        try {
            if (adapter == null) {
                return;
            }
            if (folder == null || destFolder == null) {
                CrashReporter.recordException(new NullPointerException("m_folder or m_destfolder is null"));
                return;
            }

            boolean playbackStarted = false;
            int size = adapter.getItemCount();
            RecordingRegistry.getInstance().getList(index).clear();
            for (int i = 0; i < size; i++) {
                // only rows that are not headers and have no cloud state
                RecordingInfo row = adapter.getItems().get(i);
                if (!row.isHeader && row.adType == 0) {
                    RecordingItem item = new RecordingItem();

                    // The row view is looked up by adapter position. A row with no attached view
                    // keeps its view fields null.
                    View rootView = recyclerView.getLayoutManager().findViewByPosition(i);
                    if (rootView != null) {
                        item.view = rootView.findViewWithTag("zika_row_header");
                        item.layout = (RelativeLayout) rootView.findViewWithTag("check_frame");

                    }
                    item.position = i;
                    item.title = row.fileName;
                    item.number = folder;
                    item.contactName = destFolder;
                    item.subtitle = row.phone;
                    item.detail = row.timestamp;
                    item.file = row.file;

                    RecordingRegistry.getInstance().getList(index).add(item);

                    // Only the first qualifying row is passed to the activity; later rows are only
                    // added to the queue.
                    if (playbackStarted == false) {
                        CallRecorder main = (CallRecorder) getActivity();
                        main.onLongpressItemClicked(row, i, index);
                        playbackStarted = true;
                    }
                }
            }
            if (playbackStarted) {
                // A zero delay still queues refreshRunnable on the handler, so it runs after this
                // method, and the notifyDataSetChanged below, have returned.
                handler.postDelayed(refreshRunnable, 0);

                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyFilter(String filter) {
        if (adapter != null) {
            adapter.filter(filter);
        }
    }

    public void setupAdapter() {
        Log.e(TAG, "Creating adapter, Setting adapter. Index: " + index + ", Folder: " + folder);

        // A new adapter is built on each call; it gets this fragment and reads the list for the
        // current index.
        adapter = new CallListAdapter(appContext, index, this);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(savedFirstPosition, savedTopOffset);
        }

        if (rootView != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loadingprogress);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // RecorderState.getList(index) must be non-null when the adapter is set up.
        if (RecorderState.getList(index).size() == 0) {
            emptyListView.setVisibility(View.VISIBLE);
        } else {
            emptyListView.setVisibility(View.GONE);
        }
    }
    public void refreshAdapterState() {
        if (this.adapter != null) {
            this.adapter.markAllLoaded();
        }
    }

    /*
     * Only local, non-header rows can be selected.
     */
    private boolean onItemLongPress(View view, int row) {
        try {
            RecordingInfo item = (RecordingInfo)(adapter.getItems().get(row));
            if (item.adType > 0) {
                return false;
            } else if (item.isHeader) {
                return false;
            } else {
                // forcePlay is false on the long-press path. Any exception, such as a row index
                // outside the item list, yields false.
                return startPlayback(item, view, row, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

}
