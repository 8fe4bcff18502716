/*
 * Sends SOAP requests with WebServiceClient and SOAPClient over HTTPSession to a loopback server.
 * Its paths return a SOAP 1.1 reply under two content types, a 401, an HTML page and an empty 202.
 * Each handler stores the exchange and request body in static fields that the helper methods read,
 * so assertions see only the latest request. The tests cover the SOAPAction header, the SOAP 1.2
 * action parameter, Basic login, multipart attachments, error mapping, one-way calls, the login
 * and ping requests and the port probe.
 */
package com.raldevik.util.wsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.protocol.MessageException;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.wsclient.Attachments;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.mail.internet.MimeBodyPart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SOAP calls through WSClient and the HTTP transport to a local server. */
class SOAPClientTest {

    static final String ENV11 = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><t:ping xmlns:t=\"urn:t\"/></soap:Body></soap:Envelope>";
    static final String ENV12 = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">"
            + "<env:Body><t:ping xmlns:t=\"urn:t\"/></env:Body></env:Envelope>";
    static final String REPLY = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><t:pong xmlns:t=\"urn:t\">ok</t:pong></soap:Body></soap:Envelope>";

    static HttpServer server;
    static String base;
    /**
     * These are volatile because the server thread sets them and the test thread reads them after
     * the call returns.
     */
    static volatile HttpExchange last;
    static volatile String lastBody;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/soap", ex -> answer(ex, 200, "text/xml; charset=utf-8", REPLY));
        // Returns the same SOAP 1.1 envelope but under a SOAP 1.2 content type; the test reads
        // only the pong text.
        server.createContext("/soap12", ex -> answer(ex, 200, "application/soap+xml; charset=utf-8", REPLY));
        server.createContext("/auth", ex -> answer(ex, 401, "text/html", "<h1>Unauthorized</h1>"));
        server.createContext("/html", ex -> answer(ex, 200, "text/html", "<html>hello</html>"));
        server.createContext("/oneway", ex -> answer(ex, 202, null, ""));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
        lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The exchange is kept after close only so that its request method and headers can be
        // read.
        last = ex;
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no response body, which the empty 202 answer needs,
        // whereas zero would select chunked encoding.
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static URL url(String path) throws IOException {
        return new URL(base + path);
    }

    static String header(String name) {
        return last.getRequestHeaders().getFirst(name);
    }

    static String text(DocumentInstance doc) {
        return doc.getDOM().getDocumentElement().getTextContent();
    }

    @Test
    void soap11CallGetsTheReply() throws Exception {
        DocumentInstance reply = new WebServiceClient(url("/soap"), "urn:echo").call(new HTTPSession(), ENV11);
        assertEquals("pong", reply.getDOM().getElementsByTagNameNS("urn:t", "pong").item(0).getLocalName());
        assertEquals("POST", last.getRequestMethod());
        assertTrue(header("Content-Type").startsWith("text/xml"), header("Content-Type"));
        // SOAP 1.1 sends the action quoted, in its own SOAPAction header.
        assertEquals("\"urn:echo\"", header("SOAPAction"));
        assertTrue(lastBody.contains("ping"), lastBody);
    }

    @Test
    void soap12CallSendsTheActionInTheContentType() throws Exception {
        DocumentInstance reply = new SOAPClient(url("/soap12"), "urn:echo", true).call(new HTTPSession(), ENV12);
        assertEquals("ok", text(reply));
        String type = header("Content-Type");
        assertTrue(type.startsWith("application/soap+xml"), type);
        // Here the action travels as a quoted parameter of the content type, as SOAP 1.2 defines
        // no SOAPAction header.
        assertTrue(type.contains("action=\"urn:echo\""), type);
        assertTrue(lastBody.contains("http://www.w3.org/2003/05/soap-envelope"), lastBody);
    }

