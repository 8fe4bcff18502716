package com.raldevik.messaging.packagings.mtom;

import com.raldevik.messaging.messages.BytesMessageUtils;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Base64;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes MTOM/XOP bodies: a multipart/related package whose root part
 * (application/xop+xml) is the XML document and whose other parts hold the binary
 * content that xop:Include elements of the root refer to by Content-ID.
 */
public final class MtomUtils {
    private static boolean _apDoNotTranslate;
    private static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";

    private MtomUtils() {
    }

    /**
     * Returns the root document of an MTOM body, each xop:Include replaced by the content
     * of its part in base64.
     * @param rootContentType Content-Type of the body (multipart/related); when null the
     *        boundary is taken from the body and the first part is the root
     */
    public static DocumentInstance parseMtom(String rootContentType, byte[] asBytes) throws SAXException {
        return parse(new ByteArrayDataSource(asBytes, packageType(rootContentType)));
    }

    public static DocumentInstance parseMtom(String rootContentType, InputStream strm) throws IOException, SAXException {
        // The whole stream is buffered in memory before any part is parsed.
        return parse(new ByteArrayDataSource(strm, packageType(rootContentType)));
    }

    /**
     * Writes a document as an MTOM body with the boundary, start and start-info of
     * <code>contentType</code>: one application/xop+xml root part holding the document.
     */
    public static byte[] getBytesFromMtom(DocumentInstance xmlPartDoc, String contentType) throws Exception {
        // start-info of the package becomes the type parameter of the root part; text/xml is used
        // when it is absent.
        MimeType mt = new MimeType(contentType);
        String boundary = mt.getParam("boundary");
        if (boundary == null)
            throw new MessagingException("No boundary in MTOM content type " + contentType);
        String startInfo = mt.getParam("start-info");
        MimeType rootType = new MimeType("application", "xop+xml");
        // The charset falls back to UTF-8 when the document reports no encoding.
        rootType.setParam("charset", xmlPartDoc.getEncoding() == null ? "UTF-8" : xmlPartDoc.getEncoding());
        rootType.setParam("type", startInfo == null ? "text/xml" : startInfo);

        StringBuffer head = new StringBuffer();
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Type: ").append(rootType).append("\r\n");
        head.append("Content-Transfer-Encoding: binary\r\n");
        // Content-ID must equal the start parameter in angle brackets so a reader can locate the
        // root part.
        if (mt.getParam("start") != null)
            head.append("Content-ID: ").append(angle(mt.getParam("start"))).append("\r\n");
        // An empty line ends the part headers; the document bytes follow unchanged.
        head.append("\r\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes("US-ASCII"));
        // Only the root part is written, so no binary parts follow it. Content inlined by parse
        // stays in the document as base64 text.
        out.write(xmlPartDoc.getSource());
        // Closing delimiter: the boundary followed by a trailing "--".
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("US-ASCII"));
        return out.toByteArray();
    }

    /**
     * With no content type there is no start parameter, so parse uses the first part as the root.
     * MimeMultipart then takes the boundary from the body itself.
     */
    private static String packageType(String rootContentType) {
        return rootContentType == null ? "multipart/related" : rootContentType;
    }

    private static String angle(String cid) {
        // Content-ID headers carry the id inside <>; an id that already has brackets is left as it
        // is.
        return cid.startsWith("<") ? cid : "<" + cid + ">";
    }

    private static DocumentInstance parse(DataSource body) throws SAXException {
        try {
            MimeMultipart mm = new MimeMultipart(body);
            String start = new MimeType(body.getContentType()).getParam("start");
            // getBodyPart by id returns null when no part matches, which the check below turns
            // into an error.
            BodyPart root = (start == null) ? mm.getBodyPart(0) : mm.getBodyPart(angle(start));
            if (root == null)
                throw new SAXException("MTOM root part " + start + " not found");

            // charset may be null; it is passed to the document factory as is.
            String charset = new MimeType(root.getContentType()).getParam("charset");
            DocumentInstance doc = DocumentInstanceFactory.create(
                BytesMessageUtils.readBytes(root.getInputStream(), -1), charset, false, null);
            Document dom = doc.getDOM();
            NodeList includes = dom.getElementsByTagNameNS(XOP_NS, "Include");
            // Called once, before the first DOM change, and only when there is something to
            // replace.
            if (includes.getLength() > 0)
                doc.invalidate();
            while (includes.getLength() > 0) { // live list: each replaced Include leaves it
                // Always item 0, since the replaced element drops out of the live list; indexing
                // forward would skip elements.
                Element inc = (Element) includes.item(0);
                String href = inc.getAttribute("href");
                // An href without the cid: scheme is used as the id itself.
                String cid = href.startsWith("cid:") ? href.substring(4) : href;
                // + is escaped first so URLDecoder keeps it as a plus rather than turning it into
                // a space. Example: cid:a%40b+c looks up <a@b+c>.
                BodyPart part = mm.getBodyPart("<" + URLDecoder.decode(cid.replace("+", "%2B"), "UTF-8") + ">");
                if (part == null)
                    throw new SAXException("MTOM part " + href + " not found");
                // Each part is read fully and inlined; base64 grows it by 4/3, so a 3000-byte part
                // becomes 4000 characters of text.
                String b64 = Base64.getEncoder().encodeToString(BytesMessageUtils.readBytes(part.getInputStream(), -1));
                inc.getParentNode().replaceChild(dom.createTextNode(b64), inc);
            }
            return doc;
        } catch (MessagingException e) {
            // Every failure surfaces as SAXException, so callers handle a single exception type.
            throw new SAXException("MTOM body cannot be read: " + e.getMessage(), e);
        } catch (MimeTypeFormatException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
