/*
 * Reacts to the full-screen events of a loaded interstitial by updating InterstitialController's
 * static flags. After a dismissal it requests the next ad, using the context and request kept in
 * the InterstitialLoadCallback that created it.
 */
package com.zenrelix.call.recorder.callsbox;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;


class InterstitialFullScreenCallback extends FullScreenContentCallback {
    final InterstitialLoadCallback loadCallback;
    InterstitialFullScreenCallback(InterstitialLoadCallback loadCallback) {
        super();
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "The ad was dismissed.");
        }
        InterstitialController.adShowing = false;
        // Only dismissal starts a reload. A failure to show resets the flag but leaves
        // interstitialAd set, so the same ad can be tried again.
        InterstitialController.loadAdInternal(loadCallback.context, loadCallback.request);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "The ad failed to show.");
        }
        InterstitialController.adShowing = false;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Cleared as soon as the ad appears, so showAd cannot show it again.
        InterstitialController.interstitialAd = null;
        if (DebugFlags.DEBUG) {
            Log.d("InterstitialController", "The ad was shown.");
        }
        InterstitialController.adShowing = true;
    }
}
