/*
 * Stand-in for the BlueStack (MNG Ads) SDK factory: initialization succeeds at once; no ad is
 * ever served.
 */
package com.mngads;

import android.content.Context;

import com.mngads.listener.MNGAdsSDKFactoryListener;

public class MNGAdsFactory {
    private static boolean initialized;
    private static MNGAdsSDKFactoryListener listener;

    public static void initialize(Context context, String appId) {
        initialized = true;
        if (listener != null) {
            listener.onMNGAdsSDKFactoryDidFinishInitializing();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setMNGAdsSDKFactoryListener(MNGAdsSDKFactoryListener factoryListener) {
        listener = factoryListener;
    }

    public static void setDebugModeEnabled(boolean enabled) {
    }
}
