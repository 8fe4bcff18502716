package com.raldevik.util.readers;

import com.raldevik.util.DigestHelper;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlaccess.utils.ErrorList;
import com.raldevik.util.xmlschema.XSSchemaFactory;
import com.raldevik.util.xmlschema.XSUriFinder;
import com.raldevik.util.xmlschema.XSUriResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * The base of the readers of one web-service document (WS-Policy, ...): it reads one
 * document, collects the errors found in it, and finds referenced documents through its
 * finder (http and https through {@link WSDocumentCredHelper}, other URLs directly).
 */
public abstract class WSDocumentReader {

    private static Logger logger = APLogManager.getLogger("com.raldevik.util.readers.WSDocumentReader");

    private static TextManager errors = com.raldevik.util.Package.errors;

    /** When set, the source bytes of the document read are added to it. */
    protected DigestHelper m_digest;

    /** True once a document has been handed to the reader. */
    protected boolean m_readStarted;

    /** Finds the documents named by URIs. */
    protected XSUriFinder m_finder = new DocumentFinder();

    private boolean m_readDone;
    private final ErrorList m_errors = new ErrorList();

    /**
     * @return the kind of document read, for messages
     */
    public abstract String getFileType();

    /**
     * @return the name of the document read, or null
     */
    public abstract String getFileName();

    /**
     * @return the bundle holding the texts of the error IDs this reader reports
     */
    public abstract TextManager getTextManager();

    /**
     * @throws IllegalStateException if this reader has already been given a document
     */
    protected void checkRead() {
        if (m_readStarted) {
            throw new IllegalStateException(errors.getText("reader-already-read", getFileType(), getFileName()));
        }
    }

    /**
     * Marks the document as completely read.
     */
    protected void setReadDone() {
        m_readDone = true;
    }

    /**
     * @throws WrappedWSDocException if a document was started but not completely read, or
     *         errors were reported while reading it
     */
    protected void checkErrors() {
        if ((m_readStarted && !m_readDone) || m_errors.hasErrors()) {
            throw new WrappedWSDocException(new WSDocumentFileException(
                errors.getText("reader-errors", getFileType(), getFileName(), m_errors.toString())));
        }
    }

    /**
     * Reports an error whose message is the text of an ID in {@link #getTextManager()}.
     * @param level the level, such as {@link ErrorList#ERROR}
     * @param node where the error is
     * @param cause the exception behind it, or null
     * @param id the message ID
     */
    public void reportErrorWithID(int level, Node node, Throwable cause, String id) {
        reportErrorWithID(level, node, cause, id, null);
    }

    /**
     * Reports an error whose message is the text of an ID in {@link #getTextManager()}.
     * @param level the level, such as {@link ErrorList#ERROR}
     * @param node where the error is
     * @param cause the exception behind it, or null
     * @param id the message ID
     * @param args the message arguments, or null
     */
    public void reportErrorWithID(int level, Node node, Throwable cause, String id, Object[] args) {
        String msg = args == null ? getTextManager().getText(id) : getTextManager().getText(id, args);
        m_errors.add(level, node, cause, msg);
        logger.log(level >= ErrorList.ERROR ? Level.WARNING : Level.INFO, "{0} {1}: {2}",
            new Object[] { getFileType(), getFileName(), msg });
    }

    /**
     * Thrown when a document cannot be read or processed.
     */
    public static class WSDocumentFileException extends Exception {
        public WSDocumentFileException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when a document cannot be read because the server refused the credentials.
     */
    public static class WSDocumentAuthException extends WSDocumentFileException {
        public WSDocumentAuthException(String msg) {
            super(msg);
        }
    }

    /**
     * Carries a {@link WSDocumentFileException} through code that cannot throw it, such as
     * an {@link XSUriFinder}.
     */
    public static class WrappedWSDocException extends RuntimeException {
        private final WSDocumentFileException m_wrapped;

        public WrappedWSDocException(WSDocumentFileException wrapped) {
            super(wrapped.getMessage(), wrapped);
            m_wrapped = wrapped;
        }

        /**
         * @return the exception carried
         */
        public WSDocumentFileException getWrappedException() {
            return m_wrapped;
        }
    }

    private static class DocumentFinder implements XSUriFinder {

        public InputStream getInputStream(String uri) throws IOException {
            return getResource(uri).getInputStream();
        }

        public XSUriResource getResource(String uri) throws IOException {
            URI target;
            try {
                target = new URI(uri);
            } catch (URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
            String scheme = target.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return XSSchemaFactory.getDefaultUriFinder().getResource(uri);
            }
            try {
                return WSDocumentCredHelper.getResource(target, null, 0);
            } catch (WSDocumentFileException e) {
                throw new WrappedWSDocException(e);
            } catch (com.raldevik.protocol.TransportException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
