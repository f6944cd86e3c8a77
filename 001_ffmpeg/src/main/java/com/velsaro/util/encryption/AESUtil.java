/*
 * Encrypts UTF-8 text with AES and returns Base64, deriving the key from a passphrase.
 */
package com.velsaro.util.encryption;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * AES加密
 */
public class AESUtil {

    private static final String DEFAULT_KEY = "velsaro-aes-key";

    /**
     * AES加密，key为null时用默认key，返回Base64文本
     */
    public static String encrypt(String content, String key) throws Exception {
        // An MD5 digest is always 16 bytes, so any passphrase length yields an AES-128 key.
        byte[] raw = MessageDigest.getInstance("MD5").digest((key == null ? DEFAULT_KEY : key).getBytes("utf-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        // PKCS5 padding fills to whole 16-byte blocks, so 20 bytes of text give 32 bytes before
        // Base64.
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes("utf-8")));
    }
}
