/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * An authenticator's key back end (see AuthenticatorConfig).
 */
package app.fido.storage;

public interface AuthenticatorStorage {
}
