/*
 * Keeps a process-wide cache of Google Mobile Ads native ads for list screens. prefetch starts a
 * loading run only when ads are enabled, the install period is over and no run is active. Each
 * successful load appends the ad, sends a local broadcast and asks for another until three are
 * cached. Each failure is counted and retried until three failures in a row. getAd and nextAd hand
 * out cached holders, nextAd cycling through them, and clearAds destroys every ad and resets all
 * counters.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

import com.zenrelix.call.recorder.callsbox.DebugFlags;
import startup.AppInitializer;

public class NativeAdManager {

    /**
     * Holders in load order; each holder's position equals its index in this list.
     */
    private final List<NativeAdHolder> nativeAds;
    private static NativeAdManager instance = null;
    private boolean adsLoaded = false;
    private int failedAttempts = 0;
    /**
     * True from prefetch until ensurePrefetchNumber stops the chain or fetchAd throws. prefetch
     * refuses to start an overlapping run while it is set.
     */
    private boolean loading = false;

    /**
     * Index of the ad nextAd returns next.
     */
    int nextAdIndex = 0;
    private NativeAdManager() {
        nativeAds = new ArrayList<>();
    }

    /**
     * Resetting failedAttempts makes the failure limit count only consecutive failures. Example:
     * with two ads cached, this load makes the size 3, and ensurePrefetchNumber then ends the run.
     */
    private synchronized void onAdLoaded(Context context, NativeAd nativeAd) {
        if (DebugFlags.DEBUG) Log.d("GoogleNativeListAd", "onAdLoaded");
        adsLoaded = true;
        failedAttempts = 0;

        int pos = nativeAds.size();
        NativeAdHolder holder = new NativeAdHolder(nativeAd);
        holder.position = pos;
        nativeAds.add(holder);
        int count = pos + 1;
        if (DebugFlags.DEBUG) {
            Log.d("GoogleNativeListAd", "AdsLoaded, count: " + count);
            Log.d("GoogleNativeListAd", nativeAd != null ? String.valueOf(nativeAd.getHeadline()) : "null");
        }
        sendLoadedBroadcast();
        ensurePrefetchNumber(context);
    }

    private synchronized void ensurePrefetchNumber(Context context) {
        if (DebugFlags.DEBUG) Log.d("GoogleNativeListAd", "ensurePrefetchNumber - size: " + nativeAds.size());

        // Both limits must hold for another fetch. For example, two ads with three failures stops
        // the run and clears loading, even though fewer than three ads are cached.
        if ((nativeAds.size() < 3) && (failedAttempts < 3)) {
            fetchAd(context);
        } else {
            loading = false;
        }
    }

    private void fetchAd(Context context) {
        if (DebugFlags.DEBUG) {
            Log.d("GoogleNativeListAd", "fetchAd - requested");
        }
        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
            // A loaded ad is routed through onNativeAdReceived with the same context, which
            // continues the chain.
            builder.forNativeAd(nativeAd -> onNativeAdReceived(context, nativeAd));


            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (DebugFlags.DEBUG)
                        Log.d("GoogleNativeListAd", "Failed to load ad: " + loadAdError.toString());
                    // Each failure counts and re-enters ensurePrefetchNumber, so a run ends after
                    // three failures in a row.
                    failedAttempts++;
                    ensurePrefetchNumber(context);
                }
            }).build();
            adLoader.loadAd(new AdRequest.Builder().build());

        } catch (ExceptionInInitializerError err) {
            loading = false;
            Log.e("GoogleNativeListAd", "load native ad err1", err);
            CrashReporter.recordException(err);
        } catch (Exception err) {
            loading = false;
            Log.e("GoogleNativeListAd", "load native ad err2", err);
            CrashReporter.recordException(err);
        }
    }

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    private void onNativeAdReceived(Context context, NativeAd unifiedNativeAd) {
        if (DebugFlags.DEBUG) {
            Log.d("GoogleNativeListAd", "Ad loaded");
        }
        onAdLoaded(context, unifiedNativeAd);
    }

    private void sendLoadedBroadcast() {
        if (DebugFlags.DEBUG) {
            Log.d("GoogleNativeListAd", "Sending Broadcast Ads Loaded");
        }
        // Receivers of nativeAdsListLoadedIntent are notified after every single ad load, not only
        // at the end of a run.
        Intent intent = new Intent(AppConstants.nativeAdsListLoadedIntent);
        intent.putExtra("ad_status_change", 1);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(CallRecorderApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Returns null before any ad has loaded. Because the exception is caught, it also returns null
     * for a position outside the list.
     */
    NativeAdHolder getAd(int position) {
        try {
            if (!adsLoaded) {
                return null;
            }
            return nativeAds.get(position);
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * With three ads it returns indexes 0, 1, 2, then wraps to 0. With one ad, that ad is returned
     * once, then null until a second arrives or clearAds resets the index.
     */
    NativeAdHolder nextAd() {
        if (!adsLoaded) {
            return null;
        }
        if ((nextAdIndex > 0) && (nativeAds.size() == 1)) {
            return null;
        }
        if (nextAdIndex == nativeAds.size()) {
            nextAdIndex = 0;
        }
        return nativeAds.get(nextAdIndex++);
    }

    void prefetch(Context context) {
        if (AppSettings.getSettings().isAdsDisabled()) {
            return;
        }
        if (!ActivityTracker.isInstallPeriodOver(context)) {
            return;
        }
        if (loading) {
            return;
        }

        // The gates above run first, so nothing is initialized while ads are off, during the
        // install period or while a run is active.
        AppInitializer.initialize();

        // A full cache starts nothing. Otherwise the failure count is reset for a fresh run.
        if (nativeAds.size() < 3) {
            loading = true;
            failedAttempts = 0;
            fetchAd(context);
        }
    }

    void clearAds() {
        if (nativeAds.size() == 0) {
            return;
        }

        // Each ad is destroyed and its reference dropped before the list is emptied.
        for (int i = 0; i < nativeAds.size(); i++) {
            if (nativeAds.get(i).nativeAd != null) {
                nativeAds.get(i).nativeAd.destroy();
                nativeAds.get(i).nativeAd = null;
            }
        }
        adsLoaded = false;
        nativeAds.clear();
        nextAdIndex = 0;
        loading = false;
        failedAttempts = 0;
    }

    boolean hasAds() {
        return adsLoaded;
    }
}
