/*
 * Hashes text, encoded in the given charset, to a 32-character lowercase hex MD5 string.
 */
package com.velsaro.util.encryption;

import java.security.MessageDigest;

/**
 * MD5
 */
public class MD5Util {

    /**
     * 小写十六进制MD5
     */
    public static String MD5Encode(String text, String charset) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(charset))) {
                // %02x keeps leading zeros, so byte 0x0a becomes 0a, not a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown charset surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
