/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

import java.util.Date;

public class RegisteredAuthenticator {
    public String aaid;
    public String description;
    public String icon;
    public String name;
    public Date lastUsed;
    public Date registeredTime;
}
