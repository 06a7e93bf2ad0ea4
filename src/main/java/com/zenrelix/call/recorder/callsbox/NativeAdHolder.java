/*
 * Holds one native ad together with an int position set by callers.
 */
package com.zenrelix.call.recorder.callsbox;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdHolder {
    NativeAd nativeAd;
    public int position;

    NativeAdHolder(NativeAd nAd) {
        nativeAd = nAd;
    }

}
