/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * ASM request types.
 */
package com.miterio.fidouaf.authenticator.msgs;

public enum Request {
    Register,
    Authenticate,
    Deregister
}
