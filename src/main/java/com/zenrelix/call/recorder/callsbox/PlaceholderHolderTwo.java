/*
 * An empty final class with no declared fields or methods.
 */
package com.zenrelix.call.recorder.callsbox;

public final class PlaceholderHolderTwo {
}
