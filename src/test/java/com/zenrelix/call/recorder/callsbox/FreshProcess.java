/*
 * Puts process-wide statics back to their start values between Robolectric tests, which all run in
 * one JVM. reset() nulls a table of singletons by reflection, empties the file provider's root
 * cache, and assigns the listener, screen and registry fields directly. set() is the reflective
 * helper it uses for each table entry.
 */
package com.zenrelix.call.recorder.callsbox;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Statics that outlive one test's application under Robolectric: reset() gives them the values a
 * new process starts with, so that no test sees what an earlier one left behind.
 */
final class FreshProcess {
    /**
     * Pairs of class name and static field name. Each field is set to null, so whatever reads it
     * next finds it empty, as in a new process. A class or field that cannot be found makes the
     * whole reset fail.
     */
    private static final String[][] NULLED = {
            {"com.karumi.dexter.Dexter", "instance"}, // a permission request left open blocks the next
            {"com.zenrelix.call.recorder.callsbox.CallBroadcastReceiver", "phoneListener"},
            {"com.zenrelix.call.recorder.callsbox.CallBoxDbHelper", "sharedDatabase"},
            {"com.zenrelix.call.recorder.callsbox.CallBoxDatabase", "sharedDatabase"},
            {"com.zenrelix.call.recorder.callsbox.CallDataManager", "instance"},
            {"com.zenrelix.call.recorder.callsbox.CallBoxManager", "instance"},
            {"com.zenrelix.call.recorder.callsbox.CallerIdService", "instance"},
            {"com.zenrelix.call.recorder.callsbox.RecordWidget", "instance"}};

    static void reset() {
        try {
            // Classes are looked up by name, so this table compiles even where a class is not
            // referenced anywhere else in the test code.
            for (String[] f : NULLED) {
                set(Class.forName(f[0]), f[1], null);
            }
            // FileProvider keeps a static map of path roots per authority. Clearing it makes the
            // next lookup build the roots again against the current test's application.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing class or field becomes a test failure here instead of quietly leaving
            // stale state behind.
            throw new AssertionError(e);
        }
        // These flags are public statics, so they are set directly rather than through the
        // reflective table.
        CallStateListener.recordingStarted = false;
        CallStateListener.inCall = false;
        CallStateListener.currentRecording = null;
        CallStateListener.callerNumber = null;
        CallRecorder.isLoading = true;
        CallRecorder.isLongpressMenuOpen = false;
        CallRecorder.isPanelOpen = false;
        // The registry's lists 0 and 1 are emptied in place; the registry object itself is kept.
        RecordingRegistry.getInstance().getList(0).clear();
        RecordingRegistry.getInstance().getList(1).clear();
    }

    /**
     * Reads and writes a declared field even when it is private. The null target passed to set
     * only works because every field named here is static.
     */
    static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
