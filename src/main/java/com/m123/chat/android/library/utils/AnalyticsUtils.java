/*
 * Wraps Firebase Analytics calls. Each track method builds a Bundle of parameters and logs one
 * named event, while the update methods set user properties. All of them take the
 * FirebaseAnalytics instance from the caller and keep no state of their own.
 */
package com.m123.chat.android.library.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.application.ChatApplication;
import com.ogury.cm.OguryChoiceManager;

/**
 * Analytics utils: events and user properties sent to Firebase Analytics
 */
public class AnalyticsUtils {

    /**
     * Set the version of the application as user properties
     */
    public static void updateAppVersionUserProperties(FirebaseAnalytics firebaseAnalytics, String packageName) {
        // A package name that is not installed raises NameNotFoundException, and then no property
        // is sent.
        try {
            PackageInfo packageInfo = ChatApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            firebaseAnalytics.setUserProperty("app_version_name", packageInfo.versionName);
            // The version code is sent as text, since user properties are strings.
            firebaseAnalytics.setUserProperty("app_version_code", String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // No version to send
        }
    }

    public static void trackScreenView(FirebaseAnalytics firebaseAnalytics, String screenName, String screenClass) {
        // Logs the screen_view event with the screen name and class as its parameters.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", screenClass);
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    /**
     * @param method "auto_login", "screen_login", "facebook" or "google"
     */
    public static void trackLoginEvent(FirebaseAnalytics firebaseAnalytics, String method) {
        Bundle bundle = new Bundle();
        // Any string is sent as is; nothing here checks it against the listed methods.
        bundle.putString("method", method);
        firebaseAnalytics.logEvent("login", bundle);
    }

    /**
     * @param resumed true when the application comes to the foreground, false when it leaves it
     */
    public static void trackLifecycleEvent(FirebaseAnalytics firebaseAnalytics, boolean resumed) {
        // Foreground and background are two distinct events, each sent with an empty bundle.
        firebaseAnalytics.logEvent(resumed ? "app_foreground" : "app_background", new Bundle());
    }

    public static void trackChoiceManagerAnswerEvent(FirebaseAnalytics firebaseAnalytics, OguryChoiceManager.Answer answer) {
        Bundle bundle = new Bundle();
        // String.valueOf gives "null" for a null answer instead of failing.
        bundle.putString("answer", String.valueOf(answer));
        firebaseAnalytics.logEvent("choice_manager_answer", bundle);
    }

    public static void trackMessagesFilteringFormListenedEvent(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("messages_filtering_form", new Bundle());
    }

    public static void trackVoiceMessageListenedEvent(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("voice_message_listened", new Bundle());
    }

    /**
     * Track a click on a promotional message; the flag set names the advantage promoted
     */
    public static void trackAdvantagesIncentive(FirebaseAnalytics firebaseAnalytics, boolean voice, boolean tmPriority, boolean tm, boolean na, boolean pp) {
        // The first true flag wins, in the order voice, tm priority, tm, na, pp. E.g. tm and pp
        // both true give "tm", and no true flag gives "none".
        String advantage = voice ? "voice" : tmPriority ? "tm_priority" : tm ? "tm" : na ? "na" : pp ? "pp" : "none";
        Bundle bundle = new Bundle();
        bundle.putString("advantage", advantage);
        firebaseAnalytics.logEvent("advantages_incentive", bundle);
    }

    public static void trackRatingEvent(FirebaseAnalytics firebaseAnalytics, int rating) {
        Bundle bundle = new Bundle();
        // Sent as an int parameter, not as text.
        bundle.putInt("rating", rating);
        firebaseAnalytics.logEvent("rating", bundle);
    }

    public static void updateUserProperty(FirebaseAnalytics firebaseAnalytics, String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }
}
