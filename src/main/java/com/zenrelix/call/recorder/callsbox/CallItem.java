package com.zenrelix.call.recorder.callsbox;

/**
 * Pairs an enabled flag with a level.
 */
public class CallItem {
    CallItem(boolean enabled, int level) {
        this.enabled = enabled;
        this.level = level;
    }

    boolean enabled;
    int level;
}
