package com.raldevik.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that keeps what it has read, so that it can be read again from the start.
 */
public class RewindableStream extends InputStream
{
    private final InputStream m_in;
    /**
     * The buffer grows to hold every kept byte. m_pos never exceeds m_count.
     */
    private byte[] m_buf = new byte[4096];
    private int m_count;        // bytes kept in m_buf
    private int m_pos;          // next byte to give from m_buf
    private boolean m_keep;     // keep bytes read from m_in
    private boolean m_dropped;  // some bytes read were not kept
    private boolean m_ignoreClose;

    /**
     * @param in the source
     * @param keep keep the bytes read so that rewind works
     */
    public RewindableStream(InputStream in, boolean keep)
    {
        m_in = in;
        m_keep = keep;
    }

    /** When set, close() leaves the stream open. */
    public void setIgnoreClose(boolean ignore)
    {
        m_ignoreClose = ignore;
    }

    /**
     * Goes back to the start.
     * @param keep keep on keeping bytes, so that the stream can be rewound again
     */
    public void rewind(boolean keep) throws IOException
    {
        // Once some bytes went unkept, the start can no longer be replayed.
        if (m_dropped) throw new IOException(Package.errors.getText("cannot-rewind"));
        m_pos = 0;
        m_keep = keep;
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int len = read(one, 0, 1);
        // The mask gives 0..255, so a byte of value -1 is not taken for end of stream.
        return len == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) return 0;
        // Kept bytes are replayed first. A read stops at their end even when len is larger, which
        // InputStream allows.
        if (m_pos < m_count) {
            int n = Math.min(len, m_count - m_pos);
            System.arraycopy(m_buf, m_pos, b, off, n);
            m_pos += n;
            return n;
        }
        int n = m_in.read(b, off, len);
        if (n > 0) {
            if (m_keep) {
                if (m_count + n > m_buf.length) {
                    // The buffer doubles, or grows just enough: 4096 bytes with 4000 kept and 200
                    // read becomes 8192.
                    byte[] nb = new byte[Math.max(m_buf.length * 2, m_count + n)];
                    System.arraycopy(m_buf, 0, nb, 0, m_count);
                    m_buf = nb;
                }
                System.arraycopy(b, off, m_buf, m_count, n);
                m_count += n;
                // The new bytes already went to the caller, so replay resumes after them.
                m_pos = m_count;
            } else {
                m_dropped = true;
            }
        }
        return n;
    }

    public void close() throws IOException
    {
        // With setIgnoreClose, a consumer can close this stream while the source stays open for a
        // rewind.
        if (!m_ignoreClose) m_in.close();
    }
}
