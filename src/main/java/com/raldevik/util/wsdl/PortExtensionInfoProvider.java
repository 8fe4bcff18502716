package com.raldevik.util.wsdl;

/**
 * Marker for objects that provide extra information about a port
 * (for instance the URL of a listener endpoint).
 */
public interface PortExtensionInfoProvider {
}
