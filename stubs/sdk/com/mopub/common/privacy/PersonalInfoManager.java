/*
 * Stand-in for the MoPub personal information (consent) manager.
 */
package com.mopub.common.privacy;

public interface PersonalInfoManager {
    void grantConsent();

    void revokeConsent();
}
