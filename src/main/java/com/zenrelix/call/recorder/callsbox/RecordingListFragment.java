/*
 * Shows the recordings of one section, index 0 or 1, in a RecyclerView and routes row taps to the
 * CallRecorder activity. loadFolderNames picks the section's folder and the other folder.
 * refreshFolders saves the scroll position and asks a RecordingLoaderFragment, found or added
 * under a fixed tag, to load that folder. onDataLoaded then clears the loading flag and reloads
 * the adapter. Taps open the player panel or select the row through playRecording, and
 * queueRecordings copies the playable rows into RecordingRegistry. setupAdapter restores the
 * scroll position that refreshFolders saved.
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


public class RecordingListFragment extends Fragment implements RecordingStateListener {

    /**
     * Argument key for the section index, written by newInstance and read in onCreateView.
     */
    private static final String ARG_SECTION_NUMBER = "index";
    private static final String logTag = "RecListFragment";

    View placeholderView;
    int index = 0;
    /**
     * True from the moment refreshFolders starts a load until onDataLoaded runs; while it is set,
     * refreshFolders returns early unless the caller asks it not to check.
     */
    private boolean loading = false;
    View rootView = null;
    public RecyclerView recyclerView = null;
    /**
     * Only ever 0 here, so onScrolled clears the menu-busy flag once the first visible row is past
     * position 1.
     */
    private int scrollIndex = 0;
    /**
     * Scroll position saved by refreshFolders before a reload and restored by setupAdapter; both
     * start at 0.
     */
    int firstVisiblePosition = 0;
    int topOffset = 0;
    ImageView emptyImage;

    String folderName;
    String destFolderName;
    public CallListAdapter adapter;
    private Context appContext;
    private TextView noFilesText;

    /**
     * Posts refreshRunnable for queueRecordings.
     */
    private Handler handler = new WeakHandler(this);

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            // Returning false leaves the long press unconsumed while the player panel is open.
            if (CallRecorder.isPanelOpen)
                return false;

            CallRowViewHolder holder = (CallRowViewHolder) view.getTag();
            // The position can be NO_POSITION (-1) for a row being removed; the list lookup in
            // handleItemAction then throws, and it returns false.
            int pos = holder.getBindingAdapterPosition();
            Log.w(logTag, "CallLog just got an item long-clicked: " + pos);

            return handleItemAction(view, pos);
        }
    };

    /**
     * Only items with adType 0 that are not headers go on to playRecording; all others return
     * false. A stale or invalid position throws inside the try and also returns false.
     */
    private boolean handleItemAction(View view, int pos) {
        try {
            RecordingInfo audioItem = adapter.getItems().get(pos);
            if (audioItem.adType > 0) {
                return false;
            } else if (!audioItem.isHeader) {
                return playRecording(audioItem, view, pos, false);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CallRowViewHolder holder = (CallRowViewHolder) view.getTag();
            int pos = holder.getBindingAdapterPosition();
            Log.w(logTag, "CallLog just got an item clicked: " + pos);
            if (pos == RecyclerView.NO_POSITION) {
                CrashReporter.recordException(new RuntimeException("RecyclerView.NO_POSITION"));
                return;
            }
            // While the long-press menu is open, a tap goes through the same selection path as a
            // long press instead of opening the player.
            if (CallRecorder.isLongpressMenuOpen)
            {
                handleItemAction(view, pos);
                return;
            }

            if (folderName == null) {
                CrashReporter.recordException(new NullPointerException("m_folder is null"));
                return;
            }

            RecordingInfo recInfo = adapter.getItems().get(pos);
            ImageView playAnim = (ImageView) view.findViewWithTag("play_anim");
            // The row's play_anim image is passed along with the recycler view.
            CallRecorder.getInstance().showPlayerPanel(recInfo, folderName, playAnim, recyclerView);
        }
    };

    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                CallRowViewHolder holder = (CallRowViewHolder) view.getTag();
                int pos = holder.getBindingAdapterPosition();
                RecordingInfo recInfo = adapter.getItems().get(pos);
                // Passes the holder's callRowHolder view, so playRecording searches that view for
                // the tagged header and check frame.
                playRecording(recInfo, holder.callRowHolder, pos, true);
            } catch (Exception ex)
            {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }
        }
    };

    View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                CallRowViewHolder holder = (CallRowViewHolder) view.getTag();
                int pos = holder.getBindingAdapterPosition();
                RecordingInfo recInfo = adapter.getItems().get(pos);

                // The contact picker gets the recording's full path. It is started from the
                // activity, so its result arrives there under longpressRequest.
                Intent i = new Intent();
                i.setClass(getActivity(), SelectContactActivity.class);
                i.putExtra("file", recInfo.fullPath);
                getActivity().startActivityForResult(i, CallRecorder.longpressRequest);
            } catch (Exception ex)
            {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }
        }
    };

    /**
     * Builds a RecordingItem from the row's tagged views and the record, hands it to
     * adapter.selectItem, and then lets the activity act on it. Returns the activity's answer, or
     * false when the folders are unset or the fragment is detached.
     */
    private boolean playRecording(RecordingInfo recInfo, View view, int pos, boolean showDialog) {

        if (folderName == null || destFolderName == null) {
            CrashReporter.recordException(new NullPointerException("m_folder or m_destfolder is null"));
            return false;
        }

        RecordingItem item = new RecordingItem();
        item.view = view.findViewWithTag("zika_row_header");
        item.layout = (RelativeLayout) view.findViewWithTag("check_frame");
        item.position = pos;
        item.title = recInfo.fileName;
        item.number = folderName;
        item.contactName = destFolderName;
        item.subtitle = recInfo.phone;
        item.detail = recInfo.timestamp;
        item.file = recInfo.file;
        // The label prefers a non-empty contact name and otherwise uses the phone.
        if (recInfo.name != null && recInfo.name.length() > 0)
        {
            item.label = recInfo.name;
        } else {
            item.label = recInfo.phone;
        }

        boolean result = adapter.selectItem(pos, item);

        // When selectItem returns false, the list is invalidated on the UI thread so the rows
        // redraw.
        if (!result)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (recyclerView != null)
                        recyclerView.invalidate();
                }
            });
        }

        boolean isPlaying = false;

        CallRecorder activity = ((CallRecorder) getActivity());
        if (activity != null) {
            isPlaying = activity.onLongpressItemClicked(recInfo, pos, index);
        }

        return isPlaying;
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static RecordingListFragment newInstance(int sectionNumber) {
        RecordingListFragment fragment = new RecordingListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate fragments, which is why the
     * section index travels in the arguments instead.
     */
    public RecordingListFragment() {
    }

    /**
     * Section 0 reads from the primary folder with the secondary as destination, and section 1 the
     * reverse. API 29 and above use the scoped folders, older versions the legacy ones. Any other
     * index leaves both names unchanged.
     */
    private void loadFolderNames() {
        if (index == 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folderName = AppSettings.getInstance().getScopedPrimaryFolder();
                destFolderName = AppSettings.getInstance().getScopedSecondaryFolder();
            } else {
                folderName = AppSettings.getInstance().getLegacyPrimaryFolder();
                destFolderName = AppSettings.getInstance().getLegacySecondaryFolder();
            }
        } else if (index == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folderName = AppSettings.getInstance().getScopedSecondaryFolder();
                destFolderName = AppSettings.getInstance().getScopedPrimaryFolder();
            } else {
                folderName = AppSettings.getInstance().getLegacySecondaryFolder();
                destFolderName = AppSettings.getInstance().getLegacyPrimaryFolder();
            }
        }
    }

    /**
     * The loading guard runs first, then the scroll position is saved for setupAdapter, then the
     * optional progress bar is shown. Only on API 29 exactly does the refresh stop when
     * AppSettings is not enabled. A missing activity or folder also ends the call before loading
     * is set.
     */
    public void refreshFolders(boolean doNotCheckLoading, boolean showOverlay) {

        try {
            if (!doNotCheckLoading && loading) {
                Log.i(logTag, "Refresh all from Service, DIR LOADING ALREADY, returning...");
                return;
            }

            // If this runs before onCreateView sets recyclerView, the resulting exception is
            // caught and logged below.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            }
            View firstVisibleItem = recyclerView.getChildAt(0);
            // Pixel offset of the first attached row's top, negative when that row is partly
            // scrolled off, so scrollToPositionWithOffset can restore it exactly.
            topOffset = (firstVisibleItem == null) ? 0 : firstVisibleItem.getTop();

            if (showOverlay && (rootView != null)) {
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loadingprogress);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (!AppSettings.getInstance(appContext).isEnabled())
                    return;
            }

            loadFolderNames();

            if (getActivity() == null)
                return;

            if (folderName == null) {
                CrashReporter.recordException(new NullPointerException("m_folder is null"));
                return;
            }

            // From here on, loading stays true until onDataLoaded resets it.
            loading = true;

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Looking the loader up by tag reuses one instance across refreshes. commit only
            // schedules the add, so startLoading is called on the instance directly.
            RecordingLoaderFragment mTaskFragment = (RecordingLoaderFragment) fm.findFragmentByTag("LoadFilesTaskFragment");
            if (mTaskFragment == null) {
                // add the fragment
                mTaskFragment = new RecordingLoaderFragment();
                fm.beginTransaction().add(mTaskFragment, "LoadFilesTaskFragment").commit();
            }
            mTaskFragment.startLoading(index, folderName);

        } catch (OutOfMemoryError ex) {
            CrashReporter.recordException(ex);
        } catch (Exception ex) {
            Log.e(logTag, "Error in RefreshFolders:", ex);
        }
    }

    /**
     * Called when the loader finishes; it needs onCreateView to have set adapter and emptyImage.
     * The empty image shows when RecordStore's list for this index has no entries.
     */
    public void onDataLoaded() {
        loading = false;
        Log.e(logTag, "DATA LOADED. Index: " + index + ", Folder: " + folderName);
        adapter.reloadItems();

        if (rootView != null) {
            ProgressBar progressBar =
                    (ProgressBar) rootView.findViewById(R.id.loadingprogress);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (RecordStore.getRecordList(index).size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
        }
    }

    /**
     * Recording status updates change nothing in this list.
     */
    @Override
    public void onRecordingStatus(int status, int duration, int amp) {
    }

    /**
     * Scrolls the list to the updated entry; does nothing until the adapter exists.
     */
    public void onRecordUpdated(CallEntry item) {
        if (adapter == null)
            return;

        adapter.scrollToCurrentItem( recyclerView, item );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // Inflated without a parent. An OutOfMemoryError is reported and leaves rootView null.
            rootView = inflater.inflate(R.layout.call_log, null);
        } catch (OutOfMemoryError ex) {
            CrashReporter.recordException(ex);
        }

        if (rootView != null) {
            recyclerView = rootView.findViewById(R.id.play_file_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setNestedScrollingEnabled(true);
            noFilesText = (TextView) rootView.findViewById(R.id.no_files);
            emptyImage = (ImageView) rootView.findViewById(R.id.empty_list);
        }
        Bundle args = getArguments();
        // The index must be read before loadFolderNames and setupAdapter, because both depend on
        // it; the arguments come from newInstance.
        index = args.getInt(ARG_SECTION_NUMBER);

        loadFolderNames();

        // setupAdapter uses appContext and recyclerView, so both are set before it runs.
        appContext = getActivity().getApplicationContext();
        setupAdapter();

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) RecordingListFragment.this.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Clears the menu-busy flag once the first visible row is more than one
                    // position away from scrollIndex.
                    if (Math.abs(scrollIndex - layoutManager.findFirstVisibleItemPosition()) > 1) {
                        CallRecorder.isMenuBusy = false;
                    }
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

        Log.i(logTag, "CallLog onResume about to load recording list again, does this work?, index:" + index );


        // A refresh runs when the activity reports loading, when this section has no list yet, or
        // when RecordStore marks the section active. Otherwise the registry queue for this index
        // is emptied and an open long-press menu is closed.
        if (CallRecorder.isLoading) {

            Log.i(logTag, "CallLog Refreshing Folder, new recordings");
            refreshFolders(false, true);
        } else {
            if (RecordStore.getRecordList(index) == null) {
                refreshFolders(false, true);
            } else {
                if (RecordStore.isActive(index))
                {
                    refreshFolders(false, true);
                    return;
                }
                RecordingRegistry.getInstance().getList(index).clear();
                if (CallRecorder.isLongpressMenuOpen) {
                    CallRecorder activity = ((CallRecorder) getActivity());
                    activity.closeLongpressMenu(0, 0, 0);
                }
            }
        }

    }

    /**
     * Marks every adapter item as loaded; does nothing before the adapter exists.
     */
    public void refreshAdapter() {
        if (adapter != null)
            adapter.markAllLoaded();
    }

    /**
     * Rebuilds this section's RecordingRegistry list from the adapter, with one RecordingItem per
     * row that is neither a header nor has a nonzero adType. For rows header, A, ad, B it queues A
     * at position 1 and B at position 3, and A goes to the activity at once.
     */
    public void queueRecordings() {
        try {
            RecordingItem item;
            RecordingInfo recInfo;

            if (adapter == null)
                return;

            if (folderName == null || destFolderName == null) {
                CrashReporter.recordException(new NullPointerException("m_folder or m_destfolder is null"));
                return;
            }

            int count = adapter.getItemCount();

            RecordingRegistry.getInstance().getList(index).clear();
            boolean loadFirst = false;

            for (int i = 0; i < count; i++) {
                recInfo = adapter.getItems().get(i);

                // Skip already loaded items
                if (recInfo.isHeader || recInfo.adType != 0)
                    continue;

                item = new RecordingItem();

                // The row view is looked up by adapter position. Where no row view is attached,
                // the item gets null view and layout.
                View rowView = recyclerView.getLayoutManager().findViewByPosition(i);
                if (rowView != null) {

                    item.view = rowView.findViewWithTag("zika_row_header");
                    item.layout = (RelativeLayout) rowView.findViewWithTag("check_frame");
                } else {
                    item.view = null;
                    item.layout = null;
                }
                item.position = i;
                item.title = recInfo.fileName;
                item.number = folderName;
                item.contactName = destFolderName;
                item.subtitle = recInfo.phone;
                item.detail = recInfo.timestamp;
                item.file = recInfo.file;

                RecordingRegistry.getInstance().getList(index).add(item);

                if (!loadFirst) {
                    loadFirst = true;
                    ((CallRecorder) getActivity()).onLongpressItemClicked(recInfo, i, index);
                }
            }

            // Runs only when something was queued. The zero-delay post runs refreshRunnable on a
            // later turn of the handler's looper, after this call and its notifyDataSetChanged.
            if (loadFirst)
            {
                handler.postDelayed(refreshRunnable, 0);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Filtering is done by the adapter; does nothing before it exists.
     */
    public void filterRecordings(String filter) {
        if (adapter != null) {
            adapter.filter(filter);
        }
    }

    /**
     * Creates a fresh adapter on each call and scrolls to the position saved by refreshFolders,
     * which is 0, 0 before any refresh. It then hides the progress bar and sets the empty image
     * from RecordStore's list for this index.
     */
    public void setupAdapter() {
        Log.e(logTag, "Creating adapter, Setting adapter. Index: " + index + ", Folder: " + folderName);
        adapter = new CallListAdapter(appContext, index, this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(firstVisiblePosition, topOffset);
        }

        if (rootView != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loadingprogress);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (RecordStore.getRecordList(index).size() == 0) {

            emptyImage.setVisibility(View.VISIBLE);

        } else {
            emptyImage.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the adapter's filter; does nothing before the adapter exists.
     */
    public void clearAdapterSelection() {
        if (adapter != null) {
            adapter.clearFilter();
        }
    }

    /**
     * Requests a redraw without changing the adapter's data.
     */
    public void refreshRecyclerView() {
        recyclerView.invalidate();
    }

    /**
     * Calls the activity with no record and position 1 for this section. A detached fragment makes
     * the call throw, and the exception is printed and ignored.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                CallRecorder recAct = (CallRecorder)getActivity();
                recAct.onLongpressItemClicked(null, 1, index);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

}
