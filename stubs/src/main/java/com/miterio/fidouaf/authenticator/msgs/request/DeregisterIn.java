/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * ASM DeregisterIn, with the authenticator's aaid added.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

public class DeregisterIn {
    public String appID;
    public String keyID;
    public String aaid;

    @Override
    public String toString() {
        return "DeregisterIn{appID='" + appID + "', keyID='" + keyID + "', aaid='" + aaid + "'}";
    }
}
