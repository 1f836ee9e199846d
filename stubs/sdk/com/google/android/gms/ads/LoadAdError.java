/*
 * Stand-in for Google Mobile Ads LoadAdError: the error every ad request ends with here.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** "No fill" (code 3 of the documented API): no ad is ever served by the stand-in. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No ad config.", "com.google.android.gms.ads", null);
    }

    private LoadAdError(int code, String message, String domain, AdError cause) {
        super(code, message, domain, cause);
    }
}
