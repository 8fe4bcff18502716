/*
 * Servlet 2.3 variant of the request message that installs a request wrapper reporting empty local
 * address details. It takes its base address from the deployment unit's container information
 * instead of from the request.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.container.ContainerInformation;
import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.DeploymentUnitFactory;
import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.service.MessageListener;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet request message for the 2.3 servlet API.
 */
public class ServletRequestMessage2_3 extends AbstractServletRequestMessage {

    ServletRequestMessage2_3(MessageListener listener,
                                HttpServletRequest req,
                                boolean captureContent)
                                    throws IOException, MessageFormatException {
        super(listener, req, captureContent);
        // This assignment runs after super returns, so code in the superclass constructor cannot
        // see this wrapper.
        m_wrapper = new Wrapper2_3();
    }

    /**
     * Base address comes from the deployment unit's container information.
     */
    public String getReceivedByBaseAddress() {
        ContainerInformation info = null;
        DeploymentUnit du = DeploymentUnitFactory.getFactory().getInstance();
        if (du != null) {
            info = du.getInformation();
            // An "https" scheme selects the SSL base address location, and any other scheme, such
            // as "http", selects the plain one.
            if (m_request.getScheme().equals("https")) {
                return info.getSslBaseAddressLocation();
            } else {
                return info.getBaseAddressLocation();
            }
        }
        // Without a deployment unit there is no container information, so no base address is
        // reported.
        return null;
    }

    /**
     * Always returns null.
     */
    public String getLocalePreference() {
        return null;
    }

    /**
     * HttpServletRequest wrapper that reports no local address information.
     */
    class Wrapper2_3 extends AbstractServletRequestMessage.Wrapper2_4 {
            
        Wrapper2_3() {
            super();
        }
            
        /**
         * Always returns an empty string.
         */
        public String getLocalAddr() {
            return "";
        }
            
        /**
         * Always returns an empty string.
         */
        public String getLocalName() {
            return "";
        }
            
        /**
         * Always returns 0.
         */
        public int getLocalPort() {
            return 0;
        }
    }

}
