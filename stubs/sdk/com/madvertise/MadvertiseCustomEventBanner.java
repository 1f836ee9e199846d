/*
 * Stand-in for the madvertise (BlueStack) AdMob custom event adapter for the banner format: only
 * its class is used, as the key of the extras bundle in an ad request.
 */
package com.madvertise;

import com.google.android.gms.ads.mediation.customevent.CustomEvent;

public class MadvertiseCustomEventBanner implements CustomEvent {
}
