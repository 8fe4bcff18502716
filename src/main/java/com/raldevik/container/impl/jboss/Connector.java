/*
 * Describes one server connector taken from a descriptor element: port, address, security flag,
 * protocol and its backing DOM element.
 */
package com.raldevik.container.impl.jboss;

import org.w3c.dom.Element;

public interface Connector {
    public static final String PROTOCOL_HTTP11 = "HTTP/1.1";
    public static final String PROTOCOL_AJP13 = "AJP/1.3";
    public void lazyLoad() throws InvalidDescriptorException;
    public int getPort();
    public String getAddress();
    public boolean isSecure();
    public String getProtocol();

    public Element getDOMElement();
}
