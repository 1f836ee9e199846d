/*
 * Stand-in for the Ogury SDK configuration (context and asset key).
 */
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {

    private OguryConfiguration() {
    }

    public static class Builder {

        public Builder(Context context, String assetKey) {
        }

        public OguryConfiguration build() {
            return new OguryConfiguration();
        }
    }
}
