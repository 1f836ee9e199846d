/*
 * Static helpers that define the four subscription products and keep their subscribed state in
 * step. Both the id list and the details map come from string resources. updateSubscribed writes a
 * flag to the Manager and to the matching boolean preference, and its int overload first maps a
 * numeric product state to that flag. updateBillingSkusDetails re-reads the texts of the shared
 * details map from an Activity's resources.
 */
package com.m123.chat.android.library.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingUtils {

    public static List<String> getSubscriptionSkus() {
        return getSkus(BillingClient.SkuType.SUBS);
    }

    public static List<String> getSkus(@BillingClient.SkuType String type) {
        // Returns null for any type other than SUBS, compared ignoring case. For SUBS a new
        // mutable list is built on each call, in the order PP, VOICE, TM, NA, so a caller may
        // remove entries from it.
        List<String> skus = null;
        if(type.equalsIgnoreCase(BillingClient.SkuType.SUBS)){
            skus = new ArrayList<String>();
            // Ids come from string resources, so they match the map keys and preference checks
            // used elsewhere in this class.
            skus.add(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
            skus.add(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
            skus.add(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
            skus.add(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
        }
        return skus;
    }

    public static LinkedHashMap<String, BillingSkuDetails> getSubscriptionBillingSkusDetails() {
        // Builds a fresh map keyed by sku id that iterates in insertion order: PP, TM, VOICE, NA,
        // which differs from the order of getSkus. Prices here are the resource defaults until
        // querySkuDetailsAsync stores local prices.
        LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = new LinkedHashMap<String, BillingSkuDetails>();
        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID), new BillingSkuDetails(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID), ChatApplication.getInstance().getString(R.string.pp_title),ChatApplication.getInstance().getString(R.string.pp_description),ChatApplication.getInstance().getString(R.string.pp_defaultPrice),ChatApplication.getInstance().getString(R.string.price_per_month),R.drawable.pp_promo,R.color.pp_price_background,R.drawable.custom_shape_pp_price));
        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID), new BillingSkuDetails(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID), ChatApplication.getInstance().getString(R.string.tm_title),ChatApplication.getInstance().getString(R.string.tm_description),ChatApplication.getInstance().getString(R.string.tm_defaultPrice),ChatApplication.getInstance().getString(R.string.price_per_month),R.drawable.tm_promo,R.color.tm_price_background,R.drawable.custom_shape_tm_price));
        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID), new BillingSkuDetails(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID), ChatApplication.getInstance().getString(R.string.voice_title),ChatApplication.getInstance().getString(R.string.voice_description),ChatApplication.getInstance().getString(R.string.voice_defaultPrice),ChatApplication.getInstance().getString(R.string.price_per_month),R.drawable.record_enable,R.color.voice_price_background,R.drawable.custom_shape_voice_price));
        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID), new BillingSkuDetails(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID), ChatApplication.getInstance().getString(R.string.na_title),ChatApplication.getInstance().getString(R.string.na_description),ChatApplication.getInstance().getString(R.string.na_defaultPrice),ChatApplication.getInstance().getString(R.string.price_per_month),R.drawable.na_promo,R.color.na_price_background,R.drawable.custom_shape_no_ad_price));
        return billingSkusDetails;
    }

    /**
     * Maps a numeric product state to the subscribed flag: 1 to 4, 6 to 9 and 11 give true, and
     * every other value, such as 0, 5 or 10, gives false.
     */
    public static void updateSubscribed(Manager manager, AppPreferences appPreferences, String sku, int productState){
        boolean subscribe = false;
        if(productState==1 || productState==2 || productState==3 || productState==4
                || productState==6 || productState==7 || productState==8 || productState==9
                || productState==11){
            // these product states keep the subscription active
            subscribe = true;
        }
        // Delegates, so both overloads share the same Manager and preference writes.
        updateSubscribed(manager, appPreferences, sku, subscribe);
    }

    public static void updateSubscribed(Manager manager, AppPreferences appPreferences, String sku, boolean subscribe){
        // A null or empty sku is ignored entirely. Any other sku updates the Manager, but a
        // preference is written only when the sku matches one of the four ids ignoring case, so an
        // unknown sku changes the Manager alone.
        if(!TextUtils.isEmpty(sku)){
            manager.updateSubscribed(sku, subscribe);
            if (sku.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", subscribe);
            } else if (sku.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", subscribe);
            } else if (sku.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", subscribe);
            } else if (sku.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", subscribe);
            }
        }
    }

    /**
     * Changes the manager's existing entries in place and returns that same map, or null when the
     * manager has none. Prices, sku ids and subscribed flags are left alone.
     */
    public static LinkedHashMap<String, BillingSkuDetails> updateBillingSkusDetails(Activity activity, Manager manager) {
        LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = manager.getBillingSkusDetails();
        if(billingSkusDetails!=null){
            for(Map.Entry<String, BillingSkuDetails> billingSkuDetails : manager.getBillingSkusDetails().entrySet())
            {
                // The value is the object held in the map, so setting fields on it changes what
                // every holder of the map sees.
                BillingSkuDetails billingSkuDetailsNew = (BillingSkuDetails) billingSkuDetails.getValue();
                // Every entry gets the per-month period text, known id or not; only the four known
                // ids also get a title and description.
                billingSkuDetailsNew.setSubscriptionPeriod(activity.getResources().getString(R.string.price_per_month));
                if(billingSkuDetails.getKey().equalsIgnoreCase(activity.getResources().getString(R.string.PP_SUBSCRIPTION_ID))){
                    billingSkuDetailsNew.setTitle(activity.getResources().getString(R.string.pp_title));
                    billingSkuDetailsNew.setDescription(activity.getResources().getString(R.string.pp_description));
                }else if(billingSkuDetails.getKey().equalsIgnoreCase(activity.getResources().getString(R.string.VOICE_SUBSCRIPTION_ID))){
                    billingSkuDetailsNew.setTitle(activity.getResources().getString(R.string.voice_title));
                    billingSkuDetailsNew.setDescription(activity.getResources().getString(R.string.voice_description));                }else if(billingSkuDetails.getKey().equalsIgnoreCase(activity.getResources().getString(R.string.TM_SUBSCRIPTION_ID))){
                    billingSkuDetailsNew.setTitle(activity.getResources().getString(R.string.tm_title));
                    billingSkuDetailsNew.setDescription(activity.getResources().getString(R.string.tm_description));
                }else if(billingSkuDetails.getKey().equalsIgnoreCase(activity.getResources().getString(R.string.NA_SUBSCRIPTION_ID))){
                    billingSkuDetailsNew.setTitle(activity.getResources().getString(R.string.na_title));
                    billingSkuDetailsNew.setDescription(activity.getResources().getString(R.string.na_description));
                }
            }
        }
        return billingSkusDetails;
    }
}
