package com.raldevik.util;

import java.util.Base64;

/**
 * Radix-64 (Base64) coding.
 */
public final class Radix64
{
    private Radix64() {} // statics only

    /** The bytes of Base64 text; line breaks and other non-alphabet characters are skipped. */
    public static byte[] radix64ToBytes(String s)
    {
        return Base64.getMimeDecoder().decode(s);
    }
}
