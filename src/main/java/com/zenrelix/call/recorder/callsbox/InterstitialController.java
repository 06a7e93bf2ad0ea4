/*
 * Loads and shows interstitial ads under time limits kept in the period_interstitial_data
 * preferences. loadAd requests an ad once a day has passed since the first recorded date, and
 * InterstitialLoadCallback stores the result in the static interstitialAd. showAd shows that ad
 * only when no ad is showing, the user is not premium and canShowAd allows it, and it records the
 * show time first. adShowing and interstitialAd are static state shared with both callback
 * classes, which clear or refill them as an ad loads, shows and is dismissed.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import prefs.EditorUtil;

public class InterstitialController {
    /**
     * Set by InterstitialLoadCallback when an ad loads, and cleared when it is shown or fails to
     * load.
     */
    public static InterstitialAd interstitialAd;
    /**
     * True from a successful show call until dismissal or a show failure. showAd returns early
     * while it is set.
     */
    public static boolean adShowing = false;

    public static void clearAds() {
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "Interstitial clearAds()");
        }
        adShowing = false;
        interstitialAd = null;
    }

    static boolean canShowAd(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "period_interstitial_data", Context.MODE_PRIVATE);
        // A stored 0 means no date exists yet, so the first call records the current time and ads
        // stay blocked for the next 24 hours.
        long installDate = sharedPref.getLong("instaled_date_key", 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("instaled_date_key", installDate);
            EditorUtil.apply(editor);
        }
        // 24 hours is 86,400,000 ms, which fits in an int before it is added to the long. For an
        // install date t, ads are allowed from t + 86,400,000.
        long showTime = installDate + 24 * 60 * 60 * 1000;
        if (System.currentTimeMillis() < showTime) {
            return false;
        }
        long lastRunDate = sharedPref.getLong("last_run_date_key", 0);
        long minTimeBetweenInterstitialAds = 45 * 1000;
        // Example: after a show at time t, another show is refused until t + 45,000 ms.
        if (System.currentTimeMillis() < lastRunDate + minTimeBetweenInterstitialAds) {
            return false;
        }
        return true;
    }

    static void loadAd(Activity activity) {
        if (AppSettings.getInstance().isPremiumUser()) {
            return;
        }
        if (!isInstallPeriodElapsed(activity)) {
            return;
        }
        try {
            adShowing = false;
            AdRequest adRequest = new AdRequest.Builder().build();
            requestAd(activity, adRequest);
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.e("InterstitialController", "loadAds OutOfMemoryError", outOfMemoryError);
            CrashReporter.recordException(outOfMemoryError);
        } catch (Exception e) {
            Log.e("InterstitialController", "loadAds err", e);
        }
    }

    private static void saveLastRunDate(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "period_interstitial_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("last_run_date_key", System.currentTimeMillis());
            EditorUtil.apply(editor);
        } catch (Exception e) {
            Log.e("InterstitialController", "putLastRunDate err", e);
        }
    }

    /**
     * Called by InterstitialFullScreenCallback to reload with the context and request it kept.
     */
    static void loadAdInternal(Context context, AdRequest adRequest) {
        requestAd(context, adRequest);
    }

    /**
     * Uses the same first-date handling as canShowAd but without the 45 second gap. loadAd calls
     * it to decide whether to request an ad at all.
     */
    static boolean isInstallPeriodElapsed(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "period_interstitial_data", Context.MODE_PRIVATE);
        long installDate = sharedPref.getLong("instaled_date_key", 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("instaled_date_key", installDate);
            EditorUtil.apply(editor);
        }
        long showTime = installDate + 24 * 60 * 60 * 1000;
        return System.currentTimeMillis() >= showTime;
    }

    private static void requestAd(Context context, AdRequest adRequest) {
        // Passes the context and request to the callback, so a dismissed ad can be reloaded with
        // them.
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialLoadCallback(context, adRequest)
        );
    }

    public static void showAd(Activity activity) {
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "Interstitial show called, interstitial = "
                    + interstitialAd);
        }
        if (adShowing) {
            if (DebugFlags.DEBUG) {
                Log.d("InterstitialController", "Interstitial showCalled = true");
            }
            return;
        }
        if (AppSettings.getInstance().isPremiumUser()) {
            if (DebugFlags.DEBUG) {
                Log.d("InterstitialController", "Interstitial isPremium = true");
            }
            return;
        }
        try {
            if (!canShowAd(activity.getApplicationContext())) {
                if (DebugFlags.DEBUG) {
                    Log.d("InterstitialController", "Interstitial isInterstitialAllowedtoShow = false");
                }
                return;
            }
            if (interstitialAd != null) {
                // The time is saved before show, so the 45 second gap counts from this attempt
                // even if show then throws.
                saveLastRunDate(activity);
                interstitialAd.show(activity);
                // Also set in onAdShowedFullScreenContent. Setting it here makes an immediate
                // second call return early.
                adShowing = true;
            }
        } catch (Exception e) {
            Log.e("InterstitialController", "Interstitial show failed", e);
            CrashReporter.recordException(e);
        }
    }
}
