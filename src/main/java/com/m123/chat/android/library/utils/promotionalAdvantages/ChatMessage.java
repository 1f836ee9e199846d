/*
 * Picks a promotional upsell message to show after a given number of sent chat messages. The count
 * is looked up in a fixed schedule that maps counts to advantage codes. If the user does not
 * already hold that advantage (checked through Utils), the user's and the peer's sex decide which
 * message pools are eligible and a random text is drawn. Utils then fills the text's placeholders,
 * and the text is wrapped with the advantage's drawable in a PromotionalMessage. Counts missing
 * from the schedule, advantages already held, and any exception all yield null.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_TM_PRIORITY;
import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_TM_REPORT;
import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_VO;

/**
 * Look for promotional messages for chat messages
 */
public class ChatMessage {

    /**
     * Map which returns the internal billing advantage for a specific message counter
     */
    private static final LinkedHashMap<Integer, String> advantageByMsgSent = new LinkedHashMap<Integer, String>() {{
        // Keys are exact counts, so only a count equal to a key triggers a promotion: 3 gives
        // VOICE, while 4 gives nothing. The gaps between keys widen as the count grows, from 2
        // early on to 10 near the end, and nothing is scheduled past 97.
        put(1, ADVANTAGE_TM_REPORT);
        put(3, ADVANTAGE_VO);
        put(5, ADVANTAGE_TM_PRIORITY);
        put(8, ADVANTAGE_TM_PRIORITY);
        put(11, ADVANTAGE_TM_REPORT);
        put(13, ADVANTAGE_VO);
        put(17, ADVANTAGE_TM_PRIORITY);
        put(20, ADVANTAGE_VO);
        put(24, ADVANTAGE_TM_REPORT);
        put(29, ADVANTAGE_TM_PRIORITY);
        put(32, ADVANTAGE_TM_REPORT);
        put(36, ADVANTAGE_VO);
        put(41, ADVANTAGE_TM_PRIORITY);
        put(46, ADVANTAGE_VO);
        put(51, ADVANTAGE_TM_REPORT);
        put(57, ADVANTAGE_TM_PRIORITY);
        put(62, ADVANTAGE_VO);
        put(67, ADVANTAGE_TM_REPORT);
        put(77, ADVANTAGE_TM_PRIORITY);
        put(87, ADVANTAGE_VO);
        put(97, ADVANTAGE_TM_REPORT);
    }};

