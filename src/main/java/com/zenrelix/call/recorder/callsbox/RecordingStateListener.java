package com.zenrelix.call.recorder.callsbox;

/**
 * Callers pass status, icon and state as raw ints, unchecked here.
 */
public interface RecordingStateListener
{
    /*
     * Callback for the client to let know of the recording in progress
     */
    public void onRecordingStatus (int status, int icon, int state);
}
