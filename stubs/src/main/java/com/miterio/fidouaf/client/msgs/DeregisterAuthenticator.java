/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF DeregisterAuthenticator.
 */
package com.miterio.fidouaf.client.msgs;

public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}
