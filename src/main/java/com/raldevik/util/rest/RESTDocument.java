/*
 * Converts REST-style HTTP messages between three forms: messaging-layer request and response
 * objects, an XML envelope with a Header element and an optional Body element, and raw content
 * bytes plus target URIs. The message constructors set the body type from the media type, fill one
 * of the text, XML or binary body fields, then copy the headers. The element constructor reads the
 * same state back out of an envelope, and serializeToXML writes it again. The static helpers
 * parse, encode and decode query strings, substitute {name} URL templates, and move a URL onto a
 * new root.
 */
package com.raldevik.util.rest;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.RequestMessage;
import com.raldevik.messaging.messages.ResponseMessage;
import com.raldevik.messaging.transports.http.HttpRequestMessage;
import com.raldevik.protocol.mime.MimeHelper;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.StringUtil;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.IdentityTransformer;
import com.raldevik.util.xmlaccess.XSLTFactory;
import com.raldevik.util.xmlaccess.utils.XMLUtils;
import com.raldevik.wsclient.WSMessage;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Represents a REST message.  An instance may be built from a request or
 * response message, or from an XML envelope in the REST namespace, and can
 * be serialized back to such an envelope.
 * 
 * This class provides access to the various parts of a REST message:
 * <ul>
 *   <li> HTTP Method (GET, PUT, POST, etc)
 *   <li> Relative URL
 *   <li> Content-Type
 *   <li> HTTP status code
 *   <li> HTTP headers
 *   <li> body -- binary, text or XML
 * </ul>
 */

public class RESTDocument {

    // either REQUEST or RESPONSE

    private boolean _isRequest;

    // REQUEST fields
    
    private String httpMethod;
    private String relativeUrl; // null means no URL template on resource
    
    /**
     * Parameter name to value. Values are null for query-string names with no '='. Names read from
     * an envelope are lower-cased, but names from the request constructor keep their case.
     */
    private Map urlParams;

    private String contentType;
    /**
     * Header names are lower-cased on every construction path, so lookups should use lower-case
     * names.
     */
    private Map httpHeaders;
    /**
     * Holds one of the BODY_* constants, which selects which of textBody, xmlBody or binaryBody is
     * meaningful.
     */
    private int bodyType;

    // either of these may be present -- or neither
    
    private String textBody;
    
    private Element xmlBody;
    
    /**
     * When built from an envelope this is the array handed to the constructor, because the XML
     * carries no binary bytes.
     */
    private byte[] binaryBody;
    
    // REQUEST's do not have this field
    
    private int status;

    private Element headerElm; // only set when built from an XML envelope
    
    // BODY_NONE indicates that there is no body
    
    public static final int BODY_NONE   = 0;
    
    // BODY_BINARY indicates the body should be treated as opaque binary data
    // (e.g., an image, pdf document, etc)
    
    public static final int BODY_BINARY = 1;
    
    // BODY_TEXT is just text
    
    public static final int BODY_TEXT   = 2;
    
    // BODY_XML indicates the body is XML (see getXmlBody)
    
    public static final int BODY_XML    = 3;

    public static final String REST_NS = "http://schemas.raldevik.com/rest/envelope/";
    public static final String REST_NS_PREFIX = "aphttprest";
    
    public static final String ENVELOPE_TAG = "Envelope";
    public static final String HEADER_TAG = "Header";
    public static final String BODY_TAG   = "Body";
    public static final String HTTP_HEADER_TAG = "HttpHeader";
    public static final String URL_PARAMETER_TAG = "UrlParameter";
    
    public static final String HTTP_METHOD_ATTR = "HttpMethod";
    public static final String RELATIVE_URI_ATTR = "RelativeURI";
    public static final String HTTP_STATUS_ATTR = "HttpStatus";
    public static final String CONTENT_TYPE_ATTR = "Content-Type";
    
    // these two are not HTTP concepts
    