    /** List of TM REPORT promotional messages */
    private final static ArrayList<String> pacm_tm_report = new ArrayList<String>() {{
        // Each pool is filled once, when the class is first loaded, from ChatApplication's string
        // resources at that moment; later draws reuse those loaded strings.
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_1));
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_2));
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_3));
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_4));
    }};

    /** List of TM PRIORITY promotional messages */
    private final static ArrayList<String> pacm_tm_priority = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_1));
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_2));
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_3));
    }};


    /** List of TM PRIORITY (target man to woman) promotional messages */
    private final static ArrayList<String> pacm_target_from_man_to_woman_tm_priority = new ArrayList<String>() {{
        // Extra TM priority texts, added to the general pool only for a man writing to a woman.
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_target_from_man_to_woman_1));
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_target_from_man_to_woman_2));
    }};

    /** List of VOICE promotional messages in common to man and woman users */
    private final static ArrayList<String> pacm_voice = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.voice_promo_1));
        add(ChatApplication.getInstance().getString(R.string.voice_promo_2));
        add(ChatApplication.getInstance().getString(R.string.voice_promo_3));
    }};

    /** List of VOICE promotional messages for man users */
    private final static ArrayList<String> pacm_target_from_man_voice = new ArrayList<String>() {{
        // Exactly one of this pool or the woman pool below is added to the common voice texts on
        // every voice draw.
        add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_man_1));
        add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_man_2));
    }};

    /** List of VOICE promotional messages for woman users */
    private final static ArrayList<String> pacm_target_from_woman_voice = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_woman_1));
    }};

    /**
     * Return the message text defined for this specific advantage
     * @param advantage
     * @param tm_target_from_man_to_woman
     * @param voice_target_from_man
     * @return Message text
     */
    private static String getMsgTextByAdvantage(String advantage, boolean tm_target_from_man_to_woman, boolean voice_target_from_man) {
        // Stays null when the advantage is empty or is not one of the three handled codes; NA, for
        // example, returns null here.
        String text = null;
        if (!TextUtils.isEmpty(advantage)) {
            if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT)) {
                // Math.random() lies in [0,1), so scaling by the size and truncating gives a valid
                // index; with 4 texts, 0.8 gives 3.2, which becomes index 3.
                text = pacm_tm_report.get((int) (Math.random() * pacm_tm_report.size()));
            } else {
                if (advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
                    // Copies the pool so that the addAll below does not grow the shared static
                    // list; without the copy, every call would append the targeted texts again.
                    List<String> messageList = new ArrayList<>(pacm_tm_priority);
                    if (tm_target_from_man_to_woman) {
                        messageList.addAll(pacm_target_from_man_to_woman_tm_priority);
                    }
                    // With targeting there are 3+2=5 candidates, each drawn with chance 1/5;
                    // without it there are 3.
                    text = messageList.get((int) (Math.random() * messageList.size()));
                }
                else {
                    if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
                        List<String> messageList = new ArrayList<>(pacm_voice);
                        // A voice draw always adds one targeted pool: a man gets 3+2=5 candidates,
                        // anyone else 3+1=4.
                        messageList.addAll(voice_target_from_man ? pacm_target_from_man_voice : pacm_target_from_woman_voice);
                        text = messageList.get((int) (Math.random() * messageList.size()));
                    }
                }
            }
        }
        return text;
    }

    /**
     * Return the advantage subscription change message matching with the message counter number
     * @param nbMsgSent
     * @return Promotional message
     */
    public static PromotionalMessage getPromotionalMessage(final int nbMsgSent, Manager manager) {
        PromotionalMessage promoMsg = null;
        try {
            // Counts not in the schedule, such as 2 or 100, return null from the map and produce
            // no message.
            if (advantageByMsgSent.get(nbMsgSent) != null) {
                String advantage = advantageByMsgSent.get(nbMsgSent);
                if (!TextUtils.isEmpty(advantage)) {
                    // No promotion is built for an advantage the user already holds, including
                    // through the PP subscription that Utils treats as covering all advantages.
                    if (!Utils.isAdvantageSubscribed(manager, advantage)) {
                        boolean tm_target_from_man_to_woman = false;
                        boolean voice_target_from_man = false;
                        // Sex: 0 = man, 1 = woman
                        if (advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
                            // Targeting needs the user to be 0 (man) and the peer to be 1 (woman);
                            // any other pairing leaves the flag false. An exception from these
                            // manager calls ends in the empty catch, and the method returns null.
                            if (manager.getUser().getSex().intValue() == 0 && manager.getCurrentDialog().getOtherUser().getSex().intValue() == 1) {
                                tm_target_from_man_to_woman = true;
                            }
                        }
                        else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
                            // For voice only the user's own sex matters; the peer is not
                            // consulted.
                            if (manager.getUser().getSex().intValue() == 0) {
                                voice_target_from_man = true;
                            }
                        }
                        String text = getMsgTextByAdvantage(advantage, tm_target_from_man_to_woman, voice_target_from_man);
                        // Passing the peer lets {pseudo} become the peer's nickname; {price} is
                        // filled from the subscription's store price when that price is known.
                        text = Utils.convertMsgTextCustom(text, manager.getCurrentDialog().getOtherUser(), advantage);
                        promoMsg = new PromotionalMessage(text, Utils.getMsgDrawableIdByAdvantage(advantage), advantage);
                    }
                }
            }
        } catch (Exception e) {
        }
        // A null result means no promotion is shown for this count.
        return promoMsg;
    }
}
