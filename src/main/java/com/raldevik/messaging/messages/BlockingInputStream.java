package com.raldevik.messaging.messages;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream wrapper that reads blockingly from the underlying stream,
 * limited to a known content length when one is given.
 */
public class BlockingInputStream extends InputStream {

    private InputStream m_strm;
    private int m_length;
    private int m_read;

    public BlockingInputStream(InputStream strm,int length) {
	m_strm = strm;
	m_length = length;
    }

    public int read(byte[] buf, int off, int anLen) throws IOException {
	int len = anLen;
	// A length of zero or less means no limit; otherwise each read is cut to the bytes still left,
	// so nothing past the content length is consumed.
	if (m_length > 0 && m_length-m_read < len) {
	    len = m_length-m_read;
	    if (len <= 0) {
		// the whole content length has been read
		return -1;
	    }
	}
	// Returns -1 only if the stream ended before any byte; it may return fewer than len after ten
	// empty reads in a row.
	int rc = BytesMessageUtils.readBytes(m_strm, buf, off, len);
	if (rc > 0) {
	    m_read += rc;
	}

	if (rc < len) {
	    System.err.println("******** only read " + rc +
			       ", wanted " + len +
			       " bytes ********");
	}
	return rc;
    }

    public long skip(long n) throws IOException {
	long ret;

	if (m_length > 0 && m_length-m_read < n) {
	    n = m_length-m_read;
	}
	ret = m_strm.skip(n);
	// Skipped bytes count toward the limit just like read bytes.
	m_read += (int) ret;
	return ret;
    }

    public int available() throws IOException {
	return m_strm.available();
    }

    public void close() throws IOException {
	super.close();
    }

    public int read() throws IOException {
	int ch;

	// The single-byte read keeps the same limit as the bulk read.
	if (m_length > 0 && m_read >= m_length) {
	    return -1;
	}
	ch = m_strm.read();
	if (ch != -1) {
	    ++m_read;
	}
	return ch;
    }
}
