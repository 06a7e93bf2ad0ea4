/*
 * Keeps a small pool of native ads and hands them to list screens. requestAds starts a load chain
 * when fewer than three ads are held. Each loaded ad goes through addAd, which appends it,
 * broadcasts the change and calls ensurePrefetch to request another. The chain stops at three ads
 * or after three loads in a row fail, and at that point the loading flag clears. Callers read ads
 * by index with getAd or in turn with nextAd, and release destroys them all and resets the
 * counters so a new chain can start.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AdManager {
    private final static String nativeAdIDProd = "ca-app-pub-0000000000000000/0000000000";

    private final static String nativeAdID = nativeAdIDProd;
    private final static String LOG_TAG = "GoogleNativeListAd";
    /**
     * Created lazily by getInstance, the only place that assigns it.
     */
    private static AdManager instance;
    private final List<NativeAdHolder> ads;
    /**
     * Set by the first successful load and cleared only by release; getAd, nextAd and hasAds
     * report nothing while it is false.
     */
    private boolean adLoaded = false;
    /**
     * Index of the ad nextAd returns next; it wraps to 0 once it reaches the list size.
     */
    int rotationIndex = 0;

    /**
     * Counts consecutive failed loads; every success and every new requestAds chain resets it.
     */
    private int retryCount = 0;
    /**
     * True while a load chain runs, so requestAds does not start a second one alongside it.
     */
    private boolean loading = false;

    private AdManager() {
        ads = new ArrayList<>();
    }

    private synchronized void addAd(final Context context, final NativeAd ad) {
        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "onAdLoaded");
        }
        adLoaded = true;
        retryCount = 0;

        int position = ads.size();
        NativeAdHolder holder = new NativeAdHolder(ad);
        // Ads are only appended, so the recorded position equals the holder's index in the list
        // until release clears it.
        holder.position = position;

        ads.add(holder);

        position++;

        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "AdsLoaded, count: " + position);
            Log.d(LOG_TAG, ad != null ? ad.getHeadline() + "" : "null");
        }

        // Notify that new ads are available.
        sendAdsLoadedBroadcast();
        // Chains the next request so the pool fills toward three ads without further calls from
        // the UI.
        ensurePrefetch(context);
    }

    private synchronized void ensurePrefetch(Context context) {

        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "ensurePrefetchNumber - size: " + ads.size());
        }
        // Example: with two ads held and one earlier failure, retryCount 1 < 3 starts another
        // load; after a third straight failure the chain ends and loading clears.
        if (ads.size() < 3) {
            if (retryCount < 3) {
                loadNativeAd(context);
            } else {
                loading = false;
            }
        } else {
            loading = false;
        }
    }

    private void loadNativeAd(final Context context) {
        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "fetchAd - requested");
        }

        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, nativeAdID);
            builder.forNativeAd(ad -> onNativeAdLoaded(context, ad));

            // Configure video options.
            VideoOptions videoOptions =
                    new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();

            NativeAdOptions adOptions =
                    new NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build();
            builder.withNativeAdOptions(adOptions);

            // Add the AdListener to the builder call
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            if (DebugFlags.DEBUG) {
                                Log.d(LOG_TAG, "Failed to load ad: " + loadAdError.toString());
                            }
                            // Each failure counts toward the limit of three tries that
                            // ensurePrefetch checks.
                            retryCount++;
                            ensurePrefetch(context);
                        }
                    })
                    .build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        } catch (ExceptionInInitializerError eie) {
            loading = false;
            Log.e(LOG_TAG, "load native ad err1", eie);
            CrashReporter.recordException(eie);
        } catch (Exception ex) {
            loading = false;
            Log.e(LOG_TAG, "load native ad err2", ex);
            CrashReporter.recordException(ex);
        }
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private void onNativeAdLoaded(Context context, NativeAd ad) {
        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "Ad loaded");
        }
        addAd(context, ad);
    }

    private void sendAdsLoadedBroadcast() {
        if (DebugFlags.DEBUG) {
            Log.d(LOG_TAG, "Sending Broadcast Ads Loaded");
        }
        Intent intent = new Intent(AppConstants.nativeAdsListLoadedIntent);
        intent.putExtra("ad_status_change", 1);
        // Sent through LocalBroadcastManager, so only receivers in this process that are
        // registered for this action get it.
        LocalBroadcastManager.getInstance(CallRecorderApp.getInstance()).sendBroadcast(intent);
    }

    NativeAdHolder getAd(int position) {
        try {
            // An out-of-range position throws from ads.get and lands in the catch, so callers get
            // null both when nothing is loaded and for a bad index.
            if (!adLoaded) {
                return null;
            }
            return ads.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    NativeAdHolder nextAd() {
        if (!adLoaded) {
            return null;
        }

        // With a single ad only the first call returns it; later calls return null until release
        // resets rotationIndex.
        if (rotationIndex > 0 && ads.size() == 1) {
            return null;
        }

        // Example with three ads: successive calls return indexes 0, 1, 2, 0, 1, and so on.
        if (rotationIndex == ads.size()) {
            rotationIndex = 0;
        }

        return ads.get(rotationIndex++);
    }

    void requestAds(final Context context) {
        // Do not prefetch for premium users
        if (AppSettings.getInstance().isPremiumUser()) {
            return;
        }
        if (!InterstitialController.isInstallPeriodElapsed(context)) {
            return;
        }
        // While a chain is running this returns; ensurePrefetch and the catches in loadNativeAd
        // are what clear the flag.
        if (loading) {
            return;
        }

        if (ads.size() < 3) {
            loading = true;
            // A fresh chain starts with a clean failure count.
            retryCount = 0;
            loadNativeAd(context);
        }

    }

    void release() {
        if (ads.size() == 0) {
            return;
        }
        // Each NativeAd is destroyed and its reference dropped before the list is cleared.
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).nativeAd != null) {
                ads.get(i).nativeAd.destroy();
                ads.get(i).nativeAd = null;
            }
        }

        adLoaded = false;
        ads.clear();
        rotationIndex = 0;

        loading = false;
        retryCount = 0;
    }

    boolean hasAds() {
        return adLoaded;
    }
}
