/*
 * A settings screen that lets the user cap stored recordings by file count, total size or age, and
 * shows how much space the recordings use. onCreateView binds the views, builds the option lists,
 * loads saved preferences into fields and views, refreshes the usage gauge and then attaches
 * listeners. Every user change goes through saveSetting, which writes the preference and updates
 * the matching field. The cleanup button starts a BackgroundTask with this fragment as its
 * callback. When the task ends, onTaskFinished refreshes the stats, closes the progress dialog and
 * broadcasts a sync status.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import prefs.EditorUtil;

public class MemorySettingsFragment extends Fragment implements RecordingStateListener, FragmentFilter, BackgroundTask.TaskCallback {
    /**
     * The most recent cleanup run; it is replaced on each cleanup click.
     */
    private BackgroundTask cleanupTask;
    /**
     * Set to this fragment in onCreate; the cleanup listener passes it to the task as its callback
     * and uses its child fragment manager for the dialog.
     */
    MemorySettingsFragment settingsFragment;
    Context appContext;
    boolean useMemoryLimit;
    // 1 file number, 2 file size in space, 3 file date
    int memoryLimitType;
    /**
     * These three hold indexes into the matching option lists, not counts or sizes; each list has
     * six entries, so the valid range is 0 to 5.
     */
    int fileNumberLimit;
    int fileSizeLimit;
    int fileDateLimit;
    ImageButton fileNumberButton;
    ImageButton spaceUsageButton;
    ImageButton fileDateButton;
    SeekBar limitSeekBar;
    TextView fileNumberLabel;
    TextView spaceUsageLabel;
    TextView fileDateLabel;
    TextView sdCardTitle;
    TextView spaceOccupiedText;
    TextView filesOccupiedText;
    TextView limitDescText;
    CheckBox memoryLimitCheck;
    List<String> fileNumberOptions;
    List<String> fileSizeOptions;
    List<String> fileDateOptions;
    SemiCircleProgressBarView frontProgress;
    SemiCircleProgressBarView backProgress;

    Button cleanupButton;

    /**
     * Free space on the data partition, from block size times available blocks; for example,
     * 4096-byte blocks with 1000 free give 4,096,000 bytes. Both values are long, so the product
     * does not overflow int.
     */
    public static long getAvailableBytes() {
        StatFs intFreeStatFs = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = intFreeStatFs.getBlockSize();
        return blockSize * intFreeStatFs.getAvailableBlocks();
    }

    /**
     * The checkbox is set here, before onCreateView attaches its change listener, so loading does
     * not trigger saveSetting. The defaults are type 1 and count index 2, which is "100" files.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        useMemoryLimit = preferences.getBoolean("USE_MEMORY_LIMIT", false);
        memoryLimitCheck.setChecked(useMemoryLimit);
        memoryLimitType = preferences.getInt("MEMORY_LIMIT_TYPE", 1);
        fileNumberLimit = preferences.getInt("FILE_NUMBER_LIMIT_OPTION", 2);
        fileSizeLimit = preferences.getInt("FILE_SIZE_LIMIT_OPTION", 0);
        fileDateLimit = preferences.getInt("FILE_DATE_LIMIT_OPTION", 0);
    }

    /**
     * These must be built before updateLimitViews runs, because it indexes them with the stored
     * option indexes.
     */
    private void initOptionLists() {
        fileNumberOptions = new ArrayList<>();
        fileNumberOptions.add("10");
        fileNumberOptions.add("50");
        fileNumberOptions.add("100");
        fileNumberOptions.add("200");
        fileNumberOptions.add("500");
        fileNumberOptions.add("1000");

        fileSizeOptions = new ArrayList<>();
        fileSizeOptions.add("5MB");
        fileSizeOptions.add("10MB");
        fileSizeOptions.add("50MB");
        fileSizeOptions.add("100MB");
        fileSizeOptions.add("200MB");
        fileSizeOptions.add("500MB");

        fileDateOptions = new ArrayList<>();
        fileDateOptions.add(getResources().getString(R.string.mem1));
        fileDateOptions.add(getResources().getString(R.string.mem2));
        fileDateOptions.add(getResources().getString(R.string.mem3));
        fileDateOptions.add(getResources().getString(R.string.mem4));
        fileDateOptions.add(getResources().getString(R.string.mem5));
        fileDateOptions.add(getResources().getString(R.string.mem6));
    }

    /**
     * The three type buttons, the seekbar and the cleanup button are all enabled or all disabled
     * together, following the checkbox.
     */
    private void updateControlStates() {
        if (!memoryLimitCheck.isChecked()) {
            fileNumberButton.setEnabled(false);
            spaceUsageButton.setEnabled(false);
            fileDateButton.setEnabled(false);
            limitSeekBar.setEnabled(false);
            cleanupButton.setEnabled(false);
        } else {
            cleanupButton.setEnabled(true);
            fileNumberButton.setEnabled(true);
            spaceUsageButton.setEnabled(true);
            fileDateButton.setEnabled(true);
            limitSeekBar.setEnabled(true);
        }
        updateLimitViews();
    }

    /**
     * Any failure, including a null activity, is caught and logged, so the gauge and counters
     * simply keep their old values.
     */
    private void updateUsageStats() {
        try {
            String recordingDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                recordingDir = AppSettings.getInstance().getScopedRecordingFolder();
            } else {
                recordingDir = AppSettings.getInstance().getRecordingFolder();
            }
            if (recordingDir == null) {
                CrashReporter.recordException(new NullPointerException("folder is null"));
                return;
            }
            // The RecordingCleaner is used only to list the files in the folder; nothing is
            // deleted here.
            RecordingCleaner cleaner = new RecordingCleaner(recordingDir, getActivity().getApplicationContext(), 0);
            File[] list = cleaner.listRecordings();
            float spaceUsed = 0;
            // A null listing counts as zero bytes and zero files.
            if (list != null) {
                for (File file: list) {
                    spaceUsed = spaceUsed + file.length();
                }
            }
            String formattedValue = ConnectionPolicy.formatFileSize((long)spaceUsed, true);
            spaceOccupiedText.setText(formattedValue);

            if (list != null) {
                filesOccupiedText.setText("" + list.length);
            } else {
                filesOccupiedText.setText("" + "0");
            }

            float possibleUsage = getAvailableBytes();

            ConnectionPolicy.formatFileSize((long) possibleUsage, true);

            float totalSpace = spaceUsed + getAvailableBytes();
            // This is the used share of used plus free space, truncated to a whole percent. For
            // example, 2 GB used with 18 GB free gives 10, which becomes 21. If both are zero, the
            // result is NaN, which casts to 0 and shows as 11.
            int clipValue = (int)(spaceUsed / totalSpace * 100);
            // keep small usage values visible on the gauge
            if (clipValue < 11) {
                clipValue = clipValue + 11;
            } else if (clipValue > 11 && clipValue < 30) {
                clipValue = clipValue + 5;
            }
            frontProgress.setClipping(clipValue);

        } catch (Exception ex) {
            Log.e("MemorySettingsFragment", "loadRecordingsFromDir", ex);
        }

    }

    /**
     * The chosen limit type gets its enabled image and a white label, and the other two get
     * disabled images and dimmed labels. When the checkbox is off, the "_off" image variants
     * replace all three. A stored type other than 1, 2 or 3 leaves every view unchanged.
     */
    private void updateLimitViews() {
        boolean enabled = memoryLimitCheck.isChecked();
        if (memoryLimitType == 1) {
            fileNumberButton.setImageResource(R.drawable.file_number_enabled);
            fileNumberLabel.setTextColor(getResources().getColor(R.color.white));
            // setProgress can fire the seekbar listener once it is attached. That listener writes
            // the same index back for the current type.
            limitSeekBar.setProgress(fileNumberLimit);
            String desc = fileNumberOptions.get(fileNumberLimit) + " " + getResources().getString(R.string.files);
            limitDescText.setText(desc);

            spaceUsageLabel.setTextColor(getResources().getColor(R.color.left_drawer_small_letters));
            spaceUsageButton.setImageResource(R.drawable.space_usage_disabled);
            fileDateLabel.setTextColor(getResources().getColor(R.color.left_drawer_small_letters));
            fileDateButton.setImageResource(R.drawable.file_date_disabled);

            if (!enabled) {
                fileNumberButton.setImageResource(R.drawable.file_number_enabled_off);
                spaceUsageButton.setImageResource(R.drawable.space_usage_disabled_off);
                fileDateButton.setImageResource(R.drawable.file_date_disabled_off);
            }
        } else if (memoryLimitType == 2) {
            spaceUsageButton.setImageResource(R.drawable.space_usage_enabled);
            spaceUsageLabel.setTextColor(getResources().getColor(R.color.white));
            limitSeekBar.setProgress(fileSizeLimit);
            // For example, with fileSizeLimit 3 the description reads "100MB".
            String desc = fileSizeOptions.get(fileSizeLimit);
            limitDescText.setText(desc);

            fileNumberButton.setImageResource(R.drawable.file_number_disabled);
            fileNumberLabel.setTextColor(getResources().getColor(R.color.left_drawer_small_letters));
            fileDateButton.setImageResource(R.drawable.file_date_disabled);
            fileDateLabel.setTextColor(getResources().getColor(R.color.left_drawer_small_letters));

            if (!enabled) {
                fileNumberButton.setImageResource(R.drawable.file_number_disabled_off);
                spaceUsageButton.setImageResource(R.drawable.space_usage_enabled_off);
                fileDateButton.setImageResource(R.drawable.file_date_disabled_off);
            }
        } else if (memoryLimitType == 3) {
            fileDateButton.setImageResource(R.drawable.file_date_enabled);
            fileDateLabel.setTextColor(getResources().getColor(R.color.white));
            limitSeekBar.setProgress(fileDateLimit);
            String desc = fileDateOptions.get(fileDateLimit);
            limitDescText.setText(desc);

            fileNumberButton.setImageResource(R.drawable.file_number_disabled);
            fileNumberLabel.setTextColor(getResources().getColor(R.color.left_drawer_small_letters));
            spaceUsageButton.setImageResource(R.drawable.space_usage_disabled);
            spaceUsageLabel.setTextColor(getResources().getColor(R.color.left_drawer_small_letters));
            if (!enabled) {
                fileNumberButton.setImageResource(R.drawable.file_number_disabled_off);
                spaceUsageButton.setImageResource(R.drawable.space_usage_disabled_off);
                fileDateButton.setImageResource(R.drawable.file_date_enabled_off);
            }
        }
    }

    /**
     * Tapping the title bar pops the whole back stack. If the state is already saved,
     * FragmentManager throws IllegalStateException, and the tap is ignored.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                try {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException ex) {
                }
            }
        }
    };

    /**
     * The field is set before updateLimitViews so that the views and the seekbar reflect the new
     * type. saveSetting then persists the same value.
     */
    View.OnClickListener limitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib1) {
                memoryLimitType = 1;
                updateLimitViews();
                saveSetting(2, 1);
            } else if (v.getId() == R.id.ib2) {
                memoryLimitType = 2;
                updateLimitViews();
                saveSetting(2, 2);
            } else if (v.getId() == R.id.ib3) {
                memoryLimitType = 3;
                updateLimitViews();
                saveSetting(2, 3);
            }

        }
    };

    View.OnClickListener cleanupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_cleanup) {
                try {
                    String folder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        folder = AppSettings.getInstance().getScopedRecordingFolder();
                    } else {
                        folder = AppSettings.getInstance().getRecordingFolder();
                    }
                    if (folder == null) {
                        NullPointerException exception = new NullPointerException("folder is null");
                        CrashReporter.recordException(exception);
                        return;
                    }
                    // The task reports back through onTaskFinished on settingsFragment, which is
                    // why onCreate must have run.
                    cleanupTask = new BackgroundTask(getActivity().getApplicationContext(), folder, settingsFragment, 0);
                    cleanupTask.execute((Void) null, null);
                    String tag = "MemorySettingsFragment";
                    DialogFragment dialog = ProgressDialogFragment.newInstance(R.string.progress_title,R.string.progress_message,true);
                    if (dialog != null) {
                        Log.d("Progress is not null", tag);
                        // The dialog's tag must equal the one onTaskFinished uses to find and
                        // dismiss it.
                        dialog.show(settingsFragment.getChildFragmentManager(), tag);
                    } else {
                        Log.d("Progress is null", tag);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.left_drawer_red));
        }
        // Preferences and broadcasts use this application context, so they do not hold on to the
        // activity.
        appContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.memory_settings, null);
        RelativeLayout titleBar = (RelativeLayout)  rootView.findViewById(R.id.ll_title);
        titleBar.setOnClickListener(titleClickListener);
        fileNumberButton = (ImageButton) rootView.findViewById(R.id.ib1);
        fileNumberButton.setOnClickListener(limitButtonListener);
        spaceUsageButton = (ImageButton) rootView.findViewById(R.id.ib2);
        spaceUsageButton.setOnClickListener(limitButtonListener);
        fileDateButton = (ImageButton) rootView.findViewById(R.id.ib3);
        fileDateButton.setOnClickListener(limitButtonListener);
        fileNumberLabel = (TextView) rootView.findViewById(R.id.tv1);
        spaceUsageLabel = (TextView) rootView.findViewById(R.id.tv2);
        fileDateLabel = (TextView) rootView.findViewById(R.id.tv3);
        limitDescText = (TextView) rootView.findViewById(R.id.limit_desc);
        sdCardTitle = (TextView) rootView.findViewById(R.id.sd_card_title);
        // On Android 10 and later, the scoped storage name is shown, or a "not available" string
        // when it is null.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            String rootDir = AppSettings.getInstance().getScopedStorageName();
            if (rootDir == null) {
                rootDir = getString(R.string.not_available);
            }
            sdCardTitle.setText(rootDir);
        } else {
            sdCardTitle.setText(AppSettings.getInstance().getStorageName());
        }

        limitSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        spaceOccupiedText = (TextView) rootView.findViewById(R.id.space_occupied);
        filesOccupiedText = (TextView) rootView.findViewById(R.id.files_occupied);
        memoryLimitCheck = (CheckBox) rootView.findViewById(R.id.memory_limit_check);
        cleanupButton = (Button) rootView.findViewById(R.id.btn_cleanup);
        frontProgress = (SemiCircleProgressBarView) rootView.findViewById(R.id.progressfront);
        frontProgress.setProgressImage(R.drawable.circle_front);

        backProgress = (SemiCircleProgressBarView) rootView.findViewById(R.id.progressback);
        backProgress.setProgressImage(R.drawable.circle_back);
        // The back gauge is always drawn in full, and the front gauge is clipped over it to show
        // usage.
        backProgress.setClipping(100);

        // This order is required: the lists come before anything that indexes them, and the
        // preferences come before the views that show them. The listeners are attached only after
        // that, so the initial setup writes nothing back.
        initOptionLists();
        loadPreferences();
        updateUsageStats();
        updateControlStates();
        cleanupButton.setOnClickListener(cleanupClickListener);
        memoryLimitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value argument is ignored for the checkbox flag, which is read from the
                // checkbox itself.
                saveSetting(1, 0);
                updateControlStates();
            }
        });

        limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each seekbar move stores the position under the current type's option key, then
                // stores the type again. The progress indexes a six-entry list, so it must stay
                // within 0 to 5.
                if (memoryLimitType == 1) {
                    saveSetting(3, 0);
                    saveSetting(2, 1);

                    String desc = fileNumberOptions.get(progress) + " " + getResources().getString(R.string.files);
                    limitDescText.setText(desc);
                } else if (memoryLimitType == 2) {
                    saveSetting(4, 0);
                    saveSetting(2, 2);
                    limitDescText.setText(fileSizeOptions.get(progress));
                } else if (memoryLimitType == 3) {
                    saveSetting(5, 0);
                    saveSetting(2, 3);
                    limitDescText.setText(fileDateOptions.get(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    @Override
    public void onRecordingStatus(int appStarted, int status, int change) {

    }

    /**
     * The broadcast carries fixed extras and goes only to receivers registered with
     * LocalBroadcastManager inside this app.
     */
    private void sendSyncBroadcast() {
        Intent bintent = new Intent(AppConstants.ACTION_SYNC_STATUS);
        bintent.putExtra("sync_status", 4);
        bintent.putExtra("index", 0);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(bintent);
    }

    // mod: 1 use limit flag, 2 limit type, 3 file number, 4 file size, 5 file date
    private void saveSetting(int mod, int value) {
        // For modes 3 to 5, the stored index comes from the seekbar position, not from value. An
        // unrecognized mode stores nothing, but the editor is still passed to EditorUtil.apply.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();
        int seekbarPos = limitSeekBar.getProgress();

        if (mod == 1) {
            editor.putBoolean("USE_MEMORY_LIMIT", memoryLimitCheck.isChecked());
            useMemoryLimit = memoryLimitCheck.isChecked();
        } else if (mod == 2) {
            editor.putInt("MEMORY_LIMIT_TYPE", value);
            memoryLimitType = value;
        } else if (mod == 3) {
            editor.putInt("FILE_NUMBER_LIMIT_OPTION", seekbarPos);
            fileNumberLimit = seekbarPos;
        } else if (mod == 4) {
            editor.putInt("FILE_SIZE_LIMIT_OPTION", seekbarPos);
            fileSizeLimit = seekbarPos;
        } else if (mod == 5) {
            editor.putInt("FILE_DATE_LIMIT_OPTION", seekbarPos);
            fileDateLimit = seekbarPos;
        }
        EditorUtil.apply(editor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ActivityTracker.showAd is called each time this fragment's view is torn down.
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    @Override
    public void onTaskFinished(BackgroundTask task) {
        updateUsageStats();

        // Once the screen is left, the fragment and its progress dialog are gone; the list still
        // reloads.
        Fragment progress = isAdded() ? getChildFragmentManager().findFragmentByTag("MemorySettingsFragment") : null;
        if (progress != null && progress instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment)progress).dismiss();
        }
        // CallRecorder.isLoading is set before the sync broadcast goes out.
        CallRecorder.isLoading = true;
        sendSyncBroadcast();
    }

    @Override
    public boolean matches(Fragment fragment) {
        // This is true for any instance of this class, so a filter treats all memory settings
        // screens alike.
        return fragment instanceof MemorySettingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsFragment = this;
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    private View rootView = null;
    boolean isProcessing = false;
    /**
     * The handler is created with a reference to this fragment, at construction time.
     */
    private Handler handler = new WeakHandler(this);
    private SyncStatusReceiver listener = null;
    boolean resumed = true;

}
