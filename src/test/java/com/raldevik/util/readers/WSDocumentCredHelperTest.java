/*
 * Runs WSDocumentCredHelper against a loopback HTTP server that is started fresh for each test,
 * with handlers that redirect, demand an Authorization header or answer with a conflict status.
 * The tests check that credentials follow a same-host redirect and that the final URI and charset
 * are reported. They also check that 401 and 409 answers surface as the reader's auth and file
 * exceptions, and that a redirect to another host name does not carry the credentials.
 */
package com.raldevik.util.readers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.util.xmlschema.XSUriResource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WSDocumentCredHelperTest {

    private HttpServer m_server;
    private String m_base;

    /**
     * Sends a UTF-8 body with a charset parameter, which the redirect test reads back as the
     * resource encoding. The length is declared before writing, so it must equal the byte count.
     */
    private static void answer(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @BeforeEach
    void start() throws Exception {
        // Port zero lets the system choose a free port, which is read back into m_base after
        // start.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/doc");
            answer(ex, 302, "");
        });
        m_server.createContext("/doc", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the header's presence is checked, not its value, so any credentials pass.
            if (auth == null) {
                answer(ex, 401, "who are you");
            } else {
                answer(ex, 200, "<doc/>");
            }
        });
        // The conflict test expects the exception message to contain the conflict marker and, from
        // its first "http" onward, this body's URL.
        m_server.createContext("/other", ex -> answer(ex, 409, "[http://127.0.0.1:1/right/]"));
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        m_server.stop(0);
    }

    @Test
    void documentIsFetchedWithCredentialsThroughARedirect() throws Exception {
        XSUriResource res = WSDocumentCredHelper.getResource(new URI(m_base + "/moved"),
            new BasicUserPassword("u", "p"), 5000);
        assertEquals(m_base + "/doc", res.getFinalURI());
        assertEquals("utf-8", res.getEncoding());
        assertEquals("<doc/>", new String(res.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void refusedAndConflictAnswersBecomeTheExceptionsUrlCheckingReads() throws Exception {
        assertThrows(WSDocumentReader.WSDocumentAuthException.class,
            () -> WSDocumentCredHelper.getDocumentStream(new URI(m_base + "/doc"), null));
        WSDocumentReader.WSDocumentFileException fe = assertThrows(WSDocumentReader.WSDocumentFileException.class,
            () -> WSDocumentCredHelper.getResource(new URI(m_base + "/other"), null, 5000));
        String msg = fe.getMessage();
        assertTrue(msg.indexOf(WSDocumentCredHelper.STATUS_CONFLICT) > -1, msg);
        assertTrue(msg.substring(msg.indexOf("http")).startsWith("http://127.0.0.1:1/right/"), msg);
    }

    @Test
    void credentialsAreNotSentOnARedirectToAnotherHost() throws Exception {
        m_server.createContext("/away", ex -> {
            ex.getResponseHeaders().add("Location", "http://localhost:" + m_server.getAddress().getPort() + "/doc");
            answer(ex, 302, "");
        });
        assertThrows(WSDocumentReader.WSDocumentAuthException.class,
            () -> WSDocumentCredHelper.getResource(new URI(m_base + "/away"), new BasicUserPassword("u", "p"), 5000));
    }
}
