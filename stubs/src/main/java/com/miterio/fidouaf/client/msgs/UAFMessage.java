/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The UAF message carried by a FIDO client intent.
 */
package com.miterio.fidouaf.client.msgs;

public class UAFMessage {
    public String uafProtocolMessage;
    public String additionalData;
}
