/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF MatchCriteria, with the policy checks the client runs on it.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;

import java.util.Collections;
import java.util.List;

import app.fido.client.AbstractAuthenticatorClient;
import z2.FidoValidator;

public class MatchCriteria {
    public List<String> aaid;
    public List<String> vendorID;
    public List<String> keyIDs;
    public Long userVerification;
    public Short keyProtection;
    public Short matcherProtection;
    public Long attachmentHint;
    public Short tcDisplay;
    public List<Short> authenticationAlgorithms;
    public List<String> assertionSchemes;
    public List<Short> attestationTypes;

    /**
     * UAF rule: an aaid list is not combined with the attribute fields, AAIDs have the form
     * "ABCD#0001" and key ids are base64url.
     */
    public boolean isValid() {
        if (aaid != null) {
            if (vendorID != null || userVerification != null || keyProtection != null || matcherProtection != null
                    || attachmentHint != null || tcDisplay != null || authenticationAlgorithms != null
                    || assertionSchemes != null || attestationTypes != null) {
                return false;
            }
            for (String id : aaid) {
                if (id == null || !id.matches("^[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}$")) {
                    return false;
                }
            }
        }
        if (keyIDs != null) {
            for (String keyID : keyIDs) {
                if (!FidoValidator.isBase64UrlEncoded(keyID)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the client's authenticator is named in aaid, or, without aaid, has every listed
     * attribute; when keyIDs is given, the client must also hold one of those keys for appID.
     */
    public boolean matchesAuthenticator(AbstractAuthenticatorClient client, String appID, Boolean forReg) {
        Authenticator info = client.authenticator;
        if (aaid != null) {
            if (!aaid.contains(info.aaid)) {
                return false;
            }
        } else if ((vendorID != null && !vendorID.contains(info.aaid.substring(0, 4)))
                || (userVerification != null && (userVerification & info.userVerification) == 0)
                || (keyProtection != null && (keyProtection & info.keyProtection) == 0)
                || (matcherProtection != null && (matcherProtection & info.matcherProtection) == 0)
                || (attachmentHint != null && (attachmentHint & info.attachmentHint) == 0)
                || (tcDisplay != null && (tcDisplay & info.tcDisplay) == 0)
                || (authenticationAlgorithms != null && !authenticationAlgorithms.contains(info.authenticationAlgorithm))
                || (assertionSchemes != null && !assertionSchemes.contains(info.assertionScheme))
                || (attestationTypes != null && Collections.disjoint(attestationTypes, info.attestationTypes))) {
            return false;
        }
        return keyIDs == null || client.hasKeyIn(appID, keyIDs);
    }
}
