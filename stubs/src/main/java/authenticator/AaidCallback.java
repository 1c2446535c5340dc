/*
 * Stand-in for the FIDO SDK's authenticator choice callback (the maker's SDK is not served; written from its callers).
 */
package authenticator;

public interface AaidCallback {
    void onSelected(Aaid aaid);
}
