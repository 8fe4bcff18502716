package com.raldevik.protocol.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.mime.MimeType;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPRequestTest
{
	@Test
	void sendsMethodHeadersCredentialsAndBodyAndReadsTheAnswer () throws Exception
	{
		// Port 0 lets the OS choose a free port; the real port is read back from getAddress() when
		// the URI is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			InputStream in = ex.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The reply joins the method, three request headers and the body with '|', so one
			// string assertion covers everything the client sent; a header that was not sent
			// appears as the text null.
			String seen = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Authorization")
				+ "|" + ex.getRequestHeaders().getFirst("SOAPAction") + "|" + ex.getRequestHeaders().getFirst("Content-Type")
				+ "|" + body;
			byte[] out = seen.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			ex.getResponseHeaders().add("X-Reply", "yes");
			//  an error status: the body comes from the error stream
			ex.sendResponseHeaders(ex.getRequestURI().getQuery() == null ? 200 : 500, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		try
		{
			URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
			HTTPSession session = new HTTPSession();
			HTTPRequest req = new HTTPRequest(new HTTPClientContext(session));
			// The method is passed as the number that HTTP.Method.getNumber returns for its name,
			// not as a string.
			req.setRequestTarget(HTTP.Method.getNumber("PUT"), uri);
			req.setAuthorization(new BasicUserPassword("user", "pw"));
			// The value keeps its double quotes, and the echo assertion below expects them
			// unchanged.
			req.setOrAppendHeader(HTTP.Header.add("SOAPAction", 0), "\"urn:a\"");
			req.setContentType(new MimeType("text/xml; charset=utf-8"));

			HTTPResponse resp = req.sendBytes("<a/>".getBytes(StandardCharsets.UTF_8));

			// The expected Authorization value is built independently: the word Basic, then
			// 'user:pw' in standard Base64.
			String basic = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8));
			assertEquals(200, resp.getStatus());
			assertEquals("text/plain; charset=utf-8", resp.getContentType());
			// X-Reply is a custom response header, and it is read through getUnregisteredHeaders.
			assertEquals("yes", resp.getUnregisteredHeaders().get("X-Reply"));
			assertEquals("PUT|" + basic + "|\"urn:a\"|text/xml; charset=utf-8|<a/>",
				new String(resp.getBytes(), StandardCharsets.UTF_8));

			//  the kept connection carries the next request
			HTTPResponse fault = new HTTPRequest(session, HTTP.Method.getNumber("POST"),
				new URI(uri + "?fail")).sendBytes("x".getBytes(StandardCharsets.UTF_8));
			// The ?fail query makes the handler answer 500, and the client must still return a
			// response carrying that status and the body rather than throw.
			assertEquals(500, fault.getStatus());
			// This request sets no authorization, SOAPAction or content type, so each echoes as
			// null; nothing carries over from the first request on the same session.
			assertEquals("POST|null|null|null|x", new String(fault.getBytes(), StandardCharsets.UTF_8));
		}
		finally
		{
			// Stopping with delay 0 closes the server at once, even when an assertion above has
			// failed.
			server.stop(0);
		}
	}

	@Test
	void refusedConnectionIsTransportExceptionReason5 () throws Exception
	{
		int port;
		// Binding port 0 and closing the socket right away leaves a port that was just free and
		// now has no listener, so the connect is refused.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		HTTPRequest req = new HTTPRequest(new HTTPSession(), HTTP.Method.getNumber("POST"),
			new URI("http://127.0.0.1:" + port + "/"));

		// The refusal must surface as TransportException itself, and the test pins its reason code
		// at 5.
		TransportException e = assertThrows(TransportException.class, () -> req.send());
		assertEquals(5, e.getReason());
	}

	/**
	 * Starts an https server on 127.0.0.1 with a self-made certificate for the
	 * subject alternative name san, and makes the default SSL context trust it.
	 */
	private static HttpsServer httpsServer (Path dir, String san) throws Exception
	{
		Path ks = dir.resolve(san.replace(':', '-') + ".p12");
		// keytool from the running JDK generates an EC key pair and a self-signed certificate
		// carrying the given SAN, valid for two days; inheritIO sends its output to the test log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "server", "-keyalg", "EC", "-dname", "CN=server", "-ext", "SAN=" + san, "-validity", "2",
			"-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret").inheritIO().start();
		// keytool must exit with 0 before the keystore file is read.
		assertEquals(0, keytool.waitFor());

		KeyStore store = KeyStore.getInstance(ks.toFile(), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as both key store and trust store, so the server's only
		// certificate is also the one the client trusts.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// The client under test is handed no SSLContext, so this trust reaches it only through the
		// JVM-wide default.
		SSLContext.setDefault(ssl);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			// Status 204 with length -1 sends no body.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	void httpsAcceptsOnlyACertificateForTheTargetHost (@TempDir Path dir) throws Exception
	{
		// The original default is saved so that each finally block can restore it.
		SSLContext old = SSLContext.getDefault();
		HttpsServer right = httpsServer(dir, "ip:127.0.0.1");
		try
		{
			HTTPRequest req = new HTTPRequest(new HTTPSession(), HTTP.Method.getNumber("GET"),
				new URI("https://127.0.0.1:" + right.getAddress().getPort() + "/"));
			assertEquals(204, req.send().getStatus());
		}
		finally
		{
			right.stop(0);
			// The default is restored here, and the second httpsServer call then sets its own
			// again.
			SSLContext.setDefault(old);
		}

		//  trusted, but issued for another name
		HttpsServer other = httpsServer(dir, "dns:other.example");
		try
		{
			HTTPRequest req = new HTTPRequest(new HTTPSession(), HTTP.Method.getNumber("GET"),
				new URI("https://127.0.0.1:" + other.getAddress().getPort() + "/"));
			TransportException e = assertThrows(TransportException.class, () -> req.send());
			// Trust succeeds but the name check fails, and that case must map to reason 9, apart
			// from the refused (5) and timed-out (8) cases.
			assertEquals(9, e.getReason());
		}
		finally
		{
			other.stop(0);
			SSLContext.setDefault(old);
		}
	}

	@Test
	void httpsHandshakeWithASilentServerTimesOut () throws Exception
	{
		//  the backlog takes the connection; nothing ever answers the handshake
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			HTTPClientContext context = new HTTPClientContext(new HTTPSession());
			// The context's timeout must end the wait well inside the ten-second limit below.
			context.setTimeouts(500);
			HTTPRequest req = new HTTPRequest(context);
			req.setRequestTarget(HTTP.Method.getNumber("GET"), new URI("https://127.0.0.1:" + silent.getLocalPort() + "/"));

			// assertTimeoutPreemptively runs the send on another thread and aborts it after ten
			// seconds, so a missing timeout fails the test instead of hanging it.
			TransportException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(TransportException.class, () -> req.send()));
			// Reason 8 must distinguish an unanswered handshake from a refusal (5) and a name
			// mismatch (9).
			assertEquals(8, e.getReason());
		}
	}
}
