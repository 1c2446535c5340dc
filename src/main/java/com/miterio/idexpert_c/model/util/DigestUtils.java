/*
 * Hashes a byte array with a SHA algorithm picked by a size code, logging any failure and
 * returning an empty array instead of throwing.
 */
package com.miterio.idexpert_c.model.util;

import java.security.MessageDigest;

import app.log.AppLogger;

public class DigestUtils {

    /**
     * Only 1 and 512 are special; every other value, including 384, falls through to SHA-256.
     */
    private static String algorithm(int hashSize) {
        switch (hashSize) {
            case 1:
                return "SHA-1";
            case 512:
                return "SHA-512";
        }
        return "SHA-256";
    }

    public static byte[] SHA(byte[] input, int hashSize) {
        byte[] result;
        try {
            MessageDigest sha = MessageDigest.getInstance(algorithm(hashSize));
            sha.update(input);
            result = sha.digest();
        } catch (Exception e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
            result = new byte[0];
        }
        return result;
    }
}
