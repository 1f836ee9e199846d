/*
 * Stand-in for Google Mobile Ads AdListener: ad events, all empty by default.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * This stub lacks the SDK's onAdClicked and onAdImpression callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    /** Reports on the main thread, as the SDK does, that no ad was loaded. */
    static void postNoFill(final AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(LoadAdError.noFill());
                }
            });
        }
    }
}
