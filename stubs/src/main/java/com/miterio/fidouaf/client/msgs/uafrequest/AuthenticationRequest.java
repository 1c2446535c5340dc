/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF AuthenticationRequest.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.client.msgs.Transaction;

import java.util.List;

public class AuthenticationRequest extends BaseUafRequest {
    public String challenge;
    public List<Transaction> transaction;
    public Policy policy;
}
