/*
 * All state is static. init must run first: until it does, or below API 23, manager stays null and
 * both checks return false, and authenticate requires a non-null manager. One cancellation signal
 * is shared; authenticate replaces it and cancel stops the current attempt and clears it.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint authentication on Android's FingerprintManager (API 23 and up). Below API 23, or
 * without the system service, there is no hardware.
 */
public class FingerprintSensor {
    private static FingerprintManager manager;
    private static CancellationSignal cancellationSignal;

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }

    public static boolean isHardwarePresent() {
        return manager != null && manager.isHardwareDetected();
    }

    /** True when at least one fingerprint is enrolled. */
    public static boolean isReady() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public static void authenticate(final FingerprintListener listener) {
        // Any earlier signal is replaced without being cancelled, so cancel reaches only the
        // newest attempt.
        cancellationSignal = new CancellationSignal();
        // No crypto object is passed, so success shows only that an enrolled finger matched; no
        // key is unlocked.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Only lockout maps to LOCKED_OUT; every other error, including the cancellation
                // that follows cancel(), is reported as fatal UNKNOWN.
                FingerprintResult result = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        ? FingerprintResult.LOCKED_OUT : FingerprintResult.UNKNOWN;
                listener.onFailure(result, true, errString, 0, errorCode);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Help messages are non-fatal, with the help code passed in the errorCode slot.
                listener.onFailure(FingerprintResult.SENSOR_FAILED, false, helpString, 0, helpCode);
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected finger brings no message and code 0.
                listener.onFailure(FingerprintResult.AUTHENTICATION_FAILED, false, null, 0, 0);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess(0);
            }
        }, null);
    }

    public static void cancel() {
        // The null check makes repeated cancel calls, or a cancel before any authenticate, do
        // nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
