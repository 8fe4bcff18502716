/*
 * Runs Jetty with servlets that capture requests as AbstractServletRequestMessage and answer
 * through ServletResponseMessage. The first test uses TLS with a required client certificate. A
 * generated keystore serves as both key and trust store on both ends, so the peer certificate
 * chain seen by the servlet is the client's own. The other tests use plain HTTP to check the
 * HttpServletRequest and HttpServletResponse wrappers these messages hand out: date headers,
 * parameters and readers on the request side; charsets, mixed stream writes, resets and streaming
 * on the response side.
 */
package com.raldevik.messaging.transports.http.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldevik.protocol.mime.MimeType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A request over HTTPS with a client certificate is captured as a request
 * message, and the answer goes out through the response message.
 */
class ServletMessagesTest {

    /**
     * Holds the generated keystore for the TLS test.
     */
    @TempDir
    Path dir;

    /** The web application: captures the request and answers through the response message. */
    static class CaptureServlet extends HttpServlet {
        /**
         * Filled on the server thread while the request is handled and read by the test after
         * client.send has returned the answer.
         */
        final Map seen = new HashMap();

        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                AbstractServletRequestMessage request = AbstractServletRequestMessage.createRequestMessage(new ServletListener(), req);
                seen.put("method", request.getWebMethod().getName());
                seen.put("header", request.getMessageHeader("X-Test"));
                seen.put("body", request.getMessageContent().getStringContent());
                seen.put("query", request.getQueryString());
                seen.put("certs", request.getPeerCertificates());
                // The query is changed only after id=7 was recorded, so the assertion below still
                // sees the original query.
                request.setQueryString("id=8");
                // The message has already consumed the body, so reading it again through the
                // wrapper must replay the same bytes, expected to be payload.
                seen.put("wrappedBody", new String(request.getHttpServletRequest().getInputStream().readAllBytes(), "UTF-8"));

                ServletResponseMessage response = new ServletResponseMessage(new ServletListener(), resp);
                HttpServletResponse out = response.getHttpServletResponse();
                out.setStatus(202);
                out.setHeader("X-Reply", "yes");
                // Two addHeader calls with one name are expected to reach the client as two
                // values, in order.
                out.addHeader("X-Multi", "a");
                out.addHeader("X-Multi", "b");
                out.setContentType("text/plain");
                out.getWriter().print("accepted");
                // Status, headers and the writer's text reach the client only through this call.
                response.flushChanges();
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    @Test
    void requestAndResponseMessagesOverClientCertificateTls() throws Exception {
        Path ks = dir.resolve("ks.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "agent", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero exit code means the keystore was not created.
        assertEquals(0, keytool.waitFor());

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(ks.toString());
        tls.setKeyStorePassword("secret");
        tls.setTrustStorePath(ks.toString());
        tls.setTrustStorePassword("secret");
        // Without a client certificate the TLS handshake fails, so the request never reaches the
        // servlet.
        tls.setNeedClientAuth(true);
        HttpConfiguration https = new HttpConfiguration();
        // Puts TLS details, including the client certificate chain, on each request as servlet
        // attributes.
        https.addCustomizer(new SecureRequestCustomizer());
        Server server = new Server();
        // TLS is handled first, then the decrypted stream is handed on to http/1.1.
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(tls, "http/1.1"),
                new HttpConnectionFactory(https));
        // No port is set, so an ephemeral port is chosen and read from getLocalPort after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler app = new ServletContextHandler(ServletContextHandler.SESSIONS);
        CaptureServlet servlet = new CaptureServlet();
        app.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(app);
        server.start();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks.toFile())) {
                store.load(in, "secret".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "secret".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // The same store supplies the client's key and its trust, so the client presents the
            // generated certificate and accepts the server's identical one.
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();

            HttpResponse<String> answer = client.send(HttpRequest.newBuilder(
                    URI.create("https://127.0.0.1:" + connector.getLocalPort() + "/order?id=7"))
                    .header("X-Test", "one").header("Content-Type", "text/plain; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString("payload")).build(),
                    HttpResponse.BodyHandlers.ofString());

            assertEquals("POST", servlet.seen.get("method"));
            assertEquals("one", servlet.seen.get("header"));
            assertEquals("payload", servlet.seen.get("body"));
            assertEquals("id=7", servlet.seen.get("query"));
            Certificate[] certs = (Certificate[]) servlet.seen.get("certs");
            // certs[0] is the client's certificate, whose subject is the CN=localhost given to
            // keytool.
            assertEquals("CN=localhost", ((X509Certificate) certs[0]).getSubjectX500Principal().getName());

            assertEquals(202, answer.statusCode());
            assertEquals("payload", servlet.seen.get("wrappedBody"));
            assertEquals("yes", answer.headers().firstValue("X-Reply").get());
            assertEquals(List.of("a", "b"), answer.headers().allValues("X-Multi"));
            assertEquals("text/plain", answer.headers().firstValue("Content-Type").get());
            assertEquals("accepted", answer.body());
        } finally {
            server.stop();
        }
    }

    /**
     * Starts a plain HTTP server on an ephemeral loopback port that sends every path to the given
     * servlet.
     */
    private static Server start(HttpServlet servlet) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler app = new ServletContextHandler();
        app.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(app);
        server.start();
        return server;
    }