    public static final String NAME_ATTR = "Name";
    public static final String VALUE_ATTR = "Value";

    public static final MimeType APPLICATION_OCTET_STREAM;
    static {
	try {
	    // The checked exception is rethrown unchecked because a static final field must be
	    // assigned inside the initializer.
	    APPLICATION_OCTET_STREAM = new MimeType("application/octet-stream");
	}
	catch (MimeTypeFormatException e) {
	    throw new IllegalArgumentException(e.getMessage());
	}
    }
    
    // headers that are not carried into the REST document
    
    private static Set httpHeadersToSkip;
    
    static {
        // Names are stored upper-cased and shouldSkip upper-cases its argument, so matching
        // ignores case; for example "content-length" is dropped.
        httpHeadersToSkip =  new HashSet();
        httpHeadersToSkip.add("Content-Length".toUpperCase());
        httpHeadersToSkip.add("Connection".toUpperCase());
	httpHeadersToSkip.add("Keep-Alive".toUpperCase());
	httpHeadersToSkip.add("Transfer-Encoding".toUpperCase());
	httpHeadersToSkip.add("TE".toUpperCase());
	httpHeadersToSkip.add("Upgrade".toUpperCase());
	httpHeadersToSkip.add("Proxy-Connection".toUpperCase());
    }
    
    private static boolean shouldSkip(String name) {
        return httpHeadersToSkip.contains(name.toUpperCase());
    }


    /**
     * relativeURLtmplt must be non-null, because parseUrl calls equals on it; an empty string
     * means no template. Only an HttpRequestMessage supplies a query string, so other request
     * types start with no query parameters.
     */
    public RESTDocument(RequestMessage msg,
			String relativeURLtmplt,
			Map urlParams)
    throws MessageConversionException, MimeTypeFormatException, URISyntaxException
    {
	_isRequest = true;
	
	this.httpMethod = msg.getWebMethod().getName();
	String qs = null;
	if (msg instanceof HttpRequestMessage)
	    qs = ((HttpRequestMessage)msg).getQueryString();
	URI uri = new URI(msg.getRequestUri());
	parseUrl(uri.getPath(), qs, relativeURLtmplt, urlParams);
	setFromMessage(msg);
    }
    
    /**
     * The status is stored before setFromMessage runs, so checkForFault sees the caller's value.
     */
    public RESTDocument(ResponseMessage msg, int status)
    throws MessageConversionException, MimeTypeFormatException,
	URISyntaxException
    {
	_isRequest = false;

	this.status = status;
	setFromMessage(msg);     
    }

    public RESTDocument(WSMessage msg, int status)
    throws MessageConversionException, MimeTypeFormatException,
	URISyntaxException
    {
	_isRequest = false;

	this.status = status;
	setFromMessage(msg);
    }

    /**
     * Defaults to a binary body. A missing media type leaves contentType null and the body binary.
     * Null or zero-length content overrides any type with BODY_NONE.
     */
    private void setFromMessage(Message msg)
    throws MessageConversionException, MimeTypeFormatException
    {
	bodyType = BODY_BINARY;
	MimeType mt = msg.getMediaType();
	if (mt != null) {
	    contentType = mt.toString();
	    if (MimeHelper.isXML(mt))
		bodyType = BODY_XML;
	    else if (MimeHelper.isText(mt))
		bodyType = BODY_TEXT;
	}

	MessageContent msgContent = msg.getMessageContent();
	byte[] msgBytes = msgContent.getBytesContent();
	if (msgBytes == null || msgBytes.length == 0)
	    bodyType = BODY_NONE;
	else
	    switch (bodyType) {
	    case BODY_BINARY:
		binaryBody = msgBytes;
		break;
	    case BODY_TEXT:
		textBody = msgContent.getStringContent();
		break;
	    case BODY_XML:
		// Only the root element of the parsed content is kept, and checkForFault needs it already
		// assigned.
		xmlBody = msgContent.getDocumentContent().getDOM().getDocumentElement();
		checkForFault();
		break;
	    }
	
	// Headers are read last and replace any earlier map.
	getHttpHeaders(msg.getMessageHeaders());
    }
    
