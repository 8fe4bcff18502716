package com.raldevik.util.security;

import com.raldevik.util.tracelogging.APLogManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts texts that were encrypted with the product key, such as the
 * licence. The key is not part of the product: it is read from the
 * system property {@link #KEY_PROPERTY} (Base64 of an AES key). Without
 * it nothing can be decrypted.
 * <p>
 * The encrypted form is Base64 of a 16 byte IV followed by the
 * AES/CBC/PKCS5Padding cipher text of the UTF-8 plain text.
 */
public final class EncryptionEngine {
    public static final String KEY_PROPERTY = "com.raldevik.util.security.EncryptionEngine.key";

    private static final Logger logger = APLogManager.getLogger("com.raldevik.util.security.EncryptionEngine");

    private EncryptionEngine() {}

    /**
     * @return the plain text, or null if there is no key or the text
     * cannot be decrypted with it
     */
    public static String decrypt(String encrypted) {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null || key.length() == 0) {
            logger.log(Level.WARNING, "No decryption key is set (" + KEY_PROPERTY + ")");
            return null;
        }
        try {
            byte[] data = Base64.getMimeDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
                        new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            byte[] plain = cipher.doFinal(data, 16, data.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.log(Level.FINE, "Decryption failed", e);
            return null;
        }
    }
}
