/*
 * Drives TraceClient against one loopback HTTP server that all the tests share. Its handler wraps
 * a canned reply in a SOAP 1.1 envelope, chosen by substrings of the request. The handler records
 * the last request body and Authorization header in static fields that the tests read after each
 * call. nextReply overrides the canned choice so that a test can force an unexpected element;
 * tests that set it clear it in finally so that later tests get the normal replies.
 */
package com.raldevik.util.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.protocol.creds.SimpleCredentialSet;
import com.raldevik.protocol.creds.SimpleObjectCredential;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TraceClient against a local server that answers as the agent's trace service. */
class TraceClientTest {

    static final String AP = "xmlns:ap=\"http://namespace.raldevik.com/amf\"";

    static HttpServer server;
    static String url;
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them.
     */
    static volatile String lastBody;
    static volatile String nextReply;
    static volatile String lastAuthorization;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/trace", TraceClientTest::answer);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/trace";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Answers each trace request with the element the client expects for it. */
    static void answer(HttpExchange ex) throws IOException {
        String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastBody = req;
        lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
        String body;
        // Branches are tried in order on plain substrings, so a body matching several gets the
        // first match, and any body matching none gets loggerLevelSet.
        if (nextReply != null) {
            body = nextReply;
        } else if (req.contains("getLoggers")) {
            body = "<ap:loggerList " + AP + ">"
                    + "<ap:logger><ap:name>com.raldevik.wsclient</ap:name><ap:level>FINE</ap:level></ap:logger>"
                    + "<ap:logger><ap:name>org.example</ap:name><ap:level>INFO</ap:level></ap:logger>"
                    + "</ap:loggerList>";
        } else if (req.contains("getHandlers")) {
            body = "<ap:handlerList " + AP + "><ap:handler><ap:handlerType>FileHandler</ap:handlerType>"
                    + "<ap:hashCode>42</ap:hashCode><ap:level>ALL</ap:level><ap:name>trace.log</ap:name>"
                    + "<ap:count>3</ap:count><ap:limit>5000</ap:limit></ap:handler></ap:handlerList>";
        } else if (req.contains("removeHandler")) {
            body = "<ap:handlerRemoved " + AP + "/>";
        } else if (req.contains("handlerType")) {
            body = "<ap:handlerCreated " + AP + "><ap:handlerType>FileHandler</ap:handlerType>"
                    + "<ap:hashCode>42</ap:hashCode><ap:level>ALL</ap:level></ap:handlerCreated>";
        } else {
            body = "<ap:loggerLevelSet " + AP + "/>";
        }
        byte[] b = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The byte count is known before writing, so the reply is sent with a fixed
        // Content-Length.
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @Test
    void getLoggersMergesTheDefaultTracesWithTheAgentLoggers() throws Exception {
        List loggers = new TraceClient(url).getLoggers();
        Map byName = new HashMap();
        for (Iterator it = loggers.iterator(); it.hasNext();) {
            TraceClient.TraceLogger l = (TraceClient.TraceLogger) it.next();
            byName.put(l.getName(), l);
        }
        TraceClient.TraceLogger wsclient = (TraceClient.TraceLogger) byName.get("com.raldevik.wsclient");
        assertEquals(Level.FINE, wsclient.getLevel());
        // The server sends no description, so a non-empty one must come from the client's own
        // defaults.
        assertTrue(wsclient.getDescription().length() > 0);
        assertEquals(Level.INFO, ((TraceClient.TraceLogger) byName.get("org.example")).getLevel());
        // com.raldevik is not in the server's list, so it must come from the default loggers
        // merged into the result.
        assertTrue(byName.containsKey("com.raldevik"));
    }

    @Test
    void setLoggerSendsNameAndLevel() throws Exception {
        new TraceClient(url).setLogger(new TraceClient.TraceLogger("org.example", Level.WARNING));
        assertTrue(lastBody.contains("org.example"), lastBody);
        assertTrue(lastBody.contains("WARNING"), lastBody);
    }

    @Test
    void managementCredentialsAreSentAsBasic() throws Exception {
        SimpleCredentialSet creds = new SimpleCredentialSet();
        creds.addCredential(new SimpleObjectCredential("Username", "admin"));
        creds.addCredential(new SimpleObjectCredential("Password", "pw"));
        new TraceClient(url, creds).setLogger(new TraceClient.TraceLogger("org.example", Level.FINE));
        // The Username and Password credentials are joined with a colon and Base64-encoded into a
        // Basic header.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8)),
                     lastAuthorization);
    }

    @Test
    void fileHandlerIsAddedListedAndRemoved() throws Exception {
        TraceClient client = new TraceClient(url);
        TraceClient.TraceFileHandler added = client.addFileHandler("org.example", "trace.log", 5000, 3, false);
        // The handler id is taken from the hashCode element of the handlerCreated reply.
        assertEquals("42", added.getId());
        assertTrue(lastBody.contains("trace.log"), lastBody);

        List handlers = client.getActiveHandlers("org.example");
        TraceClient.TraceFileHandler listed = (TraceClient.TraceFileHandler) handlers.get(0);
        assertEquals("trace.log", listed.getFilename());
        assertEquals(3, listed.getCount());
        assertEquals(5000, listed.getLimit());

        assertTrue(client.removeHandler("org.example", listed));
        // The removal request identifies the handler by its hash code.
        assertTrue(lastBody.contains("<ap:hashCode>42</ap:hashCode>"), lastBody);
    }

    @Test
    void unexpectedReplyGivesTraceClientException() throws Exception {
        TraceClient client = new TraceClient(url);
        nextReply = "<ap:somethingElse " + AP + "/>";
        try {
            // A well-formed reply with an unexpected element must become a TraceClientException.
            assertThrows(TraceClientException.class, () -> client.setLogger(new TraceClient.TraceLogger("x", Level.ALL)));
        } finally {
            nextReply = null;
        }
    }

    @Test
    void socketHandlerTheAgentDidNotCreateIsClosed() throws Exception {
        TraceClient client = new TraceClient(url);
        nextReply = "<ap:somethingElse " + AP + "/>";
        try {
            // The request carries a host and port for the agent to connect to. After the forced
            // failure nothing may still listen there, so connecting must be refused.
            assertThrows(TraceClientException.class,
                () -> client.addSocketHandler("org.example", new ByteArrayOutputStream()));
        } finally {
            nextReply = null;
        }
        // the request names the logger, then the host and port the agent would connect to
        Matcher values = Pattern.compile("<ap:value>([^<]*)</ap:value>").matcher(lastBody);
        // The return values of find are ignored, so a request with fewer than three values fails
        // in group with an IllegalStateException rather than an assertion.
        values.find();
        values.find();
        String host = values.group(1);
        values.find();
        int port = Integer.parseInt(values.group(1));
        // A ConnectException shows that the port no longer accepts connections on that host.
        assertThrows(ConnectException.class, () -> new Socket(host, port).close());
    }
}
