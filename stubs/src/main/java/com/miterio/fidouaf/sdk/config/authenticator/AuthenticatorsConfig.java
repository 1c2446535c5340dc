/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The authenticators' settings.
 */
package com.miterio.fidouaf.sdk.config.authenticator;

import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;

public class AuthenticatorsConfig {
    private final BiometricAuthenticator biometricAuthenticator = new BiometricAuthenticator();

    public BiometricAuthenticator getBiometricAuthenticator() {
        return biometricAuthenticator;
    }
}
