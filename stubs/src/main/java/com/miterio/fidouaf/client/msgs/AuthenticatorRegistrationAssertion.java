/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF AuthenticatorRegistrationAssertion.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

public class AuthenticatorRegistrationAssertion {
    public String assertionScheme;
    public String assertion;
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    public List<Extension> exts;
}
