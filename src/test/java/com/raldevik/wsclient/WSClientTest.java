/*
 * Checks that createEndpoint itself throws a TransportException, with the reason code fixed at 4,
 * for an ftp location.
 */
package com.raldevik.wsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldevik.protocol.TransportException;

import org.junit.jupiter.api.Test;

/** WSClient refuses a location that no registered transport serves. */
class WSClientTest {

    @Test
    void locationWithoutTransportIsRefused() {
        // No server is started, because the failure must come from creating the endpoint before
        // any connection is tried.
        TransportException e = assertThrows(TransportException.class,
                                            () -> WSClient.createEndpoint("ftp://127.0.0.1/svc", null));
        assertEquals(4, e.getReason());
    }
}
