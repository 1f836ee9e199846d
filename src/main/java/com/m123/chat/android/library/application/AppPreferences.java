/*
 * Stores the app's settings in one private SharedPreferences file under a fixed name, with typed
 * getters and setters keyed by the public string constants. Every instance opens that same file,
 * so a value written through one instance can be read through any other. Setters use apply(),
 * which updates the in-memory copy at once and writes to disk in the background. A getter returns
 * a default when its key is absent: an empty string, zero, false, or a value the caller supplies.
 */
package com.m123.chat.android.library.application;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	/** The prefs name key. */
	private final static String PREFS_NAME = "PREFERENCES";

	/** The Constant KEY_PREFS_LOGIN. */
	public final static String KEY_PREFS_LOGIN = "PREFERENCES_LOGIN";

	/** The Constant KEY_PREFS_PASSWORD. */
	public final static String KEY_PREFS_PASSWORD = "PREFERENCES_PASSWORD";

    /** The Constant KEY_PREFS_AUTOLOGIN. */
    public final static String KEY_PREFS_AUTOLOGIN = "PREFERENCES_AUTO_LOGIN";

    /** The Constant KEY_PREFS_SESSION_ID. */
    public final static String KEY_PREFS_SESSION_ID = "PREFERENCES_SESSION_ID";

    /** The Constant KEY_PREFS_TM_SUBSCRIBED. */
    public final static String KEY_PREFS_TM_SUBSCRIBED = "PREFERENCES_MSG_SUBSCRIBER";

    /** The Constant KEY_PREFS_PP_SUBSCRIBED. */
    public final static String KEY_PREFS_PP_SUBSCRIBED = "PREFERENCES_PP_SUBSCRIBER";

    /** The Constant KEY_PREFS_VOICE_SUBSCRIBED. */
    public final static String KEY_PREFS_VOICE_SUBSCRIBED = "PREFERENCES_VOICE_SUBSCRIBER";

    /** The Constant KEY_PREFS_NOAD_SUBSCRIBED. */
    public final static String KEY_PREFS_NOAD_SUBSCRIBED = "PREFERENCES_NOAD_SUBSCRIBER";

    /** The Constant KEY_PREFS_NOTIFICATIONS_TOKEN_ID. */
    public final static String KEY_PREFS_NOTIFICATIONS_TOKEN_ID = "PREFERENCES_NOTIFICATIONS_TOKEN_ID";

    /** CONNECTED PARAMETERS. */
    public final static String KEY_PREFS_CONNECTED_GENDER = "PREFERENCES_CONNECTED_LIST_GENDER";

	/** CONNECTED PARAMETERS. / Serach Criteria To INSERT / UPDATE PREFERENCE */
	public final static String KEY_PREFS_CRITERIA_SEX = "PREFERENCES_CRITERIA_SEX";
	/**
	 * Values are saved under the string literal, not the constant's name, so editing a literal
	 * here makes values already saved under the old literal unreachable.
	 */
	public final static String KEY_PREFS_CRITERIA_NICKNAME = "PREFERENCES_CRITERIA_NICKNAME";
    public final static String KEY_PREFS_CRITERIA_SERVICE_TYPE = "PREFERENCES_SERVICE_TYPE";
	public final static String KEY_PREFS_CRITERIA_MINAGE = "PREFERENCES_CRITERIA_MINAGE";
	public final static String KEY_PREFS_CRITERIA_MAXAGE = "PREFERENCES_CRITERIA_MAXAGE";
	public final static String KEY_PREFS_CRITERIA_MINDISTANCE = "PREFERENCES_CRITERIA_MINDISTANCE";
	public final static String KEY_PREFS_CRITERIA_MAXDISTANCE = "PREFERENCES_CRITERIA_MAXDISTANCE";
	public final static String KEY_PREFS_CRITERIA_TYPE = "PREFERENCES_CRITERIA_TYPE";
	public final static String KEY_PREFS_CRITERIA_KEYWORD = "PREFERENCES_CRITERIA_KEYWORD";
    public final static String KEY_PREFS_CRITERIA_COUNTRY_ISO3 = "PREFERENCES_CRITERIA_COUNTRY_IOS3";
    public final static String KEY_PREFS_CRITERIA_COUNTRY_LABEL = "PREFERENCES_CRITERIA_COUNTRY_LABEL";
	public final static String KEY_PREFS_CRITERIA_DEPARTMENT_IDENTIFIER = "PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER";
	public final static String KEY_PREFS_CRITERIA_DEPARTMENT_LABEL = "PREFERENCES_CRITERIA_DEPARTMENT_LABEL";
	public final static String KEY_PREFS_CRITERIA_ONLY_WITH_ALBUMS = "PREFERENCES_CRITERIA_NLY_WITH_ALBUMS";
	public final static String KEY_PREFS_CRITERIA_WITH_PROFILE_PICTURE = "PREFERENCES_CRITERIA_PROFIL_PICTURE";
	public final static String KEY_PREFS_CRITERIA_BYDISTANCE = "PREFERENCES_CRITERIA_BYDISTANCE";
	public final static String KEY_PREFS_CRITERIA_BYCOUNTRYANDDPT = "PREFERENCES_CRITERIA_BYCOUNTRYANDDPT";

    /**
     * Message-filter keys sit in the same file as the search criteria above, so two keys sharing
     * one literal would overwrite each other.
     */
    public final static String KEY_PREFS_FILTER_MSG_WITH_PROFIL_PICTURE = "PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE";
    public final static String KEY_PREFS_FILTER_MSG_MINAGE = "PREFERENCES_FILTER_MSG_MINAGE";
    public final static String KEY_PREFS_FILTER_MSG_MAXAGE = "PREFERENCES_FILTER_MSG_MAXAGE";
    public final static String KEY_PREFS_FILTER_MSG_COUNTRIES_ISO3 = "PREFERENCES_FILTER_MSG_COUNTRIES_IOS3";
    public final static String KEY_PREFS_FILTER_MSG_GENDER = "PREFERENCES_FILTER_MSG_GENDER";

	// ALERT PARAMETERS
	public final static String KEY_PREFS_MY_PROFILE_NOTIFICATIONS = "PREFERENCES_PROFILE_NOTIFICATIONS";
	public final static String KEY_PREFS_PROFILE_VIBRATOR = "PREFERENCES_PROFILE_VIBRATOR";

	/**
	 * A flag that was never written reads as false through getBooleanPrefs(key).
	 */
	public final static String KEY_PREFS_GPS_ACTIVATION_NOT_SHOW = "PREFERENCES_GPS_ACTIVATION_NOT_SHOW";
    public final static String KEY_PREFS_PROFILE_PICTURE_CENSORED_NOT_SHOW = "PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW";
    public final static String KEY_PREFS_WIDGET_NEWMESSAGES_NOT_SHOW = "PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW";

    // APPLICATION PARAMETERS
    public final static String KEY_PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY = "PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY";
    public final static String KEY_PREFERENCES_RATING_REVIEW_DISPLAY_COUNT = "PREFERENCES_RATING_REVIEW_DISPLAY_COUNT";
    public final static String KEY_PREFERENCES_RATING_REVIEW_NOT_DISPLAY = "PREFERENCES_RATING_REVIEW_NOT_DISPLAY";

	/**
	 * Assigned only in the constructor; every method below reads or edits through it.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Any Context works, because the file is looked up by PREFS_NAME alone.
	 */
	public AppPreferences(Context context) {
		// Only this application can read or write the file.
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Under Android's SharedPreferences contract, a null value removes the key, so a later
	 * getStringPrefs returns "".
	 */
	public void setStringPrefs(String key, String value) {
		SharedPreferences.Editor prefs = sharedPreferences.edit();
		prefs.putString(key, value);
		// apply() does not report a disk failure; the new value is still visible to reads in this
		// process right away.
		prefs.apply();
	}

	/**
	 * An absent key and a stored "" both return "", so callers cannot tell them apart. A key that
	 * holds a non-String value makes getString throw ClassCastException.
	 */
	public String getStringPrefs(String key) {
		return sharedPreferences.getString(key, "");
	}

	public void setIntPrefs(String key, int value) {
		SharedPreferences.Editor prefs = sharedPreferences.edit();
		prefs.putInt(key, value);
		prefs.apply();
	}

	/**
	 * An unset key reads as 0; for example, an int value never written reads as 0, the same as a
	 * stored 0.
	 */
	public int getIntPrefs(String key) {
		return sharedPreferences.getInt(key, 0);
	}

    public void setBooleanPrefs(String key, boolean value) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(key, value);
        prefs.apply();
    }

    /**
     * Same as calling the two-argument overload with false.
     */
    public boolean getBooleanPrefs(String key) {
        return getBooleanPrefs(key, false);
    }

    /**
     * defvalue is returned only when the key is absent, never in place of a stored false.
     */
    public boolean getBooleanPrefs(String key, boolean defvalue) {
        return sharedPreferences.getBoolean(key, defvalue);
    }

    /**
     * Removes just this one key; after that, each getter returns its default for it, for example
     * "" or 0.
     */
    public void clearPrefs(String key) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.remove(key);
        prefs.apply();
    }
}