    @Test
    void loginSendsBasicCredentials() throws Exception {
        HTTPSession session = new HTTPSession();
        session.login(new Login("user", "secret"));
        new SOAPClient(url("/soap"), "").call(session, ENV11);
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, header("Authorization"));
    }

    @Test
    void attachmentsAreSentAsMultipartRelated() throws Exception {
        MimeBodyPart root = new MimeBodyPart();
        // The root part holds only a placeholder, and the test expects the envelope passed to call
        // to appear in the sent body.
        root.setContent("<placeholder/>", "text/xml");
        root.setHeader("Content-Type", "text/xml; charset=UTF-8");
        MimeBodyPart att = new MimeBodyPart();
        att.setText("attached text");
        att.setHeader("Content-Type", "text/plain");
        att.setContentID("<att1>");
        // The root part comes first in the array, and the attachment carries its own Content-ID.
        Attachments attachments = new Attachments("multipart/related; type=\"text/xml\"", new MimeBodyPart[] {root, att});

        new SOAPClient(url("/soap"), "urn:echo").call(new HTTPSession(), ENV11, attachments);
        assertTrue(header("Content-Type").startsWith("multipart/related"), header("Content-Type"));
        assertTrue(lastBody.contains("attached text"), lastBody);
        assertTrue(lastBody.contains("ping"), lastBody);
    }

    @Test
    void unauthorizedGivesSimpleLoginException() throws Exception {
        assertThrows(SimpleLoginException.class,
                     () -> new WebServiceClient(url("/auth"), "").simpleLogin(new HTTPSession()));
    }

    @Test
    void notFoundGivesHttpError() throws Exception {
        SOAPBrokerException e = assertThrows(SOAPBrokerException.class,
                () -> new SOAPClient(url("/nothing"), "").call(new HTTPSession(), ENV11));
        assertEquals(SOAPBrokerException.HTTP_ERROR, e.getReason());
        // No context is registered for /nothing, so HttpServer answers 404, and the test expects
        // HTTP_ERROR with a MessageException cause whose reason is 16.
        assertEquals(16, ((MessageException) e.getCause()).getReason());
    }

    @Test
    void nonXmlReplyIsReturnedAsFaultDocument() throws Exception {
        // A 200 answer with an HTML body does not throw; an Envelope is returned instead, and its
        // text carries Client.HTTPError.
        DocumentInstance fault = new WebServiceClient(url("/html"), "").call(new HTTPSession(), ENV11);
        assertEquals("Envelope", fault.getDOM().getDocumentElement().getLocalName());
        assertTrue(text(fault).contains("Client.HTTPError"), text(fault));
    }

    @Test
    void callOneWayAcceptsAnEmptyReply() throws Exception {
        // callOneWay takes the envelope as bytes and must accept a 202 that has neither a body nor
        // a content type.
        new SOAPClient(url("/oneway"), "").callOneWay(new HTTPSession(), ENV11.getBytes(StandardCharsets.UTF_8));
        assertTrue(lastBody.contains("ping"), lastBody);
    }

    @Test
    void simpleLoginAndPingAgentSendTheirRequests() throws Exception {
        WebServiceClient client = new WebServiceClient(url("/soap"), "");
        assertEquals("ok", text(client.simpleLogin(new HTTPSession())));
        // simpleLogin and pingAgent build their own request bodies, recognised here by the
        // operation name, and /soap answers both with the same pong.
        assertTrue(lastBody.contains("simpleLogin"), lastBody);
        assertEquals("ok", text(client.pingAgent(new HTTPSession())));
        assertTrue(lastBody.contains("pingAgent"), lastBody);
    }

    @Test
    void isPortAvailableOnOpenAndClosedPorts() throws Exception {
        assertTrue(new SOAPClient(url("/soap"), "").isPortAvailable(new HTTPSession()));
        int closed;
        // The socket is closed when the try block ends, so its port has no listener when probed
        // unless another process takes it in the meantime.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        assertFalse(new SOAPClient(new URL("http://127.0.0.1:" + closed + "/"), "").isPortAvailable(new HTTPSession()));
    }
}
