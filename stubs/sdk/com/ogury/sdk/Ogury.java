/*
 * Stand-in for the Ogury SDK entry point: starting it does nothing (no ads are served here).
 */
package com.ogury.sdk;

public class Ogury {

    public static void start(OguryConfiguration configuration) {
    }
}
