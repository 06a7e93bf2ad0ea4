/*
 * DEBUG starts false and changes only through init, which can be called again at any time; config
 * is final.
 */
package com.zenrelix.call.recorder.callsbox;

/**
 * The one debug switch: when DEBUG is true the classes write their debug log lines. It is set once
 * at start from config, which is off in this build.
 */
public class DebugFlags {
    public static final boolean config = false;

    public static boolean DEBUG = false;

    public static void init(boolean enabled) {
        DEBUG = enabled;
    }
}
