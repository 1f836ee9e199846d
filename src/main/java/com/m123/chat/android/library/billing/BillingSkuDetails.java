/*
 * Holds one subscription product's display data and billing state. Resource-based texts, the
 * default price and resource ids are set at construction. The store JSON, local price, trial
 * length and subscribed flag are filled in later by the billing code.
 */
package com.m123.chat.android.library.billing;

import android.text.TextUtils;

public class BillingSkuDetails {

    private String sku;
    private String title;
    private String description;
    private String price;
    private String localPrice;
    /**
     * Starts false, like originalJson, localPrice and freeTrialPeriod, which the constructor
     * leaves at their defaults until the store or a purchase sets them.
     */
    private boolean subscribed;
    private String originalJson;
    private int backgDrawable;
    private int drawableId;
    private String subscriptionPeriod;
    /**
     * Number left after stripping P and D from the store's trial period, for example 7 for "P7D";
     * it stays 0 when the period is absent or does not parse.
     */
    private int freeTrialPeriod;
    private int textColor;

    /**
     * Takes drawableId, textColor and backgDrawable in that order, after the texts; all three are
     * Android resource ids.
     */
    public BillingSkuDetails(String sku, String title, String description, String price, String subscriptionPeriod, int drawableId, int textColor, int backgDrawable) {
        this.sku = sku;
        this.drawableId = drawableId;
        this.textColor = textColor;
        this.backgDrawable = backgDrawable;
        this.title = title;
        this.description = description;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public int getBackgDrawable() {
        return backgDrawable;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Falls back to the default price when no store price was set or it is empty, for example
     * before sku details have loaded.
     */
    public String getLocalPrice() {
        if(TextUtils.isEmpty(localPrice)){
            return price;
        }
        return localPrice;
    }

    public void setLocalPrice(String localPrice) {
        this.localPrice = localPrice;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public void setFreeTrialPeriod(int freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

}
