package com.raldevik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory output stream whose bytes can be read back as a stream.
 */
public class ByteOutputStream extends ByteArrayOutputStream
{
    public ByteOutputStream()
    {
    }

    public ByteOutputStream(int size)
    {
        super(size);
    }

    /** A stream over the bytes written so far (not copied). */
    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(buf, 0, count);
    }

    /** Copies in to out (neither is closed). */
    public static void copyToStream(InputStream in, OutputStream out) throws IOException
    {
        FileUtil.copy(in, out, false);
    }
}
