package com.raldevik.security.util;

/**
 * A key store handed to the WS-Security header processing
 * (keys and certificates, trusted authorities or revoked certificates).
 */
public class Keystore {
}
