/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF AuthenticatorSignAssertion.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;

import java.util.List;

public class AuthenticatorSignAssertion {
    public String assertionScheme;
    public String assertion;
    public List<Extension> exts;
}
