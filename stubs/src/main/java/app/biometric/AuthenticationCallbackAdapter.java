/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Hands BiometricPrompt results to a BiometricAuthenticator2.PromptCallback, with the prompt's
 * error codes turned into FIDO codes. A rejected biometric (onAuthenticationFailed) is not an end:
 * the prompt stays up for another try.
 */
package app.biometric;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.miterio.fidouaf.client.ErrorCode;

public final class AuthenticationCallbackAdapter extends BiometricPrompt.AuthenticationCallback {
    private final BiometricAuthenticator2.PromptCallback callback;

    public AuthenticationCallbackAdapter(BiometricAuthenticator2.PromptCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        callback.onAuthSucceeded(result);
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        ErrorCode code;
        switch (errorCode) {
            case BiometricPrompt.ERROR_TIMEOUT:
                code = ErrorCode.USER_NOT_RESPONSIVE;
                break;
            case BiometricPrompt.ERROR_NO_SPACE:
                code = ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                code = ErrorCode.USER_LOCKOUT;
                break;
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                code = ErrorCode.USER_CANCELLED;
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                code = ErrorCode.USER_NOT_ENROLLED;
                break;
            default:
                code = ErrorCode.UNKNOWN;
                break;
        }
        callback.onAuthError(code, errString);
    }
}
