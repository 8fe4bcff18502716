package com.raldevik.security.util;

import java.security.KeyStore;

/**
 * A key store handed to the WS-Security header processing
 * (keys and certificates, trusted authorities or revoked certificates).
 */
public class Keystore {
    private KeyStore m_keyStore;

    public Keystore(KeyStore keyStore) {
        m_keyStore = keyStore;
    }

    public KeyStore getKeyStore() {
        return m_keyStore;
    }
}