    // a response with a fault body and no status set yet gets
    // HTTP status 500
    
    private void checkForFault() {
	// For example, a response given status -1 whose XML root has local name "Fault" (in any case)
	// gets 500. A status of 0 or more is never changed.
	if (xmlBody != null && !_isRequest && status < 0 &&
	    "fault".equalsIgnoreCase(xmlBody.getLocalName()))
	{
	    status = 500;
	}
    }

    /**
     * Same flow as the Message overload. When the message reports no content type, the
     * "Content-Type" header is parsed instead, and a malformed value throws
     * MimeTypeFormatException.
     */
    private void setFromMessage(WSMessage msg)
    throws MessageConversionException, MimeTypeFormatException
    {
	bodyType = BODY_BINARY;
	MimeType mt = msg.getContentType();
	if (mt != null)
	    contentType = mt.toString();
	else {
	    contentType = msg.getHeader("Content-Type");
	    if (contentType != null)
		mt = new MimeType(contentType);
	}
	if (mt != null) {
	    if (MimeHelper.isXML(mt))
		bodyType = BODY_XML;
	    else if (MimeHelper.isText(mt))
		bodyType = BODY_TEXT;
	}

	// Bytes are fetched with the message's own content encoding, and an empty result gives
	// BODY_NONE.
	byte[] msgBytes = msg.getContentBytes(msg.getContentEncoding());
	if (msgBytes.length == 0)
	    bodyType = BODY_NONE;
	else switch (bodyType) {
	case BODY_BINARY:
	    binaryBody = msgBytes;
	    break;
	case BODY_TEXT:
	    textBody = msg.getContentString();
	    break;
	case BODY_XML:
	    xmlBody = msg.getContentDocument().getDOM().getDocumentElement();
	    checkForFault();
	    break;
	}

	getHttpHeaders(msg.getMessageHeaders());
    }

    public static boolean isApRestDocument(Document doc) {
        Element env = doc.getDocumentElement();
        return isApRestDocument(env);
    }
    
    /**
     * Only the local name and the namespace are compared, so any prefix is accepted.
     */
    public static boolean isApRestDocument(Element elm) {
        if (elm.getLocalName().equals(ENVELOPE_TAG) &&
            REST_NS.equals(elm.getNamespaceURI()))
        {
            return true;
        }
        return false;
    }
    
    public RESTDocument(DocumentInstance inst, byte[] binaryBody) {
	this(inst.getDOM().getDocumentElement(), binaryBody);
    }
    
    public RESTDocument(Document doc, byte[] binaryBody) {
	this(doc.getDocumentElement(), binaryBody);
    }

