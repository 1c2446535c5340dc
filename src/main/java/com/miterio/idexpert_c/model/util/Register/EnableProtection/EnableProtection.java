/*
 * Decides which protection mode a token profile needs, and decodes transferred token data. The two
 * checkEnableProtection overloads apply the same rule, one to JSON text and one to an existing
 * Profile. FIDO tokens map to FIDO or FIDO_WITH_OTPPROTECTION. Otherwise an OTP or verify flag of
 * 1 yields biometric or plain verification, depending on whether a fingerprint can be used, and
 * anything else yields DISABLE. base64Decode removes Base64 and URL encoding and splits off an IV
 * before SafeManager decrypts the rest.
 */
package com.miterio.idexpert_c.model.util.Register.EnableProtection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.HexUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import authenticator.Aaid;

import app.log.AppLogger;

public class EnableProtection {

    public enum PROTECTION {
        FIDO, FIDO_WITH_OTPPROTECTION, ENABLE_VERIFICATION, ENABLE_BIO_VERIFICATION, DISABLE, UNKNOW
    }

    /**
     * When isTranser is true the FIDO branch is skipped even if the profile holds FIDO data, so
     * the result comes only from the OTP and verify flags. Malformed JSON shows the exception text
     * in a Toast, is logged, and returns UNKNOW.
     */
    public static PROTECTION checkEnableProtection(Context mContext, String result, Aaid aaid, boolean isTranser) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            Profile myProfile = new Profile(jsonObj);
            // 判斷是否為FIDO
            if (myProfile.hasFidoData() && !isTranser) {
                // 判斷是否開啟保護
                if (myProfile.getEnableOtpProtection() == 1 && aaid != null && aaid == Aaid.PATTERN) {
                    return PROTECTION.FIDO_WITH_OTPPROTECTION;
                }
                return PROTECTION.FIDO;
            } else if (myProfile.getEnableOtpProtection() == 1 || myProfile.getEnableVerifyProtection() == 1) {
                BiometricControl biometricControl = new BiometricControl(mContext);
                if (biometricControl.canUseFingerprint()) {
                    return PROTECTION.ENABLE_BIO_VERIFICATION;
                } else {
                    return PROTECTION.ENABLE_VERIFICATION;
                }
            } else {
                return PROTECTION.DISABLE;
            }
        } catch (JSONException e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
            return PROTECTION.UNKNOW;
        }
    }

    /**
     * Any enableState other than 0, negatives included, counts as enabled; fingerprint
     * availability then picks ENABLE_BIO_VERIFICATION over ENABLE_VERIFICATION.
     */
    public static PROTECTION checkIkEnableProtection(Context mContext, int enableState) {
        if (enableState == 0) {
            return PROTECTION.DISABLE;
        }else {
            BiometricControl biometricControl = new BiometricControl(mContext);
            if (biometricControl.canUseFingerprint()) {
                return PROTECTION.ENABLE_BIO_VERIFICATION;
            } else {
                return PROTECTION.ENABLE_VERIFICATION;
            }
        }
    }


    /**
     * Unlike the JSON overload, FIDO status comes from isFidoToken and the AAID from the profile
     * itself, and there is no transfer flag.
     */
    public static PROTECTION checkEnableProtection(Context mContext, Profile myProfile) {
        // 判斷是否為FIDO
        if (myProfile.isFidoToken()) {
            // 判斷是否開啟保護
            if (myProfile.getEnableOtpProtection() == 1 && myProfile.getAaid() != null && myProfile.getAaid() == Aaid.PATTERN) {
                return PROTECTION.FIDO_WITH_OTPPROTECTION;
            }
            return PROTECTION.FIDO;
        } else if (myProfile.getEnableOtpProtection() == 1 || myProfile.getEnableVerifyProtection() == 1) {
            BiometricControl biometricControl = new BiometricControl(mContext);
            if (biometricControl.canUseFingerprint()) {
                return PROTECTION.ENABLE_BIO_VERIFICATION;
            } else {
                return PROTECTION.ENABLE_VERIFICATION;
            }
        } else {
            return PROTECTION.DISABLE;
        }
    }

    /**
     * Returns the decrypted text, or null when dataStr is null or empty or when any step throws;
     * the exception is logged.
     */
    public static String base64Decode(Context mContext, String dataStr) {
        try {
            String keyPrefix = mContext.getString(R.string.j);
            String key = String.format("%s%s", keyPrefix, "00") + "00000000000000000000";
            String mKey = String.format("%s%s", key, mContext.getString(R.string.P3));
            byte[] keyBytes = HexUtils.hexStrToBytes(mKey);

            if (dataStr != null && !dataStr.isEmpty()) {
                byte[] data = Base64.decode(dataStr, Base64.URL_SAFE);
                String txt = new String(data, "UTF-8");
                SharedPreferences ivSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SafeManager safeManager = new SafeManager(ivSharedPreferences);
                // URL-decoding runs after Base64 decoding, which undoes the encoding that sits
                // inside the Base64 layer.
                txt = URLDecoder.decode(txt, "UTF-8");
                // The first 32 characters are the IV and the rest is ciphertext; text shorter than
                // 32 characters makes substring throw, which ends in the null return.
                String iv = txt.substring(0, 32);
                String encryptData = txt.substring(32);
                return safeManager.decTransfer(encryptData, keyBytes, iv);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
        }
        return null;
    }
}
