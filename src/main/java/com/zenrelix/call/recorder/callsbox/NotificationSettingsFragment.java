/*
 * Settings screen for notification options: the notification bar icon, the icon after a call, the
 * recording widget, the visualizer, and a notification sound with its type and volume.
 * onCreateView inflates the layout and fills the checkboxes, spinner and seek bar through
 * loadSettings from AppSettings and the default SharedPreferences. Only after that does it attach
 * listeners, each of which writes its own setting back. Sound choices are previewed through one
 * MediaPlayer created in onCreate and released in onDestroy. A local receiver for the purchase
 * action lives while the view exists, and tearing the view down also calls ActivityTracker.showAd.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import prefs.EditorUtil;

public class NotificationSettingsFragment extends Fragment implements RecordingStateListener, FragmentPredicate {
    private View rootView = null;

    private CheckBox notificationBarCheck = null;
    private CheckBox widgetCheck = null;
    private CheckBox visualizerCheck = null;
    private CheckBox playSoundCheck = null;
    private CheckBox afterCallCheck = null;
    private Spinner soundSpinner;
    private SeekBar volumeSeekBar;
    /**
     * One player serves every preview; playSound resets it before loading each new sound.
     */
    MediaPlayer mediaPlayer;
    Context appContext;

    /**
     * The spinner reports the selection restored by loadSettings once the view is laid out; this
     * flag swallows that first callback so opening the screen neither rewrites the preference nor
     * plays a sound.
     */
    boolean skipFirstSpinnerEvent = true;

    /**
     * Handler given to SyncStatusReceiver for the purchase broadcast.
     */
    private Handler handler = new WeakHandler(this);
    private SyncStatusReceiver statusReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            int green = ContextCompat.getColor(activity, R.color.left_drawer_green);
            activity.getWindow().setStatusBarColor(green);
        }

        // Preference and broadcast calls in this fragment use this application context rather than
        // the activity.
        appContext = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.notification_settings, null);
        LinearLayout llback = (LinearLayout) rootView.findViewById(R.id.llback);
        RelativeLayout toolbar = rootView.findViewById(R.id.ll_title);
        toolbar.setOnClickListener(titleClickListener);

        notificationBarCheck = (CheckBox)rootView.findViewById(R.id.notification_bar_check);
        afterCallCheck = (CheckBox)rootView.findViewById(R.id.after_call_notification_check);
        widgetCheck = (CheckBox)rootView.findViewById(R.id.recording_widget_check);
        visualizerCheck = (CheckBox)rootView.findViewById(R.id.visualizer_check);
        playSoundCheck = (CheckBox)rootView.findViewById(R.id.play_sound_check);
        soundSpinner = (Spinner)rootView.findViewById(R.id.sound_type_spinner);
        volumeSeekBar = (SeekBar)rootView.findViewById(R.id.seekBarVolume);

        statusReceiver = new SyncStatusReceiver(handler);
        IntentFilter filter = new IntentFilter(AppConstants.purchaseIntent);
        // Registered here and unregistered in onDestroyView, so the receiver is bound to the
        // view's lifetime.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, filter);

        setupSoundSpinner(rootView);
        // Settings are loaded before any listener is attached, so the setChecked and setProgress
        // calls inside do not write anything back.
        loadSettings();


        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including each step of a drag, applies the new gain,
                // stores the value and plays the selected sound as a preview.
                setVolume(progress);
                persistSetting(5, progress);
                playSound(selectedSoundResId());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        notificationBarCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // persistSetting reads the checkbox state itself; only code 5 uses the second
                // argument.
                persistSetting(1, 0);
            }
        });

        afterCallCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other boxes, this one writes straight to AppSettings without going
                // through persistSetting.
                AppSettings.getInstance().setNotifyBarIconAfterCall(isChecked);
            }
        });

        widgetCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                persistSetting(6, 0);
            }
        });

        visualizerCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                persistSetting(7, 0);
            }
        });

        playSoundCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                persistSetting(3, 0);
            }
        });

        soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.w("NotificationFragment", "SPINNER Called");
                if (skipFirstSpinnerEvent) {
                    skipFirstSpinnerEvent = false;
                    return;
                }
                persistSetting(4, 0);
                playSound(selectedSoundResId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return rootView;
    }

    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        notificationBarCheck.setChecked(AppSettings.getInstance().isNotifyBarIcon());
        afterCallCheck.setChecked(AppSettings.getInstance().isNotifyBarIconAfterCall());
        widgetCheck.setChecked(AppSettings.getInstance().isRecordingWidget());
        visualizerCheck.setChecked(AppSettings.getInstance().isUseVisualizer());
        // Sound on/off, volume (default 50) and sound type (default 0, the first spinner entry)
        // are kept in the default SharedPreferences; the other flags come from AppSettings.
        playSoundCheck.setChecked(prefs.getBoolean("PREF_NOTIFY_SOUND", false));

        int volume = prefs.getInt("PREF_NOTIFY_SOUND_VOLUME", 50);
        volumeSeekBar.setProgress(volume);
        setVolume(volume);

        int soundType = prefs.getInt("PREF_NOTIFY_SOUND_TYPE", 0);
        // This selection later fires the onItemSelected call that skipFirstSpinnerEvent ignores.
        soundSpinner.setSelection(soundType);
    }

    /**
     * prefType selects what is written: 1 notification icon, 3 sound on/off, 4 sound type, 5
     * volume, 6 widget, 7 visualizer. Codes 1, 6 and 7 go to AppSettings, so for them the editor
     * is applied with no changes, and any other code writes nothing.
     */
    private void persistSetting(int prefType, int volumeValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefType == 1) {
            AppSettings.getInstance().setNotifyBarIcon(notificationBarCheck.isChecked());
        } else if (prefType == 3) {
            editor.putBoolean("PREF_NOTIFY_SOUND", playSoundCheck.isChecked());
        } else if (prefType == 4) {
            editor.putInt("PREF_NOTIFY_SOUND_TYPE", soundSpinner.getSelectedItemPosition());
        } else if (prefType == 5) {
            editor.putInt("PREF_NOTIFY_SOUND_VOLUME", volumeValue);
        } else if (prefType == 6) {
            AppSettings.getInstance().setRecordingWidget(widgetCheck.isChecked());
        } else if (prefType == 7) {
            AppSettings.getInstance().setUseVisualizer(visualizerCheck.isChecked());
        }
        EditorUtil.apply(editor);
    }

    /**
     * Turns the slider value into a gain of 1 - log(100 - value) / log(100). For example, 0 gives
     * 0, 50 gives 1 - 0.849 ≈ 0.15, 90 gives 1 - 0.5 = 0.5 and 99 gives 1, so loudness rises
     * slowly at first and steeply near the top.
     */
    private void setVolume(int value) {
        float logBase = 100;
        float logRatio = (float)(Math.log(100-value)/Math.log(logBase));
        float volume = 1 - logRatio;
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (soundSpinner != null) {
            // The listener is removed first so the spinner cannot call playSound after the player
            // is released below.
            soundSpinner.setOnItemSelectedListener(null);
        }

        // A playing player is stopped and reset before it is released.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    private void setupSoundSpinner(View rootView) {
        List<String> soundNames = new ArrayList<String>();
        soundNames.add(getResources().getString(R.string.sound_desc1));
        soundNames.add(getResources().getString(R.string.sound_desc2));
        soundNames.add(getResources().getString(R.string.sound_desc3));
        soundNames.add(getResources().getString(R.string.sound_desc4));


        // Positions 0 to 3 of this list are mapped by selectedSoundResId to the raw sounds beep,
        // coindrop, male and female, and PREF_NOTIFY_SOUND_TYPE stores this position.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, soundNames);
        Spinner spinner = (Spinner)rootView.findViewById(R.id.sound_type_spinner);
        spinner.setAdapter(dataAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    /**
     * Stops any preview in progress, then resets the player, loads the raw resource through its
     * file descriptor, prepares synchronously and starts from the beginning. Any failure,
     * including a resource id of 0 from selectedSoundResId, is only logged.
     */
    public void playSound(int soundFile) {
        AssetFileDescriptor afd = null;
        try {
            afd = getResources().openRawResourceFd(soundFile);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("NotificationFragment", "Media Player Error", e);
        }

    }

    View.OnClickListener titleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                try {
                    // Clears the whole back stack, then sets the status bar red, replacing the
                    // green set in onCreateView; an IllegalStateException from popping is ignored.
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        int red = ContextCompat.getColor(activity, R.color.left_drawer_red);
                        activity.getWindow().setStatusBarColor(red);
                    }
                } catch (IllegalStateException ex) {
                }
            }

        }
    };

    /**
     * Returns 0 when the selected position is not one of the four known entries.
     */
    private int selectedSoundResId() {
        int soundFile = 0;
        int soundSelected = soundSpinner.getSelectedItemPosition();

        if (soundSelected == 0) {
            soundFile = R.raw.beep;
        } else if (soundSelected == 1) {
            soundFile = R.raw.coindrop;
        } else if (soundSelected == 2) {
            soundFile = R.raw.male;
        } else if (soundSelected == 3) {
            soundFile = R.raw.female;
        }
        return soundFile;
    }

    @Override
    public void onRecordingStatus(int oldStatus, int newStatus, int one) {
        // Recording state changes need no reaction on this screen.
        return;
    }

    @Override
    public boolean test(final Fragment fragment) {
        // Matches any instance of this fragment class.
        if (fragment instanceof NotificationSettingsFragment) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
