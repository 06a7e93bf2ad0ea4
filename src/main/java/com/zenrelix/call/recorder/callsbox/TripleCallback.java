package com.zenrelix.call.recorder.callsbox;

public interface TripleCallback {
    /**
     * Receives the three pending options in negative, neutral, positive order.
     */
    void onResult(CallItem negative, CallItem neutral, CallItem positive);
}
