/*
 * Runs the parent's whole setup first, then switches the form to social mode and prefills it from
 * the intent extras.
 */
package com.m123.chat.android.library.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.m123.chat.android.library.R;

/**
 * Account creation form for a Facebook or Google user unknown to the server: prefilled from the
 * "BUNDLE_DATA" extras that MainActivity puts (e-mail, first name as nickname, gender, position),
 * the profile is created as coming from a social network.
 */
public class CreateSocialAccountActivity extends CreateAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first, because it creates the views filled below.
        super.onCreate(savedInstanceState);
        userFromSns = true;
        Bundle data = getIntent().getBundleExtra("BUNDLE_DATA");
        if (data != null) {
            if (!TextUtils.isEmpty(data.getString("FACEBOOK_INFOS_FIRSTNAME"))) {
                // setText fires the field's watcher, which validates the prefilled value.
                pseudoCreateAccountEditText.setText(data.getString("FACEBOOK_INFOS_FIRSTNAME"));
            }
            if (!TextUtils.isEmpty(data.getString("FACEBOOK_INFOS_EMAIL"))) {
                emailCreateAccountEditText.setText(data.getString("FACEBOOK_INFOS_EMAIL"));
            }
            // Facebook gender: "male" or "female"; Google gives none
            String gender = data.getString("FACEBOOK_INFOS_GENDER");
            if ("male".equalsIgnoreCase(gender)) {
                sexCreateAccountRadioGroup.check(R.id.manCreateAccountRadioButton);
            } else if ("female".equalsIgnoreCase(gender)) {
                sexCreateAccountRadioGroup.check(R.id.womanCreateAccountRadioButton);
            }
            // Replaces the manager's position; a missing key gives null.
            latitude = data.getString("FACEBOOK_INFOS_LATITUDE");
            longitude = data.getString("FACEBOOK_INFOS_LONGITUDE");
        }
    }

}
