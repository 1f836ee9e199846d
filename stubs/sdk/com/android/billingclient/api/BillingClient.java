/*
 * Stand-in for Google Play Billing (BillingClient, 4.x API): no Play store here, so the user owns
 * nothing and every purchase flow ends as cancelled by the user. Only a test can make a purchase
 * exist, through setTestPurchase (tests only).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** Response codes, with the values of the documented API. */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types, with the values of the documented API. */
    public @interface SkuType {
        String SUBS = "subs";
    }

    /** The one purchase a test has set, or null: the original JSON of a {@link Purchase}. */
    private static JSONObject testPurchase;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Tests only: makes the store own one subscription purchase, which queryPurchasesAsync then
     * reports and which a billing flow for the same sku completes with. A null sku removes it.
     *
     * @param purchaseState a {@link Purchase.PurchaseState} value
     */
    public static void setTestPurchase(String sku, int purchaseState, String token) {
        if (sku == null) {
            testPurchase = null;
            return;
        }
        try {
            testPurchase = new JSONObject()
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseState", purchaseState)
                    .put("purchaseToken", token)
                    .put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The client is ready and the result is OK at once, before startConnection returns; the
     * library connects asynchronously, can fail and can disconnect, none of which happens here.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * skuType is ignored, so the test purchase is reported for any type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), ownedPurchases());
    }

    /** Every requested product exists, at one price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skusList) {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("price", "4,99€")
                        .toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /** Reports to the PurchasesUpdatedListener: the test purchase for its sku, else a cancel. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The listener runs before this method returns; the library calls it only after its
        // purchase screen closes.
        List<Purchase> owned = ownedPurchases();
        if (!owned.isEmpty() && owned.get(0).getSkus().contains(params.skuDetails.getSku())) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), owned);
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (testPurchase != null && testPurchase.optString("purchaseToken").equals(params.purchaseToken)) {
            try {
                testPurchase.put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        } else {
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
        }
    }

    private static List<Purchase> ownedPurchases() {
        if (testPurchase == null) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(Collections.singletonList(new Purchase(testPurchase.toString())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build never checks for this call or for a null listener; the library's build throws
         * IllegalArgumentException in either case.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
