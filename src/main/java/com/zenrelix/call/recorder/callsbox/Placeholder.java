/*
 * Empty final class with no members, holding no state or behavior.
 */
package com.zenrelix.call.recorder.callsbox;

public final class Placeholder {
}
