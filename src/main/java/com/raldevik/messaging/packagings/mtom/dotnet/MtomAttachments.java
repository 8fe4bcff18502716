/*
 * Wraps one .NET MTOM body for attachment handling: it keeps the raw package bytes and content
 * type alongside a DotNetMtomMessagePartList whose single part holds the root XML. Reads of the
 * root go to that part. Writes go out through getMyBytes, which returns the stored bytes or, once
 * they are cleared, rebuilds a package around the current root document with
 * MtomUtils.getBytesFromMtom. setRootPart clears the stored bytes only when the part reports a
 * real change. The per-attachment getters report nothing, since parsing folds binary content into
 * the root document.
 */
package com.raldevik.messaging.packagings.mtom.dotnet;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.packagings.mtom.MtomUtils;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.ByteOutputStream;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.wsclient.AttachmentImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A re-packager implementation of AttachmentImpl for .NET MTOM messages.
 * The SOAP envelope within a .NET MTOM message contains the attachment manifest,
 * so an instance is specific to one message and not reusable.
  */
public class MtomAttachments implements AttachmentImpl {
    /**
     * Package bytes as last read or built; null means getMyBytes must rebuild them from the root
     * document.
     */
    private byte[] bytes;
    private String contentType;
    private DotNetMtomMessagePartList parts;

    public MtomAttachments(String mediaType, byte[] in) throws Exception {
        bytes = in; contentType = mediaType;
        parts = new DotNetMtomMessagePartList(mediaType, bytes);
    }

    /**
     * The stream is copied into memory first, so the same bytes can be written out unchanged and
     * also parsed.
     */
    public MtomAttachments(String mediaType, InputStream strm) throws Exception {
        ByteOutputStream bos = new ByteOutputStream();
        ByteOutputStream.copyToStream(strm, bos);
        bytes = bos.toByteArray(); contentType = mediaType;
        parts = new DotNetMtomMessagePartList(mediaType, bos.getInputStream());
    }

    /**
     * Reuses the message's part list, which must be this class's list because of the cast. bytes
     * stays null, so the first write builds a package from the root document; the content type
     * comes from the root part's media type.
     */
    public MtomAttachments(Message msg) throws MessageException {
        parts = (DotNetMtomMessagePartList) msg.getPartList();
        contentType = parts.getPart(0).getMediaType().toString();
    }

    /**
     * Builds an independent instance by reparsing the original's current bytes, rebuilding them
     * first if they were cleared.
     */
    public static MtomAttachments Copy(MtomAttachments original) throws Exception {
        return new MtomAttachments(original.contentType, original.getMyBytes());
    }

    public static boolean isMultipart(String mediaType) {
        try {
            return DotNetMtomMessagePartList.match( new MimeType(mediaType));
        } catch (MimeTypeFormatException ex) { return false; }
    }

    // AttachmentImpl
    public int getAttachmentCount() {
        // Always zero, because xop:Include content is folded into the root document during
        // parsing.
        return 0;
    }

    // AttachmentImpl
    public InputStream getMainInputStream() throws MessageException {
        return new ByteArrayInputStream(getRootPartBytes());
    }

    // AttachmentImpl
    public String getMainContentType() {
        return "text/xml";
    }

    // AttachmentImpl
    public byte[] getRootPartBytes() throws MessageException {
        return getRootPartContent().getBytesContent();
    }

    private MessageContent getRootPartContent() throws MessageException {
        return parts.getPart(0).getMessageContent();
    }


    // AttachmentImpl
    public String getRootPartEncoding() {
        return null; // MTOM encoding only UTF-8
    }

    // AttachmentImpl
    public String getContentType() {
        return contentType;
    }

    // AttachmentImpl
    public void setRootPart(DocumentInstance inst) throws MessageException {
        DotNetMtomMessagePart rootPart = (DotNetMtomMessagePart) parts.getPart(0);
        // update returns false when the new document equals the old one, so unchanged content
        // keeps the original bytes.
        if ( rootPart.update(inst)) {
            // forces getMyBytes() to regenerate the bytes from the MTOM containing the new XML
            bytes = null;
        }
    }

    // AttachmentImpl
    public void setRootPart(byte[] body, String encoding) throws Exception {
        // First tries the body as plain XML in the given encoding. Only if that fails and the
        // content type is MTOM is the body parsed as a whole package and its root document used
        // instead; other failures are rethrown.
        DocumentInstance doc = null;
        try {
            doc = DocumentInstanceFactory.create(body, encoding, false, null);
        } catch( Exception ex) {
            if (contentType != null && DotNetMtomMessagePartList.match(new MimeType(contentType))) {
                // Override Non-xml routing Specific body with body contained in MTOM message
                doc =  MtomUtils.parseMtom(contentType, body);
            } else {
                throw ex;
            }
        }
        setRootPart(doc);
    }

    // AttachmentImpl
    public void writeTo(OutputStream strm) throws IOException, MessageException {
        strm.write(getMyBytes());
    }

    // AttachmentImpl
    public DocumentInstance buildManifest() {
        // Builds an empty manifest: one attachments element in the vendor namespace with prefix ap
        // and no children.
        Document manifest = DocumentInstanceFactory.newDocument();
        Element root = DOM.createElementWithNamespaceDecl(
                manifest,
                "http://namespace.vendor.example/amf",
                "ap",
                MtomAttachments.ATTACHMENTS_LOCAL);
        manifest.appendChild(root);
        return DocumentInstanceFactory.create(manifest, false);
    }

    public DocumentInstance getRootPartDocument() throws MessageException {
        return getRootPartContent().getDocumentContent();
    }


    public InputStream getContentInputStream(int i) { return null; }
    public String getBodyString(String contentId) { return null; }   // AttachmentImpl
    public String getBodyString(int i) { return null; }
    public String getContentString(String contentId) { return null; }
    public String getContentString(int i) { return null; }
    public MessagePartList getPartList() { return parts; }
    public byte[] getAttachmentBytes() throws MessageException { return getMyBytes(); }

    public void writeWithHeaders(OutputStream strm) throws IOException, MessageException {
        strm.write(getMyBytes());
    }

    /**
     * Rebuilds the package lazily: the output holds one application/xop+xml root part using the
     * boundary, start and start-info of contentType. Any failure, such as a missing boundary
     * parameter, becomes a MessageException.
     */
    private byte[] getMyBytes() throws MessageException {
        if (bytes == null) {
            try {
                bytes = MtomUtils.getBytesFromMtom(getRootPartContent().getDocumentContent(), contentType);
            } catch (Exception ex) {
                throw new MessageException(1, 0, ex.getMessage(), ex);
            }
        }
        return bytes;
    }

    private static final String ATTACHMENTS_LOCAL = "attachments";
}
