/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * ASM AuthenticateIn.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

import com.miterio.fidouaf.client.msgs.Transaction;

import java.util.List;

public class AuthenticateIn {
    public String appID;
    public List<String> keyIDs;
    public String finalChallenge;
    public List<Transaction> transaction;
}
