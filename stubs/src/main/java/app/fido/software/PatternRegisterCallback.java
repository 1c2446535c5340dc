/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The pattern dialog's callback in registration mode.
 */
package app.fido.software;

public interface PatternRegisterCallback extends PatternCallback {
}
