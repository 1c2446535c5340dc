/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

public class FullAuthenticator {
    public String name;
    public String description;
    public String icon;
    public String aaid;
    public boolean isRegistered;
}
