package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.service.MessageListener;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet request message for the 2.4 servlet API.
 */
public class ServletRequestMessage2_4 extends AbstractServletRequestMessage {

    ServletRequestMessage2_4(MessageListener listener,
                                HttpServletRequest req,
                                boolean captureContent)
                                    throws IOException, MessageFormatException {
        super(listener, req, captureContent);
        // Assigned after super(), since a field can't be set before the superclass constructor
        // returns.
        m_wrapper = new Wrapper2_4();
    }

    /**
     * Builds the base address from the request's scheme, local name and port.
     */
    public String getReceivedByBaseAddress() {
        // ServletRequest#getLocalName() and
        // ServletRequest#getLocalPort() are available
        // from Servlet 2.4 on.
        return m_request.getScheme() + "://" + m_request.getLocalName()
            + ":" + m_request.getLocalPort() + "/";
    }

    /**
     * Always returns null.
     */
    public String getLocalePreference() {
        return null;
    }

}
