/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF AuthenticationResponse.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

public class AuthenticationResponse {
    public OperationHeader header;
    public String fcParams;
    public List<AuthenticatorSignAssertion> assertions;
}
