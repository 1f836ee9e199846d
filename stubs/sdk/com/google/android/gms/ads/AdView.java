/*
 * Stand-in for Google Mobile Ads AdView: an empty frame; loading reports "no fill" to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * This loads with no ad unit or size set, where the SDK throws IllegalStateException.
     */
    public void loadAd(AdRequest adRequest) {
        AdListener.postNoFill(adListener);
    }

    public void destroy() {
        adListener = null;
    }
}
