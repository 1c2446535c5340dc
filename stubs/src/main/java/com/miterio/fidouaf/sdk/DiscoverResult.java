/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * discoveryData is the UAF DiscoveryData as JSON.
 */
package com.miterio.fidouaf.sdk;

public class DiscoverResult {
    public String discoveryData;
    public int errorCode;
    public String uafType;
    public String componentName;
}
