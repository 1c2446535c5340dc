/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Ends a BiometricPrompt authentication: the prompt's Signature (strong path), or, when the
 * prompt carried none (weak path), the stored key's Signature goes to the AuthenticateCallback.
 */
package app.biometric;

import androidx.biometric.BiometricPrompt;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

import app.fido.client.AuthenticateCallback;

public final class PromptAuthListener implements BiometricAuthenticator2.PromptCallback {
    private final BiometricAuthenticator2 authenticator;
    private final AsmRequest request;
    private final AuthenticateCallback callback;

    public PromptAuthListener(BiometricAuthenticator2 authenticator, AsmRequest request, AuthenticateCallback callback) {
        this.authenticator = authenticator;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onAuthSucceeded(BiometricPrompt.AuthenticationResult result) {
        Signature signature;
        try {
            if (result.getCryptoObject() != null) {
                signature = result.getCryptoObject().getSignature();
            } else {
                AuthenticateIn args = (AuthenticateIn) request.args;
                signature = authenticator.getSignature(args.appID, args.keyIDs);
            }
        } catch (Exception e) {
            callback.onError(ErrorCode.CRYPTO_ERROR, "get signature fail: " + e.getMessage());
            return;
        }
        callback.onSigned(signature);
    }

    @Override
    public void onAuthError(ErrorCode errCode, CharSequence errString) {
        callback.onError(errCode, errString);
    }
}
