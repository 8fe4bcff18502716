package com.raldevik.wsclient;

/**
 * Serves the requests that a {@link WSListener} receives: reads the request of the exchange
 * and fills its response.
 */
public interface WSRequestProcessor {

    void processRequest(BasicExchange exchange) throws Exception;
}
