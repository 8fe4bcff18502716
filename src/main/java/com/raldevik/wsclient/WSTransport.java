package com.raldevik.wsclient;

import com.raldevik.protocol.TransportException;

import java.net.URI;

/**
 * A transport registered with {@link WSClient}. It creates the endpoints of the destinations
 * it serves, and returns null for the others.
 */
public interface WSTransport {

    String getName();

    WSEndpoint createIfMatches(WSDLDestination dest) throws TransportException;

    WSEndpoint createIfMatches(URI uri, String soapAction) throws TransportException;
}
