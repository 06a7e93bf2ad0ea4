/*
 * Screen for turning shake detection on or off and tuning its sensitivity. The checkbox saves the
 * enabled flag to AppSettings straight away and recolours the header and status bar. The seek bar
 * retunes a live ShakeDetector, but its value is stored as the threshold only in onPause. Shakes
 * restyle a test button until it is reset. The detector is registered in onCreateView and
 * unregistered in onDestroyView. Seek bar progress is the threshold minus 10.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ShakeSettingsFragment extends Fragment
        implements RecordingStateListener, FragmentFilter, ShakeDetector.ShakeListener
{
    private View rootView = null;
    private CheckBox shakeCheck = null;
    private SeekBar shakeSeekBar = null;
    private Button shakeButton;
    private String shakeMeLabel;
    private String detectedLabel;
    private ShakeDetector shakeDetector = null;
    /**
     * Set by the first detected shake and cleared by resetButton, so later shakes leave the button
     * alone until it is reset.
     */
    boolean detected = false;
    Context appContext;
    int shakeCount = 0;

    // Forwards handler messages to onRecordingStatus
    private Handler handler = new WeakHandler(this);

    private int whiteColor;
    private int detectedColor;
    RelativeLayout header;

    private SyncStatusReceiver callback = null;

    /**
     * Clicking the title pops the whole back stack (null name with POP_BACK_STACK_INCLUSIVE) and
     * sets the status bar back to red. Any exception is printed and otherwise ignored.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            try {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.left_drawer_red));
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    };

    View.OnClickListener shakeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the button after a detected shake restores its "shake me" look, so the next
            // shake can be tested.
            if(v.getId() == R.id.button_shake_me) {
                resetButton();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appContext = getActivity().getApplicationContext();
        detectedLabel = getResources().getString ( R.string.shake_detected );
        detectedColor = getResources().getColor(R.color.left_drawer_red);

        shakeMeLabel = getResources().getString ( R.string.shake_me );

        whiteColor = getResources().getColor(R.color.white);

        rootView = inflater.inflate(R.layout.shake_settings, null);

        header = rootView.findViewById(R.id.header_holder);
        RelativeLayout titleLayout = rootView.findViewById(R.id.ll_title);
        titleLayout.setOnClickListener(headerClickListener);

        shakeCheck = rootView.findViewById(R.id.shake_check);
        shakeSeekBar = rootView.findViewById(R.id.seekBar1);

        shakeButton = (Button) rootView.findViewById(R.id.button_shake_me);
        shakeButton.setOnClickListener(shakeButtonListener);

        // Runs before the checkbox and seek bar listeners are attached, so setting the loaded
        // values neither saves the flag again nor resets the button.
        loadSettings();

        // The detector listens while this view exists and is released in onDestroyView.
        shakeDetector = new ShakeDetector(this);
        // Starts at the stored threshold; moving the seek bar changes it later without saving it.
        shakeDetector.setThreshold(AppSettings.getInstance().getShakeThreshold());
        SensorManager mgr = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        shakeDetector.register(mgr);

        shakeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The save comes before updateHeader because updateHeader reads the enabled flag
                // back from AppSettings.
                saveSetting(1, 0);
                updateHeader();
            }
        });

        shakeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(shakeDetector != null) {
                    // Progress 0 maps to threshold 10, and progress 15 gives 25.
                    int threshold = progress + 10;
                    shakeDetector.setThreshold(threshold);
                    Log.w("SettingsFragment", "Setting ShakeDetector threshold to" + threshold);
                }
                // Resetting after every move lets the user retest at the new sensitivity.
                resetButton();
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

    private void loadSettings() {
        boolean shakeEnabled = AppSettings.getInstance().isShakeEnabled();

        shakeCheck.setChecked(shakeEnabled);
        int threshold = AppSettings.getInstance().getShakeThreshold();
        Log.i( "SettingsFragment", "Threshold Loaded:" + threshold );
        // Inverse of the progress + 10 mapping: a stored threshold of 25 shows as progress 15.
        shakeSeekBar.setProgress(threshold - 10 );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onShake() {
        // Ignores further shakes until resetButton clears detected.
        if(detected) {
            return;
        }
        detected = true;

        // The detected label and white text on the selected background show that a shake was
        // registered.
        shakeButton.setText(detectedLabel);
        shakeButton.setTextColor(CallRecorder.getInstance().getResources().getColor(R.color.white));

        shakeButton.setBackgroundResource(R.drawable.shake_button_selected);
    }

    @Override
    public void onShakeStop() {

    }

    @Override
    public void onRecordingStatus(int msg, int arg1, int arg2) {

    }

    private void resetButton() {
        shakeButton.setText(shakeMeLabel);
        shakeButton.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
        shakeButton.setBackgroundResource(R.drawable.white_button);
        detected = false;
    }

    /**
     * type selects what to save: 1 stores the checkbox state and ignores progress, 2 stores progress
     * as the threshold, and any other value saves nothing.
     */
    private void saveSetting(int type, int progress) {
        if (type == 1) {
            boolean isShakeChecked = shakeCheck.isChecked();
            AppSettings.getInstance().setShakeEnabled(isShakeChecked);
        } else if (type == 2) {
            AppSettings.getInstance().setShakeThreshold(progress);
        }
    }

    @Override
    public boolean matches(Fragment fragment) {
        // True for any ShakeSettingsFragment instance, subclasses included.
        if (fragment instanceof ShakeSettingsFragment) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check guards against a second release. Nulling the field also stops seek bar
        // moves from reaching the released detector.
        if(shakeDetector != null) {
            shakeDetector.unregister();
            shakeDetector = null;
        }
        // An ad is shown through ActivityTracker each time this view is destroyed.
        ActivityTracker.showAd(CallRecorder.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the seek bar threshold on every pause; for example, progress 15 saves 25.
        int threshold = shakeSeekBar.getProgress() + 10;
        saveSetting(2, threshold);
    }

    /**
     * Turns the status bar and the header strip green when shake is enabled and red when it is
     * disabled.
     */
    private void updateHeader() {
        final Activity activity = getActivity();
        // The status bar is skipped when the activity is gone or finishing, but the header is
        // still recoloured.
        if(activity != null && !activity.isFinishing()) {
            if (AppSettings.getInstance().isShakeEnabled()) {
                activity.getWindow().setStatusBarColor(getResources().getColor(R.color.left_drawer_green));
            } else {
                activity.getWindow().setStatusBarColor(getResources().getColor(R.color.left_drawer_red));
            }
        }
        if(AppSettings.getInstance().isShakeEnabled()) {
            header.setBackgroundColor(getResources().getColor(R.color.left_drawer_green));
        } else {
            header.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the colours each time the screen comes back into view.
        updateHeader();
    }
}
