/*
 * Callback interface receiving three ToggleState values together in one call.
 */
package com.zenrelix.call.recorder.callsbox;

public interface TriParamHandler {
    void handle(ToggleState state1, ToggleState state2, ToggleState state3);
}
