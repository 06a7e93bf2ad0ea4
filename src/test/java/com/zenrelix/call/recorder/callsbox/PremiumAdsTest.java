/*
 * Drives the call-recorder app under Robolectric to check how payment state, install age, a
 * remotely served ad config, country detection and reminder counters decide which upgrade and ad
 * features appear. Each test seeds shared preferences, telephony shadows, the default time zone or
 * a static singleton field. It then starts the main activity or calls a static gate, and inspects
 * views, started intents, settings and the number of log entries tagged "Ads". setUp grants
 * permissions before every test. tearDown restores the time zone and empties the ad caches and the
 * first record list, so no test sees another's ads or recordings.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdsTest {
    /**
     * Milliseconds in one hour (60 × 60 × 1000), so installedHoursAgo(25) moves the stored install
     * time back 90,000,000 ms.
     */
    private static final long HOUR = 3600_000L;
    private Application app;
    /**
     * Captured when the test instance is built so tearDown can undo zones set through country();
     * otherwise later tests in the same JVM would run in the last zone chosen.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        // Robolectric reports runtime permissions as denied until granted, so the screens start
        // with recording, notification, contacts and phone-state access already given.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
        AppSettings.getInstance(app).setFirstRun(false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Ad singletons and the static record list outlive the activity, so a leftover cached ad
        // or recording would change item counts and request counts in the next test.
        NativeAdManager.getInstance().clearAds();
        GoogleNativeExitAd.getInstance().destroyAd();
        ActivityTracker.clearAds();
        RecordStore.getRecordList(0).clear();
    }

    private CallRecorder startMain() {
        // setup() runs create, start and resume; the one-second idle then lets tasks posted during
        // startup run before any assertion.
        CallRecorder main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        idle(1);
        return main;
    }

    private static void idle(int seconds) {
        // The main looper is paused under Robolectric, so nothing posted runs until this advances
        // its clock and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void installedHoursAgo(long hours) {
        // The file and key names must match exactly as written, misspelling included; 25 hours
        // lands just past the 24-hour install period the tests describe.
        app.getSharedPreferences("period_interstitial_data", 0).edit()
                .putLong("instaled_date_key", System.currentTimeMillis() - hours * HOUR).commit();
    }

    /** Ad requests answered by the ad service (each logged under its tag "Ads"). */
    private static int adRequests() {
        // ShadowLog keeps entries for the current test only, so the count is cumulative within one
        // test: the AdManager test expects 3 and then 6.
        return ShadowLog.getLogsForTag("Ads").size();
    }

    private static RecordingListFragment firstList(CallRecorder main) {
        // get() throws if no list fragment is attached, which fails the test instead of handing
        // back null.
        return (RecordingListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecordingListFragment).findFirst().get();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private void country(String sim, String net, int phoneType, String zoneId) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(sim);
        shadowOf(tm).setNetworkCountryIso(net);
        shadowOf(tm).setPhoneType(phoneType);
        // Changes the JVM-wide default zone; tearDown puts the saved zone back.
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
    }

    // Unpaid: the drawer offers the upgrade, Buy reaches the billing flow, nothing turns paid.
    @Test
    public void unpaidShowsUpgradeAndBuyStartsPurchase() {
        CallRecorder main = startMain();
        assertEquals(View.VISIBLE, visibility(main, R.id.button_upgrade));
        assertEquals(View.GONE, visibility(main, R.id.button_premium));

        main.findViewById(R.id.button_upgrade).performClick();
        // Robolectric records started activities without launching them, so the intent is popped
        // here and the dialog is built from it by hand.
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        UpgradeActivity dialog = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        dialog.findViewById(R.id.buy_button).performClick();
        idle(1);

        assertTrue(dialog.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("AppBilling").stream()
                .anyMatch(l -> l.msg.equals("Starting payment...")));
        // No store answers, so no SKU details load and the flow goes no further.
        assertFalse(AppSettings.getInstance().isPremium());
    }

    // Paid through the billing callback: upgrade, ad-privacy entry and ads go away.
    @Test
    public void paidByBillingCallbackDropsUpgradeAndAds() throws Exception {
        country("de", "de", TelephonyManager.PHONE_TYPE_GSM, "Europe/Berlin");
        installedHoursAgo(25);
        CallRecorder main = startMain();
        // Response code 0 is the billing library's OK code; the first purchase carries raw state
        // 4, which the library reads as pending.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        main.billingManager.onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase("{\"purchaseState\":4,\"purchaseToken\":\"t\"}", "")));
        assertFalse(AppSettings.getInstance().isPremium()); // pending is not paid
        // With no purchaseState in the JSON, the library reads the purchase as purchased, and it
        // is already acknowledged.
        main.billingManager.onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase("{\"acknowledged\":true,\"purchaseToken\":\"t\"}", "")));
        assertTrue(AppSettings.getInstance().isPremium());
        assertEquals(View.GONE, visibility(main, R.id.button_upgrade));
        assertEquals(View.VISIBLE, visibility(main, R.id.button_premium));

        // A second main screen started after payment must add no entries to the "Ads" log.
        int before = adRequests();
        CallRecorder next = startMain();
        assertEquals(View.GONE, visibility(next, R.id.button_upgrade));
        assertEquals(View.GONE, visibility(next, R.id.button_ad_settings));
        assertEquals(before, adRequests());
        UpgradeReminder.showUpgradeReminder(next);
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    // Ads and the install-period gate: no ad requests in the first 24 h; then the native list
    // (three tries), exit and interstitial ads are requested; with no fill the list shows its
    // placeholder row and the exit dialog closes the app.
    @Test
    public void adsWaitForInstallPeriodAndNoFillKeepsListAndExit() {
        // No install date has been written yet, so this launch must make no ad requests.
        startMain();
        assertEquals(0, adRequests());

        installedHoursAgo(25);
        CallRecorder main = startMain();
        // Five is three native-list tries plus one exit request and one interstitial request.
        assertEquals(5, adRequests());
        assertFalse(NativeAdManager.getInstance().hasAds());

        // Five recordings with distinct file names; the timestamp is the current time in
        // milliseconds, as text.
        for (int i = 0; i < 5; i++) {
            RecordingInfo r = new RecordingInfo();
            r.fileName = "call" + i + ".mp3";
            r.timestamp = String.valueOf(System.currentTimeMillis());
            RecordStore.getRecordList(0).add(r);
        }
        main.refreshAfterChange();
        RecordingListFragment list = firstList(main);
        // Five recordings plus one placeholder gives six items; index 3 holds the placeholder with
        // adType 1, so it follows the third recording.
        assertEquals(6, list.adapter.getItemCount());
        assertEquals(1, list.adapter.getItems().get(3).adType);

        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitDialogActivity.class.getName(), exit.getComponent().getClassName());
        ExitDialogActivity dialog = Robolectric.buildActivity(ExitDialogActivity.class, exit).setup().get();
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(dialog.isFinishing());
        // Robolectric does not deliver activity results on its own, so RESULT_OK is fed back to
        // the main screen, which must then finish.
        shadowOf(main).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    // AdManager (the other native-ad prefetcher): after the install period a round asks the ad
    // service three times; with no fill it ends, so the next requestAds starts a new round.
    @Test
    public void adManagerRequestsAdsAndANoFillRoundEnds() throws Exception {
        // Clearing the singleton makes getInstance build a new AdManager with no round already in
        // progress.
        FreshProcess.set(AdManager.class, "instance", null);
        installedHoursAgo(25);
        AdManager.getInstance().requestAds(app);
        idle(1);
        assertEquals(3, adRequests());
        AdManager.getInstance().requestAds(app);
        idle(1);
        // Three more requests (3 + 3 = 6) show that the first no-fill round ended and did not
        // block the second.
        assertEquals(6, adRequests());
        assertFalse(AdManager.getInstance().hasAds());
    }

    // Ad config from a local server: the modes reach the list and exit code.
    @Test
    public void adConfigModesReachListAndExit() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the test JVM.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = "{\"uselist\":0,\"useexit\":2,\"useplayer\":0,\"useinterstitial\":1}"
                .getBytes(StandardCharsets.UTF_8);
        // Every request to this path gets the same fixed JSON body with status 200.
        server.createContext("/callboxad.txt", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Points the ad-config download at the local server; the finally block clears it so other
        // tests do not reach a stopped server.
        System.setProperty("callsbox.adconfig.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/callboxad.txt");
        try {
            installedHoursAgo(25);
            CallRecorder main = startMain();
            // The fetch completes off the main thread, so the loop alternates one virtual second
            // of looper time with 20 ms of real sleep, up to 100 rounds, and stops once the exit
            // mode reads 2.
            for (int i = 0; i < 100 && AppSettings.getInstance().getExitAdMode() != 2; i++) {
                idle(1);
                Thread.sleep(20);
            }
            assertEquals(0, AppSettings.getInstance().getListAdMode());
            assertEquals(2, AppSettings.getInstance().getExitAdMode());

            for (int i = 0; i < 4; i++) {
                RecordStore.getRecordList(0).add(new RecordingInfo());
            }
            main.refreshAfterChange();
            RecordingListFragment list = firstList(main);
            // List mode 0 inserts no placeholder, so four recordings give exactly four items.
            assertEquals(4, list.adapter.getItemCount());
            main.onBackPressed();
            // Exit mode 2 means the back press starts no exit dialog.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            System.clearProperty("callsbox.adconfig.url");
            server.stop(0);
        }
    }

    // Remote config defaults (the xml) reach the settings the wizard and main screen read.
    @Test
    public void remoteConfigDefaultsReachSettings() throws Exception {
        // Reflection clears the static instance so the wizard builds a fresh helper that applies
        // the defaults again.
        Field instance = RemoteConfigHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings s = AppSettings.getInstance(app);
        // Each seeded value differs from the one asserted afterwards (wizard type 0 to 2, overlay
        // 7 to 0, gain 5 to 0), so a passing test proves they were overwritten.
        s.setWizardType(0);
        s.setWizardOverlay(7);
        s.setMainListAds(false);
        s.setDefaultGainLevel(5);
        Robolectric.buildActivity(WizardActivity.class).setup();
        idle(1);
        assertTrue(s.isUsePermissionsWarning());
        assertTrue(s.isNativeAdAllowed());
        assertEquals(2, s.getWizardType());
        assertEquals(0, s.getWizardOverlay());
        assertEquals(0, s.getDefaultGainLevel());
    }

    // Interstitial gate: 24 h after install, then at most one show per 45 s.
    @Test
    public void interstitialWaitsForInstallPeriodAndInterval() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] shown = {0};
        // Overrides only the two calls the gate makes; the counter lives in an array because a
        // local class can capture only effectively final variables.
        class Ad extends InterstitialAd {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback c) { }
            @Override public void show(Activity a) { shown[0]++; }
        }
        ActivityTracker.interstitialAd = new Ad();
        ActivityTracker.showAd(activity);
        // No install date is stored yet, so the install-period gate blocks the show.
        assertEquals(0, shown[0]);

        installedHoursAgo(25);
        ActivityTracker.showAd(activity);
        assertEquals(1, shown[0]);

        // The overridden callback setter drops the callback, so no dismissal ever arrives and the
        // flag is reset directly.
        ActivityTracker.isShowing = false; // dismissed
        ActivityTracker.interstitialAd = new Ad();
        // The last show was moments ago, inside the 45-second interval, so this one is refused.
        ActivityTracker.showAd(activity);
        assertEquals(1, shown[0]);

        // Moving the last-show time 46 s back puts it past the 45 s interval, so the next call
        // shows.
        app.getSharedPreferences("period_interstitial_data", 0).edit()
                .putLong("last_run_date_key", System.currentTimeMillis() - 46_000L).commit();
        ActivityTracker.showAd(activity);
        assertEquals(2, shown[0]);
    }

    // Upgrade reminder gate: the sixth call opens it, but only a day after the first launch.
    @Test
    public void upgradeReminderNeedsSixCallsAndADay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Six calls on the day of first launch reach the call count but not the one-day wait.
        for (int i = 0; i < 6; i++) {
            UpgradeReminder.showUpgradeReminder(activity);
        }
        assertNull(shadowOf(activity).getNextStartedActivity()); // first launch is today

        // Back-dates first launch by 25 hours and resets the count, so the calls below start from
        // zero.
        app.getSharedPreferences("upgrade_reminder_call_box", 0).edit()
                .putLong("upgrade_reminder_date_firstlaunch_call_box", System.currentTimeMillis() - 25 * HOUR)
                .putLong("upgrade_reminder_launch_count_call_box", 0).commit();
        for (int i = 0; i < 5; i++) {
            UpgradeReminder.showUpgradeReminder(activity);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        UpgradeReminder.showUpgradeReminder(activity);
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UpgradeReminder.showUpgradeReminder(activity); // the count starts again
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // EU detection, and the ad-privacy entry that follows it.
    @Test
    public void euDecisionFromEachInput() {
        country("us", "us", TelephonyManager.PHONE_TYPE_GSM, "America/New_York");
        assertFalse(EuUserDetector.isEuUser(app));
        assertEquals(View.GONE, visibility(startMain(), R.id.button_ad_settings));

        // SIM country alone marks the user as EU even with a US network and zone.
        country("de", "us", TelephonyManager.PHONE_TYPE_GSM, "America/New_York");
        assertTrue(EuUserDetector.isEuUser(app));
        assertEquals(View.VISIBLE, visibility(startMain(), R.id.button_ad_settings));

        // With a GSM phone the network country alone is enough.
        country("us", "fr", TelephonyManager.PHONE_TYPE_GSM, "America/New_York");
        assertTrue(EuUserDetector.isEuUser(app));
        country("us", "fr", TelephonyManager.PHONE_TYPE_CDMA, "America/New_York");
        assertFalse(EuUserDetector.isEuUser(app)); // CDMA: network country not read
        country("us", "us", TelephonyManager.PHONE_TYPE_GSM, "Europe/Paris");
        assertTrue(EuUserDetector.isEuUser(app));
        country("us", "us", TelephonyManager.PHONE_TYPE_GSM, "UTC");
        assertTrue(EuUserDetector.isEuUser(app)); // unusable zone counts as an error

        // Every input points to the EU, yet an accepted-terms flag in this preference file makes
        // the result false.
        country("de", "de", TelephonyManager.PHONE_TYPE_GSM, "Europe/Berlin");
        app.getSharedPreferences("CookiePolicyPreferences", 0).edit().putBoolean("termsAccepted", true).commit();
        assertFalse(EuUserDetector.isEuUser(app));
    }
}
