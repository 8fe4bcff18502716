package com.raldevik.util.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EncryptionEngineTest {

    @Test
    void decryptFailsWithoutKey() {
        assertNull(System.getProperty(EncryptionEngine.KEY_PROPERTY));

        assertNull(EncryptionEngine.decrypt("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
    }
}
