/*
 * Host activities implement this to learn which rationale-dialog button was pressed.
 */
package com.zenrelix.call.recorder.callsbox;

public interface PermissionCallback
{
    void onPermissionRetry();
    void onPermissionDenied();
}
