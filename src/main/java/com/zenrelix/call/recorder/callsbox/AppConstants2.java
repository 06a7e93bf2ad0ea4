/*
 * Declares an empty final class that holds no members or values.
 */
package com.zenrelix.call.recorder.callsbox;

public final class AppConstants2 {
}
