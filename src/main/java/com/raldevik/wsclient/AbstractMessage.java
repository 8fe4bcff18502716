/*
 * Holds a web-service message whose content can exist at the same time as raw bytes with an
 * encoding, a decoded string, a parsed document, a DOM node and a MIME attachment set, and
 * converts between these forms on demand. Subclasses implement the public content getters and
 * setters by calling the protected xFromY helpers. Each helper fills one field from another and
 * records a failure through setError instead of throwing, so callers test m_error before the next
 * step. Request headers map each name to a list of values, and the operation type is copied from
 * the sender's endpoint when the message is built.
 */
package com.raldevik.wsclient;

import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.packagings.mtom.MtomUtils;
import com.raldevik.messaging.packagings.mtom.dotnet.DotNetMtomMessagePartList;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.FileUtil;
import com.raldevik.util.StringUtil;
import com.raldevik.util.soap.SOAPDom;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.DocumentMap;
import com.raldevik.util.xmlaccess.IdentityTransformer;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.XSLTFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base implementation of WSMessage.
 *
 */
public abstract class AbstractMessage implements WSMessage {
	protected static final String US_ASCII_ENCODING = "US-ASCII";
	protected static final String ISO_8859_1_ENCODING = "ISO-8859-1";
	protected static final String UTF_8_ENCODING = "UTF-8";
        /**
         * Charset used when no other encoding is chosen.
         */
        protected static final String DEFAULT_ENCODING = UTF_8_ENCODING;
	private static TextManager errors = Package.errors;

	protected AbstractMessage() { }

	/**
	 * Copies the endpoint's operation type so a message built for a one-way port carries that
	 * type; with no sender or endpoint the field keeps its REQUEST_RESPONSE default.
	 */
	protected AbstractMessage(WSSender sender) {
		m_sender = sender;
		
		if(m_sender != null) {
			WSEndpoint ep = m_sender.getEndpoint();
			if(ep != null) {
				setOpType(ep.getOpType());
			}
		}
	}

        public void setOwningMap(DocumentMap map) { m_map=map; }

        public DocumentMap getOwningMap() { return m_map; }

	/**
	 * A message built from a request shares its sender and starts with the request's saved error,
	 * so a failed request carries its error into the derived message.
	 */
	protected AbstractMessage(WSMessage request) {
		this(request.getSender());
		m_error = request.getError();
	}

	public final WSSender getSender() {
		return m_sender;
	}
	
	public final void setSender(WSSender sender) {
		m_sender = sender;
	}

	/**
	 * Requires a sender to have been set; the sender reference is used without a null check.
	 */
	public final WSEndpoint getEndpoint() {
		return m_sender.getEndpoint();
	}

	/**
	 * Drops every content form and the saved error, but leaves the sender, headers, content type,
	 * SOAP action and operation type as they are.
	 */
	public void clear() {
		m_attach     = null;
		m_error      = null;
		m_bytes      = null;
		m_encoding   = null;
		m_string     = null;
		m_doc        = null;
		m_node       = null;
		m_hasContent = false;
	}

	public abstract String getContentString();

	public abstract DocumentInstance getContentDocument();

	public abstract byte[] getContentBytes(String encoding);

	public abstract Node getContentNode();

	public abstract void setContentNode(Node nde);

	public abstract void setContentDocument(DocumentInstance doc);

	public abstract void setContentBytes(byte[] bytes, String encoding);

	public abstract void setContentFromAttachments();

	public abstract void setContentString(String str);

	public DocumentInstance getCurrentContentDocument() {
		return m_doc;
	}
	
	protected Attachments m_attach;

