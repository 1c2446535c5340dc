/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The FIDO client's settings.
 */
package com.miterio.fidouaf.sdk.config;

import com.miterio.fidouaf.sdk.config.authenticator.AuthenticatorsConfig;

public class FidoClientConfig {
    private final AuthenticatorsConfig authenticator = new AuthenticatorsConfig();

    public AuthenticatorsConfig getAuthenticator() {
        return authenticator;
    }
}
