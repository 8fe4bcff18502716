/*
 * Computes an HMAC-SHA1 or HMAC-SHA256 tag over the UTF-8 bytes of a string and returns it in
 * Base64. Both public methods go through one private helper, which looks up the JCA algorithm by
 * name and uses that same name for the key.
 */
package com.raldevik.security.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes of strings, returned in Base64.
 */
public final class Hash {
    private Hash() {}

    /**
     * @return Base64(HMAC-SHA1(UTF-8 key, UTF-8 data))
     */
    public static String hashHMAC_SHA1(String key, String data) throws GeneralSecurityException {
        // The String key is turned into UTF-8 bytes first, whereas the SHA-256 variant takes raw
        // key bytes as given.
        return hmac("HmacSHA1", key.getBytes(StandardCharsets.UTF_8), data);
    }

    /**
     * @return Base64(HMAC-SHA256(key, UTF-8 data))
     */
    public static String hashHMAC_SHA256(byte[] key, String data) throws GeneralSecurityException {
        return hmac("HmacSHA256", key, data);
    }

    private static String hmac(String algorithm, byte[] key, String data) throws GeneralSecurityException {
        // A new Mac is made on each call, so calls share no state.
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        byte[] sig = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sig);
    }
}
