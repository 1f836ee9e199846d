/*
 * Stand-in for the default Firebase app: holds the application context, set by
 * FirebaseInitProvider when the application starts.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Makes the default app for this application; a new application start replaces it. */
    public static FirebaseApp initializeApp(Context context) {
        // No Firebase options are needed here, whereas the SDK reads them from resources and
        // returns null when they are missing.
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized: declare FirebaseInitProvider in the manifest");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
