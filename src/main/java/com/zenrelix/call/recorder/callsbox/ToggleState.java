/*
 * Pairs an enabled flag with an integer value, both set by the constructor.
 */
package com.zenrelix.call.recorder.callsbox;

public class ToggleState {
    boolean enabled;
    int value;
    ToggleState(boolean ienabled, int ivalue) {
        enabled = ienabled;
        value = ivalue;
    }
}
