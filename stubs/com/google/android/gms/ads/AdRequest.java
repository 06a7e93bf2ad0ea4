// Stand-in for the Google Mobile Ads SDK, which is not served here: an ad request carries no
// targeting in this build, and every load answers "no fill" (ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
