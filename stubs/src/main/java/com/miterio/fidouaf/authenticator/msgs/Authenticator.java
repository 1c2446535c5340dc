/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * An authenticator's metadata, as listed in UAF DiscoveryData.
 */
package com.miterio.fidouaf.authenticator.msgs;

import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

public class Authenticator {
    public String title;
    public String aaid;
    public String description;
    public List<Version> supportedUAFVersions;
    public String assertionScheme;
    public Short authenticationAlgorithm;
    public List<Short> attestationTypes;
    public Long userVerification;
    public Short keyProtection;
    public Short matcherProtection;
    public Long attachmentHint;
    public Boolean isSecondFactorOnly;
    public Short tcDisplay;
    public String tcDisplayContentType;
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    public String icon;
    public List<String> supportedExtensionIDs;
}
