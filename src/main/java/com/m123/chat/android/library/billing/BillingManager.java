/*
 * Wraps the Play Billing client for one Activity. It opens the connection lazily, loads
 * subscription prices into the manager's shared sku details map, matches owned subscriptions
 * against the subscribed flags, and acknowledges new purchases. Every query goes through
 * startServiceConnectionIfNeeded, which runs the work at once when the client is ready, or after a
 * successful connect. Purchases, whether from a query or from the purchase screen, all end in
 * handlePurchase, which writes the subscribed state through BillingUtils.updateSubscribed. The
 * purchase query casts the Activity to MenuActivity, so the manager must be built with one.
 */
package com.m123.chat.android.library.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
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
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Built once in the constructor with this object as its purchases listener. Pending purchases
     * are enabled, so a purchase may arrive in a state other than PURCHASED.
     */
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Null until the first purchaseFlow call and kept afterwards. Any later successful
     * acknowledgement, including one started by queryPurchasesAsync, also posts a message to it.
     */
    private Handler handlerBillingPurchase;

    public BillingManager(Activity act){
        activity=act;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Runs executeOnSuccess synchronously when the client is ready, otherwise only after setup
     * returns OK. On any other setup result the user sees an alert and the runnable is dropped,
     * not queued.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
        if (billingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                        // Every successful connect also refreshes subscription prices, including
                        // the automatic reconnect with a null runnable, so the details map gets
                        // store prices without a separate call.
                        querySubscriptionSkuDetailsAsync(BillingUtils.getSubscriptionSkus());
                    } else {
                        ViewUtils.alert("Google Play Billing service is temporarily unavailable. Please try again in a few minutes.");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Reconnects with no work of its own; a successful reconnect still triggers
                    // the price refresh above.
                    startServiceConnectionIfNeeded(null);
                }
            });
        }
    }

    /**
     * Query the user's subscription purchases
     */
    public void querySubscriptionPurchasesAsync() {
        queryPurchasesAsync(BillingClient.SkuType.SUBS);
    }

    /**
     * Query the user's purchases of the given type and update the subscribed state
     */
    public void queryPurchasesAsync(final String skuType) {
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(skuType,new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // On a non-OK response nothing is changed, so the stored subscribed flags
                        // keep their last values.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            // getSkus builds a new list on each call, so removing entries from it
                            // here does not affect other callers.
                            List<String> skus = BillingUtils.getSubscriptionSkus();
                            Iterator<Purchase> it = list.iterator();
                            // Removes every sku owned by any returned purchase, leaving the
                            // subscriptions the user no longer holds. For example, with four known
                            // skus and one purchase owning the PP sku, the other three are marked
                            // unsubscribed below. The comparison is always against subscription
                            // skus, whatever skuType was asked for.
                            while(it.hasNext()){
                                Purchase purchase = it.next();
                                for(String id : purchase.getSkus()) {
                                    if (skus.size() > 0) {
                                        skus.remove(id);
                                    }
                                }
                            }
                            if (skus.size() > 0) {
                                for (String sku : skus) {
                                    BillingUtils.updateSubscribed(ChatApplication.getInstance().getManager(), ((MenuActivity)activity).getAppPreferences(), sku,false);
                                }
                            }
                            ((MenuActivity) activity).updateAdvantagePurchased(null);
                            // Runs after the unsubscribe pass and the updateAdvantagePurchased
                            // call. Any acknowledgements started here complete later,
                            // asynchronously.
                            Iterator<Purchase> it2 = list.iterator();
                            while(it2.hasNext()){
                                Purchase purchase = it2.next();
                                handlePurchase(purchase);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Receives the outcome of launchBillingFlow and other purchase updates. Cancelled, failed
        // or null results are ignored and leave the stored flags unchanged.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Decides the subscribed flag for each sku in a purchase. A token of 100 characters or fewer
     * marks all its skus unsubscribed and is logged. A PURCHASED but unacknowledged purchase is
     * acknowledged first and is marked subscribed only when that succeeds, while an already
     * acknowledged one is marked subscribed at once. A purchase that is neither PURCHASED nor
     * acknowledged, such as a pending one, changes nothing.
     */
    void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseToken().length() > 100) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                startServiceConnectionIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                                            // On a successful acknowledgement every sku of the
                                            // purchase becomes subscribed. The purchase-flow
                                            // handler, if set, then gets a Message with arg1 100
                                            // and the Purchase as obj.
                                            for (String sku : purchase.getSkus()) {
                                                BillingUtils.updateSubscribed(ChatApplication.getInstance().getManager(), new AppPreferences(ChatApplication.getContext()), sku, true);
                                            }
                                            if(handlerBillingPurchase!=null) {
                                                Message msg = new Message();
                                                msg.arg1 = 100;
                                                msg.obj = purchase;
                                                handlerBillingPurchase.sendMessage(msg);
                                            }
                                        } else {
                                            // handle the error
                                            for (String sku : purchase.getSkus()) {
                                                // A failed acknowledgement marks the skus
                                                // unsubscribed. The purchase stays unacknowledged,
                                                // so a later queryPurchasesAsync passes it through
                                                // handlePurchase again.
                                                BillingUtils.updateSubscribed(ChatApplication.getInstance().getManager(), new AppPreferences(ChatApplication.getContext()), sku, false);
                                            }
                                        }
                                    }
                                });
                    }
                });
            } else if (purchase.isAcknowledged()) {
                for (String sku : purchase.getSkus()) {
                    BillingUtils.updateSubscribed(ChatApplication.getInstance().getManager(), new AppPreferences(ChatApplication.getContext()), sku, true);
                }
            }
        } else {
            for (String sku : purchase.getSkus()) {
                BillingUtils.updateSubscribed(ChatApplication.getInstance().getManager(), new AppPreferences(ChatApplication.getContext()), sku, false);
            }
            Log.e(TAG,"handlePurchase purchase token seems fradulous : " + purchase.getPurchaseToken());
        }
    }

    /**
     * Query the details of the subscription products
     */
    public void querySubscriptionSkuDetailsAsync(final List<String> skuList) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList);
    }

    /**
     * Query the details of the given products and store them in the manager's sku details
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList) {
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsLists) {
                        // The response code is not checked; only a non-empty detail list matters,
                        // and an empty or null one leaves the map untouched.
                        if(skuDetailsLists!=null && skuDetailsLists.size() > 0){
                            LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = ChatApplication.getInstance().getManager().getBillingSkusDetails();
                            if(billingSkusDetails != null){
                                for(SkuDetails skuDetails: skuDetailsLists){
                                    // Only skus already present in the manager's map are updated;
                                    // details for other skus are skipped, so entries are never
                                    // added here.
                                    if(billingSkusDetails.containsKey(skuDetails.getSku())) {
                                        Objects.requireNonNull(billingSkusDetails.get(skuDetails.getSku())).setOriginalJson(skuDetails.getOriginalJson());
                                        // Stores the store-formatted price, which getLocalPrice
                                        // then prefers over the resource default.
                                        Objects.requireNonNull(billingSkusDetails.get(skuDetails.getSku())).setLocalPrice(skuDetails.getPrice());
                                        String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
                                        // Turns an ISO 8601 period into a number by stripping P
                                        // and D, so "P7D" becomes "7" and is stored as 7. A week
                                        // form such as "P1W" leaves "1W", fails to parse and is
                                        // logged, and the trial period keeps its previous value.
                                        if(!TextUtils.isEmpty(freeTrialPeriod) && freeTrialPeriod.length()>=3){
                                            freeTrialPeriod = freeTrialPeriod.replace("P","");
                                            freeTrialPeriod = freeTrialPeriod.replace("D","");
                                            try {
                                                Objects.requireNonNull(billingSkusDetails.get(skuDetails.getSku())).setFreeTrialPeriod(Integer.parseInt(freeTrialPeriod));
                                            }catch (Exception e){
                                                Log.e(TAG,"error on convert freeperiod to int");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Remembers the handler for the acknowledgement message, then opens the purchase screen. The
     * outcome arrives asynchronously in onPurchasesUpdated, not as a return value.
     */
    public void purchaseFlow(SkuDetails skuDetails, Handler handlerBillingPurchase){
        this.handlerBillingPurchase = handlerBillingPurchase;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Ends the Play Billing connection opened by startServiceConnectionIfNeeded.
     */
    public void endConnection(){
        if(billingClient!=null){
            billingClient.endConnection();
        }
    }

}
