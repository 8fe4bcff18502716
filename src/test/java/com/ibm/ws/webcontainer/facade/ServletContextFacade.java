package com.ibm.ws.webcontainer.facade;

import com.raldevik.container.impl.servlet.HostServletContext;

/**
 * A servlet context named as WebSphere's is.
 */
public class ServletContextFacade extends HostServletContext {
    /**
     * Both arguments go straight to the host context; this class adds no behaviour.
     */
    public ServletContextFacade(String serverInfo, String storageDir) {
        super(serverInfo, storageDir);
    }
}
