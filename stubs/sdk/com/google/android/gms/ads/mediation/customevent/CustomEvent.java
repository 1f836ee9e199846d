/*
 * Stand-in for Google Mobile Ads CustomEvent: the type of the mediation adapters that
 * AdRequest.Builder.addCustomEventExtrasBundle takes.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
}
