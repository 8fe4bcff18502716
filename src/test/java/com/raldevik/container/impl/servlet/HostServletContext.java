package com.raldevik.container.impl.servlet;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * A servlet context that reports the server info of a given host and keeps the
 * agent's storage in a given directory.
 */
public class HostServletContext extends ContextHandler.StaticContext {
    private final String m_serverInfo;
    private final String m_storageDir;

    public HostServletContext(String serverInfo, String storageDir) {
        m_serverInfo = serverInfo;
        m_storageDir = storageDir;
    }

    public String getServerInfo() {
        return m_serverInfo;
    }

    /**
     * Only the storage directory parameter is answered; every other name gives null.
     */
    public String getInitParameter(String name) {
        return "com.raldevik.storageDirectory".equals(name) ? m_storageDir : null;
    }

    /**
     * A fixed context name, whatever the host.
     */
    public String getServletContextName() {
        return "app";
    }
}
