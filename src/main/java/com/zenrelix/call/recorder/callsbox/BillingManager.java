/*
 * Keeps the premium state in step with Google Play Billing for the single one-time product
 * "callsbox_premium". startBillingConnection must be called first: it stores the activity, makes a
 * main-thread Handler and the BillingClient, and once setup succeeds it queries owned in-app
 * purchases and then the product's SkuDetails. Owned purchases, whether from that query or from
 * onPurchasesUpdated after launchPurchaseFlow, set or clear the premium flags in AppSettings,
 * acknowledge any unacknowledged purchase and tell Calldorado. The SkuDetails sits in a static
 * field, so launchPurchaseFlow on any instance uses whichever details arrived last.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calldorado.Calldorado;

import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Static and shared by every instance. It stays null until the SKU query returns a non-empty
     * list, and launchPurchaseFlow does nothing while it is null.
     */
    private static SkuDetails premiumSkuDetails;
    /**
     * Built on the activity's main looper in startBillingConnection, so refreshes posted through
     * it run on the UI thread.
     */
    Handler handler;

    private void queryPurchaseHistory() {
        // A client that is not ready is only logged and reported to CrashReporter; the query below
        // is still issued.
        boolean billingClientReady = billingClient.isReady();
        if (!billingClientReady) {
            if (DebugFlags.DEBUG) {
                Log.d("AppBilling", "getPurchaseHistory: BillingClient is not ready");
            }
            CrashReporter.recordException(new RuntimeException("getPurchaseHistory: BillingClient is not ready"));
        }
        PurchasesResponseListener purchasesResponseListener =
                (billingResult, list) -> handlePurchaseHistory(billingResult, list);
        billingClient.queryPurchasesAsync("inapp", purchasesResponseListener);
    }

    private void handlePurchase(Purchase purchase) {
        Log.i("AppBilling", "handlePurchase - Purchase state: " + purchase.getPurchaseState());
        // Only PURCHASED entries are acknowledged; pending ones are skipped here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.i("AppBilling", "handlePurchase - Purchase acknowledged: " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                        onAcknowledged(billingResult));
            }
        }
    }

    private void handlePurchaseHistory(BillingResult billingResult,
                                       List<Purchase> list) {
        // Any response other than OK leaves every premium flag untouched, so a failed query never
        // clears premium.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (hasCompletedPurchase(list)) {
                // The UI refresh is posted only when the flag flips from false to true, and only
                // if an activity was stored.
                if (!AppSettings.getInstance().isPremium()) {
                    AppSettings.getInstance().setPremium(true);
                    if (null != activity) {
                        handler.post( () -> refreshPremiumState() );
                    }
                }
                Log.i("AppBilling", "Found Purchase, user is Premium");
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            } else {
                // With no PURCHASED entry, premium and the premium feature are both cleared, and
                // the cloud job may be cancelled. This covers a null or empty list and a list
                // holding only pending purchases.
                AppSettings.getInstance().setPremium(false);
                AppSettings.getInstance().setPremiumFeature(false);
                if (null != activity && CloudStartJobUtil.shouldCancelJob(activity)) {
                    CloudStartJobUtil.cancelJob(activity);
                }
                Log.i("AppBilling", "Purchase History is empty, user is NOT Premium");
            }
            // Runs after either branch, so Calldorado hears about premium being both granted and
            // cleared.
            Calldorado.updatePremiumUsers(CallRecorderApp.getInstance());
        }
    }

    /**
     * Null counts as no purchase, and one PURCHASED entry is enough; e.g. a list of [PENDING,
     * PURCHASED] returns true.
     */
    private static boolean hasCompletedPurchase(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * ITEM_ALREADY_OWNED is treated like OK; either way the result is only logged.
     */
    private static void onAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i("AppBilling", "handlePurchase - purchaseComplete() call");
        }
    }

    /**
     * The billing result code is not checked. Only a non-empty list replaces the stored details,
     * and only its first entry is kept, which matches the single-SKU request.
     */
    private static void onSkuDetailsReceived(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            AppLogger.log("Sku list: %s", skuDetailsList.toString());
            premiumSkuDetails = skuDetailsList.get(0);
        }
    }

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("callsbox_premium");
        try {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, list) -> onSkuDetailsReceived(billingResult, list);
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
        } catch (Exception e) {
            Log.e("AppBilling", "queryPremiumItems err", e);
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        Log.i("AppBilling", "onPurchasesUpdated, response:" +
                billingResult.getResponseCode());
        // Cancelled or failed purchases change nothing, and neither does an OK update holding only
        // pending purchases. Unlike handlePurchaseHistory, this sets premium and refreshes
        // directly, even when the user is already premium.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && hasCompletedPurchase(purchases)) {
            Log.i("AppBilling", "Success, setting to Premium");
            AppSettings.getInstance().setPremium(true);
            CallRecorder.getInstance().refreshAfterChange();
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            Calldorado.updatePremiumUsers(CallRecorderApp.getInstance());
        }
    }

    public void startBillingConnection(Activity activity) {
        this.activity = activity;
        // The handler and client must exist before any other method runs; each call replaces both
        // and opens a new connection.
        handler = new Handler(activity.getMainLooper());
        billingClient = BillingClient.newBuilder(this.activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        Log.i("AppBilling", "Starting init...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("AppBilling", "Connected to Play...");
                    // History is queried before SKU details, but both are asynchronous, so their
                    // results may arrive in either order.
                    runPurchaseHistoryQuery(BillingManager.this);
                    runSkuQuery(BillingManager.this);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("AppBilling", "Error Disconnected from Play...");
            }
        });
    }

    public void launchPurchaseFlow() {
        Log.i("AppBilling", "Starting payment...");
        // Until the SKU query has delivered details, starting a purchase does nothing and gives no
        // feedback.
        if (null != premiumSkuDetails) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(premiumSkuDetails).build();

            billingClient.launchBillingFlow(this.activity, flowParams);
        }
    }

    /**
     * Static helpers let the anonymous state listener call the private query methods on an
     * explicit instance.
     */
    static void runPurchaseHistoryQuery(BillingManager billingManager) {
        billingManager.queryPurchaseHistory();
    }

    static void runSkuQuery(BillingManager billingManager) {
        billingManager.querySkuDetails();
    }

    private static void refreshPremiumState() {
        CallRecorder.getInstance().refreshAfterChange();
    }
}
