package com.callalix.app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the encrypted "data" of the server's replies: Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding cipher text, under the key the app shares with its server.
 */
public class AESDecryption {

    private static final byte[] KEY = "cLx7Qp2vR9sT4wYz".getBytes(StandardCharsets.UTF_8);

    /** The plain text, or "" when the data is missing or can't be opened. */
    public static String safeDecrypt(String data) {
        try {
            byte[] sealed = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(sealed, 0, 16));
            return new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
