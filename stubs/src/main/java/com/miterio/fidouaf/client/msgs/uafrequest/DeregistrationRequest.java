/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF DeregistrationRequest.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;

import java.util.List;

public class DeregistrationRequest extends BaseUafRequest {
    public List<DeregisterAuthenticator> authenticators;
}
