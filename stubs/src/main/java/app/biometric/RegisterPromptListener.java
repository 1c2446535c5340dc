/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Ends a BiometricPrompt registration: the prompt's Signature (strong path), or, when the prompt
 * carried none (weak path), the new key's Signature goes to the RegisterCallback.
 */
package app.biometric;

import androidx.biometric.BiometricPrompt;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

import app.fido.client.RegisterCallback;
import app.fido.storage.AuthenticatorConfig;

public final class RegisterPromptListener implements BiometricAuthenticator2.PromptCallback {
    private final BiometricAuthenticator2 authenticator;
    private final String keyId;
    private final AsmRequest request;
    private final RegisterCallback callback;

    public RegisterPromptListener(BiometricAuthenticator2 authenticator, String keyId, AsmRequest request, RegisterCallback callback) {
        this.authenticator = authenticator;
        this.keyId = keyId;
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
                signature = ((AuthenticatorConfig) authenticator.backend).generateSignature(keyId, ((RegisterIn) request.args).appID);
            }
        } catch (Exception e) {
            callback.onError(ErrorCode.CRYPTO_ERROR, "generate signature fail: " + e.getMessage());
            return;
        }
        callback.onSigned(signature);
    }

    @Override
    public void onAuthError(ErrorCode errCode, CharSequence errString) {
        callback.onError(errCode, errString);
    }
}
