/*
 * Declares an empty final class with no members.
 */
package com.zenrelix.call.recorder.callsbox;

public final class ConstantsHolder {
}
