package org.apache.catalina.core;

import com.raldevik.container.impl.servlet.HostServletContext;

/**
 * A servlet context named as Tomcat's (and JBossWeb's) is.
 */
public class ApplicationContextFacade extends HostServletContext {
    /**
     * Adds no behaviour; only the package and the class name differ from HostServletContext.
     */
    public ApplicationContextFacade(String serverInfo, String storageDir) {
        super(serverInfo, storageDir);
    }
}
