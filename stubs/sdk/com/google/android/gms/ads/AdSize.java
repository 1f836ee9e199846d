/*
 * Stand-in for Google Mobile Ads AdSize: the size of a banner (no effect here).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private AdSize() {
    }

    /**
     * The width is ignored here, while the SDK computes the adaptive size from it.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
