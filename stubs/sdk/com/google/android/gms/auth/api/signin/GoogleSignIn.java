/*
 * Stand-in for Google Sign-In (play-services-auth). There is no Google account here: the account
 * is read from the result Intent the caller gets back for the sign-in Intent, through these extras:
 *   "email"       (String) the account's e-mail address; without it the sign-in is cancelled,
 *   "displayName" (String) the account's display name (optional).
 * A null result Intent, or one without "email", gives a failed Task holding an ApiException with
 * status 12501 (sign-in cancelled). A successful sign-in becomes the last signed-in account until
 * the client signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    /** Result Intent extras read by getSignedInAccountFromIntent. */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    /** The status code of a cancelled sign-in in the documented API. */
    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastSignedInAccount;

    /**
     * The activity and options are ignored here.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The account is kept only in a static field, so it is lost when the process ends; the SDK
     * keeps it across app restarts.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return Tasks.forResult(lastSignedInAccount);
    }
}
