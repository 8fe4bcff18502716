/*
 * Round-trips HTTP request and response messages through RESTDocument's XML envelope, writing each
 * one to text and parsing it again before reading it back. The request test checks the method, URL
 * template substitution, target URI building, header lookup and an XML body. The response test
 * checks the status and a binary body that travels beside the envelope rather than inside it. The
 * last test checks UTF-8 percent decoding and encoding of query parameters.
 */
package com.raldevik.util.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.transports.http.BasicHttpRequestMessage;
import com.raldevik.messaging.transports.http.BasicHttpResponseMessage;
import com.raldevik.protocol.mime.MimeType;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class RESTDocumentTest {

    /** Writes the envelope out and parses it back, as a peer would receive it. */
    private static Document reparse(Document env) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(env), new StreamResult(out));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the reparsed DOM would carry no namespace URIs, unlike the
        // document a real receiver builds.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void requestGoesToEnvelopeAndBack() throws Exception {
        BasicHttpRequestMessage msg = new BasicHttpRequestMessage() {
            { setRequestUri("http://127.0.0.1:8080/shop/orders/42?expand=items"); }
        };
        msg.setWebMethod(WebMethod.PUT);
        msg.setQueryString("expand=items");
        msg.setMediaType(new MimeType("text/xml"));
        msg.setMessageHeader("X-Trace", "t1");
        msg.setMessageContent(new BytesMessageContentCache("<order id='42'/>".getBytes(StandardCharsets.UTF_8)));

        // The template orders/{id} with id set to 42 gives orders/42 as the relative URI. Filling
        // the same value into the full template and appending the original query gives the
        // expected target URI.
        Document env = reparse(new RESTDocument(msg, "orders/{id}", Collections.singletonMap("id", "42")).serializeToXML());
        RESTDocument back = new RESTDocument(env, null);

        assertTrue(RESTDocument.isApRestDocument(env));
        assertTrue(back.isRequest());
        assertEquals("PUT", back.getHttpMethod());
        assertEquals("orders/{id}", back.getRelativeUrl());
        assertEquals("orders/42", back.generateRelativeURI());
        assertEquals("http://127.0.0.1:8080/shop/orders/42?expand=items",
                     back.generateTargetURI("http://127.0.0.1:8080/shop/orders/{id}"));
        // The header is set as X-Trace but read as x-trace, so the test expects lookup by the
        // lower-case name.
        assertEquals("t1", back.getHttpHeaders().get("x-trace"));
        assertEquals("text/xml", back.getContentType());
        assertEquals(RESTDocument.BODY_XML, back.getBodyType());
        assertEquals("42", back.getXmlBody().getAttribute("id"));
    }

    @Test
    void binaryResponseKeepsStatusAndBodyOutsideEnvelope() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        BasicHttpResponseMessage msg = new BasicHttpResponseMessage();
        msg.setMediaType(new MimeType("image/png"));
        msg.setMessageContent(new BytesMessageContentCache(png));

        Document env = reparse(new RESTDocument(msg, 201).serializeToXML());
        // The binary body is passed to the reading constructor because it is not inside the
        // envelope; the request test passes null there.
        RESTDocument back = new RESTDocument(env, png);

        assertFalse(back.isRequest());
        assertEquals(201, back.getStatus());
        assertEquals(RESTDocument.BODY_BINARY, back.getBodyType());
        assertEquals("image/png", back.getContentType());
        assertArrayEquals(png, back.generateMessageContent());
    }

    @Test
    void queryParametersAreUtf8PercentEncoded() throws Exception {
        // The expected value shows that the three escaped bytes decode together as one UTF-8
        // character and that the plus sign becomes a space.
        assertEquals("\u20ac 5", RESTDocument.parseQueryString("price=%E2%82%AC+5").get("price"));

        BasicHttpRequestMessage msg = new BasicHttpRequestMessage() {
            { setRequestUri("http://127.0.0.1:8080/shop/find?q=%C3%A9t%C3%A9"); }
        };
        msg.setWebMethod(WebMethod.GET);
        msg.setQueryString("q=%C3%A9t%C3%A9");
        msg.setMessageContent(new BytesMessageContentCache(new byte[0]));
        // The relative URL has no placeholder, so the extra price entry is expected in the target
        // URI's query next to the original q parameter.
        RESTDocument doc = new RESTDocument(msg, "find", Collections.singletonMap("price", "\u20ac5"));
        String target = doc.generateTargetURI("http://127.0.0.1:8080/shop/find");

        // The expected escapes are lower-case hex, so these checks depend on the case the encoder
        // produces.
        assertTrue(target.contains("q=%c3%a9t%c3%a9"), target);
        assertTrue(target.contains("price=%e2%82%ac5"), target);
    }
}
