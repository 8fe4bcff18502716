package com.raldevik.util.security;

/**
 * Decrypts texts that were encrypted with the product key, such as the
 * licence. The product key is not part of this source, and no setting
 * can supply one, so every text is refused: decrypt returns null.
 */
public final class EncryptionEngine {
    private EncryptionEngine() {}

    /**
     * @return null: without the product key no text can be decrypted
     */
    public static String decrypt(String encrypted) {
        return null;
    }
}