    private static String base(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Test
    void changedRequestIsReadThroughTheWrapper() throws Exception {
        // Keyed by request path plus a suffix, so both requests below can be recorded in one map.
        Map seen = new HashMap();
        Server server = start(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                try {
                    AbstractServletRequestMessage request = AbstractServletRequestMessage.createRequestMessage(new ServletListener(), req);
                    // The header is set on the message before its wrapped request is taken.
                    request.setMessageHeader("X-Seen", "yes");
                    HttpServletRequest wrapped = request.getHttpServletRequest();
                    // getDateHeader parses the HTTP date into epoch milliseconds: Sun, 06 Nov 1994
                    // 08:49:37 GMT gives 784111777000.
                    seen.put(req.getRequestURI() + " date", wrapped.getDateHeader("If-Modified-Since"));
                    // The parameter map merges q from the query string with a and b c from the
                    // form body, where %20 decodes to a space.
                    seen.put(req.getRequestURI() + " params", new TreeSet(wrapped.getParameterMap().keySet()));
                    // The reader decodes with the charset named in Content-Type, so the UTF-16BE
                    // bytes come back as café.
                    seen.put(req.getRequestURI() + " text", wrapped.getReader().readLine());
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        });
        try {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            client.send(HttpRequest.newBuilder(URI.create(base(server) + "/form?q=3"))
                    .header("If-Modified-Since", "Sun, 06 Nov 1994 08:49:37 GMT")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("a=1&b%20c=2")).build(),
                    HttpResponse.BodyHandlers.ofString());
            client.send(HttpRequest.newBuilder(URI.create(base(server) + "/text"))
                    .header("Content-Type", "text/plain; charset=UTF-16BE")
                    .POST(HttpRequest.BodyPublishers.ofByteArray("caf\u00e9".getBytes("UTF-16BE"))).build(),
                    HttpResponse.BodyHandlers.ofString());

            assertEquals(784111777000L, seen.get("/form date"));
            assertEquals(Set.of("q", "a", "b c"), seen.get("/form params"));
            assertEquals("caf\u00e9", seen.get("/text text"));
        } finally {
            server.stop();
        }
    }

    @Test
    void responseIsWrittenThroughTheWrapperOrStreamed() throws Exception {
        Server server = start(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                try {
                    ServletResponseMessage response = new ServletResponseMessage(new ServletListener(), resp);
                    String path = req.getRequestURI();
                    if (path.equals("/stream")) {
                        // Status, header and media type are set before streamResponse, since the
                        // body written to the stream follows them.
                        response.setHttpStatusCode(201);
                        response.setMessageHeader("X-Streamed", "yes");
                        response.setMediaType(new MimeType("text/plain"));
                        OutputStream os = response.streamResponse();
                        os.write("streamed".getBytes("US-ASCII"));
                        // Still called after streaming to finish the response.
                        response.flushChanges();
                        return;
                    }
                    HttpServletResponse out = response.getHttpServletResponse();
                    if (path.equals("/charset")) {
                        // The charset in the content type makes the writer encode café as
                        // UTF-16BE, and the client decodes those raw bytes with the same charset.
                        out.setContentType("text/plain; charset=UTF-16BE");
                        out.getWriter().print("caf\u00e9");
                    } else if (path.equals("/mixed")) {
                        out.setContentType("text/plain");
                        // print and write calls on one output stream are expected to land in call
                        // order, giving abc.
                        out.getOutputStream().print("a");
                        out.getOutputStream().write("b".getBytes("US-ASCII"));
                        out.getOutputStream().print("c");
                    } else if (path.equals("/reset")) {
                        out.setContentType("text/plain");
                        out.getWriter().print("old");
                        // reset drops the buffered body along with status and headers, while
                        // resetBuffer drops only the body. Only new is left for flushChanges to
                        // send.
                        out.reset();
                        out.getWriter().print("older");
                        out.resetBuffer();
                        out.getWriter().print("new");
                    }
                    response.flushChanges();
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        });
        try {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            HttpResponse<byte[]> charset = client.send(HttpRequest.newBuilder(URI.create(base(server) + "/charset")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals("caf\u00e9", new String(charset.body(), "UTF-16BE"));

            HttpResponse<String> mixed = client.send(HttpRequest.newBuilder(URI.create(base(server) + "/mixed")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("abc", mixed.body());

            HttpResponse<String> reset = client.send(HttpRequest.newBuilder(URI.create(base(server) + "/reset")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("new", reset.body());

            HttpResponse<String> streamed = client.send(HttpRequest.newBuilder(URI.create(base(server) + "/stream")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Status, header and content type set on the message before streaming are expected to
            // reach the client alongside the streamed body.
            assertEquals(201, streamed.statusCode());
            assertEquals("yes", streamed.headers().firstValue("X-Streamed").get());
            assertEquals("text/plain", streamed.headers().firstValue("Content-Type").get());
            assertEquals("streamed", streamed.body());
        } finally {
            server.stop();
        }
    }
}
