/*
 * Logs a purchase app event to the Facebook SDK for a subscription whose price is looked up in the
 * manager's billing SKU details. When no price is found, nothing is logged.
 */
package com.m123.chat.android.library.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FacebookUtils {

    /**
     * The event carries one content item with quantity 1 and the trimmed price as a string, a
     * fixed EUR currency and a value of 0. If building the JSON fails, the content is sent as an
     * empty array.
     */
    public static void trackPurchaseEventLogger(String idSubscription, Manager manager) {
        String price = getPriceBySku(idSubscription, manager);
        if (!TextUtils.isEmpty(price)) {
            AppEventsLogger logger = AppEventsLogger.newLogger(ChatApplication.getInstance());
            JSONArray contents = new JSONArray();
            try {
                JSONObject singleCont = new JSONObject();
                singleCont.put("id", idSubscription);
                singleCont.put("quantity", 1);
                singleCont.put("item_price", price);
                contents.put(singleCont);
            } catch (JSONException e) {
            }
            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "EUR");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contents.toString());
            logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, 0d, params);
        }
    }

    private static String getPriceBySku(String sku, Manager manager) {
        String price = null;
        // manager must be non-null; an empty sku, a missing details map or an unknown sku all
        // yield null.
        if (!TextUtils.isEmpty(sku) && manager.getBillingSkusDetails() != null && manager.getBillingSkusDetails().containsKey(sku)) {
            price = manager.getBillingSkusDetails().get(sku).getPrice();
        }
        // Drop the trailing currency symbol
        if (!TextUtils.isEmpty(price)) {
            // For "4.99€" (length 5) this keeps the first four characters, "4.99". A one-character
            // price becomes empty, so no event is logged.
            price = price.substring(0, price.length() - 1);
        }
        return price;
    }
}
