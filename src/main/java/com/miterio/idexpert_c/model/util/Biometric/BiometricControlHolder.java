/*
 * Receives the outcomes BiometricControl forwards while enabled, from both authentication paths.
 */
package com.miterio.idexpert_c.model.util.Biometric;

import android.hardware.fingerprint.FingerprintManager;

import androidx.biometric.BiometricPrompt;

public interface BiometricControlHolder {

     void BiometricOnAuthenticationError(int errorCode,
                                         CharSequence errString);

     void BiometricOnAuthenticationFailed(String result);

     void BiometricOnAuthenticationHelp(int helpCode,
                                        CharSequence helpString);

    /**
     * 指紋驗證成功
     */
     void BiometricOnAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result);

     /**
      * Success overload for the BiometricPrompt path on P and above; the one above serves the
      * FingerprintManager path.
      */
     void BiometricOnAuthenticationSucceeded(
             BiometricPrompt.AuthenticationResult result);


     /**
      * Receives error code 10 from either path in place of the general error method.
      */
     void BiometricLock(int errorCode,
            CharSequence errString);
}
