/*
 * Reports whether the device has a connected active network, reading the connectivity service from
 * the application context on each call.
 */
package com.m123.chat.android.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.m123.chat.android.library.application.ChatApplication;

public class ConnectivityUtils {

    /**
     * True when the active network of the device is connected (needs ACCESS_NETWORK_STATE).
     */
    public static boolean isConnectedAndAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ChatApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service can be absent, and that case counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
