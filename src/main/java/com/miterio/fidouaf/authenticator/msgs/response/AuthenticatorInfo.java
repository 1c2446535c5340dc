/*
 * Builds the description of one authenticator from an Authenticator record, adding the index and
 * enrolment flag that the caller supplies. Most fields are taken straight from the record. The
 * list fields are assigned by reference, so they are shared with the record rather than copied. A
 * few values are fixed by the constructor instead of being read from the record.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.Collections;
import java.util.List;

public class AuthenticatorInfo {


    public Short authenticatorIndex;

    public List<Version> asmVersions;

    public String aaid;

    public String assertionScheme;

    public Short authenticationAlgorithm;

    public List<Short> attestationTypes;

    public Long userVerification;

    public Short keyProtection;

    public Short matcherProtection;

    public Long attachmentHint;

    public Boolean isSecondFactorOnly;

    public Boolean isUserEnrolled;

    public Boolean isRoamingAuthenticator;

    public Boolean hasSettings;

    public List<String> supportedExtensionIDs;

    public Short tcDisplay;

    public String tcDisplayContentType;
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;

    public String title;

    public String description;

    public String icon;


    public AuthenticatorInfo(Authenticator authenticator, short authenticatorIndex,
                             Boolean isUserEnrolled) {
        this.authenticatorIndex = authenticatorIndex;
        // Reports exactly one version, constructed from (1, 1), whatever the record holds.
        this.asmVersions = Collections.singletonList(new Version((short) 1, (short) 1));
        this.isUserEnrolled = isUserEnrolled;
        // hasSettings and, further down, isRoamingAuthenticator are fixed to false rather than
        // read from the record.
        this.hasSettings = false;
        this.aaid = authenticator.aaid;
        this.assertionScheme = authenticator.assertionScheme;
        this.authenticationAlgorithm = authenticator.authenticationAlgorithm;
        this.attestationTypes = authenticator.attestationTypes;
        this.userVerification = authenticator.userVerification;
        this.keyProtection = authenticator.keyProtection;
        this.matcherProtection = authenticator.matcherProtection;
        this.attachmentHint = authenticator.attachmentHint;
        this.isSecondFactorOnly = authenticator.isSecondFactorOnly;
        this.isRoamingAuthenticator = false;
        this.supportedExtensionIDs = authenticator.supportedExtensionIDs;
        this.tcDisplay = authenticator.tcDisplay;
        this.tcDisplayContentType = authenticator.tcDisplayContentType;
        // A missing PNG characteristics list becomes an empty list, so readers of this field get a
        // list rather than null.
        if (null == authenticator.tcDisplayPNGCharacteristics) {
            this.tcDisplayPNGCharacteristics = Collections.emptyList();
        } else {
            this.tcDisplayPNGCharacteristics = authenticator.tcDisplayPNGCharacteristics;
        }
        this.title = authenticator.title;
        this.description = authenticator.description;
        this.icon = authenticator.icon;
    }
}
