/*
 * Shows a non-cancelable dialog naming one Android permission by its system label and description,
 * with Retry and Cancel buttons. newInstance puts the permission name in the fragment arguments,
 * where onCreateDialog reads it back. Both buttons cast the hosting activity to
 * PermissionDialogListener, so an activity that does not implement it gets a ClassCastException on
 * click.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PermissionErrorDialog extends DialogFragment {

    public static PermissionErrorDialog newInstance(String permission) {
        PermissionErrorDialog dialog = new PermissionErrorDialog();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        String permission = getArguments().getString("permission");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        getActivity().getLayoutInflater();

        builder.setTitle(R.string.permission_title);
        PackageManager pm = getActivity().getPackageManager();

        PermissionInfo pInfo = null;
        try {
            pInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A permission this device does not know is shown by its name alone.
        String title = pInfo != null ? pInfo.loadLabel(pm).toString() : permission;
        // The label is upper-cased and followed by a blank line, so a label "record audio" opens
        // the message as "RECORD AUDIO" above the description.
        title = title.toUpperCase() + "\n\n";


        String msg = title + (pInfo != null ? pInfo.loadDescription(pm).toString() : "");

        builder.setCancelable(false);

        builder.setMessage(msg);

        // For a DialogFragment, the fragment's own setCancelable(false) is what stops dismissal by
        // back press or an outside touch.
        setCancelable(false);

        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PermissionDialogListener listener = (PermissionDialogListener) getActivity();
                        listener.onRetry();
                    }
                }
        );

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                PermissionDialogListener listener = (PermissionDialogListener) getActivity();
                listener.onCancel();
            }
        });


        return builder.create();
    }
}
