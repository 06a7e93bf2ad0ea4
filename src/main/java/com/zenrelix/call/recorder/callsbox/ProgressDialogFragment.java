/*
 * Shows an indeterminate progress dialog whose title, message and cancel flag travel in the
 * fragment arguments, so they survive recreation.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Title and message are string resource ids; a title of 0 or less leaves the dialog untitled.
     */
    public static ProgressDialogFragment newInstance(int title, int message, boolean cancellable) {
        ProgressDialogFragment progress = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putBoolean("cancelable", cancellable);
        progress.setArguments(args);
        return progress;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires arguments from newInstance; otherwise getArguments() is null and this throws.
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("message");
        boolean cancelable = getArguments().getBoolean("cancelable");

        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (title > 0) {
            dialog.setTitle(title);
        }
        dialog.setMessage(getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // DialogFragment applies its own cancelable flag to the dialog when shown, so both must
        // agree.
        setCancelable(cancelable);
        return dialog;
    }

}
