/*
 * Shows a wizard page that reports whether the app may draw over other apps and lets the user turn
 * call recording on or off. On each resume, onResume checks the overlay permission again. It
 * recolors the status text and sets the checkbox, then passes button states to the host activity
 * through onResult. The checkbox listener stores the user's choice in AppSettings. The listener is
 * registered in onCreateView, so onResume's own setChecked calls also go through it and write the
 * setting.
 */
package com.zenrelix.call.recorder.callsbox;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class OverlayPermissionFragment2 extends Fragment {
    TextView description1Text;
    TextView description2Text;
    TextView description3Text;
    TextView autoLabelText;
    TextView manualLabelText;
    TextView subtitleText;
    ImageView icon1Image;
    ImageView icon2Image;
    ImageView icon3Image;
    CheckBox recordCheckBox;
    /**
     * Compared with AppSettings.getWizardType() on API 29 and above to choose the third button
     * state when the overlay permission is missing.
     */
    private static int recordTypeAutoMode = 2;
    /**
     * Reset to true at the start of every onResume. Below API 23 there is no runtime overlay
     * check, so the flag stays true there.
     */
    boolean overlayGranted = true;
    TripleCallback wizardHost;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the root of wizard_page4 are not
        // applied against a container.
        View v = inflater.inflate(R.layout.wizard_page4, null);
        description1Text = (TextView) v.findViewById(R.id.desc1);
        description2Text = (TextView) v.findViewById(R.id.desc2);
        description3Text = (TextView) v.findViewById(R.id.desc3);
        manualLabelText = (TextView) v.findViewById(R.id.rec_type_manual);
        autoLabelText = (TextView) v.findViewById(R.id.rec_type_auto);
        recordCheckBox = (CheckBox) v.findViewById(R.id.rec_type_check);
        subtitleText = (TextView) v.findViewById(R.id.subtitle);
        icon1Image = (ImageView) v.findViewById(R.id.icon1);
        icon2Image = (ImageView) v.findViewById(R.id.icon2);
        icon3Image = (ImageView) v.findViewById(R.id.icon3);
        // The host activity must be a WizardActivity, or this cast throws ClassCastException when
        // the view is created.
        wizardHost = (WizardActivity) getActivity();
        // The listener is attached before onResume calls setChecked. When that call changes the
        // box, it fires the listener, which stores the same record-calls value.
        recordCheckBox.setOnCheckedChangeListener(checkChangeListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        overlayGranted = true;
        // Settings.canDrawOverlays exists from API 23. On older versions the permission is granted
        // at install and the status views are left as the layout defines them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                description2Text.setTextColor(getResources().getColor(R.color.wizard_red3));
                description2Text.setText(getResources().getText(R.string.disabled));
                icon2Image.setImageResource(R.drawable.tick_2);
                overlayGranted = false;
            } else {
                description2Text.setTextColor(getResources().getColor(R.color.wizard_green));
                description2Text.setText(getResources().getText(R.string.enabled));
                icon2Image.setImageResource(R.drawable.tick_3);
            }
        }

        if(overlayGranted) {
            subtitleText.setText(getResources().getText(R.string.all_features));
            // Passes three button states to the host: the first is hidden (false, GONE), the
            // second is null, and the third is shown (true, VISIBLE).
            wizardHost.onResult(new CallItem(false, View.GONE), null, new CallItem(true, View.VISIBLE));
            // The box shows the stored choice, so one the user unchecked stays unchecked.
            recordCheckBox.setChecked(AppSettings.getInstance().isRecordingEnabled());
            recordCheckBox.setEnabled(true);
            // Only the checked case sets the label colors here. When the box goes from checked to
            // unchecked in setChecked, the listener has already applied the unchecked colors.
            if (recordCheckBox.isChecked()) {
                manualLabelText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                autoLabelText.setTextColor(getResources().getColor(R.color.text_color_gray));
            }
        } else {
            subtitleText.setText(getResources().getText(R.string.some_features));
            // The box is forced on and locked. Because the listener is attached, a box that was
            // unchecked fires it, and setRecordCalls(true) is saved. For example, if recording was
            // off and the overlay is revoked, resuming turns recording on.
            recordCheckBox.setChecked(true);
            recordCheckBox.setEnabled(false);
            manualLabelText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
            autoLabelText.setTextColor(getResources().getColor(R.color.text_color_gray));
            CallItem toggleState = null;
            // Applies only above API 28. On API 28 or lower, toggleState stays null and the host
            // receives null as the third argument.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // A wizard type of 2 hides the third button (false, GONE). Any other wizard type
                // shows it (true, VISIBLE).
                if (AppSettings.getInstance().getWizardType() == recordTypeAutoMode) {
                    toggleState = new CallItem(false, View.GONE);
                } else {
                    toggleState = new CallItem(true, View.VISIBLE);
                }
            }

            wizardHost.onResult(new CallItem(true, View.VISIBLE), null, toggleState);
        }
    }

    /**
     * Swaps which label is dimmed and saves the new state. Checked dims the manual label to light
     * gray and stores true. Unchecked dims the auto label and stores false.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                manualLabelText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                autoLabelText.setTextColor(getResources().getColor(R.color.text_color_gray));
                AppSettings.getInstance().setRecordCalls(true);
            } else {
                manualLabelText.setTextColor(getResources().getColor(R.color.text_color_gray));
                autoLabelText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                AppSettings.getInstance().setRecordCalls(false);
            }
        }
    };
}
