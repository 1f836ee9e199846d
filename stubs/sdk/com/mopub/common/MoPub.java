/*
 * Stand-in for the MoPub SDK: it is never initialized by the app, so, as in the SDK before
 * initialization, there is no personal information manager.
 */
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {

    public static PersonalInfoManager getPersonalInformationManager() {
        return null;
    }
}
