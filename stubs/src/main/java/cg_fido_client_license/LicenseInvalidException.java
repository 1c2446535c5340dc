/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package cg_fido_client_license;

import telvinia.FidoClientException;

public class LicenseInvalidException extends FidoClientException {
    public LicenseInvalidException(String message) {
        super(message);
    }
}
