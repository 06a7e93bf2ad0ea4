/*
 * Button callbacks the hosting activity implements for PermissionErrorDialog.
 */
package com.zenrelix.call.recorder.callsbox;

public interface PermissionDialogListener {

    public void onRetry();
    public void onCancel();

}
