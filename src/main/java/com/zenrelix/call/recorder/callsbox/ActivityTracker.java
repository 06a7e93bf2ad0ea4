/*
 * Holds one interstitial ad in static state and decides when to load and show it. loadAds returns
 * early for premium users and during the first day after the stored install time. Otherwise it
 * starts an asynchronous load, and the load callback stores the result in interstitialAd. showAd
 * displays that ad only when the day has passed and 45 seconds have gone by since the last show.
 * The full-screen callback drops the ad once it is visible and requests a new one when it is
 * dismissed. Install time and last-show time share the "period_interstitial_data" preferences, and
 * isShowing blocks a second show while one is on screen.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import prefs.EditorUtil;
import startup.AppInitializer;

public class ActivityTracker {

    /**
     * The ad ready to show. It is null before any load, after a load failure, once an ad has
     * become visible, and after clearAds.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Set by showAd and by the shown callback, and cleared on dismissal, on show failure, by
     * loadAds and by clearAds; while it is true, showAd returns at once.
     */
    public static boolean isShowing;

    /** clears the loaded interstitial ad and the showing flag */
    public static void clearAds() {
        if(DebugFlags.DEBUG)
            Log.d("InterstitialController", "Interstitial clearAds()");

        isShowing = false;
        interstitialAd = null;
    }

    /** check if a day passed since install and 45 seconds since the last shown interstitial */
    static boolean isInterstitialAllowed(Context context) {

        SharedPreferences shared;

        shared = context.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE);

        long installDate = shared.getLong("instaled_date_key", 0);
        // With no stored install date (0), the current time is saved, so the one-day wait counts
        // from the first check rather than from the real install.
        if (installDate == 0) {
            installDate = System.currentTimeMillis();

            SharedPreferences.Editor editor = shared.edit();
            editor.putLong("instaled_date_key", installDate);
            EditorUtil.apply(editor);
        }

        long lastInterstitialPromptDate = shared.getLong("last_run_date_key", 0);

        // Example: install date T and last show L; a show is allowed once now ≥ T + 86,400,000 and
        // now ≥ L + 45,000. With no last show stored, L is 0 and only the day rule limits it.
        return System.currentTimeMillis() >= installDate + DateUtils.DAY_IN_MILLIS &&
                System.currentTimeMillis() >= lastInterstitialPromptDate + 45000L;
    }

    static void loadAds(final Activity activity) {
        if (AppSettings.getInstance().isPremium())
            return;

        // do not load ads if it's within first 24 hours of installation
        if (!isInstallPeriodOver(activity))
            return;

        // Runs only after the premium and install-period checks pass, so blocked users never reach
        // it.
        AppInitializer.initialize();
        try {
            // Clearing the flag here lets a new load undo a flag left set by an earlier show.
            isShowing = false;
            AdRequest adRequest = new AdRequest.Builder().build();
            requestAd(activity, adRequest);
        } catch (OutOfMemoryError e){
            Log.e("InterstitialController", "loadAds OutOfMemoryError", e);
            CrashReporter.recordException(e);
        } catch (Exception e) {
            Log.e("InterstitialController", "loadAds err", e);
        }
    }

    /**
     * Stores the time that isInterstitialAllowed compares against for the 45-second spacing; a
     * failure is only logged.
     */
    private static void saveLastRunDate(Context context) {
        try {
            // update last interstitial prompt time in prefs
            SharedPreferences shared = context.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putLong("last_run_date_key", System.currentTimeMillis());
            EditorUtil.apply(editor);
        } catch (Exception e) {
            Log.e("InterstitialController", "putLastRunDate err", e);
        }
    }

    /**
     * Applies the same first-call install-date rule as isInterstitialAllowed, but checks only the
     * one-day wait and not the spacing.
     */
    static boolean isInstallPeriodOver(Context context) {
        SharedPreferences shared = context.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE);
        long installDate = shared.getLong("instaled_date_key", 0);
        if (installDate == 0) {
            installDate = System.currentTimeMillis();

            SharedPreferences.Editor editor = shared.edit();
            editor.putLong("instaled_date_key", installDate);
            EditorUtil.apply(editor);
        }
        return System.currentTimeMillis() >= installDate + DateUtils.DAY_IN_MILLIS;
    }

    public static void showAd(Activity activity)  {
        if (DebugFlags.DEBUG)
            Log.d("InterstitialController", "Interstitial show called, interstitial = " +interstitialAd);

        // The checks run in order: a show already in progress, then premium, then the time rules,
        // then whether an ad is loaded.
        if (isShowing) {
            if(DebugFlags.DEBUG)
                Log.d("InterstitialController", "Interstitial showCalled = true");
            return;
        }
        AppSettings s = AppSettings.getInstance();

        if(s.isPremium()) {
            if(DebugFlags.DEBUG)
                Log.d("InterstitialController", "Interstitial isPremium = true");
            return;
        }

        try {
            if (!isInterstitialAllowed(activity.getApplicationContext())) {
                if(DebugFlags.DEBUG)
                    Log.d("InterstitialController", "Interstitial isInterstitialAllowedtoShow = false");
                return;
            }

            if(interstitialAd != null) {
                // The timestamp is saved before show, so a show that later fails still starts the
                // 45-second wait. When no ad is loaded, nothing is recorded.
                saveLastRunDate(activity);
                interstitialAd.show(activity);
                isShowing = true;
            }

        } catch(Exception e){
            Log.e("InterstitialController", "Interstitial show failed", e);
            CrashReporter.recordException(e);
        }
    }

    /**
     * Takes a prebuilt request and skips the premium and install-period checks that loadAds makes.
     */
    static void loadAd(Context context, AdRequest adRequest) {
        requestAd(context, adRequest);
    }

    private static void requestAd(final Context context, final AdRequest request){
        // The load is asynchronous; its result arrives only through this callback, on which
        // interstitialAd depends.
        InterstitialAd.load(context,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitial) {

                interstitialAd = interstitial;
                if(DebugFlags.DEBUG)
                    Log.d(
                            "InterstitialController", "onAdLoaded");


                // Each loaded ad gets its own callback, which holds the context and request for
                // the reload on dismissal.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if(DebugFlags.DEBUG)
                            Log.d("InterstitialController", "The ad was dismissed.");
                        isShowing = false;
                        // The reload goes through loadAd, so the premium and install checks are
                        // not repeated here.
                        loadAd(context, request);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                        if(DebugFlags.DEBUG)
                            Log.d("InterstitialController", "The ad failed to show.");
                        // The ad stays held after a show failure, so a later showAd call can try
                        // it again.
                        isShowing = false;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Dropping the reference as soon as the ad is visible stops the same ad
                        // from being shown twice.
                        interstitialAd = null;
                        if(DebugFlags.DEBUG)
                            Log.d("InterstitialController", "The ad was shown.");
                        isShowing = true;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if(DebugFlags.DEBUG)
                    Log.d( "InterstitialController", "Interstitial ad FAILED to load, error message: " + loadAdError.getMessage());
                // After a failed load, no ad is held until the next dismissal or loadAds call.
                interstitialAd = null;
            }

        });

    }

}
