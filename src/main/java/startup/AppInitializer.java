/*
 * Starts the Mobile Ads SDK once per process. Every entry point leads into one synchronized method
 * whose static flag is set before the SDK call, so any later call returns at once. The no-argument
 * forms use CallRecorderApp.getInstance() as the context.
 */
package startup;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.zenrelix.call.recorder.callsbox.CallRecorderApp;

/**
 * One-time start-up of the Mobile Ads SDK. Every entry point after the first does nothing.
 */
public class AppInitializer {
    private static boolean initialized = false;

    public static void init(Activity activity) {
        initialize(activity.getApplicationContext());
    }

    public static void init() {
        initialize();
    }

    public static void initialize() {
        initialize(CallRecorderApp.getInstance());
    }

    private static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        MobileAds.initialize(context);
    }
}
