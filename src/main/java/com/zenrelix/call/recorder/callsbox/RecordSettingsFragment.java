/*
 * Shows and edits the recording settings: the record-calls, volume and gain switches, the gain and
 * quality sliders, and the audio source and format spinners. onCreateView fills each view from
 * SharedPreferences or AppSettings before attaching its listener, so loading does not write values
 * back. Spinners report their first selection later, so the static init counters deal with that
 * call. The record switch, spinners and quality slider all save through savePreference, whose type
 * code (1 record, 2 source, 3 format, 5 quality) picks the key to write; gain and volume write
 * straight to AppSettings. The record and volume switches are enabled only with overlay
 * permission.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import prefs.EditorUtil;

public class RecordSettingsFragment extends Fragment implements FragmentFilter, RecordingStateListener {
    private View rootView = null;
    private Handler handler = new WeakHandler(this);
    private CheckBox recordCheck;
    private CheckBox volumeCheck;
    private SeekBar qualitySeekBar;
    private TextView qualityLabel;
    private TextView sampleRateText;
    private TextView bitDepthText;
    private TextView channelsText;

    private Spinner audioSourceSpinner;
    private Spinner audioFormatSpinner;
    private CheckBox gainCheck = null;
    private SeekBar gainSeekBar;

    Context appContext;
    RelativeLayout headerHolder;
    /**
     * Quality level read in loadPreferences. refreshQualityLabels uses it, and later slider moves
     * do not update it.
     */
    int qualityLevel = 0;
    /**
     * Stored format value read in loadPreferences; only the values 0 and 1 select a spinner
     * position.
     */
    int audioFormat = 0;
    /**
     * Static, so these are shared by every instance, and onCreateView sets them back to zero. A
     * spinner reports its first selection when layout applies it, so the audio source and format
     * listeners ignore that first call. This keeps loadPreferences from writing loaded values
     * back.
     */
    public static int qualityInitCount = 0;
    public static int audioSourceInitCount = 0;
    public static int gainInitCount = 0;
    public static int audioFormatInitCount = 0;


    /**
     * Tapping the title bar clears the whole back stack instead of popping a single entry.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popBackStackFromListener(RecordSettingsFragment.this);
        }
    };

    View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Remote config picks the path. Without the warning, the setup wizard opens with the
            // extra "skip" set to 1; with it, the system overlay-permission screen for this
            // package opens. Both paths then clear the back stack, so returning lands on the main
            // screen.
            if (!RemoteConfigHelper.shouldShowPermissionsWarning(getActivity())) {
                Intent myIntent = new Intent(getActivity(), WizardActivity.class);
                myIntent.putExtra("skip", 1);
                startActivity(myIntent);

                popBackStackFromListener(RecordSettingsFragment.this);
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the settings intent, it is retried through a chooser
                    // started in a new task.
                    intent = Intent.createChooser(intent, "");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                popBackStackFromListener(RecordSettingsFragment.this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The application context backs the default SharedPreferences in loadPreferences and
        // savePreference, so those calls do not hold on to the activity.
        appContext = getActivity().getApplicationContext();

        // With a null parent, the layout attributes on the root of record_settings are not
        // applied; the fragment container supplies the layout.
        rootView = inflater.inflate(R.layout.record_settings, null);
        rootView.setBackgroundColor(getResources().getColor(R.color.row_background));

        String[] audioSourceItems = getResources().getStringArray(
                R.array.audio_source_options);

        String[] audioFormatItems = getResources().getStringArray(
                R.array.audio_format_options);
        volumeCheck = (CheckBox)rootView.findViewById(R.id.volume_check);
        // Set before this checkbox's listener is attached further down, so the initial state is
        // not saved back.
        volumeCheck.setChecked(AppSettings.getInstance().isVolumeOptionAvailable());

        LinearLayout llBack = (LinearLayout) rootView.findViewById(R.id.llback);
        llBack.setBackgroundColor(getResources().getColor(R.color.row_background));
        headerHolder = (RelativeLayout) rootView.findViewById(R.id.header_holder);
        int androidVersion = Build.VERSION.SDK_INT;
        // Green means recording is on and red means off. The header gets the same colour below,
        // and savePreference type 1 repeats this when the switch changes.
        if (AppSettings.getInstance().isRecordingEnabled()) {
            getActivity().getWindow().setStatusBarColor(
                    getResources().getColor(R.color.left_drawer_green));
        } else {
            getActivity().getWindow().setStatusBarColor(
                    getResources().getColor(R.color.left_drawer_red));
        }

        LinearLayout warningContainer = (LinearLayout) rootView.findViewById(R.id.warning_container);
        if (AppSettings.getInstance().isRecordingEnabled()) {
            headerHolder.setBackgroundColor(getResources().getColor(R.color.left_drawer_green));
        } else {
            headerHolder.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));
        }

        RelativeLayout title = (RelativeLayout) rootView.findViewById(R.id.ll_title);
        title.setOnClickListener(titleClickListener);
        qualityLabel = (TextView) rootView.findViewById(R.id.txt1);
        sampleRateText = (TextView) rootView.findViewById(R.id.txt2);
        bitDepthText = (TextView) rootView.findViewById(R.id.txt3);
        channelsText = (TextView) rootView.findViewById(R.id.txt4);
        audioSourceSpinner = (Spinner) rootView.findViewById(R.id.audio_source_spinner);
        // Spinner positions index straight into audio_source_values and audio_format_values in
        // savePreference and selectAudioSourceItem. Each options array must therefore list its
        // items in the same order as its values array.
        ArrayAdapter<String> audioSourceAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item,
                audioSourceItems);

        audioSourceSpinner.setAdapter(audioSourceAdapter);
        audioFormatSpinner = (Spinner) rootView.findViewById(R.id.audio_format_spinner);
        ArrayAdapter<String> audioFormatAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item,
                audioFormatItems);
        audioFormatSpinner.setAdapter(audioFormatAdapter);
        recordCheck = (CheckBox) rootView.findViewById(R.id.recording_check);
        qualitySeekBar = (SeekBar) rootView.findViewById(R.id.seek_audio_quality);

        // Up to API 28 this checks hasOverlayPermission, and above 28 it checks canDrawOverlays.
        // Without the permission, the warning and its button are shown and both checkboxes are
        // disabled.
        if ((androidVersion <= Build.VERSION_CODES.P
                && OverlayPermissionFragment.hasOverlayPermission(getActivity())
                || (androidVersion > Build.VERSION_CODES.P &&
                OverlayPermissionFragment.canDrawOverlays(getActivity())))) {
            warningContainer.setVisibility(View.GONE);
            recordCheck.setEnabled(true);
            volumeCheck.setEnabled(true);
        } else {
            warningContainer.setVisibility(View.VISIBLE);
            recordCheck.setEnabled(false);
            volumeCheck.setEnabled(false);
        }

        Button overlayButton = (Button) rootView.findViewById(R.id.button1);
        overlayButton.setOnClickListener(overlayClickListener);

        gainCheck = (CheckBox) rootView.findViewById(R.id.gain_check);
        gainCheck.setChecked(AppSettings.getInstance().isGainEnabled());
        gainSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_gain_level);
        gainSeekBar.incrementProgressBy(10);
        // Loaded before the listener below is attached, so the stored level is not written back.
        gainSeekBar.setProgress(AppSettings.getInstance().getGainLevel());

        gainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setGainEnabled(isChecked);
            }
        });

        // fromUser is ignored, so every progress change, including one set in code, is written to
        // AppSettings.
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            AppSettings.getInstance().setGainLevel(progress);
        }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Reset before loadPreferences and before the spinner listeners are attached, so each
        // newly built view skips exactly one callback per spinner.
        qualityInitCount = 0;
        audioSourceInitCount = 0;
        gainInitCount = 0;
        audioFormatInitCount = 0;
        // Runs while the record switch and quality slider have no listeners yet. Their loaded
        // values are therefore neither saved nor drawn as labels, and refreshQualityLabels then
        // draws the labels for the loaded level.
        loadPreferences();
        refreshQualityLabels();

        recordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Type 1 saves the switch state, recolours the status bar and header, and updates
                // the host's record button.
                savePreferenceFromListener(RecordSettingsFragment.this, 1, 0);
            }
        });

        volumeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setVolumeOption(isChecked);
            }
        });

        audioSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Ignores the first callback after the views are made, which comes from the
                // selection applied on load. Only later user choices are saved.
                if (audioSourceInitCount < 1) {
                    audioSourceInitCount += 1;
                } else {
                    // Type 2 stores the entry of audio_source_values at the selected position, not
                    // the position itself.
                    savePreferenceFromListener(RecordSettingsFragment.this, 2, 0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        audioFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Same first-callback skip as the audio source spinner, using this spinner's own
                // counter.
                if (audioFormatInitCount < 1) {
                    audioFormatInitCount += 1;
                } else {
                    savePreferenceFromListener(RecordSettingsFragment.this, 3, 0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is saved before the labels change, and level 1 also forces
                // PREF_AUDIO_FORMAT to 1 in savePreference. This fires for changes made in code
                // too, but loadPreferences sets the progress before this listener exists.
                savePreferenceFromListener(RecordSettingsFragment.this, 5, progress);

                updateQualityLabelsFromListener(RecordSettingsFragment.this, progress);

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

    private void popBackStackToMain() {
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry; the
        // status bar is then set red while the activity is still alive.
        FragmentManager fm = getFragmentManager();
        if (null != fm) {
            try {
                fm.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Activity activity = getActivity();
                if (null != activity && !activity.isFinishing()) {
                    activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.left_drawer_red));
                }
            } catch (IllegalStateException ise) {
            }
        }
    }

    /**
     * Scans the values array for the stored value and selects the matching position; e.g. a value
     * found at index 3 selects position 3. The loop does not stop at a match, so with repeated
     * values the last one wins. With no match, the spinner keeps its current position.
     */
    private void selectAudioSourceItem(Spinner spinner, int value) {
        int itemsNumber = getResources().getIntArray(
                R.array.audio_source_values).length;
        for (int i = 0; i < itemsNumber; i++) {
            int classValue = getResources().getIntArray(
                    R.array.audio_source_values)[i];
            if (classValue == value) {
                spinner.setSelection(i);
            }
        }
    }

    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Defaults when nothing is stored: recording on, quality level 2 and format 0.
        recordCheck.setChecked(prefs.getBoolean("PREF_RECORD_CALLS", true));

        qualityLevel = prefs.getInt("PREF_QUALITY_LEVEL", 2);

        audioFormat = prefs.getInt("PREF_AUDIO_FORMAT", 0);
        // The stored format is used as a spinner position only for 0 and 1; any other value leaves
        // the spinner where it is.
        if (audioFormat == 0) {
            audioFormatSpinner.setSelection(0);
        } else if (audioFormat == 1) {
            audioFormatSpinner.setSelection(1);
        }

        // Only levels 0 to 3 move the slider. Any other stored value leaves the layout's progress,
        // and updateQualityLabels then sets no text for it.
        if (qualityLevel == 0) {
            qualitySeekBar.setProgress(0);
        }

        if (qualityLevel == 1) {
            qualitySeekBar.setProgress(1);
        }

        if (qualityLevel == 2) {
            qualitySeekBar.setProgress(2);
        }

        if (qualityLevel == 3) {
            qualitySeekBar.setProgress(3);
        }

        // Default audio source depends on the native fix type and the Android version
        int audioSource = 1;
        // With a positive fix type the default is 4. Otherwise it is 7 on API 28, 7 on API 23 to
        // 27 or on API 22 with a board name containing "msm89", and 4 on older versions. Above API
        // 28 the initial 1 stays.
        int fixType = NativeAudioRecord.getFixType();
        if (fixType > 0) {
            audioSource = prefs.getInt("PREF_AUDIO_SOURCE", 4);
        } else {
            int androidVer = Build.VERSION.SDK_INT;
            if (androidVer == Build.VERSION_CODES.P) {
                audioSource = prefs.getInt("PREF_AUDIO_SOURCE", 7);
            } else if (androidVer <= Build.VERSION_CODES.P) {
                if (androidVer >= Build.VERSION_CODES.M || ((androidVer == Build.VERSION_CODES.LOLLIPOP_MR1) && Build.BOARD.contains("msm89"))) {
                    audioSource = 7;
                } else {
                    audioSource = 4;
                }
            }
        }
        // A stored value always wins, and the value worked out above only matters when
        // PREF_AUDIO_SOURCE is absent; e.g. API 30 with no fix and nothing stored gives 1.
        audioSource = prefs.getInt("PREF_AUDIO_SOURCE", audioSource);
        selectAudioSourceItem(audioSourceSpinner, audioSource);
    }

    /**
     * type picks the key: 1 for the record switch, 2 for the audio source, 3 for the audio format
     * and 5 for the quality level in dataInt. Any other type writes no key.
     */
    private void savePreference(int type, int dataInt) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            SharedPreferences.Editor editor = prefs.edit();
            if (type == 1) {
                boolean recChecked = recordCheck.isChecked();
                editor.putBoolean("PREF_RECORD_CALLS", recChecked);
                Activity activity = getActivity();
                if (null != activity && !activity.isFinishing()) {
                    if (recChecked) {
                        activity.getWindow().setStatusBarColor(getResources().getColor(R.color.left_drawer_green));
                    } else {
                        activity.getWindow().setStatusBarColor(getResources().getColor(R.color.left_drawer_red));
                    }
                }
                if (recChecked) {
                    headerHolder.setBackgroundColor(getResources().getColor(R.color.left_drawer_green));
                } else {
                    headerHolder.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));
                }
            } else if (type == 2) {
                // An invalid position, such as -1 when nothing is selected, makes the array lookup
                // throw, and the catch below then drops the whole save.
                int selected = audioSourceSpinner.getSelectedItemPosition();
                editor.putInt("PREF_AUDIO_SOURCE",
                        getResources().getIntArray(R.array.audio_source_values)[selected]);
            } else if (type == 3) {
                int selected = audioFormatSpinner.getSelectedItemPosition();
                editor.putInt("PREF_AUDIO_FORMAT",
                        getResources().getIntArray(R.array.audio_format_values)[selected]);

            } else if (type == 5) {
                editor.putInt("PREF_QUALITY_LEVEL", dataInt);
                // Choosing quality level 1 also sets the stored format to 1.
                if (dataInt == 1) {
                    editor.putInt("PREF_AUDIO_FORMAT", 1);
                }
            }

            EditorUtil.save(editor);

            if (type == 1) {
                // The cast assumes the host activity is CallRecorder. A failure there, like any
                // other exception in this method, is only printed.
                CallRecorder callRecorder = (CallRecorder) getActivity();
                callRecorder.updateRecordButton();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateQualityLabels(int progress) {
        // Levels 1 and 2 share the "moderate" label and differ only in the sample-rate text, and
        // only level 3 shows STEREO. Values outside 0 to 3 leave all four texts unchanged.
        if (progress == 0) {
            qualityLabel.setText(getResources().getString(R.string.low));
            sampleRateText.setText("8");
            bitDepthText.setText("16");
            channelsText.setText("MONO");
        } else if (progress == 1) {
            qualityLabel.setText(getResources().getString(R.string.moderate));
            sampleRateText.setText("11");
            bitDepthText.setText("16");
            channelsText.setText("MONO");
        } else if (progress == 2) {
            qualityLabel.setText(getResources().getString(R.string.moderate));
            sampleRateText.setText("22");
            bitDepthText.setText("16");
            channelsText.setText("MONO");
        } else if (progress == 3) {
            qualityLabel.setText(getResources().getString(R.string.high));
            sampleRateText.setText("44");
            bitDepthText.setText("16");
            channelsText.setText("STEREO");
        }
    }


    private void refreshQualityLabels(){
        // Uses the level read by loadPreferences, not the slider's current progress.
        updateQualityLabels(qualityLevel);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each time the view is torn down, ActivityTracker.showAd is called with CallRecorder's
        // instance.
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    /**
     * Static bridges let the anonymous listeners reach the private methods through an explicit
     * fragment instance.
     */
    static void popBackStackFromListener(RecordSettingsFragment recordSettingsFragment) {
        recordSettingsFragment.popBackStackToMain();
    }

    static void savePreferenceFromListener(RecordSettingsFragment recordSettingsFragment, int type, int dataInt) {
        recordSettingsFragment.savePreference(type, dataInt);
    }

    static void updateQualityLabelsFromListener(RecordSettingsFragment recordSettingsFragment, int progress) {
        recordSettingsFragment.updateQualityLabels(progress);
    }

    @Override
    public boolean matches(Fragment fragment) {
        // Matches by type only, so any instance of this class counts as a match.
        return fragment instanceof RecordSettingsFragment;
    }

    @Override
    public void onRecordingStatus(int status, int index, int error) {

    }
}
