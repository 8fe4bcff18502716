/*
 * Reads a WS-Policy document and collects a WSPolicy for either the root Policy element or each
 * direct child Policy. The document can come from a file path, a stream, a URI resolved by the
 * inherited finder, or an already parsed DocumentInstance. Every read variant ends in
 * readDocumentInstance, which records the document, marks reading started, parses the policies and
 * then marks reading done, turning any failure into a WSDocumentFileException. Two static helpers
 * fetch policy data from a live service: one downloads the text at the endpoint's ?policies
 * address, and the other sends a WS-MetadataExchange GetMetadata request and extracts the returned
 * sections and a policy hash.
 */
package com.raldevik.util.wspolicy;

import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.util.RuntimeExceptionWithCause;
import com.raldevik.util.StackTrace;
import com.raldevik.util.UriUtil;
import com.raldevik.util.readers.WSDocumentCredHelper;
import com.raldevik.util.readers.WSDocumentReader;
import com.raldevik.util.readers.XMLUtil;
import com.raldevik.util.soap.SOAPFaultGrok;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.wsclient.HTTPSession;
import com.raldevik.util.wsclient.Login;
import com.raldevik.util.wsclient.WebServiceClient;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

public class WSPolicyReader extends WSDocumentReader {

    private static final TextManager txtMgr = com.raldevik.util.wsdl.Package.errors;

    public static final String COMPONENT = "com.raldevik.WSPolicyReader";

    /**
     * Filled by readPolicies in document order; nothing shown here clears it.
     */
    private List policies = new ArrayList();
    private DocumentInstance m_docInst;
    private String m_wspolicyFileName;


	public static final String WSP_URI = "http://schemas.xmlsoap.org/ws/2004/09/policy";
	public static final String WSU_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	public static final String APP_URI = "http://namespace.raldevik.com/policy";
	static final String XSD_SCHEMA = "http://www.w3.org/2001/XMLSchema";


    public String getFileType() {
        return "WS-Policy";
    }

    public String getFileName() {
        return m_wspolicyFileName;
    }

    public TextManager getTextManager() {
        return txtMgr;
    }

    /**
     * Maps I/O and parse failures to a WSDocumentFileException whose formatted message names the
     * file, then hands the parsed document on.
     */
    private void createDocumentInstance(
		InputStream strm,
		String fileName,
		URI baseURI)
		throws WSDocumentFileException
	{
        DocumentInstance doc;
        try {
            doc = DocumentInstanceFactory.create(strm, false);
        } catch (IOException e) {
            String msg =
				txtMgr.getFormatted(
                    "io-exception",
                    new Object[] { fileName, e });
            throw new WSDocumentFileException(msg);
        } catch (SAXException e) {
            String msg =
				txtMgr.getFormatted(
                    "parse-exception",
                    new Object[] { fileName, e });
            throw new WSDocumentFileException(msg);
        }
        readDocumentInstance(doc, fileName, baseURI);
    }

    private void readDocumentInstance(
		DocumentInstance doc,
		String fileName,
		URI baseURI)
		throws WSDocumentFileException
	{
        // When a digest is configured, the document's source is added to it before any policy is
        // read.
        if (m_digest != null) {
            m_digest.addData(doc.getSource());
        }

        m_docInst = doc;
        m_readStarted = true;

        m_wspolicyFileName = fileName;

        // setReadDone runs only after every policy has parsed. Any exception, including a bad URI
        // or a transformer failure from WSPolicy, is rethrown with its stack trace appended to the
        // message.
        try {
            readPolicies(m_docInst.getDOM().getDocumentElement(), null, false, baseURI);
            setReadDone();
        } catch (Exception e) {
            String msg = txtMgr.getFormatted("process-exception", new Object [] {fileName, e});
            throw new WSDocumentFileException(msg+"\n"+StackTrace.getStackTrace(e));
        }
	}

	public synchronized void read(String fileName) throws IOException, WSDocumentFileException {
		checkRead();
		// open file and read into memory
		File file = new File(fileName);
		InputStream strm = new FileInputStream(file);

		// If the path cannot become a canonical URI, the base stays null, so policies get a URI
		// only from xml:base or a wsu Id.
		URI baseURI = null;
		try {
			baseURI = new URI(UriUtil.pathToCanonicalUri(fileName));
		} catch (URISyntaxException e) {
			baseURI = null;
		}

		createDocumentInstance(strm, fileName, baseURI);
	}

