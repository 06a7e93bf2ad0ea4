// Stand-in for the Google Mobile Ads SDK, which is not served here: the ad events a caller may
// override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
