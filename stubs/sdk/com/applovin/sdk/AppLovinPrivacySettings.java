/*
 * Stand-in for the AppLovin privacy settings: the consent passed to it has no effect here.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