    public synchronized void read(InputStream strm, URI wsPolicyFile)
        throws WSDocumentFileException {
		checkRead();
		// The given URI serves both as the file name in messages and as the base for policy URIs.
		createDocumentInstance(strm, wsPolicyFile.toString(), wsPolicyFile);
    }

    public synchronized void read(URI wsPolicyFile)
        throws IOException, WSDocumentFileException
	{
        checkRead();
        String msg = null;
        InputStream strm = null;
        try {
            // An exception wrapped by the finder is unwrapped and rethrown as it is; any other
            // failure becomes an io-exception message.
            strm = m_finder.getInputStream(wsPolicyFile.toString());
        } catch (WrappedWSDocException we) {
            throw we.getWrappedException();
        } catch (Exception t) {
            msg = txtMgr.getFormatted("io-exception", new Object[] { wsPolicyFile.toString(), t });
            throw new WSDocumentFileException(msg);
        }
        createDocumentInstance(strm, wsPolicyFile.toString(), wsPolicyFile);
    }

    public synchronized void read(DocumentInstance doc, String fileName)
        throws IOException, WSDocumentFileException
	{
        checkRead();
		URI baseURI = null;
		try {
			// Unlike read(String), this variant also swallows an IOException from the path
			// conversion, leaving the base null.
			baseURI = new URI(UriUtil.pathToCanonicalUri(fileName));
		} catch (IOException e) {
			baseURI = null;
		} catch (URISyntaxException e) {
			baseURI = null;
		}
        readDocumentInstance(doc, fileName, baseURI);
    }

	protected void readPolicies(Element element, String namespace, boolean isImport, URI baseURI)
		throws URISyntaxException, TransformerException
	{
		// A root that is itself wsp:Policy yields exactly one policy; any other root is searched
		// only one level down.
		if (WSPolicy.POLICY_TAG.equals(element.getLocalName()) &&
			WSP_URI.equals(element.getNamespaceURI()))
		{
			// the element itself is the policy
			WSPolicy policy = new WSPolicy(this, element, baseURI);
			policies.add(policy);
		} else {
			NodeIterator policyNodes = XMLUtil.getNodeIterator(
				element,
				"child::wsp:" + WSPolicy.POLICY_TAG,
				new String[] {"wsp", WSP_URI});

			// Read only Policy elements that are direct children.
			// They must not be nested more deeply inside the policy.
			Node n;
			while (policyNodes != null && (n = policyNodes.nextNode()) != null)
			{
				Element elm = (Element)n;

				WSPolicy policy = new WSPolicy(this, elm, baseURI);
				policies.add(policy);
			}
		}
	}

	/**
	 * Returns a List of policies in the document
	 *
	 * @return <refType>List</refType>
	 */
	public List getPolicies() {
		// Returns the live list, not a copy.
		return policies;
	}

    /**
     * Returns the DocumentInstance object representing the XML contents
     * of the WS-Policy document.
     *
     * @return a {@link DocumentInstance DocumentInstance} object, or
     * <code>null</code> if no document has been read
     */
    public DocumentInstance getDocumentInstance() {
        checkErrors();
        return m_docInst;
    }

	public static class WSPolicyReferenceException extends WSDocumentReader.WSDocumentFileException {
		WSPolicyReferenceException(String msg) {
			super(msg);
		}
	}

	/**
	 * Retrieve the policy files for the given endpoint URI and return it.
	 * @param uri the URI of the endpoint
	 * @param creds the credentials to access the endpoint.
	 * @return the XML text of the retrieved policies.
	 */
	public static String readClientSidePolicies(String uri, UserPasswordCredentials creds) {
		try {
			if (! uri.endsWith("?policies"))
				uri = uri + "?policies";
				
			InputStream is = WSDocumentCredHelper.getDocumentStream(new URI(uri), creds);

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Copies the stream in 4096-byte chunks, then decodes the whole body as UTF-8.
			byte[] b = new byte[4096];
			int length;
			while ((length = is.read(b)) != -1) {
				buf.write(b, 0, length);
			}
			return new String(buf.toByteArray(), "utf-8");
		} catch (Exception e) {
			// Every failure is wrapped in an unchecked exception whose message names the URI or
			// says it is null. This includes a null uri, which makes endsWith throw.
			throw new RuntimeExceptionWithCause(
				"Failed to read the client side policies at URI " 
				+ (uri == null ? "URI is null" : uri), e);		
		}
	}

