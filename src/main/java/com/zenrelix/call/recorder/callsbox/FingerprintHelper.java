package com.zenrelix.call.recorder.callsbox;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import fingerprint.FingerprintListener;
import fingerprint.FingerprintResult;
import fingerprint.FingerprintSensor;

/**
 * Singleton shared by all callers, so each init() replaces the view, callback, settings and fail
 * count set by the previous caller.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {

    private FingerprintCallback callback;
    private ImageView imageView;
    private boolean stopped;
    private boolean retryEnabled;
    private int resultDelay = 0;
    private static FingerprintHelper instance;
    private int failCount;
    private Runnable resetTask;

    private FingerprintHelper() { }

    public static FingerprintHelper getInstance() {
        if (instance == null) {
            instance = new FingerprintHelper();
        }
        return instance;
    }

    public interface FingerprintCallback {
        /**
         * This method will be called if the authentication was unsuccessful.
         *
         * @param helpMessage is an information text that should be displayed to the user.
         * @param withRetry true if at least one failed attempt preceded this message
         */
        void onHelpMessage(CharSequence helpMessage, boolean withRetry);
        /**
         * This method will be called when authentication was successful.
         */
        void onAuthSucceeded();
    }

    /**
     * Initiates the FingerprintHelper instance.
     *
     * @param imageView an ImageView. The fingerprint icon will be displayed in this {@link ImageView}. can be null.
     * @param retryEnabled If true, a failure reported by the sensor is passed to the callback.
     *                     If false, the first such failure is skipped and later ones are passed on.
     * @param resultDelay timespan in milliseconds that occurs after a success was displayed before the callback method is invoked.
     * @param cb The callback methods.
     */
    public void init(ImageView imageView, boolean retryEnabled, int resultDelay, FingerprintCallback cb){
        this.imageView = imageView;
        this.retryEnabled = retryEnabled;
        this.resultDelay = resultDelay;
        this.callback = cb;
        this.failCount = 0;
        // Reads the imageView field when it runs, so after a later init() it resets whichever view
        // is current then.
        resetTask = new Runnable() {
            @Override
            public void run() {
                if ( FingerprintHelper.this.imageView != null ) {
                    FingerprintHelper.this.imageView.setImageResource(R.drawable.baseline_fingerprint_white_48);
                }
            }
        };
    }

    /**
     * Starts the fingerprint listening.
     */
    public void startListening() {
        // Without hardware or a ready sensor nothing is started and no callback will ever fire.
        if (!canListen()) {
            return;
        }

        stopped = false;

        FingerprintSensor.authenticate(new FingerprintListener() {
            @Override
            public void onFailure(FingerprintResult result, boolean fatal, CharSequence helpMessage, int moduleTag, int errorCode) {
                // When fatal is true, the failure goes to the callback. When it is false,
                // the icon only flashes and failCount grows.
                if(fatal) {
                    // A reported failure arriving after stopListening() is not passed on.
                    if (!stopped) {
                        if (retryEnabled) {
                            if ( imageView != null ) {
                                imageView.setImageResource(R.drawable.baseline_priority_high_white_48);
                            }
                            if(callback != null)
                                callback.onHelpMessage(helpMessage, failCount>0);
                            // failCount holds the non-fatal failures since the last
                            // message or success, so withRetry is true if any preceded this one.
                            failCount=0;
                        } else {
                            // Only the first reported failure after init() is skipped. From then
                            // on retryEnabled stays true until the next init().
                            retryEnabled = true;
                        }
                    }
                } else{
                    if ( imageView != null) {
                        imageView.setImageResource(R.drawable.baseline_priority_high_white_48);
                        // Restores the fingerprint icon after 1600 ms. onSuccess removes this task
                        // so it cannot overwrite the check mark.
                        imageView.postDelayed(resetTask, 1600);
                    }
                    failCount++;
                }

            }

            @Override
            public void onSuccess(int moduleTag) {
                if ( imageView != null ) {
                    imageView.removeCallbacks(resetTask);
                    imageView.setImageResource(R.drawable.baseline_check_white_48);
                }

                // The callback runs resultDelay ms after the check mark is shown, on the looper of
                // the thread calling onSuccess.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAuthSucceeded();
                        }
                    }
                }, resultDelay);
                failCount=0;
            }
        });

        // Set an initial image on imageView
        if ( imageView != null ) {
            imageView.setImageResource(R.drawable.baseline_fingerprint_white_48);
        }
    }

    /**
     * Stops the fingerprint listening.
     */
    public void stopListening() {
        // Set before cancel() so that any failure delivered during cancellation is already
        // ignored.
        stopped = true;

        FingerprintSensor.cancel();
    }

    /**
     * Indicates whether the fingerprint listening can be started.
     * To do so, the phone has to have a fingerprint sensor and the sensor must be ready.
     *
     * @return true if fingerprint listening can be started, false otherwise
     */
    public boolean canListen() {
        return FingerprintSensor.isHardwarePresent() && FingerprintSensor.isReady();
    }

    /**
     * Indicates whether the phone has a fingerprint sensor.
     *
     * @return true if the fingerprint sensor is available, false if not
     */
    public boolean isHardwareSupported() {
        return FingerprintSensor.isHardwarePresent();
    }
}
