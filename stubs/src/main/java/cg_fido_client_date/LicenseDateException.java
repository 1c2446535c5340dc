/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package cg_fido_client_date;

import telvinia.FidoClientException;

public class LicenseDateException extends FidoClientException {
    public LicenseDateException(String message) {
        super(message);
    }
}
