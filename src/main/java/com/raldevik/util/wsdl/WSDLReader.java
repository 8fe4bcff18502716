package com.raldevik.util.wsdl;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlschema.XSUriFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a WSDL 1.1 document, and the WSDL documents it imports, into
 * {@link Port}s of its services, their {@link Binding}s with the binding
 * operations ({@link SOAPOperation}, {@link HTTPOperation},
 * {@link RESTOperation}) and the port addresses.
 * <p>
 * SOAP 1.1, SOAP 1.2 and HTTP bindings are read, and the REST extension in
 * the {@link #REST_NS} namespace (rest:binding, rest:operation with the
 * attributes httpMethod and relativeURL, rest:address with location).
 * Bindings of any other kind, and the ports that use them, are skipped.
 */
public class WSDLReader {

	/**
	 * A URI finder that also keeps the parsed documents it found.
	 */
	public interface CachedUriFinder extends XSUriFinder {
	}

	public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	public static final String SOAP11_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String SOAP12_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
	public static final String HTTP_NS = "http://schemas.xmlsoap.org/wsdl/http/";
	public static final String REST_NS = "http://schemas.raldevik.com/rest/wsdl/";

	private static final Logger logger = APLogManager.getLogger("com.raldevik.util.wsdl.WSDLReader");
	private static final TextManager errors = Package.errors;

	/**
	 * Definitions and read URIs are never cleared, so each call to read adds to what earlier calls
	 * read, and build covers all of it.
	 */
	private List m_definitions = new ArrayList();
	private Set m_readUris = new HashSet();
	private Map m_bindings = new LinkedHashMap();
	private List m_ports = new ArrayList();

	/**
	 * Reads a WSDL document and its imports.
	 * @param uri the URI of the document, or a file name
	 * @throws IOException if a document cannot be read
	 * @throws SAXException if a document is not XML, not WSDL, or refers
	 * to a binding, port type or operation that is not defined
	 */
	public void read(String uri) throws IOException, SAXException {
		if (!hasScheme(uri))
			uri = new File(uri).toURI().toString();
		load(uri);
		build();
	}

	/**
	 * @return the first port with the name, or null
	 */
	public Port getPort(String name) {
		// Ports of all services are searched in document order, so a name used in two services
		// gives the port read first.
		for (Iterator i = m_ports.iterator(); i.hasNext();) {
			Port port = (Port) i.next();
			if (port.getName().equals(name))
				return port;
		}
		return null;
	}

	private static boolean hasScheme(String uri) {
		int colon = uri.indexOf(':');
		// a one-letter scheme is a drive letter
		return colon > 1 && uri.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*");
	}

	private void load(String uri) throws IOException, SAXException {
		// A URI already read is skipped, which also ends cyclic imports. URIs are compared as
		// strings, so two spellings of one document load it twice.
		if (!m_readUris.add(uri))
			return;
		Document doc;
		InputStream in;
		try {
			in = new URI(uri).toURL().openStream();
		} catch (URISyntaxException e) {
			throw new IOException(errors.getText("bad-uri", uri, e.getMessage()), e);
		}
		try {
			doc = parse(in, uri);
		} finally {
			in.close();
		}
		Element defs = doc.getDocumentElement();
		if (!isNamed(defs, WSDL_NS, "definitions"))
			throw new SAXException(errors.getText("not-wsdl", uri));
		// A document is added before the documents it imports, so the list is depth-first,
		// importer first.
		m_definitions.add(defs);

		for (Iterator i = children(defs, WSDL_NS, "import").iterator(); i.hasNext();) {
			String location = ((Element) i.next()).getAttribute("location");
			// getAttribute gives "" for a missing location, and such an import is not followed.
			if (location.length() > 0) {
				try {
					load(new URI(uri).resolve(location).toString());
				} catch (URISyntaxException e) {
					throw new IOException(errors.getText("bad-uri", location, e.getMessage()), e);
				}
			}
		}
	}