    /**
     * The first REST_NS child must be Header. A non-empty HttpMethod attribute marks a request.
     * Otherwise HttpStatus must parse as an int, and any failure, including an absent attribute,
     * becomes IllegalArgumentException.
     */
    public RESTDocument(Element env, byte[] binaryBody) {
	if (!isApRestDocument(env))
	    throw new IllegalArgumentException("Not a REST document");

	headerElm = DOM.getFirstChildElement(env, REST_NS);
	if (headerElm == null || !headerElm.getLocalName().equals(HEADER_TAG))
	    throw new IllegalArgumentException("Not a valid REST document.  No header.");

	String httpMethodStr = headerElm.getAttribute(HTTP_METHOD_ATTR);
	if (httpMethodStr.length() != 0) { // could be a request....
	    _isRequest = true;
	    httpMethod = httpMethodStr;
	    relativeUrl = headerElm.getAttribute(RELATIVE_URI_ATTR);
	}
	else
	    try {
		status = Integer.parseInt(headerElm.getAttribute(HTTP_STATUS_ATTR));
		_isRequest = false;
	    }
	    catch (Exception ex) {
		throw new IllegalArgumentException("Not a valid REST document.  Neither HTTP method nor HTTP status is present.");
	    }

	// deserialize the headers maps

	httpHeaders = deserializeMap(headerElm, HTTP_HEADER_TAG);
	// Only requests carry URL parameters; responses leave urlParams null.
	if (_isRequest)
	    urlParams = deserializeMap(headerElm, URL_PARAMETER_TAG);

	// get the body

	Element body = DOM.getNextElement(headerElm, REST_NS);
	// The body is the next REST_NS sibling after Header, and having none means BODY_NONE.
	if (body == null)
	    bodyType = BODY_NONE;
	else {
	    if (!body.getLocalName().equals(BODY_TAG))
		throw new IllegalArgumentException("Not a valid REST document. Body element is misnamed");
	    contentType = getAttribute(body, CONTENT_TYPE_ATTR);
	    // A Body with no child nodes at all is binary, and serializeToXML writes binary bodies
	    // that way. The bytes come from the constructor argument and may be null.
	    if (body.getFirstChild() == null) {
		bodyType = BODY_BINARY;
		this.binaryBody = binaryBody;
	    }
	    else {
		
		// a child element means an XML body, otherwise it is text
		
		Element bodyElm = DOM.getFirstChildElement(body);
		// Any child element makes the body XML, and the first one is kept. Anything else,
		// including whitespace-only text, makes it text.
		if (bodyElm != null) {
		    bodyType = BODY_XML;
		    xmlBody = bodyElm;
		}
		else {
		    bodyType = BODY_TEXT;
		    textBody = XMLUtils.getNodeString(body);
		}
	    }
	}
    }
    
    /**
     * Builds a fresh document. The Header always comes first and the Body only when there is
     * content. httpHeaders is non-null after every constructor, so the loop below needs no check.
     */
    public Document serializeToXML() {
	Document doc = DocumentInstanceFactory.newDocument();
	Element env = createElement(doc, doc, ENVELOPE_TAG);
	DOM.addNamespaceAttr(env, REST_NS_PREFIX, REST_NS);
	Element hdr = createElement(doc, env, HEADER_TAG);
	for (Iterator entries = httpHeaders.entrySet().iterator();           
	     entries.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) entries.next();
	    Element http = createElement(doc, hdr, HTTP_HEADER_TAG);
	    // Header names are lower-cased again on output.
	    http.setAttribute(NAME_ATTR, ((String) entry.getKey()).toLowerCase());
	    http.setAttribute(VALUE_ATTR, (String) entry.getValue());
	}
	if (_isRequest) {
	    hdr.setAttribute(HTTP_METHOD_ATTR, httpMethod);
	    if (relativeUrl != null)
		hdr.setAttribute(RELATIVE_URI_ATTR, relativeUrl);
	    if (urlParams != null)
		for (Iterator entries = urlParams.entrySet().iterator();           
		     entries.hasNext(); ) {
		    Map.Entry entry = (Map.Entry) entries.next();
		    Element qp = createElement(doc, hdr, URL_PARAMETER_TAG);
		    qp.setAttribute(NAME_ATTR, (String) entry.getKey());
		    qp.setAttribute(VALUE_ATTR, (String) entry.getValue());
		}
	}
	else
	    hdr.setAttribute(HTTP_STATUS_ATTR, Integer.toString(status));
	if (bodyType != BODY_NONE) {
	    Element body = createElement(doc, env, BODY_TAG);
	    if (contentType != null)
		body.setAttribute(CONTENT_TYPE_ATTR, contentType);
	    switch (bodyType) {
	    case BODY_BINARY:
		// Removes the newline createElement put inside, leaving Body empty so that the envelope
		// constructor reads it back as binary.
		body.removeChild(body.getFirstChild()); // get rid of the newline
		break;
	    case BODY_TEXT:
		body.removeChild(body.getFirstChild());
		// CDATA keeps markup characters in the text from being parsed as XML.
		body.appendChild(doc.createCDATASection(textBody));
		break;
	    case BODY_XML:
		// A deep import is needed because xmlBody belongs to a different document.
		body.appendChild(doc.importNode(xmlBody, true));
		break;
	    }
	}

