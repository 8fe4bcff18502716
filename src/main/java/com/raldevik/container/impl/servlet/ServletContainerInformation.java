package com.raldevik.container.impl.servlet;

import com.raldevik.container.impl.BaseContainerInformation;

/**
 * Container information of a servlet container, as far as its server info
 * string ("name/version") tells it.
 */
public class ServletContainerInformation extends BaseContainerInformation {

    /**
     * @param serverInfo the servlet context's server info.
     */
    public ServletContainerInformation(String serverInfo) {
        parserServerInfoString(serverInfo);
    }

    /**
     * The vendor is not given by the server info; the container name stands for it.
     */
    public String getVendor() {
        return m_name;
    }
}