	private static Document parse(InputStream in, String uri) throws IOException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		InputSource src = new InputSource(in);
		src.setSystemId(uri);
		// If the parser does not support one of these features, setFeature throws
		// ParserConfigurationException, and every read then fails with SAXException.
		try {
			// external entities and external DTDs are not read
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return dbf.newDocumentBuilder().parse(src);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Builds the objects from all documents read, after all of them are
	 * read, since a document may refer to the definitions of a document
	 * it imports.
	 */
	private void build() throws SAXException {
		m_bindings.clear();
		m_ports.clear();

		// port type name -> (operation name -> Operation)
		Map portTypes = new HashMap();
		// All port types of all documents are gathered before any binding is read, since a binding
		// may use a port type from another document. A qualified name defined twice keeps the
		// later one.
		for (Iterator d = m_definitions.iterator(); d.hasNext();) {
			Element defs = (Element) d.next();
			String tns = defs.getAttribute("targetNamespace");
			for (Iterator i = children(defs, WSDL_NS, "portType").iterator(); i.hasNext();) {
				Element pt = (Element) i.next();
				Map ops = new HashMap();
				for (Iterator j = children(pt, WSDL_NS, "operation").iterator(); j.hasNext();) {
					Element op = (Element) j.next();
					// Operations are keyed by name alone, so of several operations with one name
					// only the last is kept.
					ops.put(op.getAttribute("name"), new Operation(op.getAttribute("name"), getType(op)));
				}
				portTypes.put(qname(tns, pt.getAttribute("name")), ops);
			}
		}

		// Ports that use these unsupported bindings are dropped instead of failing as unknown
		// references.
		Set skipped = new HashSet();
		for (Iterator d = m_definitions.iterator(); d.hasNext();) {
			Element defs = (Element) d.next();
			String tns = defs.getAttribute("targetNamespace");
			for (Iterator i = children(defs, WSDL_NS, "binding").iterator(); i.hasNext();) {
				Element b = (Element) i.next();
				String key = qname(tns, b.getAttribute("name"));
				Binding binding = readBinding(b, tns, portTypes);
				if (binding == null)
					skipped.add(key);
				else
					m_bindings.put(key, binding);
			}
		}

		for (Iterator d = m_definitions.iterator(); d.hasNext();) {
			Element defs = (Element) d.next();
			for (Iterator i = children(defs, WSDL_NS, "service").iterator(); i.hasNext();) {
				Element svc = (Element) i.next();
				for (Iterator j = children(svc, WSDL_NS, "port").iterator(); j.hasNext();) {
					Element p = (Element) j.next();
					// The prefixes in scope at the port resolve the reference to the same
					// "{namespace}name" form that qname builds for the key.
					String key = resolveQName(p, p.getAttribute("binding"));
					Binding binding = (Binding) m_bindings.get(key);
					if (binding == null) {
						if (skipped.contains(key))
							continue;
						throw new SAXException(errors.getText("unknown-reference", "binding", key));
					}
					// The address is null when the port has none of the supported kinds.
					m_ports.add(new Port(svc.getAttribute("name"), p.getAttribute("name"), binding, readAddress(p)));
				}
			}
		}
	}

	/**
	 * @return the binding, or null if it is of no supported kind
	 */
	private Binding readBinding(Element b, String tns, Map portTypes) throws SAXException {
		Binding binding = new Binding(tns, b.getAttribute("name"));
		Element ext;
		// SOAP 1.1 is tried before SOAP 1.2. ext keeps the element found, so its namespace selects
		// the matching soap:operation or soap12:operation below.
		if ((ext = child(b, SOAP11_NS, "binding")) != null || (ext = child(b, SOAP12_NS, "binding")) != null) {
			binding.setExtension(new SOAPBinding(ext.getAttribute("transport")));
		} else if ((ext = child(b, HTTP_NS, "binding")) != null) {
			binding.setExtension(new HTTPBinding(ext.getAttribute("verb")));
		} else if ((ext = child(b, REST_NS, "binding")) != null) {
			binding.setExtension(new RESTBinding());
		} else {
			logger.log(Level.FINE, "Skipping binding {0}: no SOAP, HTTP or REST binding", binding);
			return null;
		}

		// An unprefixed type takes the default namespace in scope, not the targetNamespace.
		String ptKey = resolveQName(b, b.getAttribute("type"));
		Map ops = (Map) portTypes.get(ptKey);
		// Only bindings of a supported kind are checked for a known port type.
		if (ops == null)
			throw new SAXException(errors.getText("unknown-reference", "portType", ptKey));

		// Every binding operation must exist in the port type. Port type operations with no
		// binding operation get no operation extension.
		for (Iterator i = children(b, WSDL_NS, "operation").iterator(); i.hasNext();) {
			Element bop = (Element) i.next();
			Operation op = (Operation) ops.get(bop.getAttribute("name"));
			if (op == null)
				throw new SAXException(errors.getText("unknown-reference", "operation",
					ptKey + "/" + bop.getAttribute("name")));
			BindingExtension be = binding.getExtension();
			Element opExt;
			if (be instanceof SOAPBinding) {
				opExt = child(bop, ext.getNamespaceURI(), "operation");
				// soapAction is null only when the attribute is absent; an empty attribute stays
				// "".
				String action = (opExt != null && opExt.hasAttribute("soapAction")) ? opExt.getAttribute("soapAction") : null;
				binding.addOperationExtension(new SOAPOperation(binding, op, action));
			} else if (be instanceof HTTPBinding) {
				opExt = child(bop, HTTP_NS, "operation");
				// A missing location gives "", so null here means there is no http:operation
				// element.
				binding.addOperationExtension(new HTTPOperation(binding, op, (opExt != null) ? opExt.getAttribute("location") : null));
			} else {
				opExt = child(bop, REST_NS, "operation");
				String method = (opExt != null) ? opExt.getAttribute("httpMethod") : "";
				String rel = (opExt != null && opExt.hasAttribute("relativeURL")) ? opExt.getAttribute("relativeURL") : null;
				// The method is GET when rest:operation or its httpMethod is missing or empty.
				// relativeURL is null when absent.
				binding.addOperationExtension(new RESTOperation(binding, op, method.length() > 0 ? method : "GET", rel));
			}
		}
		return binding;
	}

	private static AddressExtension readAddress(Element port) {
		Element a;
		// The address kind is chosen separately from the binding kind, in the same order.
		if ((a = child(port, SOAP11_NS, "address")) != null || (a = child(port, SOAP12_NS, "address")) != null)
			return new AddressExtension(a.getAttribute("location"));
		if ((a = child(port, HTTP_NS, "address")) != null)
			return new HTTPAddress(a.getAttribute("location"));
		if ((a = child(port, REST_NS, "address")) != null)
			return new RESTAddress(a.getAttribute("location"));
		return null;
	}

	/**
	 * The transmission primitive is given by the order of the input and
	 * output elements of the port type operation.
	 */
	private static Operation.Type getType(Element op) {
		Element first = null;
		Element second = null;
		// Only the first two input or output children count; fault and documentation elements are
		// ignored.
		for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isNamed(n, WSDL_NS, "input") || isNamed(n, WSDL_NS, "output")) {
				if (first == null)
					first = (Element) n;
				else if (second == null)
					second = (Element) n;
			}
		}
		// Input then output gives REQUEST_RESPONSE; output then input gives SOLICIT_RESPONSE;
		// output alone gives NOTIFICATION. With neither, first is null and the result is also
		// NOTIFICATION.
		boolean inFirst = first != null && "input".equals(first.getLocalName());
		if (second == null)
			return inFirst ? Operation.Type.ONE_WAY : Operation.Type.NOTIFICATION;
		return inFirst ? Operation.Type.REQUEST_RESPONSE : Operation.Type.SOLICIT_RESPONSE;
	}

	private static String qname(String ns, String local) {
		// The braces are always written, so a document without targetNamespace gives "{}name",
		// unlike QName.toString.
		return "{" + ns + "}" + local;
	}

	/**
	 * Turns a prefixed name into {namespace}local, with the namespace
	 * declarations in scope at the element.
	 */
	private static String resolveQName(Element scope, String prefixed) {
		int colon = prefixed.indexOf(':');
		String prefix = (colon < 0) ? null : prefixed.substring(0, colon);
		// A null prefix looks up the default namespace, and an unbound prefix gives "". For
		// example, "tns:Quote" with xmlns:tns="urn:q" gives "{urn:q}Quote"; with no colon,
		// substring(colon + 1) is the whole name.
		String ns = scope.lookupNamespaceURI(prefix);
		return qname(ns == null ? "" : ns, prefixed.substring(colon + 1));
	}

	private static boolean isNamed(Node n, String ns, String local) {
		// Only elements match, by namespace URI and local name, which relies on the
		// namespace-aware parse. Prefixes are never compared.
		return n instanceof Element && ns.equals(n.getNamespaceURI()) && local.equals(n.getLocalName());
	}

	private static Element child(Element parent, String ns, String local) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isNamed(n, ns, local))
				return (Element) n;
		}
		return null;
	}

	private static List children(Element parent, String ns, String local) {
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isNamed(n, ns, local))
				list.add(n);
		}
		return list;
	}
}
