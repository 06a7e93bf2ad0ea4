package com.zenrelix.call.recorder.callsbox;

/**
 * Empty marker class.
 */
public final class ReservedMarkerOne {
}
