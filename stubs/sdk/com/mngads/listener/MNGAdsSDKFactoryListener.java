/*
 * Stand-in for the BlueStack (MNG Ads) SDK initialization listener.
 */
package com.mngads.listener;

public interface MNGAdsSDKFactoryListener {
    void onMNGAdsSDKFactoryDidFinishInitializing();

    void onMNGAdsSDKFactoryDidFailInitialization(Exception exception);

    void onMNGAdsSDKFactoryDidResetConfig();
}