	/**
	 * Reads the whole file, then first tries to read it as a multipart attachment set. A set with
	 * at least one part supplies the root part's bytes and encoding as content. A set with no
	 * parts, or an IllegalStateException from parsing, makes the raw file the content with an
	 * unknown encoding. Any other failure becomes a MessageException that carries the raw file
	 * text, decoded with the platform default charset.
	 */
	public void setFromFile(File filename) throws MessageException {
		FileInputStream fis      = null;
		byte[]          filecontent = null;
		try {
			fis = new FileInputStream(filename);
			filecontent = FileUtil.copyToBytes(fis);
			boolean attachmentsFailed;
			try { // Try to parse it as Attachments
				Attachments attach = new Attachments(filecontent);
				if(attach.getAttachmentCount() < 1)
					attachmentsFailed = true;
				else { // It was an Attachments with at least one attachment
					byte[] root = attach.getRootPartBytes();
					String enc  = attach.getRootPartEncoding();
					setContentBytes(root, enc);
					setAttachments(attach);
					attachmentsFailed = false;
				}
			} catch (IllegalStateException e) {
				// Couldn't parse as Attachment
				attachmentsFailed = true;
			}
			if(attachmentsFailed) {
				// Encoding unknown until we parse it
				setContentBytes(filecontent, null);
				// Parsing here learns the encoding from the XML itself, because the bytes were
				// stored without one; it is skipped if setContentBytes already produced a
				// document.
				if (m_doc == null) {
					docFromBytes();
				}
			}
		} catch (Exception ex) {
			throw new MessageException(10, 0,
			                           errors.getText("Abstract-Message-Exception",
			                                          new Object[]{filename, ex}),
			                           null,
			                           filecontent == null ? null : new String(filecontent));
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				// No action needed
			}
		}
	}
	
	public final Attachments getAttachments() {
		return m_attach;
	}

	/**
	 * Passing null clears the attachments but does not reset m_hasContent.
	 */
	public void setAttachments(Attachments attach) {
		m_attach = attach;
		if (attach != null) {
			m_hasContent = true;
		}
	}

	/**
	 * getContentDocument runs first, so an error recorded while converting to a document is thrown
	 * here as well.
	 */
	public final DocumentInstance getContentDocumentOrThrow() throws MessageException {
		DocumentInstance out = getContentDocument();
		throwSavedError();
		return out;
	}

	/**
	 * Returns a SOAP 1.1 envelope whose body holds a fault built from the saved error in place of
	 * the content. The conversion is skipped when an error already exists and is also replaced by
	 * the fault when the conversion itself records an error.
	 */
	public final DocumentInstance getContentDocumentOrFault() {
		DocumentInstance out = null;
		if(m_error == null) {
			out = getContentDocument();
		}
		if (m_error != null) {
			Document doc = DocumentInstanceFactory.newDocument();
			Element env = SOAPDom.SOAP1_1.createEnvelope(doc);
			Element body = SOAPDom.SOAP1_1.createBody(env);
			SOAPDom.SOAP1_1.createFaultFromFaultConvertable
			            (body, null, m_error);
			out = DocumentInstanceFactory.create(doc, false);
		}
		return out;
	}

	private Map requestHeaders;

	protected WSSender m_sender;
	protected MessageException m_error;
	protected boolean m_hasContent = false;
	/**
	 * Changed only through setHasXMLContent; none of the conversions below set it.
	 */
	private boolean m_isXML;   // true -> the content is XML (after having checked it)
	protected String m_soapAction;
	protected String m_relativeUrl;

	protected byte[]       m_bytes;
	protected String       m_encoding;
	protected String       m_string;
	protected DocumentInstance m_doc;
	protected Node         m_node;
	protected DocumentMap  m_map;
	protected MimeType     m_contentType;
	protected int          m_opType = AbstractEndpoint.OPTYPE_REQUEST_RESPONSE;

	public final MessageException getError() {
		return m_error;
	}

	/**
	 * Keeps only the first error; later calls are ignored, so the earliest failure in a conversion
	 * chain is the one reported.
	 */
	public void setError(MessageException error) {
		if (m_error == null) {
			m_error = error;
		}
	}

	public final void throwSavedError() throws MessageException {
		if (m_error != null) {
			throw m_error;
		}
	}

	public final boolean hasContent() {
		return m_hasContent;
	}
	
	public final boolean hasXMLContent() {
		return m_isXML;
	}
	
	public String getContentEncoding(){
		return m_encoding;
	}
	
	public void setHasXMLContent(boolean is){
		m_isXML = is;
	}
	
	public String getRequestRelativeURL() {
		return m_relativeUrl;
	}
	
	public void setRequestRelativeURL(String url) {
		m_relativeUrl = url;
	}
	
	public String getSOAPAction() {
		return m_soapAction;
	}
	
	public void setSOAPAction(String soapAction) {
		m_soapAction = soapAction;
	}

	/**
	 * Fills the bytes and their encoding from the root attachment part; a missing attachment set
	 * or a failing read is recorded as an error.
	 */
	protected void bytesFromAttachments() {
		if (m_attach == null) {
			setError(new MessageException(10, 0,
			                              "No message is available"));
			return;
		}
		try {
			m_encoding = m_attach.getRootPartEncoding();
			m_bytes = m_attach.getRootPartBytes();
		} catch (Exception ex) {
			setError
			            (new MessageException(3,
			                                  0,
			                                  errors.getText("Abstract-Message-Exception2"),
			                                  ex));
		}
	}

	/**
	 * True when bytes exist and either their encoding is still unknown or it equals the requested
	 * one, so unknown-encoding bytes are accepted for any request.
	 */
	protected boolean bytesExistForEncoding(String encoding) {
		boolean val = false;
		if (m_bytes != null) {
			if (m_encoding == null) {
				val = true;
			} else if (m_encoding.equals(encoding)) {
				val = true;
			}

		}
		return val;
	}

	/**
	 * Re-encodes the stored bytes into the requested encoding. With an unknown encoding the bytes
	 * are parsed to learn it, and the document's source is then converted. Otherwise the bytes are
	 * decoded, the XML declaration's encoding attribute is rewritten and the string is encoded
	 * again, so the declaration matches the new bytes.
	 */
	protected void bytesFromBytes(String encoding) {
		if (m_bytes == null) {
			return;
		}
		if (m_encoding == null) {
			// No encoding yet, so find it out regardless
			docFromBytes();
			if (m_doc != null) {
				bytesFromDoc(encoding);
			}
		} // If we need to change the encoding to something else, do it
		else if (!m_encoding.equals(encoding)) {
			if (m_string == null) {
				stringFromBytes();
			}
			if (m_error == null) {
				m_string = replaceEncodingAttribute(m_string, encoding);
				bytesFromString(encoding);
			}
		}
	}
	
	/**
	 * Replace the value of the encoding attribute, e.g. UTF-8, in the XML declaration, if present.
	 */
	private static String replaceEncodingAttribute (String str, String newEncoding) {
		// Only the first 40 characters are searched for "encoding". The two patterns cover a
		// declaration with version before encoding and one with encoding before version; any other
		// attribute after the encoding stops both from matching. For example, <?xml version="1.0"
		// encoding="ISO-8859-1"?> with UTF-8 becomes <?xml version="1.0" encoding="UTF-8"?>.
		if (newEncoding != null && str.substring(0, Math.min(str.length(), 40)).indexOf("encoding") != -1) {
			str = str.replaceFirst("<\\?xml\\s+(version=[\"'][^\"']*[\"'])?\\s*encoding=[\"'][^\"']*[\"']\\s*\\?>", "<?xml $1 encoding=\""+newEncoding+"\"?>");
			str = str.replaceFirst("<\\?xml\\s+encoding=[\"'][^\"']*[\"']\\s*(version=[\"'][^\"']*[\"'])?\\s*\\?>", "<?xml $1 encoding=\""+newEncoding+"\"?>");
		}
		return str;
	}

	/**
	 * Takes the document's original source bytes and the encoding it reports.
	 */
	protected final void bytesFromDoc() {
		if (m_doc == null) {
			setError(new MessageException(10, 0,
			                              "No message is available"));
			return;
		}
		m_bytes = m_doc.getSource();
		m_encoding = m_doc.getEncoding();
	}

	/**
	 * A null encoding keeps the document's own encoding; otherwise the source bytes are converted
	 * to the requested one.
	 */
	protected final void bytesFromDoc(String encoding) {
		bytesFromDoc();
		if (encoding != null) {
			bytesFromBytes(encoding);
		}
	}

	protected final void bytesFromNode(String encoding) {
		if (m_node == null) {
			setError(new MessageException(10, 0,
			                              "No message is available"));
			return;
		}
		try {
			// Use identity transformer to transform node to bytes in given encoding
			IdentityTransformer id = XSLTFactory.newIdentityTransformer();
			// With no requested encoding the transformer's default output encoding is used and
			// recorded, so m_encoding always names the charset of the bytes just written.
			if (encoding == null) {
				encoding = id.getOutputProperty(OutputKeys.ENCODING);
			} else {
				id.setOutputProperty(OutputKeys.ENCODING, encoding);
			}
			m_bytes = id.transformToBytes(m_node);
			m_encoding = encoding;
		} catch (TransformerException ex) {
			setError
			            (new MessageException(3,
			                                  0,
			                                  errors.getText("Abstract-Message-Exception3"),
			                                  ex));
		}
	}

	/**
	 * A null encoding is a caller error and is thrown at once instead of being recorded.
	 */
	protected final void bytesFromString(String encoding) {
		if (encoding == null) {
			throw new IllegalArgumentException(errors.getText("Abstract-Illegal-Exception"));
		}
		if (m_string == null) {
			setError(new MessageException(10, 0,
			                              "No message is available"));
			return;
		}
		try {
			m_bytes = m_string.getBytes(encoding);
			m_encoding = encoding;
		} catch (UnsupportedEncodingException ex) {
			setError
			            (new MessageException(10,
			                                  0,
			                                  "Unrecognized message character encoding " + m_encoding,
			                                  ex,
			                                  getContentString()));
		}
	}

	protected void docFromAttachments() {
		if (m_attach == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error")));
			return;
		}
		try {
			m_doc = m_attach.getRootPartDocument();
		} catch (Exception ex) {
			setError
			            (new MessageException(3,
			                                  0,
			                                  errors.getText("Abstract-set-Error2"),
			                                  ex));
		}
	}

	protected final void docFromBytes() {
		if (m_bytes == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error3")));
			return;
		}
		// Parse content to document
		try {
			// Content types that DotNetMtomMessagePartList accepts are parsed as MTOM, using the
			// full content-type string; all other bytes are parsed with the stored encoding, which
			// may be null.
			if ((m_contentType != null) && DotNetMtomMessagePartList.match(m_contentType)) {
				m_doc = MtomUtils.parseMtom(m_contentType.toString(), m_bytes);
			} else {
				m_doc = DocumentInstanceFactory.create(m_bytes, m_encoding, false, ParserFeatures.AP_INCREMENTAL);
			}
			// When the encoding was unknown, the one found by the parser is kept so later
			// conversions can rely on it.
			if (m_encoding == null) {
				m_encoding = m_doc.getEncoding();
			}
		} catch (Exception ex) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error4"),
			                              ex,
			                              "(Encoding : '" + m_encoding + "')\n" + new String(m_bytes)));
		}
	}

	/**
	 * Goes through bytes instead of wrapping the node directly, so it replaces m_bytes and
	 * m_encoding with the node's serialized form.
	 */
	protected final void docFromNode() {
		if (m_node == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error5")));
			return;
		}

		// Convert node to bytes using the transformer's default encoding
		bytesFromNode(null);

		if (m_error == null) {
			// Now make document from bytes
			docFromBytes();
		}
	}

	protected final void docFromString() {
		if (m_string == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error5")));
			return;
		}
		try {
			m_doc = DocumentInstanceFactory.create(m_string, false, ParserFeatures.AP_INCREMENTAL);
		} catch (Exception ex) {
			setError
			            (new MessageException(10, 0,
			                              "Unparsable response",
			                              ex,
			                              m_string));
		}
	}

	protected void nodeFromAttachments() {
		docFromAttachments();
		if (m_error == null) {
			nodeFromDoc();
		}
	}

	protected final void nodeFromBytes() {
		docFromBytes();
		if (m_error == null) {
			nodeFromDoc();
		}
	}

	protected final void nodeFromDoc() {
		if (m_doc == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error5")));
			return;
		}
		// The node form is always the root element of the parsed document, not the document node.
		m_node = m_doc.getDOM().getDocumentElement();
	}

	protected final void nodeFromString() {
		docFromString();
		if (m_error == null) {
			nodeFromDoc();
		}
	}

	protected final void stringFromBytes() {
		if (m_bytes == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error5")));
			return;
		}
		try {
			if (m_encoding == null) {
				// With no known encoding the charset is guessed from the bytes, and m_encoding
				// stays null.
				m_string = new String(m_bytes, StringUtil.guessEncoding(m_bytes));
			} else {
				m_string = new String(m_bytes, m_encoding);
			}
		} catch (UnsupportedEncodingException ex) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error6",
			                                            new Object[]{m_encoding}),
			                              ex));
		}
	}

	protected final void stringFromNode() {
		if (m_node == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error5")));
			return;
		}
		try {
			// Use identity transformer to transform node to string
			IdentityTransformer id = XSLTFactory.newIdentityTransformer();
			m_string = id.transformToString(m_node);
		} catch (TransformerException ex) {
			setError
			            (new MessageException(3,
			                                  0,
			                                  errors.getText("Abstract-set-Error7"),
			                                  ex));
		}
	}

	protected final void stringFromDoc() {
		if (m_doc == null) {
			setError
			            (new MessageException(10, 0,
			                              errors.getText("Abstract-set-Error5")));
			return;
		}
		// A document with source bytes is decoded from those bytes so the text matches the
		// original exactly; this also replaces m_bytes and m_encoding. Without a source, the root
		// element is serialized, and m_node is set as a side effect.
		if (m_doc.hasSource()) {
			// Use bytes to guarantee lossless serialization
			m_bytes = m_doc.getSource();
			m_encoding = m_doc.getEncoding();
			stringFromBytes();
		} else {
			try {
				m_node = m_doc.getDOM().getDocumentElement();
				// Use identity transformer to transform node to string
				IdentityTransformer id = XSLTFactory.newIdentityTransformer();
				m_string = id.transformToString(m_node);
			} catch (TransformerException ex) {
				setError
				            (new MessageException(3,
				                                  0,
				                                  errors.getText("Abstract-set-Error7"),
				                                  ex));
			}
		}
	}

	public void setHeadersMap(Map requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public Map getHeadersMap() {
		return requestHeaders;
	}

	public boolean hasHeaders() {
		return (requestHeaders != null) && (requestHeaders.size() > 0);
	}

	/**
	 * Returns the stored list itself, or null when there are no headers or no entry for the name.
	 */
	public List getHeaderValues(String name) {
		if (requestHeaders == null)
			return null;
		return (List)requestHeaders.get(name);
	}

	public String getHeader(String name) {
		List values = getHeaderValues(name);
		if (values == null)
			return null;

		// Several values are joined with ", "; for example a list holding "a" and "b" gives "a,
		// b", and an empty list gives "".
		if (values.size() == 1)
			return (String)values.get(0);

		// if there are multiple headers with same name
		// separate them with comma
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(values.get(i));
		}
		return buf.toString();
	}

	/**
	 * Adds a value after any existing ones for the name. A map created here is a TreeMap, so names
	 * are kept in sorted, case-sensitive order.
	 */
	public void setHeader(String name, String value) {
		if (requestHeaders == null) {
			requestHeaders = new TreeMap();
		}
		List values = (List)requestHeaders.get(name);
		if (values == null) {
			values = new ArrayList();
			requestHeaders.put(name, values);
		}
		values.add(value);
	}
	
	/**
	 * Replaces every value for the name with a single one.
	 */
	public void replaceHeader(String name, String value) {
		if (requestHeaders == null) {
			requestHeaders = new TreeMap();
		}
		List values = new ArrayList();
		requestHeaders.put(name, values);
		values.add(value);
	}

	public MessageHeaderIterator getMessageHeaders() {
		Map m = requestHeaders;
		// An empty map stands in when there are no headers, so the iterator's first next() returns
		// false.
		if (m == null) {
			m = new HashMap();
		}
		return new MessageHeaderMapIterator(m);
	}

	public void setContentType(MimeType type) {
		m_contentType = type;
	}

	public MimeType getContentType() {
		return m_contentType;
	}

	public int getOpType() {
		return m_opType;
	}
	
	public void setOpType(int value) {
		m_opType = value;
	}

	/**
	 * Flattens the name-to-list map into one name and value pair per value; name() and value() are
	 * valid only after next() returns true.
	 */
	private static class MessageHeaderMapIterator implements MessageHeaderIterator {
		private Iterator m_mapIterator;
		private Iterator m_listIterator;

		private String m_name;
		private String m_value;

		MessageHeaderMapIterator(Map headerMap) {
			m_mapIterator = headerMap.entrySet().iterator();
		}

		public boolean next() {
			while (true) {
				// Values left in the current list are returned first; only when it runs out does
				// the loop move on to the next map entry.
				if ((m_listIterator != null) && m_listIterator.hasNext()) {
					m_value = (String)m_listIterator.next();
					return true;
				}
				if (!m_mapIterator.hasNext()) {
					return false;
				}

				Map.Entry entry = (Map.Entry)m_mapIterator.next();

				m_name = (String)entry.getKey();
				List values = (List)entry.getValue();
				// An entry with a null or empty list yields no pairs and is skipped by the next
				// loop turn.
				if (values != null) {
					m_listIterator = values.iterator();
				} else {
					// Entry without values
					m_listIterator = null;
				}
			}
		}

		public String name() {
			return m_name;
		}

		public String value() {
			return m_value;
		}
	}
	
	/**
	 * Builds a readable summary of the message for diagnostics. It calls getContentString, so it
	 * can trigger a content conversion.
	 */
	public String getMessageInfo() {
		StringBuffer buf = new StringBuffer();
	
		buf.append(getClass().getName());
		buf.append("\n");
		buf.append("\tContentType : ");
	
		if (m_contentType != null) {
			buf.append(m_contentType);
		} else {
			buf.append("<null>");
		}
		buf.append("\n");
		// Integer.MIN_VALUE marks that there is no sender, and the status line is left out in that
		// case.
		int status = (m_sender != null) ? m_sender.getStatus() : Integer.MIN_VALUE;

		if (status != Integer.MIN_VALUE) {
			buf.append("\tStatus : ");
			buf.append(status);
			buf.append("\n");
		}
		if (requestHeaders != null) {
			buf.append("\tHeaders\n");
			Iterator hdrs = requestHeaders.entrySet().iterator();
			while (hdrs.hasNext()) {
				Map.Entry hdr = (Map.Entry)hdrs.next();
				String name = (String)hdr.getKey();
				buf.append("\t\t");
				buf.append(name);
				buf.append(" : ");
				buf.append(getHeader(name));
				buf.append("\n");
			}
		}
		if (m_attach != null) {
			int c = m_attach.getAttachmentCount();
			buf.append("\tAttachment Count : ");
			buf.append(c);
			buf.append("\n");
		}
		buf.append("\n--------- Content -------------\n");
		buf.append(getContentString());
		buf.append("\n-------------------------------\n");
		return buf.toString();
	}
}
