/*
 * Static wrapper that lazily obtains the Crashlytics instance and forwards log messages and
 * exceptions to it. If getInstance throws IllegalStateException, it initializes Firebase with the
 * application instance and tries again. When no application instance exists yet, the call is
 * dropped without output and a later call retries.
 */
package com.zenrelix.call.recorder.callsbox;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
    /**
     * Shared by both methods; null until an instance is obtained, then reused for every later
     * call.
     */
    private static FirebaseCrashlytics crashlytics = null;

    public static void log(String message) {
        if (crashlytics == null) {
            // Try to reinit firebase app
            try {
                crashlytics = FirebaseCrashlytics.getInstance();
            } catch (IllegalStateException illegalStateException) {
                CallRecorderApp app = CallRecorderApp.getInstance();
                if (app != null) {
                    FirebaseApp.initializeApp(app);
                    crashlytics = FirebaseCrashlytics.getInstance();
                }
            }
        }
        if (crashlytics != null) {
            crashlytics.log(message);
        }
    }

    public static void recordException(Throwable exception) {
        if (crashlytics == null) {
            // Try to reinit firebase app
            try {
                crashlytics = FirebaseCrashlytics.getInstance();
            } catch (IllegalStateException illegalStateException) {
                CallRecorderApp app = CallRecorderApp.getInstance();
                if (app != null) {
                    FirebaseApp.initializeApp(app);
                    crashlytics = FirebaseCrashlytics.getInstance();
                }
            }
        }
        if (crashlytics != null) {
            crashlytics.recordException(exception);
        }
    }
}
