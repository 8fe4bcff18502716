package com.raldevik.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA-1 digest of data added in parts; the value is given in Base64.
 */
public class DigestHelper
{
    private final MessageDigest m_digest;

    public DigestHelper()
    {
        try {
            m_digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Adds data to the digest. */
    public void addData(byte[] data)
    {
        m_digest.update(data);
    }

    /** Base64 of the SHA-1 digest of the data added (the digest is then reset). */
    public String getDigestValue()
    {
        return Base64.getEncoder().encodeToString(m_digest.digest());
    }
}
