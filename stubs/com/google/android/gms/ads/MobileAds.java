// Stand-in for the Google Mobile Ads SDK, which is not served here: there is no ad service to
// start, so initialisation has nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
