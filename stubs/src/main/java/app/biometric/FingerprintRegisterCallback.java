/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Passes the fingerprint dialog's outcome (below API 28) on to the registration's RegisterCallback.
 */
package app.biometric;

import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

import app.fido.client.RegisterCallback;

public final class FingerprintRegisterCallback implements CryptoCallback {
    private final RegisterCallback callback;

    public FingerprintRegisterCallback(RegisterCallback callback) {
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
