/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class DeRegisterContext {
    public String username;
    public String keyIDs;
}
