/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * context holds the context object as a JSON string.
 */
package com.miterio.fidouaf.sdk.protocol.msg;

public class AuthenticateRequestProtocolMessage {
    public String context;
}
