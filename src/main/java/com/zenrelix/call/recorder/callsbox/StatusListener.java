/*
 * Reports progress as a percentage plus current and total counts.
 */
package com.zenrelix.call.recorder.callsbox;

public interface StatusListener {

    void onStatusChanged(int percentComplete, int current, int total);

}
