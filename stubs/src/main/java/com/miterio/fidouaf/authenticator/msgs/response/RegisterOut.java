/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * ASM RegisterOut.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

public class RegisterOut {
    public String assertion;
    public String assertionScheme;
}
