/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package cg_fido_client_query;

import telvinia.FidoClientException;

public class LicenseItemNotFoundException extends FidoClientException {
    public LicenseItemNotFoundException(String message) {
        super(message);
    }
}
