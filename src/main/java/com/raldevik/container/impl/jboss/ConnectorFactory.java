/*
 * Builds a Connector from a configuration descriptor element.
 */
package com.raldevik.container.impl.jboss;

import org.w3c.dom.Element;

public interface ConnectorFactory {
    public abstract Connector createConnector (Element element);
}
