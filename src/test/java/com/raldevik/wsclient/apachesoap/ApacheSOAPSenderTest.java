/*
 * Registers the Apache SOAP transport once. Each test then starts a JDK HttpServer that answers
 * with a given status, content type and body, sends a ping envelope through an endpoint whose SOAP
 * action is urn:ping, and inspects the response message. The server is kept in a field so that it
 * is stopped after each test, and soapAction holds the header the server received.
 */
package com.raldevik.wsclient.apachesoap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.wsclient.DOMMessage;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSender;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** W5: a SOAP envelope sent through Apache SOAP 2.3.1 to a local HTTP server. */
class ApacheSOAPSenderTest {

    static final String ENV_START = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    static final String ENV_END = "</soap:Body></soap:Envelope>";

    HttpServer server;
    /**
     * Written on the server thread while the exchange is handled and read by the test after send
     * has returned.
     */
    String soapAction;

    @BeforeAll
    static void registerTransport() {
        // Static and run once, so the transport is registered before any test creates an endpoint.
        WSClient.register(new ApacheSOAPTransport());
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts a new server on an ephemeral port on each call. The field holds only the latest
     * server, so each test calls this once at most.
     */
    WSMessage send(int status, String contentType, String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/svc", ex -> {
            soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
            ex.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length);
            // Closing the response stream through try-with-resources completes the exchange for
            // the client.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/svc");
        WSSender sender = WSClient.createEndpoint(uri, "urn:ping").createSender(WSClient.createSession());
        WSMessage req = sender.createMessage();
        req.setContentString(ENV_START + "<ping/>" + ENV_END);
        return sender.send(req);
    }

    @Test
    void replyComesBackAsDOMMessageWithAttachments() throws Exception {
        // A two-part MIME body with CRLF line ends. The root part's Content-ID <root> matches the
        // start parameter, the att1 part holds "hello", and the closing --BOUNDARY-- ends the
        // message.
        String reply = "--BOUNDARY\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n"
                + ENV_START + "<pong/>" + ENV_END
                + "\r\n--BOUNDARY\r\nContent-Type: text/plain\r\nContent-ID: <att1>\r\n\r\nhello"
                + "\r\n--BOUNDARY--\r\n";
        WSMessage resp = send(200, "multipart/related; type=\"text/xml\"; start=\"<root>\"; boundary=BOUNDARY", reply);

        assertNull(resp.getError());
        assertTrue(resp instanceof DOMMessage);
        // The header value arrives wrapped in double quotes.
        assertEquals("\"urn:ping\"", soapAction);
        // The content node is the Envelope element, so two getFirstChild steps lead from Body to
        // its first child. This works only because the envelope strings contain no whitespace text
        // nodes.
        assertEquals("pong", resp.getContentNode().getFirstChild().getFirstChild().getLocalName());
        // The root part is not counted, so the single text part gives a count of 1.
        assertEquals(1, resp.getAttachments().getAttachmentCount());
        assertEquals("hello", resp.getAttachments().getContentString(0));
    }

    @Test
    void faultReplyIsReturnedAsContent() throws Exception {
        // An HTTP 500 that carries a fault envelope is not reported as an error; the fault comes
        // back as normal content.
        WSMessage resp = send(500, "text/xml; charset=UTF-8", ENV_START
                + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>broken</faultstring></soap:Fault>"
                + ENV_END);

        assertNull(resp.getError());
        assertEquals("Fault", resp.getContentNode().getFirstChild().getFirstChild().getLocalName());
    }

    @Test
    void refusedConnectionGivesReason5() throws Exception {
        // The port is bound and closed at once, so the send below is expected to meet a refused
        // connection.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        URI uri = new URI("http://127.0.0.1:" + closed.getLocalPort() + "/svc");
        WSSender sender = WSClient.createEndpoint(uri, "urn:ping").createSender(WSClient.createSession());
        WSMessage req = sender.createMessage();
        req.setContentString(ENV_START + "<ping/>" + ENV_END);

        // send returns normally; the connection failure is carried on the response as an error
        // with reason 5.
        WSMessage resp = sender.send(req);

        assertEquals(5, resp.getError().getReason());
    }
}
