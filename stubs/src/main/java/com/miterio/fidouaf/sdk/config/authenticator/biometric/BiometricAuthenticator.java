/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The biometric authenticator's settings: whether weak (class 2) biometrics are allowed.
 */
package com.miterio.fidouaf.sdk.config.authenticator.biometric;

public class BiometricAuthenticator {
    private boolean allowWeakType = false;

    public boolean isAllowWeakType() {
        return allowWeakType;
    }

    public void setAllowWeakType(boolean allowWeakType) {
        this.allowWeakType = allowWeakType;
    }
}
