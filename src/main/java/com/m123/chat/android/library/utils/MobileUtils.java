/*
 * Collects device and environment details as strings or numbers, reading each value from the
 * ChatApplication singleton's system services, resources and configuration, or from Build. Several
 * lookups catch exceptions or check for a missing system service and return a fallback value
 * instead.
 */
package com.m123.chat.android.library.utils;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.Locale;

@SuppressWarnings("unused")
public class MobileUtils {

    /**
     * Returns the Settings.Secure ANDROID_ID, or null if reading it throws.
     */
    public static String getMobileIdentifier() {
        String id = null;
        try {
            id = Settings.Secure.getString(ChatApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            id = null;
        }
        return id;
    }

    /**
     * Only RINGER_MODE_SILENT counts: vibrate mode returns false, as do a missing audio service
     * and any exception.
     */
    public static boolean isRingerModeSilent() {
        boolean bSilent = false;
        try {
            AudioManager am = (AudioManager) ChatApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                bSilent = am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            }
        } catch (Exception e) {
            bSilent = false;
        }
        return bSilent;
    }

    /**
     * Example: SDK level 29 with release "10" gives "29 (10)".
     */
    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        return sdkVersion + " (" + release + ")";
    }

    /**
     * Picks the first bucket whose lower bound the density reaches, checking from the highest. A
     * density of 2.625 gives "xhdpi" and 0.75 gives "ldpi".
     */
    public static String getScreenDensityName() {
        double density = ChatApplication.getInstance().getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Width comes first, as in "1080x1920" for a portrait screen of that size.
     */
    public static String getScreenSizeInPx() {
        DisplayMetrics metrics = ChatApplication.getInstance().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return width + "x" + height;
    }

    public static String getModelInformations() {
        return Build.BRAND + " - " + Build.MODEL;
    }

    /**
     * Returns "NOT CONNECTED" without an active connected network, "WIFI", or a 2G/3G/4G label for
     * mobile. "?" covers a missing connectivity service, other connection types and unlisted
     * mobile subtypes.
     */
    public static String getNetworkClass() {
        String networkClass = "?";
        ConnectivityManager manager = (ConnectivityManager) ChatApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                networkClass = "NOT CONNECTED";
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkClass = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                int type = info.getSubtype();
                // The mobile subtype decides the generation; any subtype not grouped here falls to
                // "?".
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkClass = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkClass = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkClass = "4G";
                        break;

                    default:
                        networkClass = "?";
                }
            }
        }
        return networkClass;
    }

    public static float getScreenDensity() {
        return ChatApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Only English maps to "en", and every other or missing language yields "fr". Because
     * Locale.US.getLanguage() is "en", a device set to en_GB also returns "en".
     */
    public static String getLanguage() {
        String language = ChatApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        Locale locale = Locale.FRANCE;
        if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase(Locale.US.getLanguage())) {
            locale = Locale.US;
        }
        return locale.getLanguage();
    }
}
