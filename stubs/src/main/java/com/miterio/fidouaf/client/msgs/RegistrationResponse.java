/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF RegistrationResponse.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

public class RegistrationResponse {
    public OperationHeader header;
    public String fcParams;
    public List<AuthenticatorRegistrationAssertion> assertions;
}
