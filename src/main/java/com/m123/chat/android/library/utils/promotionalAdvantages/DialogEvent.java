package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_NA;

/**
 * Look for promotional messages for a specific dialog event
 */
public class DialogEvent {

    /**
     * Map which returns the internal billing advantage for a specific dialog event counter
     */
    private static final LinkedHashMap<Integer, String> advantageByEvent = new LinkedHashMap<Integer, String>() {{
                // Only these dialog event counts offer NA, and every other count gets nothing.
                put(2, ADVANTAGE_NA);
                put(4, ADVANTAGE_NA);
                put(7, ADVANTAGE_NA);
                put(10, ADVANTAGE_NA);
                put(14, ADVANTAGE_NA);
                put(18, ADVANTAGE_NA);
             }};

    /** List of NA promotional messages in common to man and woman users */
    private final static ArrayList<String> pade_na = new ArrayList<String>() {{
                add(ChatApplication.getInstance().getString(R.string.na_promo_1));
                add(ChatApplication.getInstance().getString(R.string.na_promo_2));
                add(ChatApplication.getInstance().getString(R.string.na_promo_3));
                add(ChatApplication.getInstance().getString(R.string.na_promo_4));
            }};

    /** List of NA promotional messages for man user only */
    private final static ArrayList<String> pade_target_from_man_na = new ArrayList<String>() {{
                add(ChatApplication.getInstance().getString(R.string.na_promo_target_for_man_1));
            }};

    /** List of NA promotional messages for woman user only */
    private final static ArrayList<String> pade_target_from_woman_na = new ArrayList<String>() {{
                add(ChatApplication.getInstance().getString(R.string.na_promo_target_for_woman_1));
            }};

    /**
     * Return the message text defined for this specific advantage
     * @param advantage
     * @param na_target_from_man
     * @return Message text
     */
    private static String getMsgTextByAdvantage(String advantage, boolean na_target_from_man) {
        String text = null;
        if (!TextUtils.isEmpty(advantage)) {
            if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
                // Copied so the static list is never modified. The pool is 4 common texts plus 1
                // targeted text, so 5 either way.
                List<String> messageList = new ArrayList<>(pade_na);
                messageList.addAll(na_target_from_man ? pade_target_from_man_na : pade_target_from_woman_na);
                text = messageList.get((int) (Math.random() * messageList.size()));
            }
        }
        return text;
    }

    /**
     * Return the advantage subscription change message matching with the event counter number
     * @param nbEvent
     * @return Promotional message
     */
    public static PromotionalMessage getPromotionalMessage(int nbEvent, Manager manager) {
        PromotionalMessage promoMsg = null;
        try {
            if (advantageByEvent.get(nbEvent) != null) {
                String advantage = advantageByEvent.get(nbEvent);
                if (!TextUtils.isEmpty(advantage)) {
                    if (!Utils.isAdvantageSubscribed(manager, advantage)) {
                        // Sex: 0 = man
                        boolean target_from_man = manager.getUser().getSex().intValue() == 0;
                        String text = getMsgTextByAdvantage(advantage, target_from_man);
                        // No user is passed, so a {pseudo} marker stays unreplaced and only
                        // {price} can be filled.
                        text = Utils.convertMsgTextCustom(text,null ,
                                advantage);
                        promoMsg = new PromotionalMessage(text, Utils.getMsgDrawableIdByAdvantage(advantage), advantage);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Null when the count is not mapped, NA is already held, or any exception occurs.
        return promoMsg;
    }
}
