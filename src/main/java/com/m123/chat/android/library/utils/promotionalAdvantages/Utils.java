/*
 * Shared helpers for the promotional advantages: the advantage codes, the drawable for each code,
 * placeholder substitution in message texts, and the check for whether the user already holds an
 * advantage. ChatMessage and DialogEvent call isAdvantageSubscribed first, then
 * convertMsgTextCustom and getMsgDrawableIdByAdvantage. Every comparison of codes ignores case.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.MobileUtils;

import java.util.LinkedHashMap;
import java.util.Locale;

public class Utils {

    /** Code which represents the TM report advantage */
    public static final String ADVANTAGE_TM_REPORT = "TM_REPORT";

    /** Code which represents the TM priority advantage */
    public static final String ADVANTAGE_TM_PRIORITY = "TM_PRIO";

    /** Code which represents the Voice advantage */
    public static final String ADVANTAGE_VO = "VOICE";

    /** Code which represents the NA advantage */
    public static final String ADVANTAGE_NA = "NA";


    /**
     * Return the custom drawable id according to the subscribed advantage
     * @param advantage
     * @return Drawable identifier
     */
    public static int getMsgDrawableIdByAdvantage(String advantage) {
        if (!TextUtils.isEmpty(advantage)) {
            if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT)) {
                return R.drawable.tm_promo_msg;
            }
            if (advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
                // The English image is used only when the device language equals Locale.US's
                // language, "en"; any other language, "de" for example, gets the French image.
                return !TextUtils.isEmpty(MobileUtils.getLanguage()) & MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage()) ? R.drawable.tm_priority_promo_msg_en : R.drawable.tm_priority_promo_msg_fr;
            } else {
                if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
                    return R.drawable.voice_promo_msg;
                } else {
                    if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
                        return R.drawable.na_promo_msg;
                    }
                }
            }
        }
        // Reached for empty or unrecognised codes, so callers receive 0 instead of a drawable id.
        return 0;
    }

    /**
     * Return the formatted promotional message content, it replaces marker by correct value and price
     * @param text
     * @param user
     * @param advantage
     * @return Formatted promotional message content
     */
    public static String convertMsgTextCustom(String text, User user, String advantage) {
        if (!TextUtils.isEmpty(text)) {
            // Without a user the {pseudo} marker is left untouched; DialogEvent passes null, so
            // its texts keep any literal marker.
            if (text.contains("{pseudo}") && user != null) {
                text = text.replace("{pseudo}", user.getNickname());
            }
            if (text.contains("{price}") && !TextUtils.isEmpty(advantage)) {
                LinkedHashMap<String, BillingSkuDetails> skusDetails = BillingUtils.getSubscriptionBillingSkusDetails();
                // If no subscription SKU details are loaded, the {price} marker stays in the text.
                if (skusDetails.size() > 0) {
                    BillingSkuDetails skuDetail = null;
                    // TM report and TM priority share one subscription SKU, so both show the same
                    // price.
                    if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT) || advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
                        skuDetail = skusDetails.get(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
                    }
                    else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
                        skuDetail = skusDetails.get(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
                    }
                    else if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
                        skuDetail = skusDetails.get(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
                    }
                    if (skuDetail != null) {
                        // String.replace swaps every occurrence of the marker, not just the first.
                        text = text.replace("{price}", skuDetail.getPrice());
                    }
                }
            }
        }
        return text;
    }

    /**
     * Return true if the advantage is subscribed by the user
     * @param manager
     * @param advantage
     * @return
     */
    public static boolean isAdvantageSubscribed(Manager manager, String advantage) {
        boolean result = false;
        // Holding the PP subscription counts as holding every advantage, so the result is true for
        // any code, even an unknown one.
        if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
            result = true;
        } else {
            // The advantage must be non-null here; callers check it with TextUtils.isEmpty before
            // calling. Without PP, an unrecognised code stays false.
            if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT) || advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
                result = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
            }
            else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
                result = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
            }
            else if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
                result = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
            }
        }
        return result;
    }
}
