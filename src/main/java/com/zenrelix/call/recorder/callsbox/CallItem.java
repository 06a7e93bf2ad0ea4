package com.zenrelix.call.recorder.callsbox;

/**
 * Pairs an enabled flag with a level; the prize argument becomes level.
 */
public class CallItem {
    CallItem(boolean set, int prize) {
        enabled = set;
        level = prize;
    }

    boolean enabled;
    int level;
}
