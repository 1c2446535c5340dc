/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Turns the pattern dialog's one-based mode numbers (1 register, 2 authentication,
 * 3 transaction) into its zero-based modes.
 */
package app.fido.software;

public final class IndexUtil {
    private IndexUtil() {
    }

    public static int decrement(int n) {
        return n - 1;
    }
}
