/*
 * Manages the profile key and the PIN and fingerprint unlock state in default SharedPreferences.
 * Without a PIN the profile key is stored as plain text under ProfileKey. setPIN encrypts it with
 * the SHA-256 of the PIN, stores that ciphertext and the SHA-256 of the key, and removes the plain
 * copy. verifyPIN reverses this and hands the key to IDExpertApplication. initPreferences must run
 * before any method that uses preferences; verified and inApp are kept in memory only.
 */
package com.miterio.idexpert_c.model.manager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.util.HexUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.log.AppLogger;

public class SettingManager {
    private static final String TAG = "SettingManager";

    private static SettingManager settingManager;

    private final String PROFILE_KEY = "ProfileKey";

    private final String FINGERPRINT_FLAG = "fingerprintFlag";

    /**
     * Hex AES ciphertext of the profile key, written by setPIN.
     */
    private final String ENC_PROFILE = "EncProfileKey";

    /**
     * Hex SHA-256 of the plain profile key; its presence is what hasPIN reports.
     */
    private final String PROFILE_KEY_HASH = "KeyHash";

    /**
     * AESCrypt text of the PIN, read back by verifyFingerPrint.
     */
    private final String ENC_PWD = "EncPWD";

    private SharedPreferences preferences;

    private SafeManager safeManager = null;

    private boolean verified = false;

    private boolean inApp = false;

    private SettingManager() {
    }

    /**
     * Hex of the UTF-8 bytes of a fixed string. enableFingerPrint and verifyFingerPrint both use
     * it as the AESCrypt password, so they derive the same one.
     */
    private String getEncPINKey() throws UnsupportedEncodingException {
        String pin = "";
        return HexUtils.bytesToHex(pin.getBytes("UTF-8"));
    }

    public static synchronized SettingManager getInstance() {
        if (settingManager == null)
            settingManager = new SettingManager();
        return settingManager;
    }

    /**
     * Runs only while the application holds no key. A stored plain key is reused; otherwise a
     * random UUID is generated, published and stored.
     */
    private synchronized void initProfileKey() {
        if (IDExpertApplication.getProfileKey() == null) {
            String profileKey = preferences.getString(PROFILE_KEY, null);
            if (profileKey == null) {
                profileKey = UUID.randomUUID().toString();
                IDExpertApplication.setProfileKey(profileKey);
                preferences.edit().putString(PROFILE_KEY, profileKey).apply();
            } else {
                IDExpertApplication.setProfileKey(preferences.getString(PROFILE_KEY, null));
            }
        }
    }

    public synchronized void disableFingerPrint() {
        preferences.edit().putBoolean(FINGERPRINT_FLAG, false).apply();
    }

    /**
     * Stores the encrypted PIN and sets the flag in one apply, so both change together.
     */
    public synchronized void enableFingerPrint(String pin) throws UnsupportedEncodingException {
        String pinEnc = safeManager.transferPIN(pin, getEncPINKey(), true);
        preferences.edit().putString(ENC_PWD, pinEnc).putBoolean(FINGERPRINT_FLAG, true).apply();
    }

    public boolean hasPIN() {
        return preferences.getString(PROFILE_KEY_HASH, null) != null;
    }

    public void initPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        safeManager = new SafeManager(preferences);
    }

    public boolean isEnableFingerPrint() {
        return preferences.getBoolean(FINGERPRINT_FLAG, false);
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Writes the in-memory profile key back as plain text, which is the value verifyPIN set. This
     * undoes setPIN's removal.
     */
    public synchronized void removePIN() {
        preferences
                .edit()
                .remove(PROFILE_KEY_HASH)
                .remove(ENC_PROFILE)
                .putString(PROFILE_KEY, IDExpertApplication.getProfileKey())
                .apply();
    }

    public void setInApp(boolean inApp) {
        this.inApp = inApp;
    }

    /**
     * SHA-256 of the PIN gives a 32-byte AES key. The encryption is checked by decrypting the
     * result and comparing it with the profile key before anything is stored; on a mismatch
     * nothing is written and false is returned.
     */
    public synchronized boolean setPIN(String pin) throws NoSuchAlgorithmException, UnsupportedEncodingException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] profileKeyEncHash = sha.digest(pin.getBytes());
        byte[] profileKeyHash = sha.digest(IDExpertApplication.getProfileKey().getBytes());

        //儲存用PIN加密後的ProfileKey
        byte[] encData = safeManager.EncryptData(profileKeyEncHash, IDExpertApplication.getProfileKey().getBytes());

        //驗證PIN
        byte[] decData = safeManager.DecryData(profileKeyEncHash, encData);
        String decKey = new String(decData, "UTF-8");

        if (IDExpertApplication.getProfileKey().equals(decKey)) {
            String pin_keyHash = HexUtils.bytesToHex(profileKeyHash);
            String enc_keyHash = HexUtils.bytesToHex(encData);

            preferences.edit().putString(PROFILE_KEY_HASH, pin_keyHash).apply();
            preferences.edit().putString(ENC_PROFILE, enc_keyHash).apply();
            // Drops the plain key only after the ciphertext and hash are written, so the key stays
            // recoverable either from the plain copy or through the PIN.
            preferences.edit().remove(PROFILE_KEY).apply();
            this.setVerified(true);
            return true;
        }
        return false;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Decrypts the stored PIN and then follows the same path as a typed PIN.
     */
    public boolean verifyFingerPrint() throws UnsupportedEncodingException {
        String encPWD = preferences.getString(ENC_PWD, null);
        String pwd = safeManager.transferPIN(encPWD, getEncPINKey(), false);

        return verifyPIN(pwd);
    }

    /**
     * A wrong PIN gives a different AES key, which usually fails padding and throws, or else
     * decrypts to text whose hash differs from the stored one. Either way false is returned. Any
     * exception, including missing stored values, is logged and treated as a failure.
     */
    public boolean verifyPIN(String pin) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] profileKeyEncHash = sha.digest(pin.getBytes());

            String enc_keyHash = preferences.getString(ENC_PROFILE, null);
            byte[] encData = HexUtils.hexStrToBytes(enc_keyHash);

            String pin_keyHash = preferences.getString(PROFILE_KEY_HASH, null);

            byte[] decData = safeManager.DecryData(profileKeyEncHash, encData);
            String decKey = new String(decData, "UTF-8");

            byte[] decKeyHash = sha.digest(decKey.getBytes());
            String decKeyHashToHex = HexUtils.bytesToHex(decKeyHash);

            if (decKeyHashToHex.equals(pin_keyHash)) {
                // Only a verified PIN publishes the decrypted profile key, which RecordManager
                // then uses to read and write records.
                IDExpertApplication.setProfileKey(decKey);
                this.setVerified(true);
                return true;
            }
        } catch (Exception ex) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);
        }
        return false;
    }
}
