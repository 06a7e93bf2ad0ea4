/*
 * Keeps a single AdMob native ad for an exit screen. loadAd requests it, the loader callback
 * stores it, showAd inflates the google_exit_ad layout and binds the ad's assets into a given
 * frame, and destroyAd releases it. The expected order is loadAd, then isAdLoaded or showAd once
 * the callback has fired, then destroyAd before loading again. Loading is skipped for ad-free
 * users and during the install period.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import startup.AppInitializer;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Holds the Google AdMob native ad shown on exit.
 */
public class GoogleNativeExitAd {
    /**
     * Set by the loader callback and cleared by destroyAd; showAd checks nativeAd itself rather
     * than this flag.
     */
    private boolean adLoaded = false;
    private NativeAd nativeAd = null;

    private static GoogleNativeExitAd instance = null;

    private GoogleNativeExitAd() {

    }

    /**
     * Lazy singleton; the loaded ad lives in this one shared instance.
     */
    public static GoogleNativeExitAd getInstance() {
        if (instance == null) {
            instance = new GoogleNativeExitAd();
        }
        return instance;
    }

    /**
     * Runs as the AdLoader's native-ad callback and stores the ad for a later showAd.
     */
    private void onAdLoaded(NativeAd ad) {
        if (DebugFlags.DEBUG) {
            Log.d("GoogleNativeExitAd", "Ad loaded");
        }
        adLoaded = true;

        nativeAd = ad;
    }

    /**
     * Registers each asset view with the NativeAdView before setNativeAd, then fills in text,
     * media and icon. A missing body or call-to-action stays INVISIBLE and keeps its layout space,
     * while a missing icon is GONE. Errors are reported and the view is left partly filled.
     */
    private void populateAdView(Context context, NativeAd nativeAd, NativeAdView adView) {
        try {
            // Set the media view.
            MediaView mediaView = adView.findViewById(R.id.media);
            adView.setMediaView(mediaView);

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.title));
            adView.setBodyView(adView.findViewById(R.id.description));
            adView.setCallToActionView(adView.findViewById(R.id.calltoaction));
            adView.setIconView(adView.findViewById(R.id.icon));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((TextView) adView.getCallToActionView())
                        .setText(nativeAd.getCallToAction());
            }

            // A null icon hides the view entirely. Otherwise the old drawable is cleared before
            // Glide loads the new one, which keeps the original downloaded data in its disk cache.
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(null);
                Uri iconUri = nativeAd.getIcon().getUri();
                if (iconUri != null) {
                    Glide.with(context)
                            .load(iconUri)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                            .into((ImageView) adView.getIconView());
                }
                adView.getIconView().setVisibility(View.VISIBLE);
            }
            adView.setNativeAd(nativeAd);

        } catch (Exception ex) {
            Log.e("GoogleNativeExitAd", "populateAdView err", ex);
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Returns without a request for ad-free users or before the install period is over. Otherwise
     * it initializes the SDK through AppInitializer and starts an asynchronous load with video set
     * to start muted. The result arrives later through onAdLoaded, so no ad is available when this
     * returns.
     */
    void loadAd(Context ctx) {
        try {
            if(AppSettings.getInstance().isAdFree()) {
                return;
            }
            if (!ActivityTracker.isInstallPeriodOver(ctx)) {
                return;
            }
            AppInitializer.initialize();

            AdLoader.Builder builder = new AdLoader.Builder(ctx, "ca-app-pub-0000000000000000/0000000000");
            builder.forNativeAd(this::onAdLoaded);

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
                    if (DebugFlags.DEBUG) {
                        Log.d("GoogleNativeExitAd", "Failed to load ad: " + loadAdError.toString());
                    }
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        } catch (Exception ex) {
            Log.e("GoogleNativeExitAd", "load native ad", ex);
            CrashReporter.recordException(ex);

        } catch (OutOfMemoryError ex) {
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Does nothing until an ad has loaded. Otherwise it replaces whatever the frame holds with the
     * populated ad view.
     */
    void showAd(Context ctx, LayoutInflater inflater, RelativeLayout frame) {
        if (nativeAd != null) {
            if (DebugFlags.DEBUG) {
                Log.d("GoogleNativeExitAd", "NativeAd");
            }
            NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.google_exit_ad,
                    frame, false);
            populateAdView(ctx, nativeAd, adView);

            frame.removeAllViews();
            frame.addView(adView);
        }
    }

    /**
     * Destroys the native ad to free its resources and clears both fields, so a later loadAd
     * starts fresh.
     */
    void destroyAd() {
        adLoaded = false;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    boolean isAdLoaded() {
        return adLoaded;
    }
}
