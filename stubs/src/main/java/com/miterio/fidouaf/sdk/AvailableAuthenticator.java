/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

public class AvailableAuthenticator {
    public String aaid;
    public String description;
    public String icon;
    public String name;
}
