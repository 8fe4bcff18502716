package com.raldevik.wsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldevik.protocol.TransportException;

import org.junit.jupiter.api.Test;

/** WSClient finds the transport of a location, or none. */
class WSClientTest {

    @Test
    void httpLocationGetsAnHttpEndpoint() throws Exception {
        WSEndpoint ep = WSClient.createEndpoint("http://127.0.0.1:1/svc", "urn:a");
        assertEquals("http://127.0.0.1:1/svc", ep.getLocation());
        assertEquals("urn:a", ep.getSOAPAction());
    }

    @Test
    void locationWithoutTransportIsRefused() {
        TransportException e = assertThrows(TransportException.class,
                                            () -> WSClient.createEndpoint("ftp://127.0.0.1/svc", null));
        assertEquals(4, e.getReason());
    }
}
