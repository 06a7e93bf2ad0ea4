package com.zenrelix.call.recorder.callsbox;

public interface TripleCallback {
    /**
     * Receives the three pending options in negative, neutral, positive order.
     */
    void onResult(PendingOption negative, PendingOption neutral, PendingOption positive);
}