	/**
	 * MessageFormat pattern in which {0} is the escaped endpoint URI placed in wsa:To and {1} is
	 * the optional Dialect element placed inside GetMetadata.
	 */
	private static String WSX_GetMetadataPattern =
		 "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"" 
		+" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
		+" xmlns:wsx=\"http://schemas.xmlsoap.org/ws/2004/09/mex\" >\n"
		+"<soap:Header><wsa:Action>http://schemas.xmlsoap.org/ws/2004/09/mex/GetMetadata/Request"
		                 +"</wsa:Action><wsa:To>{0}</wsa:To></soap:Header>" 
		+"<soap:Body><wsx:GetMetadata>{1}</wsx:GetMetadata></soap:Body>"
		+"</soap:Envelope>";

	/** Escapes text for use inside XML content; null stays null. */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first, so the entities produced by the later replacements are
		// not escaped a second time; for example a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Fetch the extension metadata associated with an endpoint's metadata.
	 * 
	 * @param uri the URI of the service
	 * @param creds credentials to fetch the metadata
	 * @param nsMetadata the metadata dialect to request, can be null
	 * @param outHashValue the policy hash string is returned via this (can be null)
	 * @return the single MetadataSection element, the parent of the first one
	 *         if there are several, or <code>null</code> if there is none
	 */
	public static Element fetchServiceMetadata(String uri, UserPasswordCredentials creds, String nsMetadata, StringBuffer outHashValue) {
		
		HTTPSession session = new HTTPSession();
		// The session logs in only when credentials with a user name are given; otherwise the
		// request is sent without a login.
		if (creds != null && creds.getUserName() != null) {
			session.login(new Login(creds));
		}
		
		String dialect;
		if (nsMetadata == null) {
			dialect = "";
		} else {
			// The dialect namespace is escaped before it becomes element text; a null dialect
			// leaves GetMetadata empty.
			dialect = "<wsa:Dialect>"+ escapeXml(nsMetadata) + "</wsa:Dialect>";
		}
		String message = MessageFormat.format(WSX_GetMetadataPattern, escapeXml(uri), dialect);
		try {
			WebServiceClient client = new WebServiceClient(new URL(uri), "");
			// This call overload returns a SOAP fault document instead of throwing a
			// SOAPBrokerException, so broker failures also reach the fault check below.
			DocumentInstance resp = client.call(session, message);
			
			if (SOAPFaultGrok.isSOAPFault(resp.getDOM().getDocumentElement())) {
				SOAPFaultGrok fault = SOAPFaultGrok.createIfFault(resp.getDOM().getDocumentElement());
				// Thrown inside the try, so the catch below wraps it once more under the generic
				// failure message.
				throw new RuntimeExceptionWithCause(
						"Fetching the service '" + uri 
						+ "' metadata replied with a fault: " 
						+ fault.getCode() + " / " 
						+ fault.getString() + " / " 
						+ fault.getDetail());
			}
			
			// Extract the policy hash value from the metadata
			Element elt = resp.getDOM().getDocumentElement();
			NodeList nl = elt.getElementsByTagNameNS("http://namespace.raldevik.com/amf", "CSAPolicyID");
			// The hash is taken only when exactly one CSAPolicyID element exists in that namespace
			// and a buffer was passed. Its text is appended to whatever the buffer already holds.
			if (nl.getLength() == 1 && outHashValue != null) {
				String hashValue = DOM.getText(nl.item(0));
				if (hashValue != null) {
					outHashValue.append(hashValue);
				}
			}
			
			// Now extract the extensibility metadata
			elt = resp.getDOM().getDocumentElement();
			nl = elt.getElementsByTagNameNS("http://schemas.xmlsoap.org/ws/2004/09/mex", "MetadataSection");
			// With several MetadataSection elements, the parent of the first is returned, which is
			// the shared container when they are siblings.
			if (nl.getLength() == 0) {
				return null;
			} else if (nl.getLength() == 1) {
				return (Element) nl.item(0);
			} else {
				return (Element) nl.item(0).getParentNode();
			}
		} catch (Exception t) {
			throw new RuntimeExceptionWithCause(
				"Failed to read the client side policies at URI " 
				+ (uri == null ? "URI is null" : uri), t);		
		}
	}
}
