package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.messages.MessageHeaderIterator;

/**
 * <tt>HttpMimeHeaderIterator</tt> is a basic iterator that examines
 * all HTTP message headers and extracts those headers that are MIME-compliant.
 *
 */
public class
HttpMimeHeaderIterator
    implements MessageHeaderIterator
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Instance Variables
    //

    final HttpMessage        m_msg;
    /**
     * Set to null once the headers run out, so later calls never ask the spent iterator again.
     */
    MessageHeaderIterator    m_iter;
    /**
     * Also set when the default is produced, so MIME-Version: 1.0 is added at most once.
     */
    boolean                  m_seenMimeVersion = false;
    String                   m_name;
    String                   m_value;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //

    /**
     * Constructs an HTTP MIME message header iterator.
     * @param msg the HTTP message whose headers are extracted.
     */
    public HttpMimeHeaderIterator(HttpMessage msg)
    {
        m_msg = msg;
        m_iter = m_msg.getMessageHeaders();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the MessageHeaderIterator interface
    //

    /** {@inheritDoc} */
    public boolean next()
    {
        boolean doNext = false;

        if (m_iter != null) {
            while (true) {
                doNext = m_iter.next();
                if (!doNext) {
                    m_iter = null;
                    break;
                }
                String name = m_iter.name();
                // Matched without regard to case, so a stored "mime-version" also stops the
                // default from being added.
                if ("MIME-Version".equalsIgnoreCase(name)) {
                    m_seenMimeVersion = true;
                }

                // Only Content-Encoding and Transfer-Encoding are skipped, and the name keeps its
                // stored case.
                if (HttpUtils.isHeaderMimeCompliant(name)) {
                    m_name = m_iter.name();
                    m_value = m_iter.value();

                    doNext = true;
                    break;
                }
            }
        }

        // If no MIME-Version header was present in the HTTP
        // headers then add a default MIME-Version: 1.0 header
        if (!doNext && !m_seenMimeVersion) {
            // For stored headers Content-Type and Transfer-Encoding, the calls yield Content-Type,
            // then MIME-Version: 1.0, then false.
            m_name = "MIME-Version";
            m_value = "1.0";
            m_seenMimeVersion = true;
            doNext = true;
        }
        return doNext;
    }

    /** {@inheritDoc} */
    public String name()
    {
        return m_name;
    }

    /** {@inheritDoc} */
    public String value()
    {
        return m_value;
    }
}
