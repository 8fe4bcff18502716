/*
 * Checks ClientSecurityHandler at two levels. Application security adds a WS-Security header to a
 * parsed SOAP envelope: a username token with a password digest when Username and Password are
 * given, or an HMAC-signed identity assertion when issuer credentials are given. Transport
 * security makes a sender send HTTP Basic credentials, which a local JDK HttpServer captures. The
 * digest and signature are recomputed from values read back out of the token, so the random nonce
 * and the timestamps do not need to be predicted.
 */
package com.raldevik.wsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldevik.protocol.creds.SimpleCredentialSet;
import com.raldevik.protocol.creds.SimpleObjectCredential;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** W7: client WS-Security token and transport credentials. */
class ClientSecurityHandlerTest {

    /**
     * WSSE holds Security, UsernameToken, Username, Nonce and Password, WSU holds Created, and AMF
     * holds IdentityAssertion, Subject and Signature.
     */
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String AMF = "http://namespace.raldevik.com/amf";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /**
     * Takes alternating names and values, so "Username","alice" becomes one credential. An odd
     * count throws ArrayIndexOutOfBoundsException at the last name.
     */
    static SimpleCredentialSet creds(String... nameValues) {
        SimpleCredentialSet cs = new SimpleCredentialSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            cs.addCredential(new SimpleObjectCredential(nameValues[i], nameValues[i + 1]));
        }
        return cs;
    }

    /**
     * The parser must be namespace aware for the getElementsByTagNameNS lookups to match. The
     * envelope has no Header, so the handler has to create one.
     */
    static Document envelope() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        String env = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><t:op xmlns:t=\"urn:t\"/></soap:Body></soap:Envelope>";
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(env.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the text of the first matching descendant. If there is none, item(0) is null and the
     * test fails with a NullPointerException.
     */
    static String child(Element parent, String ns, String local) {
        return parent.getElementsByTagNameNS(ns, local).item(0).getTextContent();
    }

    @Test
    void usernameTokenIsAddedWithPasswordDigest() throws Exception {
        ClientSecurityHandler handler = new ClientSecurityHandler("urn:dest");
        handler.setApplicationCreds(creds("Username", "alice", "Password", "s3cret"));
        Document doc = envelope();
        handler.applyApplicationSecurity(doc);

        Element security = (Element) doc.getElementsByTagNameNS(WSSE, "Security").item(0);
        assertEquals("Header", security.getParentNode().getLocalName());
        Element token = (Element) security.getElementsByTagNameNS(WSSE, "UsernameToken").item(0);
        assertEquals("alice", child(token, WSSE, "Username"));

        // Recomputes the digest as Base64(SHA-1(decoded nonce bytes, then Created in UTF-8, then
        // the password)), feeding the three parts in that order.
        String nonce = child(token, WSSE, "Nonce");
        String created = child(token, WSU, "Created");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(nonce));
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update("s3cret".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(sha1.digest()), child(token, WSSE, "Password"));
    }

    @Test
    void identityAssertionIsSignedByTheTrustedIssuer() throws Exception {
        ClientSecurityHandler handler = new ClientSecurityHandler("urn:dest");
        handler.setApplicationCreds(creds("TrustedIssuer", "issuer", "TrustedIssuerSecret", "key", "Subject", "bob"));
        Document doc = envelope();
        handler.applyApplicationSecurity(doc);

        Element security = (Element) doc.getElementsByTagNameNS(WSSE, "Security").item(0);
        Element token = (Element) security.getElementsByTagNameNS(AMF, "IdentityAssertion").item(0);
        assertEquals("issuer", token.getAttribute("Issuer"));
        assertEquals("bob", child(token, AMF, "Subject"));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signed text is Issuer, Subject and IssueInstant joined by newlines, for example
        // "issuer\nbob\n" followed by the instant, under HMAC-SHA1 keyed with the issuer secret.
        byte[] sig = mac.doFinal(("issuer\nbob\n" + token.getAttribute("IssueInstant")).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(sig), child(token, AMF, "Signature"));
    }

    @Test
    void transportSecuritySetsBasicCredentialsOnTheSender() throws Exception {
        // A one-element array lets the handler lambda, which runs on the server thread, hand the
        // header back to the test.
        final String[] auth = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            auth[0] = ex.getRequestHeaders().getFirst("Authorization");
            ex.getRequestBody().readAllBytes();
            byte[] b = "<ok/>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            WSEndpoint ep = WSClient.createEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/svc", null);
            WSSender sender = ep.createSender(WSClient.createSession());
            // This handler is built from the endpoint itself, unlike the application tests, which
            // pass a destination string.
            ClientSecurityHandler handler = new ClientSecurityHandler(ep);
            handler.setTransportCreds(creds("Username", "carol", "Password", "pw"));
            // Applied to the sender before the message is created and sent, so the Basic
            // credentials go out with the request.
            handler.applyTransportSecurity(sender);

            WSMessage req = sender.createMessage();
            req.setContentString("<t:op xmlns:t=\"urn:t\"/>");
            WSMessage resp = sender.send(req);
            // Turns a transport failure stored on the response into an exception, so a failed send
            // cannot pass unnoticed.
            resp.throwSavedError();
            // For carol and pw the expected header is "Basic Y2Fyb2w6cHc=".
            assertEquals("Basic " + Base64.getEncoder().encodeToString("carol:pw".getBytes(StandardCharsets.UTF_8)), auth[0]);
        } finally {
            server.stop(0);
        }
    }
}
