/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Passes the fingerprint dialog's outcome (below API 28) on to the authentication's AuthenticateCallback.
 */
package app.biometric;

import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

import app.fido.client.AuthenticateCallback;

public final class FingerprintAuthCallback implements CryptoCallback {
    private final AuthenticateCallback callback;

    public FingerprintAuthCallback(AuthenticateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSigned(Signature s) {
        callback.onSigned(s);
    }

    @Override
    public void onError(ErrorCode errCode) {
        callback.onError(errCode, "");
    }
}
