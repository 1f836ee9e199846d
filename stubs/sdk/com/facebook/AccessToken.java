/*
 * Stand-in for the Facebook SDK AccessToken: carries the profile of the account that logged in
 * (the fields the Graph API "me" request answers with).
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private final JSONObject profile;

    /**
     * There is no token string or user id, unlike in the SDK.
     */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    JSONObject getProfile() {
        return profile;
    }
}
