/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF ChannelBinding.
 */
package com.miterio.fidouaf.client.msgs;

public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
