/*
 * Encrypts UTF-8 text with DES and returns Base64, taking the key straight from the passphrase
 * bytes.
 */
package com.velsaro.util.encryption;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.util.Base64;

/**
 * DES/ECB加密
 */
public class DesECBUtil {

    private static final String DEFAULT_KEY = "velsaro-des-key";

    /**
     * DES/ECB加密，key为null时用默认key，返回Base64文本
     */
    public static String encryptDES(String data, String key) throws Exception {
        // DESKeySpec uses only the first 8 bytes and throws InvalidKeyException when fewer than 8
        // are given.
        DESKeySpec spec = new DESKeySpec((key == null ? DEFAULT_KEY : key).getBytes("utf-8"));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes("utf-8")));
    }
}
