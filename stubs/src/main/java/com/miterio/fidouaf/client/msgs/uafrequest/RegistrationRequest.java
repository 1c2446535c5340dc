/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF RegistrationRequest.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.Policy;

public class RegistrationRequest extends BaseUafRequest {
    public String challenge;
    public String username;
    public Policy policy;
}
