/*
 * Shows a setup-wizard page that, on each resume, checks the draw-over-apps permission and reports
 * three optional CallItem values to the hosting wizard through onResult. With the permission, the
 * checkbox shows and edits the stored recording choice. Without it, the box is forced on and
 * locked. featureCheckListener saves every state change of the box through AppSettings and
 * recolors the two mode labels.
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

public class WizardPage4Fragment extends Fragment {

    TextView descText1;
    TextView descText2;
    TextView descText3;
    CheckBox featureCheckBox;
    TextView subtitle;
    TextView autoLabel;
    TextView manualLabel;
    TripleCallback wizard;
    ImageView icon1, icon2, icon3;

    /**
     * Recomputed in every onResume. It stays true below API 23, where no overlay check runs.
     */
    boolean overlayGranted = true;

    /**
     * Stored status value that hides the third item on API 29 and above.
     */
    private static int requiredSetting = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view.
        View v = inflater.inflate(R.layout.wizard_page4, null);
        descText1 = (TextView) v.findViewById(R.id.desc1);
        descText2 = (TextView) v.findViewById(R.id.desc2);
        descText3 = (TextView) v.findViewById(R.id.desc3);
        manualLabel = (TextView) v.findViewById(R.id.rec_type_manual);
        autoLabel = (TextView) v.findViewById(R.id.rec_type_auto);
        featureCheckBox = (CheckBox)v.findViewById(R.id.rec_type_check);
        subtitle = (TextView) v.findViewById(R.id.subtitle);

        icon1 = (ImageView) v.findViewById(R.id.icon1);
        icon2 = (ImageView) v.findViewById(R.id.icon2);
        icon3 = (ImageView) v.findViewById(R.id.icon3);

        // The host must be a WizardActivity, or this cast throws ClassCastException.
        wizard = (WizardActivity)getActivity();
        featureCheckBox.setOnCheckedChangeListener(featureCheckListener);
        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reset before the check so that a permission granted in system settings while the page
        // was paused is picked up on return.
        overlayGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Settings.canDrawOverlays(getActivity())) {
                descText2.setTextColor(getResources().getColor(R.color.wizard_green));
                descText2.setText(getResources().getText(R.string.enabled));
                icon2.setImageResource(R.drawable.tick_3);
            } else {
                descText2.setTextColor(getResources().getColor(R.color.wizard_red3));
                descText2.setText(getResources().getText(R.string.disabled));
                icon2.setImageResource(R.drawable.tick_2);
                overlayGranted = false;
            }
        }

        if (overlayGranted)
        {
            subtitle.setText(getResources().getText(R.string.all_features));
            // The second argument is null in both calls. Here the first item carries false and
            // GONE, and the third carries true and VISIBLE.
            wizard.onResult(new CallItem(false, View.GONE), null, new CallItem(true, View.VISIBLE));

            // The box shows the stored choice, so one the user unchecked stays unchecked.
            featureCheckBox.setChecked(AppSettings.getInstance().isRecordingEnabled());
            featureCheckBox.setEnabled(true);
            if (featureCheckBox.isChecked()) {
                manualLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                autoLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
            }
        } else {
            subtitle.setText(getResources().getText(R.string.some_features));
            // Forcing the box on fires featureCheckListener if it was off, which stores the
            // feature as enabled.
            featureCheckBox.setChecked(true);
            featureCheckBox.setEnabled(false);
            manualLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
            autoLabel.setTextColor(getResources().getColor(R.color.text_color_gray));

            // On API 29 and above the third option depends on the stored status
            CallItem option = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // When the status equals requiredSetting, the third item gets false and GONE,
                // otherwise true and VISIBLE. Below API 29 it stays null.
                if (AppSettings.getInstance().getStatus() == requiredSetting) {
                    option = new CallItem(false, View.GONE);
                } else {
                    option = new CallItem(true, View.VISIBLE);
                }
            }

            wizard.onResult(new CallItem(true, View.VISIBLE), null,
                    option);
        }
    }

    /**
     * Saves the feature setting when the box changes. The setChecked calls in onResume fire this
     * listener only when the checked state actually changes.
     */
    CompoundButton.OnCheckedChangeListener featureCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked gives the manual label the full light gray and the auto label gray;
            // unchecked swaps them. Each branch stores the new state.
            if (isChecked) {
                manualLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                autoLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
                AppSettings.getInstance().setFeatureEnabled(true);
            } else {
                manualLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
                autoLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                AppSettings.getInstance().setFeatureEnabled(false);
            }
        }
    };

}
