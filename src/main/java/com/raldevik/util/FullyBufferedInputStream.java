package com.raldevik.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream read wholly into memory, so that the source can be closed at once.
 * An error while reading the source is thrown on the first read.
 */
public class FullyBufferedInputStream extends FilterInputStream
{
    private IOException m_error;

    private FullyBufferedInputStream(byte[] bytes, IOException error)
    {
        super(new ByteArrayInputStream(bytes));
        m_error = error;
    }

    /** in read to its end and closed, as an in-memory stream; null for null. */
    public static InputStream bufferStream(InputStream in)
    {
        if (in == null) return null;
        try {
            try {
                return new FullyBufferedInputStream(FileUtil.copyToBytes(in), null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new FullyBufferedInputStream(new byte[0], e);
        }
    }

    public int read() throws IOException
    {
        if (m_error != null) throw m_error;
        return super.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (m_error != null) throw m_error;
        return super.read(b, off, len);
    }
}
