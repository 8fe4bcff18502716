/*
 * Checks that the HTTP sender never contacts the server when the request already carries an error.
 * The local server counts its hits and would answer 500. The response must hold the very same
 * error object, and the hit count must stay at zero.
 */
package com.raldevik.wsclient.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.raldevik.wsclient.ByteMessage;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The HTTP sender over a local JDK HTTP server. */
class AmberHTTPSenderTest {

    @Test
    void requestWithoutContentGetsItsErrorBackUnsent() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/svc", ex -> {
            hits.incrementAndGet();
            // A length of -1 tells HttpServer that the response has no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        try {
            URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/svc");
            WSSender sender = WSClient.createEndpoint(uri, "urn:ping").createSender(WSClient.createSession());
            WSMessage req = sender.createMessage();
            ((ByteMessage) req).setContentFromAttachments(); // no attachments: the request carries an error
            assertNotNull(req.getError());

            WSMessage resp = sender.send(req);

            // assertSame needs the identical instance, so the sender must pass on the request's
            // error rather than wrap or replace it.
            assertSame(req.getError(), resp.getError());
            // Zero hits shows that no HTTP request was made.
            assertEquals(0, hits.get());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
