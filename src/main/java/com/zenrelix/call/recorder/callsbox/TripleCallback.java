package com.zenrelix.call.recorder.callsbox;

public interface TripleCallback {
    /**
     * Receives the three call items in negative, neutral, positive order.
     */
    void onResult(CallItem negative, CallItem neutral, CallItem positive);
}
