/*
 * Stand-in for the Facebook SDK LoginManager. There is no Facebook app or site here: logging in
 * starts an Intent (action ACTION_LOGIN) for result with REQUEST_CODE, and the result Intent the
 * caller gets back, passed through CallbackManager.onActivityResult, decides the outcome:
 *   - an "error" extra (String)             -> onError with that message;
 *   - RESULT_CANCELED, or no result Intent  -> onCancel;
 *   - otherwise                             -> onSuccess, with an access token whose profile is the
 *     result Intent's String extras (e.g. "id", "email", "first_name", "gender").
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    /** The action of the login Intent. */
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** The request code of the login Intent (the login's request code in the documented SDK). */
    public static final int REQUEST_CODE = 64206;
    /** The result extra that makes the login fail, with its value as the message. */
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only starts ACTION_LOGIN for REQUEST_CODE and ignores the permissions, whereas the SDK
     * requests them and lists the granted and declined ones in the LoginResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_CANCELED || data == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(profileOf(data))));
                }
            }
        });
    }

    /** No session is kept by the stand-in, so there is nothing to forget. */
    public void logOut() {
    }

    private static JSONObject profileOf(Intent data) {
        JSONObject profile = new JSONObject();
        if (data.getExtras() != null) {
            try {
                for (String key : data.getExtras().keySet()) {
                    if (data.getExtras().get(key) instanceof String) {
                        profile.put(key, data.getExtras().get(key));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return profile;
    }
}