	return doc;
    }
    
    /**
     * Text is encoded as UTF-8 whatever charset contentType names. XML serializes only xmlBody and
     * its subtree through an identity transform. Binary returns the stored array itself, which may
     * be null.
     */
    public byte[] generateMessageContent()
    throws TransformerException
    {
	switch (bodyType) {
	case BODY_NONE:
	    return new byte[0];
	case BODY_BINARY:
	    return binaryBody;
	case BODY_TEXT:
	    return StringUtil.getUTF8Bytes(textBody);
	case BODY_XML:
	    DocumentInstance inst = DocumentInstanceFactory.create(xmlBody.getOwnerDocument(), false);
	    IdentityTransformer ident = XSLTFactory.newIdentityTransformer();
	    return inst.transformToBytes(ident, xmlBody);
	}
	return null;
    }
    
    public String generateTargetURI(String baseUri) 
    throws URISyntaxException
    {
	Set paramsUsed = new HashSet();
	String target = substitute(baseUri, urlParams, paramsUsed);

	// append remaining parameters as query string

	if (urlParams != null && urlParams.size() > 0) {
	    String qs = createQueryString(urlParams, paramsUsed);
	    // Stays empty when every parameter was used by the template or only "*" remains, so no
	    // bare '?' is added.
	    if (qs.length() > 0)
		target += "?" + qs;
	}

	return target;
    }
    
    public String generateRelativeURI() 
    throws URISyntaxException
    {
	Set paramsUsed = new HashSet();
	// Returns null when there is no template. Otherwise the template is filled from urlParams, and
	// the set of used names is discarded.
	if (relativeUrl == null)
	    return null;
	else
	    return substitute(relativeUrl, urlParams, paramsUsed);
    }
    
    public Element getHeaderElement() {
	return headerElm;
    }
    
    /**
     * Edits an existing envelope header in place. Names are matched case-insensitively, and a
     * matched element only has its Value replaced. An unmatched name keeps its given case and is
     * inserted before the header's current last child, preceded by a newline text node.
     */
    public static void updateHttpHeaders(Element hdr, Map updatedHeaders) {

	// load up the existing headers into a map

	Map existingHdrs = new HashMap();
	for (Iterator iter = DOM.getChildElements(hdr, REST_NS, HTTP_HEADER_TAG).iterator(); iter.hasNext(); ) {
	    Element elm = (Element) iter.next();
	    existingHdrs.put(elm.getAttribute(NAME_ATTR).toLowerCase(), elm);
	}

	// process the updated headers

	Document doc = hdr.getOwnerDocument();
	for (Iterator iter = updatedHeaders.entrySet().iterator(); iter.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    String name = (String) entry.getKey();
	    String key = name.toLowerCase();
	    String value = (String) entry.getValue();
	    Element elm = (Element) existingHdrs.get(key);
	    if (elm == null) {
		Element newElm = doc.createElementNS(REST_NS, REST_NS_PREFIX + ":" + HTTP_HEADER_TAG);
		newElm.setAttribute(NAME_ATTR, name);
		newElm.setAttribute(VALUE_ATTR, value);
		hdr.insertBefore(newElm, hdr.getLastChild());
		hdr.insertBefore(doc.createTextNode("\n"), newElm);
	    }
	    else
		elm.setAttribute(VALUE_ATTR, (String) entry.getValue());
	}
    }
    
    public boolean isRequest() {
	return _isRequest;
    }
    
    public String getHttpMethod() {
	return httpMethod;
    }
    
    public String getRelativeUrl() {
	return relativeUrl;
    }
    
    public Map getUrlParams() {
	return urlParams;
    }
    
    public String getContentType() {
	return contentType;
    }
    
    /**
     * A missing content type means application/octet-stream. Otherwise the type is parsed afresh
     * on each call and may throw.
     */
    public MimeType getMimeType()
    throws MimeTypeFormatException
    {
	String mt = getContentType();
	if (mt == null)
	    return APPLICATION_OCTET_STREAM;
	else
	    return new MimeType(mt);
    }
    
    // returns a map of String->String of the HTTP headers (name/value);
    // with normalizeHeaderNames the names are lower-cased in a new map
    
    public Map getHttpHeaders(boolean normalizeHeaderNames) 
    {
	// Returns the internal map itself, so changes to it change this document's headers.
	if (!normalizeHeaderNames)
	    return httpHeaders;
	
	Map newMap = new HashMap(httpHeaders.size());
	for (Iterator entries = httpHeaders.entrySet().iterator();
	     entries.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) entries.next();
	    newMap.put(((String) entry.getKey()).toLowerCase(), entry.getValue());
	}
	return newMap;
    }
    
    public Map getHttpHeaders() {
	return httpHeaders;
    }
    
    public int getBodyType() {
	return bodyType;
    }
    
    public String getTextBody() {
	return textBody;
    }
    
    public Element getXmlBody() {
	return xmlBody;
    }
    
    public byte[] getBinaryBody() {
	return binaryBody;
    }
    
    public int getStatus() {
	return status;
    }
    
    /**
     * Every element gets a newline child, and a newline is placed before it in its parent. That
     * step is skipped when the parent is the Document, because a Document node cannot hold text
     * children.
     */
    private Element createElement(Document doc, Node parent, String name) {
	Element elm = DOM.createElement(doc, REST_NS, REST_NS_PREFIX, name);
	elm.appendChild(createNewline(elm));
	if (parent.getNodeType() != Node.DOCUMENT_NODE)
	    parent.appendChild(createNewline(elm));
	parent.appendChild(elm);
	return elm;
    }
    
    private Text createNewline(Element elm) {
	return elm.getOwnerDocument().createTextNode("\n");
    }
    
    private void serializeMap(Element parent, String tagName, Map map) {
	for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    Element elm = createElement(parent.getOwnerDocument(),
					parent,
					tagName);
	    elm.setAttribute(NAME_ATTR, (String) entry.getKey());
	    String value = (String) entry.getValue();
	    if (value != null)
		elm.setAttribute(VALUE_ATTR, value);
	}
    }
    
    /**
     * Scans the REST_NS child elements of parent and keeps those named tagName. Names are
     * lower-cased, entries with an empty or missing Name are skipped, an empty Value maps to null,
     * and a repeated name keeps the last value.
     */
    private Map deserializeMap(Element parent, String tagName) {
	Map map = new HashMap();
	for (Element elm = DOM.getFirstChildElement(parent,
						    REST_NS);
	     elm != null;
	     elm = DOM.getNextElement(elm, REST_NS)) {
	    if (elm.getLocalName().equals(tagName)) {
		String name = getAttribute(elm, NAME_ATTR);
		if (name != null)
		    map.put(name.toLowerCase(), getAttribute(elm, VALUE_ATTR));
	    }
	}
	return map;
    }
    
    private String getAttribute(Element elm, String name) {
	// DOM returns "" for an absent attribute, so absent and empty are both treated as null.
	String value = elm.getAttribute(name);
	return value.equals("") ? null : value;
    }
    
    /**
     * next() both advances the iterator and reports whether an entry exists. Names differing only
     * in case collapse to one key, and the later value wins.
     */
    private void getHttpHeaders(MessageHeaderIterator iter) {
	Map hdrs = new HashMap();
	while (iter.next()) {
	    String name = iter.name();
	    if (!shouldSkip(name))
		hdrs.put(name.toLowerCase(), iter.value());
	}
        httpHeaders = hdrs;
    }
    
    // urlParams are added on top of the parameters parsed from the
    // query string

    private void parseUrl(String uriPath, String uriQuery, String relativeURLtmplt, Map urlParams) {
	// An empty template becomes null. The caller's parameters are added after the query ones, so
	// they win on equal names.
	relativeUrl = relativeURLtmplt;
	if (relativeUrl.equals(""))
	    relativeUrl = null;
	this.urlParams = parseQueryString(uriQuery);
	if (urlParams != null)
	    this.urlParams.putAll(urlParams);
    }

    /**
     * Never returns null. Consecutive '&' produce no empty entries, and only the first '=' splits
     * a pair. For example, "a=1&b&c=x%20y&k=p=q" gives a=1, b=null, c="x y" and k="p=q".
     */
    public static Map parseQueryString(String qs) {
	Map retval = new HashMap();
	if (qs != null) {
	    StringTokenizer tokens = new StringTokenizer(qs, "&");
	    while (tokens.hasMoreTokens()) {
		String token = tokens.nextToken();
		int eq = token.indexOf('=');
		if (eq < 0)
		    retval.put(decode(token), null);
		else
		    retval.put(decode(token.substring(0, eq)), decode(token.substring(eq + 1)));
	    }
        }
        return retval;
    }
    
    /**
     * Skips "*" and names already used in the template. A null value is written as a bare name,
     * and '&' goes before every entry except the first.
     */
    public String createQueryString(Map map, Set paramsUsed) {
	StringBuffer buffer = new StringBuffer();
	int num = 0;
	for (Iterator entries = map.entrySet().iterator();
	     entries.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) entries.next();
	    String name = (String) entry.getKey();
	    if ("*".equals(name) || paramsUsed.contains(name))
		continue;
	    String value = (String) entry.getValue();
	    if (num++ > 0)
		buffer.append('&');
	    appendEncoded(buffer, name);
	    if (value != null) {
                buffer.append('=');
		appendEncoded(buffer, value);
	    }
	}
	return buffer.toString();
    }
    
    /**
     * Works on UTF-8 bytes so that escapes of a multi-byte character recombine; for example
     * "%C3%A9" becomes one é. A '%' with fewer than two bytes after it is kept literally, and a
     * '%' followed by non-hex digits keeps all three bytes.
     */
    public static String decode(String qs) {
	ByteArrayOutputStream buff = new ByteArrayOutputStream(qs.length());
	byte[] chars = StringUtil.getUTF8Bytes(qs);
	int index = 0;
        
	while (index < chars.length) {
	    byte c = chars[index];
	    if (c == '+') { // special case for space
		buff.write(' ');
		index++;
	    }
	    else if (c == '%') { // hex encoding of a UTF-8 byte
		if (index >= chars.length - 2) {
		    buff.write(c);
		    index++;
		}
		else {
		    int i = hexValue((char) chars[index + 1]);
		    int j = hexValue((char) chars[index + 2]);
		    if (i >= 0 && j >= 0) {
			// Combines the two hex digits into one byte; for example "%2F" gives 2*16+15 = 47,
			// which is '/'.
			buff.write((i << 4) + j);
		    }
		    else
			buff.write(chars, index, 3);
		    index += 3;
		}
	    }
	    else { // nothing special
		buff.write(c);
		index++;
	    }
	}
	return StringUtil.readUTF8Bytes(buff.toByteArray());
    }
    
    /**
     * Only ASCII letters and digits pass through. Every other UTF-8 byte becomes '%' plus two
     * lower-case hex digits, so "a b/é" becomes "a%20b%2f%c3%a9". The mask makes high bytes
     * positive, and values below 0x10 get a leading zero.
     */
    private void appendEncoded(StringBuffer buffer, String field) {
	byte[] bytes = StringUtil.getUTF8Bytes(field);
	for (int i = 0; i < bytes.length; i++) {
	    char c = (char) (bytes[i] & 0xff);
	    if (((c >= '0') && (c <= '9')) ||
		((c >= 'a') && (c <= 'z')) ||
		((c >= 'A') && (c <= 'Z'))) {
		buffer.append(c);
	    }
	    else {
		buffer.append('%');
		if (c < 0x10)
		    buffer.append('0');
		buffer.append(Integer.toHexString(c));
	    }
	}
    }
    
    /**
     * Returns -1 for any non-hex character, which decode uses to keep an escape literally.
     */
    private static int hexValue(char c) {
	if (c >= '0' && c <= '9')
	    return c - '0';
	if (c >= 'a' && c <= 'f')
	    return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
	    return c - 'A' + 10;
	return -1;
    }

    // replaces {param} references with their values and a trailing '*'
    // with the value of the "*" parameter

    private static String substitute(String template, Map params, Set paramsUsed) {
	// common and fast case -- no special chars

	if (template.indexOf('{') < 0 && !template.endsWith("*"))
	    return template;
	StringBuffer buffer = new StringBuffer(template.length());
	for (int i = 0; i < template.length(); ) {
	    int lb = template.indexOf('{', i);
	    if (lb < 0) {
		buffer.append(template.substring(i));
		break;
	    }
	    buffer.append(template.substring(i, lb));
	    int rb = template.indexOf('}', i);
	    if (rb < 0)
		throw new IllegalArgumentException("URI parameter '" + template.substring(i + 1) + "' is not terminated.");
	    String param = template.substring(lb + 1, rb);
	    String value = (String) params.get(param);
	    if (value == null)
		throw new IllegalStateException("No value is present for URI parameter '" + param + "'.");
	    buffer.append(value);
	    i = rb + 1;
	    // Recording the name keeps generateTargetURI from also putting it in the query string.
	    paramsUsed.add(param);
	}
	int size = buffer.length();
	if (buffer.charAt(size - 1) == '*') {
	    buffer.deleteCharAt(size - 1);
	    String star = (String) params.get("*");
	    if (star != null)
		buffer.append(star);
	}
	return buffer.toString();
    }
    
    public static String rerootURL(String url, String currentRoot, String newRoot)
    throws URISyntaxException
    {
	URI uri = new URI(url);
	URI currentRootUri = new URI(currentRoot);
	URI newRootUri = new URI(newRoot);

	String path = uri.getPath();
	String currentRootPath = currentRootUri.getPath();
	if (currentRootPath.endsWith("/"))
	    currentRootPath = currentRootPath.substring(0, currentRootPath.length() - 1);
	if (!path.startsWith(currentRootPath))
	    throw new IllegalArgumentException(MessageFormat.format("The url {0} is not roooted at {1}", path, currentRootPath));
	path = path.substring(currentRootPath.length());
	
	UriBuilder builder = new UriBuilder();
	builder.setScheme(newRootUri.getScheme());
	builder.setHost(newRootUri.getHost());
	// URI.getPort returns -1 when no port is given, so in that case no port is set.
	if (newRootUri.getPort() > 0)
	    builder.setPort(newRootUri.getPort());
	builder.setPath(concatURLPath(newRootUri.getPath(), path));
	builder.setQuery(uri.getQuery());
	builder.setFragment(uri.getFragment());
	return builder.getUri().toString();
    }
    
    /**
     * Joins two paths with exactly one slash between them. For example, ("a","b"), ("a/","b") and
     * ("a/","/b") all give "a/b", and ("","x") gives "/x".
     */
    public static String concatURLPath(String start, String end) {
	int numslashes = 0;
	if (start.endsWith("/"))
	    numslashes++;
	if (end.startsWith("/"))
	    numslashes++;
	switch (numslashes) {
	case 0:
	    return start + "/" + end;
	case 1:
	    return start + end;
	default:
	    return start + end.substring(1);
	}
    }
}
