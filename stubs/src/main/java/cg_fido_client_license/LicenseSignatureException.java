/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package cg_fido_client_license;

import telvinia.FidoClientException;

public class LicenseSignatureException extends FidoClientException {
    public LicenseSignatureException(String message) {
        super(message);
    }
}
