/*
 * Receives the result of an interstitial load. It publishes the ad to
 * InterstitialController.interstitialAd, or clears that field when loading fails.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;


class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    /**
     * Kept so InterstitialFullScreenCallback can request the next ad with the same context and
     * request after a dismissal.
     */
    final Context context;
    final AdRequest request;

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "Interstitial ad FAILED to load, error message: " + loadAdError.getMessage());
        }
        InterstitialController.interstitialAd = null;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitial) {
        InterstitialController.interstitialAd = interstitial;
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "onAdLoaded");
        }
        // Attached to each loaded ad, so the show, dismiss and failure events of that ad update
        // InterstitialController.
        InterstitialController.interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(this));
    }

    InterstitialLoadCallback(Context context, AdRequest adRequest) {
        super();
        this.context = context;
        this.request = adRequest;
    }
}
