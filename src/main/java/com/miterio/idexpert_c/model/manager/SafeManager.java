/*
 * Wraps two kinds of encryption. One is password-based AESCrypt for strings, used by
 * decTransfer(String, String, boolean) and transferPIN. The other is raw AES/CBC/PKCS5Padding with
 * caller-supplied key bytes. The raw path uses either an IV kept in preferences, created at random
 * on first need and reused after that, or a hex IV given by the caller. String methods log
 * failures and return null, while EncryptData and DecryData throw.
 */
package com.miterio.idexpert_c.model.manager;

import android.content.SharedPreferences;

import com.miterio.idexpert_c.model.util.HexUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.scottyab.aescrypt.AESCrypt;

import app.log.AppLogger;

public class SafeManager {
    private final String CIPHER_AES_CBC = "AES/CBC/PKCS5Padding";
    private final String ALGORITHM = "AES";
    private final String IV = "";
    private final String ZERO = "00000000000000000000000000000000";

    private SharedPreferences preferences;

    private final String TAG = "SafeManager";

    public SafeManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * 16 bytes matches the AES block size. The hex IV is stored so that reloadIV returns the same
     * IV later, which decrypting data encrypted earlier requires.
     */
    private IvParameterSpec createRandomIV() {
        final int IV_LEN = 16;
        SecureRandom secureRandom = new SecureRandom();
        byte[] seed = secureRandom.generateSeed(IV_LEN);
        secureRandom.setSeed(seed);
        byte[] ivBytes = new byte[IV_LEN];
        secureRandom.nextBytes(ivBytes);
        preferences.edit().putString(IV, HexUtils.bytesToHex(ivBytes)).apply();
        return new IvParameterSpec(ivBytes);
    }

    /**
     * Each call builds a new Cipher. The key must be 16, 24 or 32 bytes or init throws
     * InvalidKeyException; the SHA-256 digests passed by SettingManager are 32 bytes.
     */
    private byte[] doFinal(byte[] key, byte[] data, int opMode, String algorithm) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(CIPHER_AES_CBC);
        cipher.init(opMode, new SecretKeySpec(key, algorithm), reloadIV());
        return cipher.doFinal(data);
    }

    /**
     * A missing or empty stored value causes a new random IV to be created and stored.
     */
    private IvParameterSpec reloadIV() {
        String ivHex = preferences.getString(IV, null);
        if (ivHex == null || ivHex.equals(""))
            return createRandomIV();
        byte[] iv = HexUtils.hexStrToBytes(ivHex);

        return new IvParameterSpec(iv);
    }

    /**
     * Reverses EncryptData only while the stored IV is unchanged.
     */
    public byte[] DecryData(byte[] profileKeyHash, byte[] decData) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return doFinal(profileKeyHash, decData, Cipher.DECRYPT_MODE, ALGORITHM);
    }

    public byte[] EncryptData(byte[] profileKeyHash, byte[] encData) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return doFinal(profileKeyHash, encData, Cipher.ENCRYPT_MODE, ALGORITHM);
    }

    /**
     * true encrypts data with pin as the password and false decrypts it. Any
     * GeneralSecurityException is logged and null returned.
     */
    public String decTransfer(String data, String pin, boolean enc) {
        try {
            if (enc) {
                return AESCrypt.encrypt(pin, data);
            } else {
                return AESCrypt.decrypt(pin, data);
            }
        } catch (GeneralSecurityException ex) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);
            return null;
        }

    }

    /**
     * The IV is a fixed constant, so the same keyId and seed always produce the same string. keyId
     * is read in the platform charset. Example: 5 bytes pad to one block, giving 32 hex characters
     * returned whole; 20 bytes pad to 32 bytes, giving 64 hex characters cut to the first 32.
     */
    public String generate(String keyId, byte[] seed){

        try {

            byte[] barrByte = doFinal(seed, keyId.getBytes(), Cipher.ENCRYPT_MODE, ALGORITHM, ZERO);
            String tmp = HexUtils.bytesToHex(barrByte);

            if(tmp.length() > 32)return tmp.substring(0, 32);

            return tmp;


        } catch (GeneralSecurityException ex) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);
            return null;
        }

    }

    /**
     * Does the same as decTransfer(String, String, boolean), with pin as the AESCrypt password.
     */
    public String transferPIN(String data, String pin, boolean enc) {
        try {
            if (enc) {
                return AESCrypt.encrypt(pin, data);
            } else {
                return AESCrypt.decrypt(pin, data);
            }
        } catch (GeneralSecurityException ex) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);
            return null;
        }

    }
    /**
     * data and iv are hex text and pin is the raw AES key. The plaintext is read as UTF-8, and any
     * exception is logged and gives null.
     */
    public String decTransfer(String data,byte[] pin,String iv) {
        try {

            byte[] barrResult =  doFinal(pin, HexUtils.hexStrToBytes(data), Cipher.DECRYPT_MODE, ALGORITHM, iv);

            return new String(barrResult, "UTF-8");
        } catch (GeneralSecurityException ex) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);
        } catch (UnsupportedEncodingException ex){
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);

        } catch (Exception e){
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);

        }
        return null;
    }

    private byte[] doFinal(byte[] key, byte[] data, int opMode, String algorithm,String ivHex) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(CIPHER_AES_CBC);
        cipher.init(opMode, new SecretKeySpec(key, algorithm), new IvParameterSpec(HexUtils.hexStrToBytes(ivHex)));
        return cipher.doFinal(data);
    }
}
