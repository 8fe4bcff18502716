package com.raldevik.wsclient;

import com.raldevik.protocol.TransportException;

import java.net.URI;

/**
 * A web service destination: its location, SOAP action and operation type. It creates the
 * senders that talk to it and the listeners that serve it.
 */
public interface WSEndpoint {

    String getLocation();

    URI getLocationURI();

    String getSOAPAction();

    boolean needsSOAPAction();

    /**
     * @return one of the AbstractEndpoint.OPTYPE_ constants
     */
    int getOpType();

    WSSender createSender(WSSession session);

    WSListener createListener(WSRequestProcessor processor);

    /**
     * Opens the communication channel. Called by {@link WSClient} before the endpoint is handed out.
     */
    void connect() throws TransportException;
}
