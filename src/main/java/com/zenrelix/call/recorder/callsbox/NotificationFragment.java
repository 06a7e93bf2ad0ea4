/*
 * Settings screen for call notifications, the floating recording widget, the visualizer and a
 * notification sound with its volume. onCreateView inflates the layout, registers a
 * purchase-broadcast receiver, fills the sound spinner and loads saved values into the controls,
 * and only then attaches listeners, so loading does not write anything back. Each control change
 * goes through saveSetting, which writes either to AppSettings or to the default
 * SharedPreferences. Sound and volume changes also play a preview through one MediaPlayer, which
 * is created in onCreate and released in onDestroy. The receiver registered in onCreateView is
 * unregistered in onDestroyView.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import prefs.EditorUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment implements RecordingStateListener, FragmentFilter
{
    private View rootView = null;
    private CheckBox notificationBarCheck = null;
    private CheckBox recordingWidgetCheck = null;
    private CheckBox visualizerCheck = null;
    private CheckBox playSoundCheck = null;
    private CheckBox afterCallNotificationCheck = null;
    private Spinner soundTypeSpinner;
    private SeekBar volumeSeekBar;
    /**
     * Single player shared by volume changes and previews; it must exist before onCreateView
     * because loadSettings calls applyVolume on it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Application context taken in onCreateView and used for preferences and the local broadcast
     * manager, so registering and unregistering the receiver go through the same manager.
     */
    Context context;
    /**
     * True until the spinner's first onItemSelected callback, which comes from the initial
     * selection rather than the user; that callback is swallowed so opening the screen neither
     * saves nor plays a sound.
     */
    boolean ignoreSpinnerSelection = true;

    private Handler handler = new WeakHandler(this);
    private SyncStatusReceiver statusReceiver = null;

    /**
     * Copies stored values into the controls: four checkboxes come from AppSettings, while sound
     * on/off (default off), volume (default 50) and sound type position (default 0) come from the
     * default SharedPreferences. It runs before the listeners are attached, so setChecked and
     * setProgress here trigger no saves.
     */
    private void loadSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        notificationBarCheck.setChecked(AppSettings.getInstance().isNotificationBarEnabled());
        afterCallNotificationCheck.setChecked(AppSettings.getInstance().isAfterCallNotificationEnabled());
        recordingWidgetCheck.setChecked(AppSettings.getInstance().isRecordingWidgetEnabled());
        visualizerCheck.setChecked(AppSettings.getInstance().isVisualizerEnabled());
        playSoundCheck.setChecked(settings.getBoolean("PREF_NOTIFY_SOUND", false));
        int volume = settings.getInt("PREF_NOTIFY_SOUND_VOLUME", 50);
        volumeSeekBar.setProgress(volume);
        // The seek bar listener is not attached yet, so the stored volume is pushed to the player
        // here directly.
        applyVolume(volume);
        int soundChoice = settings.getInt("PREF_NOTIFY_SOUND_TYPE", 0);
        // The stored value is a position index into the list built by setupSoundSpinner, so that
        // list must already be set on the spinner.
        soundTypeSpinner.setSelection(soundChoice);
    }

    /**
     * Writes the control picked by settingId. Ids 1, 6 and 7 copy the notification bar, widget and
     * visualizer checkboxes into AppSettings. Ids 3, 4 and 5 store sound on/off, sound position
     * and volume in the default SharedPreferences, and progress is read only for id 5. Any other
     * id writes nothing, but the editor is still applied.
     */
    private void saveSetting(int settingId, int progress)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        if (settingId == 1) {
            boolean enabled = notificationBarCheck.isChecked();
            AppSettings.getInstance().setNotificationBarEnabled(enabled);
        } else if (settingId == 2) {
        } else if (settingId == 3) {
            boolean playSound = playSoundCheck.isChecked();
            edit.putBoolean("PREF_NOTIFY_SOUND", playSound);
        } else if (settingId == 4) {
            int soundChoice = soundTypeSpinner.getSelectedItemPosition();
            edit.putInt("PREF_NOTIFY_SOUND_TYPE", soundChoice);
        } else if (settingId == 5) {
            edit.putInt("PREF_NOTIFY_SOUND_VOLUME", progress);
        } else if (settingId == 6) {
            boolean enabled = recordingWidgetCheck.isChecked();
            AppSettings.getInstance().setRecordingWidgetEnabled(enabled);
        } else if (settingId == 7) {
            boolean enabled = visualizerCheck.isChecked();
            AppSettings.getInstance().setVisualizerEnabled(enabled);
        }

        EditorUtil.apply(edit);
    }

    /**
     * Maps the seek value p onto a logarithmic player volume so low settings stay quiet: volume =
     * 1 - ln(100 - p) / ln(100). p = 0 gives 0, p = 50 gives about 0.15, p = 90 gives 0.5 and p =
     * 99 gives 1.0.
     */
    private void applyVolume(int progress)
    {
        float volume = (float)(1-(Math.log(100 - progress) / Math.log(100)));
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Adds four descriptions whose order must match positions 0 to 3 in getSoundResId; saved
     * PREF_NOTIFY_SOUND_TYPE values are these positions, so reordering the list changes what
     * stored choices mean.
     */
    private void setupSoundSpinner(View view)
    {
        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add(getResources().getString(R.string.sound_desc1));
        spinnerArray.add(getResources().getString(R.string.sound_desc2));
        spinnerArray.add(getResources().getString(R.string.sound_desc3));
        spinnerArray.add(getResources().getString(R.string.sound_desc4));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, spinnerArray);

        Spinner spinner = (Spinner) view.findViewById(R.id.sound_type_spinner);

        spinner.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mediaPlayer = new MediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Window window = activity.getWindow();
            // Tints the status bar green while this screen is shown; the title click handler
            // switches it to red when leaving.
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(activity, R.color.left_drawer_green));
        }


        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.notification_settings, null);

        LinearLayout backBlock = (LinearLayout)rootView.findViewById(R.id.llback);
        RelativeLayout titleLayout = (RelativeLayout)rootView.findViewById(R.id.ll_title);

        titleLayout.setOnClickListener(titleClickListener);


        notificationBarCheck = (CheckBox) rootView.findViewById(R.id.notification_bar_check);
        afterCallNotificationCheck = (CheckBox) rootView.findViewById(R.id.after_call_notification_check);
        recordingWidgetCheck = (CheckBox) rootView.findViewById(R.id.recording_widget_check);
        visualizerCheck = (CheckBox) rootView.findViewById(R.id.visualizer_check);
        playSoundCheck = (CheckBox) rootView.findViewById(R.id.play_sound_check);
        soundTypeSpinner = (Spinner) rootView.findViewById(R.id.sound_type_spinner);

        volumeSeekBar = (SeekBar)rootView.findViewById(R.id.seekBarVolume);

        statusReceiver = new SyncStatusReceiver(handler);
        // Registered on each view creation and unregistered in onDestroyView, so the two calls
        // must stay paired.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter(AppConstants.purchaseIntent));
        setupSoundSpinner(rootView);

        // Loaded before any listener below is attached, so restoring state neither saves nor plays
        // sounds.
        loadSettings();

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and programmatic changes alike, since fromUser is ignored.
                // Every step saves the volume and replays the selected sound at the new level, so
                // one drag produces a series of previews.
                applyVolume(progress);
                saveSetting(5, progress);
                playSound(getSoundResId());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        notificationBarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSetting(1, 0);
            }
        });

        afterCallNotificationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes straight to AppSettings instead of going through saveSetting.
                AppSettings.getInstance().setAfterCallNotificationEnabled(isChecked);
            }
        });

        recordingWidgetCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSetting(6, 0);
            }
        });

        visualizerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSetting(7, 0);
            }
        });

        playSoundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSetting(3, 0);
            }
        });

        soundTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.w("NotificationFragment", "SPINNER Called");
                if (ignoreSpinnerSelection) {
                    ignoreSpinnerSelection = false;
                } else {
                    saveSetting(4, 0);
                    playSound(getSoundResId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Pops every back stack entry (a null name with POP_BACK_STACK_INCLUSIVE) and then sets the
     * status bar red. An IllegalStateException from the pop is ignored, which leaves the bar color
     * unchanged.
     */
    RelativeLayout.OnClickListener titleClickListener = new RelativeLayout.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                try {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Window window = activity.getWindow();
                        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(activity, R.color.left_drawer_red));
                    }
                } catch (IllegalStateException ise) {
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the spinner listener first keeps later selection callbacks from calling
        // playSound after the player is released.
        if (soundTypeSpinner != null) {
            soundTypeSpinner.setOnItemSelectedListener(null);
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);

        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    /**
     * Plays a raw resource from the start. It stops any current preview, resets the player to
     * idle, points it at the resource's slice through the asset descriptor, prepares synchronously
     * and starts. The descriptor can be closed as soon as setDataSource returns. Any failure,
     * including a resource id of 0 from getSoundResId, is only logged.
     */
    public void playSound(int res) {
        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(res);

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

        } catch (Exception e) {
            Log.e("NotificationFragment", "Media Player Error", e);
        }
    }

    /**
     * Maps spinner positions 0 to 3 to the four raw sounds, in the order setupSoundSpinner adds
     * their descriptions; any other position, such as no selection, yields 0.
     */
    private int getSoundResId()
    {
        int res = 0;
        int selectedPos = soundTypeSpinner.getSelectedItemPosition();
        if (selectedPos == 0)
        {
            res = R.raw.beep;
        }
        else if (selectedPos == 1)
        {
            res = R.raw.coindrop;
        }
        else if(selectedPos == 2)
        {
            res = R.raw.male;
        }
        else if (selectedPos == 3)
        {
            res = R.raw.female;
        }

        return res;
    }

    @Override
    public void onRecordingStatus(int status, int time, int call_id)
    {

    }

    @Override
    public boolean matches(Fragment f) {
        // Matches any NotificationFragment instance, whatever its state.
        return f instanceof NotificationFragment;
    }
}
