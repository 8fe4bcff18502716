package com.raldevik.util;

/**
 * A new random unique id; toString gives its text form.
 */
public class UUID
{
    private final java.util.UUID m_uuid = java.util.UUID.randomUUID();

    public UUID()
    {
    }

    public String toString()
    {
        return m_uuid.toString();
    }
}
