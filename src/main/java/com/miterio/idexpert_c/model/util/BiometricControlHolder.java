/*
 * Receives the results BiometricControl forwards while enabled: BiometricLock for error code 10,
 * general errors otherwise, failures with a message, help from the fingerprint path, and one
 * success method per authentication API.
 */
package com.miterio.idexpert_c.model.util;

import android.hardware.fingerprint.FingerprintManager;

import androidx.biometric.BiometricPrompt;

public interface BiometricControlHolder {
    void BiometricLock(int errMsgId, CharSequence errString);

    void BiometricOnAuthenticationError(int errMsgId, CharSequence errString);

    void BiometricOnAuthenticationFailed(String msg);

    void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);

    void BiometricOnAuthenticationSucceeded(BiometricPrompt.b_2 result);

    void BiometricOnAuthenticationHelp(int helpMsgId, CharSequence helpString);
}
