/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package cg_fido_client_verify;

import telvinia.FidoClientException;

public class LicenseRevokedException extends FidoClientException {
    public LicenseRevokedException(String message) {
        super(message);
    }
}
