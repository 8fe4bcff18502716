/*
 * Tests WSSecHelper on small SOAP 1.1 documents parsed with a namespace-aware DOM builder. When no
 * Header exists, adding a token must create a Header and a wsse:Security element ahead of the
 * Body. When a Security header already exists, it is reused and the new token goes first in it.
 * Asking for the header of a non-SOAP document must throw, and the password digest must equal
 * Base64 of SHA-1 over nonce, created time and password. The parse helper and both namespace
 * constants are also used by the binary token test.
 */
package com.raldevik.security.wss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WSSecHelperTest {

    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: without it the DOM leaves getLocalName null, and every
        // lookup by namespace here would fail.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void addsTokenToNewSecurityHeaderAndFindsIt() throws Exception {
        Document doc = parse("<s:Envelope xmlns:s='" + SOAP11 + "'><s:Body><ping/></s:Body></s:Envelope>");
        WSSecToken token = new WSSecSimpleIdentityAssertionToken("issuer", "issuer-secret", "alice");

        // The Envelope element is passed here while the next test passes the Document, so both
        // forms of addWssToken are exercised.
        Element added = WSSecHelper.addWssToken(doc.getDocumentElement(), token);

        // getFirstChild works as an element lookup only because the test XML contains no
        // whitespace text nodes.
        Element header = (Element) doc.getDocumentElement().getFirstChild();
        assertEquals(SOAP11, header.getNamespaceURI());
        assertEquals("Header", header.getLocalName());
        Element security = (Element) header.getFirstChild();
        assertEquals(WSSE, security.getNamespaceURI());
        assertEquals("Security", security.getLocalName());
        assertSame(added, security.getFirstChild());
        assertEquals("Body", header.getNextSibling().getLocalName());

        assertSame(added, WSSecHelper.getSecurityTokenElement(doc, added.getNamespaceURI(), added.getLocalName()));
        // Index 1 asks for a second matching token, and there is only one, so the result is null.
        assertNull(WSSecHelper.getSecurityTokenElement(doc, added.getNamespaceURI(), added.getLocalName(), 1));

        // the issuer's signature over issuer, subject and issue instant
        String signed = "issuer\nalice\n" + added.getAttribute("IssueInstant");
        // HmacSHA1, keyed with the UTF-8 bytes of the issuer secret and output as standard Base64,
        // must match the text of the Signature element.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("issuer-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))),
                     added.getElementsByTagNameNS(added.getNamespaceURI(), "Signature").item(0).getTextContent());
    }

    @Test
    void reusesExistingSecurityHeader() throws Exception {
        Document doc = parse("<s:Envelope xmlns:s='" + SOAP11 + "'><s:Header><wsse:Security xmlns:wsse='" + WSSE
            + "'><wsse:UsernameToken/></wsse:Security></s:Header><s:Body/></s:Envelope>");

        Element added = WSSecHelper.addWssToken(doc, new WSSecSimpleIdentityAssertionToken("i", "s", "bob"));

        // There is still only one Security header, so the existing one was reused rather than a
        // second added.
        assertEquals(1, doc.getElementsByTagNameNS(WSSE, "Security").getLength());
        assertSame(doc.getElementsByTagNameNS(WSSE, "Security").item(0), added.getParentNode());
        // The new token is placed before the UsernameToken that was already there.
        assertEquals("UsernameToken", added.getNextSibling().getLocalName());
    }

    @Test
    void rejectsNonSoapDocument() throws Exception {
        Document doc = parse("<notSoap/>");

        // A root that is not a SOAP Envelope is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> WSSecHelper.getWSSecHdr(doc));
    }

    @Test
    void passwordDigestIsBase64OfSha1OfNonceCreatedPassword() throws Exception {
        // The helper receives the nonce in Base64, so it has to decode it and hash the raw bytes
        // to match the expected value.
        byte[] nonce = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String created = "2003-07-16T01:24:32Z";

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update("taadtaadpstcsm".getBytes(StandardCharsets.UTF_8));
        // Expected value: SHA-1 over the raw nonce, then the created time and the password as
        // UTF-8, in that order, then Base64-encoded.
        String expected = Base64.getEncoder().encodeToString(sha1.digest());

        assertEquals(expected, WSSecHelper.digestNonceTimePwd(Base64.getEncoder().encodeToString(nonce), created, "taadtaadpstcsm"));
    }
}
