package com.raldevik.wsclient;

import com.raldevik.protocol.TransportException;

/**
 * Receives the requests sent to an endpoint and hands them to a {@link WSRequestProcessor}.
 */
public interface WSListener {

    WSEndpoint getEndpoint();

    void init() throws TransportException;

    void start() throws TransportException;

    void stop() throws TransportException;

    void dispose();
}
