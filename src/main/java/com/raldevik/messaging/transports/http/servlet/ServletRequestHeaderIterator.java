/*
 * Yields every value of every request header as a name/value pair. Each call to next advances to
 * the next pair, after which name and value read it. The remaining values of the current header
 * are drained before the next header name is fetched. Names whose value enumeration is empty are
 * skipped.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.messages.MessageHeaderIterator;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

class ServletRequestHeaderIterator implements MessageHeaderIterator {

    private HttpServletRequest m_req;
    private Enumeration m_headerNames;
    private Enumeration m_curValues;
    private String m_name;
    private String m_value;

    ServletRequestHeaderIterator(HttpServletRequest req) {
        m_req = req;
        m_headerNames = req.getHeaderNames();
        m_curValues = null;
    }

    public boolean next() {
        // m_curValues is null before the first header name is taken, so the first call goes
        // straight to the loop below.
        if (m_curValues != null
                && m_curValues.hasMoreElements()) {
            m_value = (String)m_curValues.nextElement();
            return true;
        }
        while (m_headerNames.hasMoreElements()) {
            m_name = (String)m_headerNames.nextElement();
            // MessageHeaderIterator javadoc states that
            // this iterator will never return a null or
            // an empty value, servlet's implementation, however
            // may, so we must loop here
            m_curValues = m_req.getHeaders(m_name);
            if (m_curValues.hasMoreElements()) {
                m_value = (String)m_curValues.nextElement();
                return true;
            }
        }
        // Once false is returned, name and value still hold the last pair that was returned.
        return false;
    }

    public String name() {
        return m_name;
    }

    public String value() {
        return m_value;
    }

}
