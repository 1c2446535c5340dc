/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The pattern dialog's callback in authentication mode.
 */
package app.fido.software;

public interface PatternAuthCallback extends PatternCallback {
}
