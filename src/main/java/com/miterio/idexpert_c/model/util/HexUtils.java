/*
 * Converts between byte arrays and hexadecimal text. decodeHexString rejects bad input with
 * DecoderException, while hexStrToBytes is lenient about separators and hexToLong maps a single
 * character. Encoding comes in a lower-case form (bytesToHex) and an upper-case form
 * (encodeHexString).
 */
package com.miterio.idexpert_c.model.util;

import java.io.ByteArrayOutputStream;

public final class HexUtils {

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static byte[] decodeHexString(String hexString) throws DecoderException {
        if (hexString == null) {
            throw new NullPointerException();
        }

        char[] hexArr = hexString.toCharArray();

        return decodeHex(hexArr);
    }

    /**
     * Masking with 0xFF turns a negative byte into 0..255 before splitting it into nibbles, so
     * (byte) -1 becomes "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStrToBytes(String hex)    {
        // Strips whitespace, asterisks and hyphens first, so "0A-1B 2C" yields the bytes 0x0A,
        // 0x1B, 0x2C; pairs are then parsed left to right.
        hex = hex.replaceAll("[\\s*-]*", "");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i = i + 2)     {
            baos.write((Integer.valueOf(hex.substring(i, i + 2), 16)).intValue());
        }
        return baos.toByteArray();
    }

    private static byte[] decodeHex(char[] data) throws DecoderException {

        int len = data.length;

        // Each byte needs two characters, so an odd length is rejected before any parsing.
        if ((len & 0x01) != 0) {
            throw new DecoderException("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // The first character of a pair is the high nibble: "3F" gives 3 << 4 | 15 = 63.
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    public static String encodeHexString(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }

        return new String(encodeHex(data));
    }

    private static char[] encodeHex(byte[] data) {
        int l = data.length;

        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // 0xF0 & data[i] promotes the byte to int and keeps only the high four bits, so the
            // shift yields 0..15 even for negative bytes.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }

        return out;
    }

    private static int toDigit(char ch, int index) throws DecoderException {
        // Character.digit accepts upper- and lower-case letters; the index is the character's
        // position in the input and is used only in the message.
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new DecoderException("Illegal hexadecimal charcter " + ch + " at index " + index);
        }
        return digit;
    }

    /**
     * Returns the value 0..15 of one hex character, widened to long, or -1 if it is not a hex
     * digit.
     */
    public static long hexToLong(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        } else if (ch >= 'A' && ch <= 'F') {
            return ch - 'A' + 0x0a;
        } else if (ch >= 'a' && ch <= 'f') {
            return ch - 'a' + 0x0a;
        } else {
            return -1;
        }
    }
}
