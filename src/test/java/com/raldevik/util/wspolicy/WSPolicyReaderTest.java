/*
 * Tests WSPolicyReader in two ways: parsing a policy file from a temporary directory, and fetching
 * over HTTP from a JDK HttpServer that is started once for the class on a loopback ephemeral port.
 * The single /svc context returns POLICY when the query string is exactly "policies" and the
 * METADATA envelope otherwise. It records the last exchange and request body in static fields, so
 * each test checks what the client sent right after its own call.
 */
package com.raldevik.util.wspolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.protocol.BasicUserPassword;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** WS-Policy read from a file and fetched from a local server. */
class WSPolicyReaderTest {

    /**
     * wsu:Id supplies the URI fragment OrdersPolicy. The Settings block is expected to appear in
     * the settings text. The ExactlyOne holding two All elements should give two alternatives,
     * each holding one assertion, "one" or "two".
     */
    static final String POLICY = "<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\""
            + " xmlns:ap=\"http://namespace.raldevik.com/policy\""
            + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
            + " wsu:Id=\"OrdersPolicy\">"
            + "<ap:Settings><ap:timeout>30</ap:timeout></ap:Settings>"
            + "<wsp:ExactlyOne><wsp:All><ap:assertion name=\"one\"/></wsp:All>"
            + "<wsp:All><ap:assertion name=\"two\"/></wsp:All></wsp:ExactlyOne></wsp:Policy>";
    /**
     * Wraps POLICY in a MetadataSection with Dialect urn:d, next to a CSAPolicyID element whose
     * text "hash-1" the fetch test expects to find in its hash buffer.
     */
    static final String METADATA = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:wsx=\"http://schemas.xmlsoap.org/ws/2004/09/mex\"><soap:Body><wsx:Metadata>"
            + "<ap:CSAPolicyID xmlns:ap=\"http://namespace.raldevik.com/amf\">hash-1</ap:CSAPolicyID>"
            + "<wsx:MetadataSection Dialect=\"urn:d\">" + POLICY + "</wsx:MetadataSection>"
            + "</wsx:Metadata></soap:Body></soap:Envelope>";

    static HttpServer server;
    static String base;
    /**
     * Marked volatile because the handler writes these fields on the server's thread while the
     * test reads them on the JUnit thread.
     */
    static volatile HttpExchange last;
    static volatile String lastBody;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 asks for an ephemeral port, so base is built only after start, from the address
        // the server actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/svc", ex -> {
            // getQuery returns null when there is no query, and calling equals on the literal
            // treats that as a metadata request rather than throwing.
            boolean policies = "policies".equals(ex.getRequestURI().getQuery());
            answer(ex, policies ? POLICY : METADATA);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void answer(HttpExchange ex, String body) throws IOException {
        // The request body is read in full before the response is sent, so lastBody holds exactly
        // what the client posted.
        lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        last = ex;
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The exact byte length is announced before writing the body, and close then ends the
        // exchange.
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Builds the expected header value as "Basic " plus Base64 of user:pwd in UTF-8; for u and p
     * this gives "Basic dTpw".
     */
    static String basic(String user, String pwd) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsAPolicyFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("policy.xml").toFile();
        Files.write(file.toPath(), POLICY.getBytes(StandardCharsets.UTF_8));
        WSPolicyReader reader = new WSPolicyReader();
        reader.read(file.getPath());

        assertEquals(1, reader.getPolicies().size());
        WSPolicy policy = (WSPolicy) reader.getPolicies().get(0);
        // The policy URI has no base here, so only its fragment, taken from wsu:Id, is checked.
        assertEquals("OrdersPolicy", policy.getURI().getFragment());
        assertTrue(policy.getSettings().contains("timeout"), policy.getSettings());
        assertEquals(2, policy.getPolicyAlternatives().size());
        String first = ((PolicyAlternative) policy.getPolicyAlternatives().get(0)).getPolicyAssertions();
        assertTrue(first.contains("one") && !first.contains("two"), first);
    }

    @Test
    void xmlBaseOfThePolicyIsTheBaseOfItsUri(@TempDir Path dir) throws Exception {
        File file = dir.resolve("policy.xml").toFile();
        // Inserts xml:base just before wsu:Id. The expected URI is that base with "#OrdersPolicy"
        // appended.
        Files.write(file.toPath(), POLICY.replace(" wsu:Id=", " xml:base=\"http://example.test/policies\" wsu:Id=")
            .getBytes(StandardCharsets.UTF_8));
        WSPolicyReader reader = new WSPolicyReader();
        reader.read(file.getPath());

        WSPolicy policy = (WSPolicy) reader.getPolicies().get(0);
        assertEquals("http://example.test/policies#OrdersPolicy", policy.getURI().toString());
    }

    @Test
    void fetchServiceMetadataSendsGetMetadataAndReturnsTheSection() throws Exception {
        // Acts as an output parameter that the fetch fills with the CSAPolicyID text.
        StringBuffer hash = new StringBuffer();
        Element section = WSPolicyReader.fetchServiceMetadata(base + "/svc", new BasicUserPassword("u", "p"), "urn:d", hash);

        assertEquals("MetadataSection", section.getLocalName());
        assertEquals("hash-1", hash.toString());
        // The posted body must be a GetMetadata request that carries the requested dialect in a
        // wsa:Dialect element.
        assertTrue(lastBody.contains("GetMetadata") && lastBody.contains("<wsa:Dialect>urn:d</wsa:Dialect>"), lastBody);
        assertEquals(basic("u", "p"), last.getRequestHeaders().getFirst("Authorization"));
    }

    @Test
    void readClientSidePoliciesFetchesThePolicies() throws Exception {
        String text = WSPolicyReader.readClientSidePolicies(base + "/svc", new BasicUserPassword("u", "p"));
        assertEquals(POLICY, text);
        // Shows that readClientSidePolicies appends ?policies to the endpoint, which makes the
        // handler answer with POLICY.
        assertEquals("/svc?policies", last.getRequestURI().toString());
    }

    @Test
    void fetchServiceMetadataFailsOnAClosedPort() throws Exception {
        // Binds an ephemeral loopback port and closes it at once, so a connection to that port is
        // expected to be refused. The credentials, dialect and hash buffer are all null there, and
        // the refusal must surface as a RuntimeException.
        java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        assertThrows(RuntimeException.class,
                     () -> WSPolicyReader.fetchServiceMetadata("http://127.0.0.1:" + port + "/svc", null, null, null));
    }
}
