/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * One registration kept in an authenticator's store (older stores name userAccount "userName").
 */
package com.miterio.fidouaf.authenticator;

import java.util.Date;

public class AuthenticatorStoreData {
    public String appId;
    public String keyId;
    public String userAccount;
    public int counter;
    public Date lastUsed;
    public Date registeredTime;
}
