/*
 * Stand-in for Google Mobile Ads AdRequest: built and sent, but no ad is served for it.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.customevent.CustomEvent;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        /**
         * The extras are dropped here, while the SDK hands them to that adapter.
         */
        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass, Bundle customEventExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
