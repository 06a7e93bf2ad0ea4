/*
 * Connects ad views to the Open Measurement library: c(context) activates it and prepares a
 * partner object, and e(view, bundles) then builds one session per view and stores it in
 * adViewSessions. Each session turns playback and impression calls into library events, most of
 * them posted through SCSUtil.h() so that they run on that handler's thread. The measurement
 * script is static, so every instance shares it: it is fetched once and then reused for native
 * sessions. Sessions stay in the map until their d() removes them. While activation has not
 * succeeded, e() returns null.
 */
package com.smartadserver.android.library.util;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.smartadserver.android.coresdk.util.SCSFileUtil;
import com.smartadserver.android.coresdk.util.SCSUtil;
import com.smartadserver.android.coresdk.util.logging.SCSLog;
import com.smartadserver.android.library.components.remotelogger.SASRemoteLoggerManager;
import com.smartadserver.android.library.components.remotelogger.node.SASLogOpenMeasurementNode;

import d.g.a.a.c.a_2;
import d.g.a.a.c.d.b_2;
import d.g.a.a.c.d.c_2;
import d.g.a.a.c.d.d_2;
import d.g.a.a.c.d.i_2;
import d.g.a.a.c.d.j_2;
import d.g.a.a.c.d.k_2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SASOpenMeasurementManagerImpl extends SASOpenMeasurementManager {

    private final static String TAG = SASOpenMeasurementManagerImpl.class.getSimpleName();

    /**
     * OM SDK script
     */
    private static String omSdkScript;

    /**
     * The OM SDK script download started from the main thread, while it runs
     */
    private static Thread omSdkScriptDownloader;

    /**
     * Manager for sending remote logs
     */
    private SASRemoteLoggerManager remoteLoggerManager;

    /**
     * Smart partner for the Open Measurement SDK (identified by us)
     */
    private j_2 omPartner;

    /**
     * Indicates if the Open Measurement SDK is active or not
     */
    private boolean isActivated;

    /**
     * HashMap of AdViewSessionImpl for each adView
     */
    HashMap<View, AdViewSessionImpl> adViewSessions;

    /**
     * A new manager starts inactive with no partner, so c(context) has to run first before e() can
     * return sessions.
     */
    public SASOpenMeasurementManagerImpl() {
        super();
        remoteLoggerManager = new SASRemoteLoggerManager();
        omPartner = null;
        isActivated = false;
        adViewSessions = new HashMap<>();
    }

    /**
     * Holds the library objects for one view. The constructor builds the session and starts it.
     * The event methods then forward calls, mostly by posting them and printing or logging any
     * library exception instead of throwing it.
     */
    private class AdViewSessionImpl implements AdViewSession {

        d_2 adSession;
        c_2 sessionConfiguration;
        b_2 adEvents;
        d.g.a.a.c.d.n.d_2 videoEvents;

        View view;
        List<k_2> verificationScripts;

        /**
         * Each map in the list is read for the keys "verificationParameters", "vendor" and
         * "javascriptResourceUrl". A vendor that is present but empty selects k_2.c(url). Any
         * other vendor, including null, selects k_2.a with the JSON when the JSON is non-empty,
         * and k_2.b otherwise. For example, a vendor "v" with JSON "" goes to k_2.b("v", url).
         */
        public AdViewSessionImpl(j_2 omPartner, View view, List<HashMap<String, String>> verificationParametersList) throws IllegalArgumentException {
            this.view = view;
            this.verificationScripts = new ArrayList<>();

            // A null or empty list leaves verificationScripts empty, and the session is still
            // built.
            if (verificationParametersList != null && verificationParametersList.size() > 0) {
                // Load verification resources
                for (HashMap<String, String> verificationParameters : verificationParametersList) {

                    try {
                        String jsonVerificationParameters = verificationParameters.get("verificationParameters");
                        String vendorKey = verificationParameters.get("vendor");
                        URL javaScriptResourceUrl = new URL(verificationParameters.get("javascriptResourceUrl"));

                        k_2 verificationScript;
                        if (vendorKey != null && vendorKey.length() == 0) {
                            verificationScript = k_2.c(javaScriptResourceUrl);
                        } else {
                            if (jsonVerificationParameters.length() > 0) {
                                verificationScript = k_2.a(vendorKey, javaScriptResourceUrl, jsonVerificationParameters);
                            } else {
                                verificationScript = k_2.b(vendorKey, javaScriptResourceUrl);
                            }
                        }
                        verificationScripts.add(verificationScript);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A WebView session gets no verification scripts and no videoEvents object, so
            // videoEvents stays null for it.
            if (view instanceof WebView) {
                adSession = d_2.a(omPartner, (WebView) view, "");
                sessionConfiguration = c_2.a(i_2.NATIVE, null, false);
                adEvents = b_2.b(sessionConfiguration, adSession);
            } else {
                // loadOmSdkScript returns whatever value is cached so far; on the main thread this
                // can be the value from before the download finished.
                adSession = d_2.b(omPartner, loadOmSdkScript(), verificationScripts, "");
                sessionConfiguration = c_2.a(i_2.NATIVE, i_2.NATIVE, false);
                adEvents = b_2.b(sessionConfiguration, adSession);
                videoEvents = d.g.a.a.c.d.n.d_2.b(adEvents);
            }

            // The view is registered with the events object before e() is called on it, and both
            // steps happen before the constructor returns and the session is put in the map.
            adEvents.d(view);
            adEvents.e();
        }

        /**
         * Builds an impression event from adEvents inside the posted task and fires it. Argument
         * and state errors are logged, not thrown.
         */
        @Override
        public void m() {
            SCSUtil.h().post(new Runnable() {
                @Override public void run() {
                    try {
                        d.g.a.a.c.d.a_2 impressionEvent = d.g.a.a.c.d.a_2.a(adEvents);
                        impressionEvent.b();
                        SCSLog.a().c(TAG, "trigger impression for Open Measurement SDK");
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        SCSLog.a().c(TAG, "Can not notify Open Measurement SDK of impression: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * Forwards videoEvents.i() on the handler. An IllegalStateException is printed and
         * dropped.
         */
        @Override
        public void a() {
            SCSUtil.h().post(new Runnable() {
                @Override public void run() {
                    try {
                        videoEvents.i();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Unlike most other events, this runs right away on the caller's thread. Errors are
         * logged, not thrown.
         */
        @Override
        public void b(View friendlyObstructionView) {
            try {
                adEvents.a(friendlyObstructionView);
            } catch (IllegalArgumentException | IllegalStateException e) {
                SCSLog.a().c(TAG, "Can not add Open Measurement SDK friendly obstruction: " + e.getMessage());
            }
        }

        /**
         * The parameters are final so that the posted task can capture them.
         */
        @Override
        public void c(final float duration, final float volume) {
            SCSUtil.h().post(new Runnable() {
                @Override public void run() {
                    try {
                        videoEvents.j(duration, volume);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The map entry is removed at once, so b(view) returns null and a later e() for the same
         * view builds a new session. adEvents.c() and clearing the field happen later, in the
         * posted task. The caller is then blocked for 100 ms, and an interruption is only printed.
         */
        @Override
        public void d() {
            adViewSessions.remove(view);

            if (adEvents != null) {
                SCSUtil.h().post(new Runnable() {
                    @Override
                    public void run() {
                        adEvents.c();
                        adEvents = null;
                    }
                });
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing when videoEvents is null, as for a WebView session. true maps to
         * FULLSCREEN, and false to NORMAL.
         */
        @Override
        public void e(final boolean isFullscreen) {
            if (videoEvents != null) {
                SCSUtil.h().post(new Runnable() {
                    @Override public void run() {
                        try {
                            d.g.a.a.c.d.n.a_2 playerState = isFullscreen ? d.g.a.a.c.d.n.a_2.FULLSCREEN : d.g.a.a.c.d.n.a_2.NORMAL;
                            videoEvents.g(playerState);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * The loaded event carries the duration and the skippable flag given here, plus
         * STANDALONE. Errors are logged with the impression message text.
         */
        @Override
        public void f(final float vastPropertiesDuration, final boolean vastPropertiesSkippable) {
            SCSUtil.h().post(new Runnable() {
                @Override public void run() {
                    try {
                        d.g.a.a.c.d.n.c_2 loadedEvent = d.g.a.a.c.d.n.c_2.b(vastPropertiesDuration, vastPropertiesSkippable, d.g.a.a.c.d.n.b_2.STANDALONE);
                        videoEvents.d(loadedEvent);
                        SCSLog.a().c(TAG, "trigger onVideoAdLoaded for Open Measurement SDK");
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        SCSLog.a().c(TAG, "Can not notify Open Measurement SDK of impression: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * Posts videoEvents.f(). Like the methods after it, this only catches
         * IllegalStateException.
         */
        @Override
        public void g() {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.f();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Posts videoEvents.k() on the handler.
         */
        @Override
        public void h() {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.k();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Posts videoEvents.e() on the handler.
         */
        @Override
        public void i() {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.e();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The final volume is captured and passed to videoEvents.l() in the posted task.
         */
        @Override
        public void j(final float volume) {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.l(volume);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Posts videoEvents.h() on the handler.
         */
        @Override
        public void k() {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.h();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Posts videoEvents.c() on the handler.
         */
        @Override
        public void l() {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.c();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Posts videoEvents.a() on the handler.
         */
        @Override
        public void onVideoComplete() {
            SCSUtil.h().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoEvents.a();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * On the main thread, the download starts on a new thread and this returns the current value
     * (null on first use) without waiting. Any other thread downloads inline and gets the result.
     * A main-thread call made while the script is still null starts a download unless one is
     * still running.
     */
    private synchronized String loadOmSdkScript() {
        // Once a value is cached, the call returns it at once and does nothing else.
        if (omSdkScript == null) {

            // If the URL is malformed, the exception is swallowed and the cached value stays null.
            // On the inline path the lock is taken again on a monitor the caller already holds,
            // which Java allows. On the new-thread path the store waits until this synchronized
            // method has returned.
            Runnable downloadRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        URL scriptUrl = new URL("https://ns.sascdn.com/js/omsdk/1.3.1/omsdk-v1.js");
                        synchronized (SASOpenMeasurementManagerImpl.this) {
                            omSdkScript = SCSFileUtil.b(scriptUrl);
                        }
                    } catch (MalformedURLException e2) {
                    }
                }
            };

            if (isMainThread()) {
                // launch download in a separate thread, unless one is still running
                if (omSdkScriptDownloader == null || !omSdkScriptDownloader.isAlive()) {
                    omSdkScriptDownloader = new Thread(downloadRunnable);
                    omSdkScriptDownloader.start();
                }
            }  else {
                // if called from separate thread : download in current thread
                downloadRunnable.run();
            }

        }
        return omSdkScript;
    }

    /**
     * Compares the looper of the current thread with the main looper. A thread without a looper
     * gets null, so it counts as not main.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    // SASOpenMeasurementManager implementation

    @Override
    public String d(String htmlOnlyCreativeContent) {
        // The tag is injected only when the script URL appears nowhere in the content. Each
        // "</head>" gets the script tag inserted just before it, and content without "</head>"
        // comes back unchanged. For example, "<head></head>" becomes "<head><script
        // src=…></script></head>".
        if (!htmlOnlyCreativeContent.contains("https://ns.sascdn.com/js/omsdk/1.3.1/omsdk-v1.js")) {
            htmlOnlyCreativeContent = htmlOnlyCreativeContent.replace("</head>",  "<script src=\"https://ns.sascdn.com/js/omsdk/1.3.1/omsdk-v1.js\"></script>" +"</head>");
        }

        return htmlOnlyCreativeContent;
    }

    /**
     * Reuses the existing session for adView when there is one. Otherwise it creates a session,
     * either right away on the main thread or by posting to the handler and waiting. The final
     * b(adView) returns null if the constructor threw IllegalArgumentException.
     */
    @Override
    public AdViewSession e(final View adView, final List<HashMap<String, String>> resourceBundles) {

        if(!isActivated) {
            return null;
        }

        // make sure the sdk script is loaded
        loadOmSdkScript();

        AdViewSession adViewSession = b(adView);

        // if no adViewSession exists for this adView: create one
        if (adViewSession == null) {

            Runnable createAdViewSessionRunnable = new Runnable() {
                @Override public void run() {

                    // pick one verification resource at random for the remote log
                    HashMap<String, String> verificationResource = null;
                    // Math.random() gives a value in [0, 1), so the index stays below the size.
                    // For example, with 3 bundles a value of 0.7 gives 2.1, which truncates to 2.
                    // The chosen bundle is used only for the remote log.
                    if (resourceBundles != null && resourceBundles.size() > 0) {
                        int randomIndex = (int)(Math.random() * resourceBundles.size());
                        verificationResource = resourceBundles.get(randomIndex);
                    }

                    try {
                        // Only IllegalArgumentException from the constructor is handled here.
                        AdViewSessionImpl adViewSession = new AdViewSessionImpl(omPartner, adView, resourceBundles);
                        adViewSessions.put(adView, adViewSession);

                        SCSLog.a().c(TAG, "Start session for Open Measurement SDK");

                        // send an OM remote log if needed
                        if (verificationResource != null) {
                            // The success log names the sampled vendor and resource URL with
                            // NATIVE as the type.
                            remoteLoggerManager.q(
                                    verificationResource.get("vendor"),
                                    verificationResource.get("javascriptResourceUrl"),
                                    SASLogOpenMeasurementNode.ImplementationType.NATIVE);
                        }

                    } catch (IllegalArgumentException e) {
                        SCSLog.a().c(TAG, "Can start session for Open Measurement SDK : " + e.getMessage());

                        // determine implementation type
                        SASLogOpenMeasurementNode.ImplementationType implementationType = (adView instanceof WebView) ? SASLogOpenMeasurementNode.ImplementationType.WEBVIEW : SASLogOpenMeasurementNode.ImplementationType.NATIVE;

                        // send an OM Error Remote Log if needed
                        if (verificationResource != null) {
                            // On failure, the type is WEBVIEW for a WebView and NATIVE for any
                            // other view. When there were no bundles, vendor and URL are sent as
                            // null.
                            remoteLoggerManager.p(e,
                                    verificationResource.get("vendor"),
                                    verificationResource.get("javascriptResourceUrl"),
                                    implementationType);
                        } else {
                            remoteLoggerManager.p(e,
                                    null,
                                    null,
                                    implementationType
                                    );
                        }

                    }


                    // Here this is the Runnable itself, which is the monitor the posting thread
                    // waits on. On the main-thread path no one is waiting, so the notify does
                    // nothing.
                    synchronized (this) {
                        notify();
                    }
                }
            };

            if (isMainThread()) {
                createAdViewSessionRunnable.run();
            } else {
                // if called from separate thread : first transfer the statement to the UI thread and wait for it
                synchronized (createAdViewSessionRunnable) {
                    // The caller holds the runnable's monitor while posting, so the runnable
                    // cannot enter its synchronized block to notify until wait() releases that
                    // monitor. This way the notify cannot happen before the wait.
                    SCSUtil.h().post(createAdViewSessionRunnable);
                    try {
                        createAdViewSessionRunnable.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return b(adView);
    }

    /**
     * Activation runs in a task posted to the handler, so e() keeps returning null until that task
     * has run. On success, the partner is created from a fixed name and SASLibraryInfo.c().d(),
     * and the script fetch starts. An IllegalArgumentException is logged and leaves isActivated as
     * it was.
     */
    @Override
    public void c(final Context context) {

        SCSUtil.h().post(new Runnable() {
            @Override
            public void run() {
                try {
                    isActivated = a_2.a(a_2.b(), context);
                    if (isActivated) {
                        omPartner = j_2.a("Smartadserver", SASLibraryInfo.c().d());
                        // Fetch the script now, off the main thread, so sessions find it.
                        loadOmSdkScript();
                    }
                } catch (IllegalArgumentException e) {
                    SCSLog.a().c(TAG, "Can not activate Open Measurement SDK : " + e.getMessage());
                }
            }
        });
    }

    /**
     * Lookup only: returns null when no session is stored for adView.
     */
    @Override
    public AdViewSession b(View adView) {
        return adViewSessions.get(adView);
    }
}
