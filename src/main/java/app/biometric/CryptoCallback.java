/*
 * Receives either the fingerprint-unlocked Signature or an ErrorCode on failure.
 */
package app.biometric;

import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;

/**
 * 指紋認證的CallBack
 */
public interface CryptoCallback {

    void onSigned(Signature s);

    void onError(ErrorCode errCode);
}
