/*
 * Empty final class with no members; it declares nothing to call.
 */
package com.zenrelix.call.recorder.callsbox;

public final class PlaceholderHolder {
}
