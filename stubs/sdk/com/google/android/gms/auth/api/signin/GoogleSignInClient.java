/*
 * Stand-in for the Google Sign-In client: its sign-in Intent is for the caller to start for a
 * result (see GoogleSignIn for the extras the result carries).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The action of the sign-in Intent. */
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Forgets the last signed-in account. */
    public Task<Void> signOut() {
        // Sign-out completes at once here; in the SDK it finishes asynchronously.
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
