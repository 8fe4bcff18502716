/*
 * Starts an embedded Jetty server on a loopback ephemeral port, with the project's web.xml over a
 * temporary directory holding one HTML page. It then checks that the deployment unit the factory
 * holds describes Jetty, runs its startup services by the first request, leaves responses
 * untouched, and answers URL-check probes. Stopping the server must remove the factory's instance.
 */
package com.raldevik.container.impl.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.container.DeploymentUnit;
import com.raldevik.container.impl.URLCheckerHelper;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's filter, declared in src/main/webapp/WEB-INF/web.xml, in Jetty 9.4.
 */
class DeploymentUnitFilterTest {

    /**
     * Serves as the web app's resource base, so index.html is its only content.
     */
    @TempDir
    Path dir;

    @Test
    void filterStartsUnitAndPassesRequestsUnchanged() throws Exception {
        String page = "<html><body>hello</body></html>";
        Files.writeString(dir.resolve("index.html"), page);
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ping/></s:Body></s:Envelope>";

        // Port 0 lets the OS choose a free port; the real one is read from the connector after
        // start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setResourceBase(dir.toString());
        // A relative path, resolved against the JVM's working directory, so the test has to run
        // from the project root.
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        server.setHandler(app);
        server.start();
        try {
            // The factory already holds a unit before any request is sent, so it was created while
            // the web app started.
            ServletDeploymentUnit du = (ServletDeploymentUnit) ServletDeploymentUnitFactory.getDUInstance();
            assertTrue(du.getInformation() instanceof ServletContainerInformation);
            assertEquals("jetty", du.getInformation().getName());
            assertTrue(du.getInformation().getVersion().startsWith("9.4"));
            DeploymentUnit[] started = new DeploymentUnit[1];
            // The service records the unit it is called with; it is registered after start and
            // checked only after the first GET.
            du.addStartupService(unit -> started[0] = unit);

            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

            HttpResponse<String> get = client.send(HttpRequest.newBuilder(URI.create(base + "/index.html")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, get.statusCode());
            assertEquals(page, get.body());
            assertTrue(get.headers().firstValue("Content-Type").get().startsWith("text/html"));
            assertSame(du, started[0]);
            assertTrue(du.gotFirstRequest());
            // The unit's container URI carries the port the server actually bound.
            assertEquals(((ServerConnector) server.getConnectors()[0]).getLocalPort(), du.getContainerURI().getPort());

            // A SOAP POST to the static page still gets the page back with 200.
            HttpResponse<String> post = client.send(HttpRequest.newBuilder(URI.create(base + "/index.html"))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, post.statusCode());
            assertEquals(page, post.body());

            // The expected probe response is itself a URL, and fetching it must return that same
            // URL as the body.
            String expected = ((URLCheckerHelper) du.getURLChecker()).getResponse();
            HttpResponse<String> probe = client.send(HttpRequest.newBuilder(URI.create(expected)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, probe.statusCode());
            assertEquals(expected, probe.body());

            HttpResponse<String> wrongProbe = client.send(HttpRequest.newBuilder(
                    URI.create(base + "/?checkURL&checkValue=other")).build(), HttpResponse.BodyHandlers.ofString());
            // A checkURL request whose checkValue does not match is refused with 409.
            assertEquals(409, wrongProbe.statusCode());
        } finally {
            server.stop();
        }
        // Stopping the server tears the unit down, so the factory holds no instance afterwards.
        assertNull(ServletDeploymentUnitFactory.getDUInstance());
    }
}
