/*
 * Stand-in for the Ogury Choice Manager (consent form): no form is shown; asking or editing the
 * consent completes at once with a refusal, so no vendor is accepted.
 */
package com.ogury.cm;

import android.app.Activity;

public class OguryChoiceManager {

    /** The user's answer to the consent form. */
    public enum Answer {
        REFUSAL
    }

    /** The TCF v2 consent given to each vendor. */
    public static class TcfV2 {

        public static boolean isAccepted(int vendorId) {
            return false;
        }
    }

    public static void ask(Activity activity, OguryConsentListener listener) {
        listener.onComplete(Answer.REFUSAL);
    }

    public static void edit(Activity activity, OguryConsentListener listener) {
        listener.onComplete(Answer.REFUSAL);
    }

    /** The form can always be opened again from the privacy setting. */
    public static boolean isEditAvailable() {
        return true;
    }
}
