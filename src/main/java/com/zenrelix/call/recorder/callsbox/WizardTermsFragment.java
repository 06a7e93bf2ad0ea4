/*
 * Terms-acceptance page of a setup wizard: two checkboxes from wizard_page1 share one click
 * listener, and each click tells the hosting activity whether both are now checked. The host is
 * cast to TriParamHandler on attach and receives a ToggleState through handle, with null for the
 * first two arguments.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

public class WizardTermsFragment extends Fragment {

    TriParamHandler listener = null;
    private AppCompatCheckBox tosCheckBox;
    private AppCompatCheckBox legalCheckBox;

    private View.OnClickListener clickListener = this::onCheckClick;

    /**
     * Sends nothing unless both checkboxes were found in the layout; otherwise each call sends one
     * ToggleState, true only when both are checked, so ticking only the terms box sends false.
     */
    private void notifyAcceptanceChanged() {

        if(legalCheckBox == null || tosCheckBox == null) {
            return;
        }

        if(tosCheckBox.isChecked() && legalCheckBox.isChecked()) {
            if (listener != null) {
                listener.handle(null, null, new ToggleState(true, 0));
            }
            return;
        }
        if (listener != null) {
            listener.handle(null, null, new ToggleState(false, 0));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement TriParamHandler.
        listener = (TriParamHandler)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View wizardpage1 = inflater.inflate(R.layout.wizard_page1, null);
        TextView ppLink = wizardpage1.findViewById(R.id.pp_link);
        if(ppLink != null) {
            ppLink.setMovementMethod(LinkMovementMethod.getInstance());
            ppLink.setClickable(true);
        }
        tosCheckBox = wizardpage1.findViewById(R.id.tos_checkbox);
        if (tosCheckBox != null) {
            tosCheckBox.setOnClickListener(clickListener);
        }
        legalCheckBox = wizardpage1.findViewById(R.id.legal_checkbox);
        if (legalCheckBox != null) {
            legalCheckBox.setOnClickListener(clickListener);
        }
        return wizardpage1;
    }

    private void onCheckClick(View view) {
        notifyAcceptanceChanged();
    }
}
