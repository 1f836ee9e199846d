/*
 * Decides whether a conversation passes the message filter the user saved in preferences. The
 * constructor reads the filter into fields once, filling in defaults for unset values. accept then
 * checks the dialog's other user against each criterion in turn and stops at the first one that
 * fails. Preference changes made after construction are not seen by an existing instance.
 */
package com.m123.chat.android.library.business.selector;

import android.text.TextUtils;

import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectorDialog {

    private boolean withProfilePicture;
    /**
     * A gender of -2 means no gender filter, because accept only compares gender when it is above
     * -1.
     */
    private int gender, ageMin, ageMax;
    /**
     * Stays null when no countries are saved, which turns the country check off.
     */
    private ArrayList<String> countriesISO3 = null;


    public SelectorDialog() {
        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        gender = !TextUtils.isEmpty(appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER")) ?
                Integer.parseInt(appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER")) : -2;
        // A stored age of zero or less counts as unset, which gives the range 18 to 99. Because of
        // this, ageMin and ageMax always end up positive.
        ageMin = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0 ?
                appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") : 18;
        ageMax = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0 ?
                appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") : 99;
        withProfilePicture = appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");
        String countriesTxt = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        if (!TextUtils.isEmpty(countriesTxt)) {
            String[] countries = countriesTxt.split(",");
            countriesISO3 = new ArrayList<>(Arrays.asList(countries));
        }
    }

    public boolean accept(Dialog dialog) {
        User user = dialog.getOtherUser();
        boolean accepted = user != null;
        if (accepted && withProfilePicture) {
            accepted = user.getContent() != null;
        }
        if (accepted && gender > -1) {
            accepted = user.getSex() != null && user.getSex() == gender;
        }
        // Both age bounds are inclusive: with 18 and 99, users aged 18 and 99 pass, while 17 and
        // 100 are rejected.
        if (accepted && ageMin >= 0) {
            accepted = user.getAge() >= ageMin;
        }
        if (accepted && ageMax >= 0) {
            accepted = user.getAge() <= ageMax;
        }
        if (accepted && countriesISO3 != null && countriesISO3.size() > 0) {
            String country = user.getCountry();
            accepted = !TextUtils.isEmpty(country);
            // The user passes if any saved code matches the user's country, ignoring case; with
            // FRA,BEL a user from bel passes. Codes are compared exactly as split, without
            // trimming. A null country matches nothing and is rejected.
            for (String isoCountry : countriesISO3) {
                accepted = isoCountry.equalsIgnoreCase(country);
                if (accepted)
                    break;
            }
        }
        return accepted;
    }

}
