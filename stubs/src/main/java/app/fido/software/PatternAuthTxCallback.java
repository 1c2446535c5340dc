/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The pattern dialog's callback in transaction confirmation mode.
 */
package app.fido.software;

public interface PatternAuthTxCallback extends PatternCallback {
}
