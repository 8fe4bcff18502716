/*
 * Runs a Jetty servlet in front of a JDK HttpServer backend, both on ephemeral loopback ports. The
 * servlet sends each request to ForwardingUtils by path. /redirect answers with a redirect to the
 * backend, and /raw forwards the servlet request and response directly. Any other path is first
 * wrapped in request and response message objects, and flushChanges writes the message's response
 * out. The backend records what it received, so the test can check the header and body on the way
 * in and the status, header and body on the way out.
 */
package com.raldevik.messaging.transports.http.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldevik.protocol.http.client.HTTPSession;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * A captured request is forwarded to a second local server and its answer
 * written back; a redirect answers 307.
 */
class ForwardingUtilsTest {

    @Test
    void forwardsCapturedRequestAndRedirects() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array because the handler lambda cannot assign to a local: slot 0 holds the X-Test
        // header, slot 1 the body, and each request overwrites both.
        String[] received = new String[2];
        backend.createContext("/", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("X-Test");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = ("echo " + received[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.getResponseHeaders().set("X-Backend", "yes");
            // Status 201 and an extra header differ from what a default reply would have, so their
            // presence at the client shows they were carried over.
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        backend.start();
        URI target = URI.create("http://127.0.0.1:" + backend.getAddress().getPort() + "/service");

        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler app = new ServletContextHandler();
        app.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                if (req.getRequestURI().equals("/redirect")) {
                    ForwardingUtils.redirectRequest(resp, target);
                    return;
                }
                if (req.getRequestURI().equals("/raw")) {
                    try {
                        // Forwards the raw servlet request; getResponse on the returned context
                        // gives the backend's answer.
                        ForwardingUtils.forwardResponse(ForwardingUtils.forwardRequest(req, new HTTPSession(), target).getResponse(), resp);
                    } catch (Exception e) {
                        throw new ServletException(e);
                    }
                    return;
                }
                try {
                    AbstractServletRequestMessage request = AbstractServletRequestMessage.createRequestMessage(new ServletListener(), req);
                    ServletResponseMessage response = new ServletResponseMessage(new ServletListener(), resp);
                    // Forwards the captured request message; this route runs for /in.
                    ForwardingUtils.MessageContext sent = ForwardingUtils.forwardRequest(request, new HTTPSession(), target);
                    ForwardingUtils.forwardResponse(sent.getResponse(), response);
                    // Needed to write the response message's status, headers and body to the
                    // servlet response.
                    response.flushChanges();
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        }), "/*");
        server.setHandler(app);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // Pinned to HTTP/1.1 so the input-stream body below, which has no known length, is
            // sent chunked.
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

            HttpResponse<String> forwarded = client.send(HttpRequest.newBuilder(URI.create(base + "/in"))
                    .header("X-Test", "one").header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofString("hello")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("one", received[0]);
            assertEquals("hello", received[1]);
            assertEquals(201, forwarded.statusCode());
            assertEquals("yes", forwarded.headers().firstValue("X-Backend").get());
            assertEquals("echo hello", forwarded.body());

            HttpResponse<String> redirected = client.send(HttpRequest.newBuilder(URI.create(base + "/redirect")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The redirect uses status 307, and Location holds the target URI unchanged.
            assertEquals(307, redirected.statusCode());
            assertEquals(target.toString(), redirected.headers().firstValue("Location").get());

            // a chunked body declares no length
            HttpResponse<String> chunked = client.send(HttpRequest.newBuilder(URI.create(base + "/raw"))
                    .header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofInputStream(
                            () -> new ByteArrayInputStream("in chunks".getBytes(StandardCharsets.UTF_8)))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // received[1] now holds the chunked body, replacing hello from the first request.
            assertEquals("in chunks", received[1]);
            assertEquals("echo in chunks", chunked.body());
        } finally {
            // Both servers are stopped even when an assertion fails, freeing their ports.
            server.stop();
            backend.stop(0);
        }
    }
}
