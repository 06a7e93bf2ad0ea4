/*
 * Shows a dialog that explains one Android permission and cannot be cancelled, then reports the
 * user's choice to the host activity through PermissionCallback. newInstance puts the permission
 * name into the fragment arguments. onCreateDialog reads the name back and builds the message from
 * the system's label and description for it.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

public class PermissionRationaleDialog extends DialogFragment
{
    /**
     * Keeping the name in the arguments bundle, not in a field, lets it be read again when the
     * system recreates the fragment.
     */
    public static PermissionRationaleDialog newInstance (String permissionToShowRationale)
    {
        PermissionRationaleDialog dialog = new PermissionRationaleDialog();
        Bundle args = new Bundle();
        args.putString("permission", permissionToShowRationale);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        String permission = getArguments().getString("permission");
        PermissionInfo permInfo = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();


        builder.setTitle(R.string.permission_title);
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            // Throws NameNotFoundException for a name the device does not define; permInfo then
            // stays null and the fallbacks below apply.
            permInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // The message is the permission's label in upper case, then a blank line, then its
        // description. A permission this device does not know is shown by its name alone.
        String message = (permInfo != null ? permInfo.loadLabel(pm).toString() : permission).toUpperCase();
        message += "\n\n" + (permInfo != null ? permInfo.loadDescription(pm).toString() : "");
        builder.setCancelable(false);
        builder.setMessage(message);
        // Both the builder and the fragment are marked non-cancelable, so the back key and outside
        // taps do not dismiss the dialog; only its two buttons close it.
        setCancelable(false);
        return builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
            {
                // The host activity must implement PermissionCallback, or this cast throws
                // ClassCastException when a button is pressed.
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    ((PermissionCallback)getActivity()).onPermissionRetry();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    ((PermissionCallback)getActivity()).onPermissionDenied();
                }
            })
            .create();
    }
}
