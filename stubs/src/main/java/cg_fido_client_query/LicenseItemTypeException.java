/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package cg_fido_client_query;

import telvinia.FidoClientException;

public class LicenseItemTypeException extends FidoClientException {
    public LicenseItemTypeException(String message) {
        super(message);
    }
}
