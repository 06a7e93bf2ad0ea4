/*
 * Drives fingerprint unlock through one shared instance: init stores the icon view, callback and
 * delay, startAuthentication registers a listener with FingerprintSensor, and stopAuthentication
 * cancels it. The listener swaps the icon between the fingerprint, error and check images and
 * counts non-fatal failures. On success it calls onUnlocked after resetDelay milliseconds. init
 * must run before startAuthentication, because the listener reads the view, callback and reset
 * runnable that init sets. The cancelled flag, set by stopAuthentication, keeps any fatal error
 * that follows a cancel from reaching the callback.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import fingerprint.FingerprintSensor;
import fingerprint.FingerprintListener;
import fingerprint.FingerprintResult;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthManager {

    public interface FingerprintCallback {
        void onUnlocked();
        void onMessage(CharSequence message, boolean isError);
    }

    private static FingerprintAuthManager instance;

    private FingerprintCallback callback;
    private ImageView fingerprintView;
    private Runnable resetIconRunnable;
    /**
     * Milliseconds between showing the check icon and calling onUnlocked.
     */
    private int resetDelay = 0;

    private boolean cancelled;
    /**
     * Non-fatal failures since the last success or reported fatal error. A count above zero marks
     * the next reported fatal message as an error.
     */
    private int failureCount;
    /**
     * While false, the first fatal failure is swallowed and only sets this flag. Later fatal
     * failures are reported through the callback.
     */
    private boolean retryPending;

    private FingerprintAuthManager() {
        // singleton
    }

    public static FingerprintAuthManager getInstance() {
        if (instance == null) {
            instance = new FingerprintAuthManager();
        }
        return instance;
    }

    public void init(ImageView imageView, boolean initiallyPending, int delay, FingerprintCallback cb) {
        fingerprintView = imageView;
        retryPending = initiallyPending;
        resetDelay = delay;
        callback = cb;
        failureCount = 0;

        // Shared by every failure in a session, so both postDelayed and removeCallbacks can refer
        // to the same runnable.
        resetIconRunnable = new Runnable() {
            @Override
            public void run() {
                if (fingerprintView != null) {
                    fingerprintView.setImageResource(R.drawable.baseline_fingerprint_white_48);
                }
            }
        };
    }

    public void startAuthentication() {
        if (!isAvailable()) {
            return;
        }

        // Cleared on each start, so a fatal error in this session is reported unless
        // stopAuthentication runs first.
        cancelled = false;

        FingerprintSensor.authenticate(new FingerprintListener() {
            @Override
            public void onFailure(FingerprintResult reason, boolean fatal, CharSequence message, int moduleTag, int errorCode) {
                if (fatal) {
                    if (!cancelled) {
                        if (retryPending) {
                            if (fingerprintView != null) {
                                fingerprintView.setImageResource(R.drawable.baseline_priority_high_white_48);
                            }
                            if (callback != null) {
                                // isError is true only if non-fatal failures came first. For
                                // example, two failed touches followed by a lockout pass true,
                                // while a fatal error with no earlier touches passes false.
                                callback.onMessage(message, failureCount > 0);
                            }
                            failureCount = 0;
                        } else {
                            retryPending = true;
                        }
                    }
                } else {
                    // Show the error icon briefly, then restore the fingerprint icon
                    if (fingerprintView != null) {
                        fingerprintView.setImageResource(R.drawable.baseline_priority_high_white_48);
                        // Each failure posts its own reset, so the icon returns to the fingerprint
                        // image 1600 ms after every failed touch.
                        fingerprintView.postDelayed(resetIconRunnable, 1600);
                    }
                    failureCount++;
                }
            }

            @Override
            public void onSuccess(int moduleTag) {
                if (fingerprintView != null) {
                    // Drops a pending reset so it cannot replace the check icon with the
                    // fingerprint icon.
                    fingerprintView.removeCallbacks(resetIconRunnable);
                    fingerprintView.setImageResource(R.drawable.baseline_check_white_48);
                }

                // new Handler() binds to the calling thread's looper, so this success callback
                // must arrive on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onUnlocked();
                        }
                    }
                }, resetDelay);

                failureCount = 0;
            }
        });

        // Set after authenticate is called, showing the idle icon for the new session.
        if (fingerprintView != null) {
            fingerprintView.setImageResource(R.drawable.baseline_fingerprint_white_48);
        }
    }

    public void stopAuthentication() {
        cancelled = true;
        FingerprintSensor.cancel();
    }

    public boolean isAvailable() {
        return FingerprintSensor.isHardwarePresent() && FingerprintSensor.isReady();
    }

    public boolean isSupported() {
        return FingerprintSensor.isHardwarePresent();
    }
}
