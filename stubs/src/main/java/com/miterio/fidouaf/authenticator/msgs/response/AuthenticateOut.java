/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * ASM AuthenticateOut.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

public class AuthenticateOut {
    public String assertion;
    public String assertionScheme;
}
