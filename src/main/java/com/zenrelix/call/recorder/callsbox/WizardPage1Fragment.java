/*
 * Agreement page with two checkboxes and a text whose links can be followed. A click on either box
 * reports to the host activity, through TripleCallback, whether both are now checked.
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

public class WizardPage1Fragment extends Fragment {
    TripleCallback listener = null;
    private AppCompatCheckBox tosCheckBox;
    private AppCompatCheckBox legalCheckBox;

    /**
     * Sends CallItem(true) only when both boxes are checked, and false otherwise, on every
     * click. Nothing is sent before the views exist or without a listener.
     */
    private void updateAgreement() {
        if (legalCheckBox == null || tosCheckBox == null) {
            return;
        }
        if (tosCheckBox.isChecked() && legalCheckBox.isChecked()) {
            if (listener != null) {
                listener.onResult(null, null, new CallItem(true, View.VISIBLE));
            }
        } else {
            if (listener != null) {
                listener.onResult(null, null, new CallItem(false, View.VISIBLE));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TripleCallback, or this cast throws; the listener is
        // set before any view exists.
        listener = (TripleCallback) getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout parameters from the XML.
        View rootView = inflater.inflate(R.layout.wizard_page1, null);

        TextView pp_link = (TextView) rootView.findViewById(R.id.pp_link);
        if (pp_link != null) {
            // LinkMovementMethod makes the links inside the text respond to taps.
            pp_link.setMovementMethod(LinkMovementMethod.getInstance());
            // the line below enables the click listener for the hyperlink
            pp_link.setClickable(true);
        }

        tosCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.tos_checkbox);
        if (tosCheckBox != null) {
            // A missing checkbox gets no listener, and updateAgreement then sends nothing, since
            // it needs both boxes.
            tosCheckBox.setOnClickListener(v -> onCheckboxClick(v));
        }
        legalCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.legal_checkbox);
        if (legalCheckBox != null) {
            legalCheckBox.setOnClickListener(v -> onCheckboxClick(v));
        }
        return rootView;
    }

    /**
     * The clicked view is not used; the result depends only on the state of both boxes.
     */
    private void onCheckboxClick(View v) {
        updateAgreement();
    }
}
