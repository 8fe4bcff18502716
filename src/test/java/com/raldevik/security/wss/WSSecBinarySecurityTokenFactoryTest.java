/*
 * Builds SOAP envelopes that hold one BinarySecurityToken and checks which token class
 * WSSecBinarySecurityTokenFactory picks from the ValueType. An X.509 token must yield its
 * certificate, the certificate's public key and its wsu:Id, and must be matched by a
 * SecurityTokenReference. A token without an Id must get one assigned when a reference to it is
 * made. Session-token values are trimmed, an unknown ValueType yields BSTUnfamiliar, and data that
 * is no certificate throws WSSecTokenRuntimeException. Certificates come from keytool and are
 * written to a JUnit temp directory.
 */
package com.raldevik.security.wss;

import static org.junit.jupiter.api.Assertions.*;

import com.raldevik.security.wss.x509.WssX509Token;
import com.raldevik.security.wss.x509.WssX509Token_2004_01;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WSSecBinarySecurityTokenFactoryTest {

    /**
     * Namespace of the wsu:Id attribute that the factory reads and that one test removes.
     */
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

    /**
     * JUnit provides a fresh directory for each test, so every keystore file is new.
     */
    @TempDir
    Path dir;

    /** A self-signed certificate made with the JDK's keytool. */
    private X509Certificate makeCertificate() throws Exception {
        Path ks = dir.resolve("ks.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "t", "-keyalg", "EC", "-dname", "CN=Test", "-validity", "1",
            "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        // Reading all of keytool's merged output before waitFor keeps the process from blocking on
        // a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) store.getCertificate("t");
    }

    /**
     * Every token built here has wsu:Id 'Tok-1'; the value goes in as element text, so callers
     * pass only text that needs no XML escaping.
     */
    private static Document envelope(String valueType, String value) throws Exception {
        return WSSecHelperTest.parse("<s:Envelope xmlns:s='" + WSSecHelperTest.SOAP11 + "'><s:Header>"
            + "<wsse:Security xmlns:wsse='" + WSSecHelperTest.WSSE + "' xmlns:wsu='" + WSU + "'>"
            + "<wsse:BinarySecurityToken wsu:Id='Tok-1' ValueType='" + valueType + "'>" + value
            + "</wsse:BinarySecurityToken></wsse:Security></s:Header><s:Body/></s:Envelope>");
    }

    private static WSSecBinarySecurityToken parseToken(Document doc) {
        Element bst = WSSecHelper.getSecurityTokenElement(doc, WSSecHelperTest.WSSE, WSSecBinarySecurityToken.BST_TAG);
        return new WSSecBinarySecurityTokenFactory().getBST(bst);
    }

    @Test
    void parsesX509TokenAndResolvesReference() throws Exception {
        X509Certificate cert = makeCertificate();
        // The MIME encoder breaks the Base64 into lines, so the factory must accept line breaks
        // inside the value.
        Document doc = envelope(X509V3, Base64.getMimeEncoder().encodeToString(cert.getEncoded()));

        WSSecBinarySecurityToken tok = parseToken(doc);

        assertTrue(tok instanceof WssX509Token_2004_01);
        WssX509Token x509 = (WssX509Token) tok;
        // The first entry of the parsed chain must equal the certificate that was embedded.
        assertEquals(cert, x509.getCertificateChain()[0]);
        assertEquals(cert.getPublicKey(), x509.getKey());
        assertEquals("Tok-1", x509.getId());

        Element str = WSSecHelperTest.parse("<wsse:SecurityTokenReference xmlns:wsse='" + WSSecHelperTest.WSSE
            + "'><wsse:Reference URI='#Tok-1'/></wsse:SecurityTokenReference>").getDocumentElement();
        // A Reference whose URI is '#Tok-1' points at the token through its wsu:Id.
        assertTrue(STRHelper.isReferenceTo(str, x509));
    }

    @Test
    void referenceToX509TokenWithoutWsuIdResolves() throws Exception {
        X509Certificate cert = makeCertificate();
        Document doc = envelope(X509V3, Base64.getMimeEncoder().encodeToString(cert.getEncoded()));
        Element bst = WSSecHelper.getSecurityTokenElement(doc, WSSecHelperTest.WSSE, WSSecBinarySecurityToken.BST_TAG);
        // With the Id removed, asReference has to create one for the reference to work.
        bst.removeAttributeNS(WSU, "Id");

        WssX509Token x509 = (WssX509Token) parseToken(doc);
        Element str = x509.asReference(doc);

        // The Id is read after asReference, which must have written it onto the BST element.
        String id = bst.getAttributeNS(WSU, "Id");
        assertFalse(id.isEmpty());
        // The element, the reference and the token must all agree on the new Id.
        assertEquals(id, STRHelper.getRefId(str));
        assertEquals(id, x509.getWsuId());
    }

    @Test
    void parsesSessionTokensByValueType() throws Exception {
        // The spaces around the value must be trimmed away.
        WSSecBinarySecurityToken sm = parseToken(envelope(SiteMinderSessionToken.VALUE_TYPE, "  sm-session-value "));
        WSSecBinarySecurityToken other = parseToken(envelope("urn:unknown", "x"));

        assertEquals("sm-session-value", ((SiteMinderSessionToken) sm).getSsoTokenValue());
        assertEquals("Tok-1", sm.getWsuId());
        // Any ValueType the factory does not recognise falls back to BSTUnfamiliar.
        assertTrue(other instanceof BSTUnfamiliar);
    }

    @Test
    void undecodableCertificateRaisesTokenException() throws Exception {
        // 'AAAA' is valid Base64 but not a certificate, so the failure arises in certificate
        // parsing and must surface as WSSecTokenRuntimeException.
        Document doc = envelope(X509V3, "AAAA");

        assertThrows(WSSecTokenRuntimeException.class, () -> parseToken(doc));
    }
}
