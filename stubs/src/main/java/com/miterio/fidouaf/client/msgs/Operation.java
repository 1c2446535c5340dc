/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF operation names, spelt as in the UAF messages.
 */
package com.miterio.fidouaf.client.msgs;

public enum Operation {
    Reg,
    Auth,
    Dereg
}
