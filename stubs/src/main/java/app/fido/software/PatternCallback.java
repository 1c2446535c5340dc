/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Outcome of the pattern dialog: onSuccess, or onError with a CGError code (25028 user cancel,
 * 25050 data store failure).
 */
package app.fido.software;

public interface PatternCallback {
    void onSuccess();

    void onError(int cgErrorCode);
}
