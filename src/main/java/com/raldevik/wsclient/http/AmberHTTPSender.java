/*
 * Sends a WSMessage over HTTP with the Amber client and returns the reply as a ByteMessage. All
 * senders for one WSSession share the HTTPSession stored under the "http" transport key, and each
 * sender wraps it in its own HTTPClientContext for timeouts and keep-alive. Send runs update,
 * which builds the request once and adds credentials and headers, then write, which encodes the
 * body, wraps it in multipart when there are attachments and sends it. It then runs read, which
 * collects the bytes, content type, multipart root, headers and finally the status. The m_mime
 * field is scratch space shared by write and read, and MessageExceptions from any step end up as
 * the response's error.
 */
package com.raldevik.wsclient.http;

import com.raldevik.messaging.messages.ResponseMessage;
import com.raldevik.protocol.AuthException;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.header.HeaderTable;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.client.HTTPClient;
import com.raldevik.protocol.http.client.HTTPClientConfig;
import com.raldevik.protocol.http.client.HTTPClientContext;
import com.raldevik.protocol.http.client.HTTPRequest;
import com.raldevik.protocol.http.client.HTTPResponse;
import com.raldevik.protocol.http.client.HTTPSession;
import com.raldevik.protocol.mime.MimeHelper;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.FileUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.wsclient.Attachments;
import com.raldevik.wsclient.ByteMessage;
import com.raldevik.wsclient.StandardSenderBase;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * This class is responsible for actually sending a request and receiving a
 * response using the Amber HTTP client transport.
 */

public class AmberHTTPSender extends StandardSenderBase
{
	/**
	 * Adds the SOAPAction header name to HTTP.Header's table when the class loads and keeps the
	 * number it was given.
	 */
	private static final int SOAP_ACTION = HTTP.Header.add("SOAPAction", 0);

	/**
	 * Together with the subtype, the default content type for outgoing bodies without one; it is
	 * also the expected type quoted in invalid-type messages.
	 */
	private final static String DEFAULT_MIME_TYPE = "text";

	private final static String DEFAULT_MIME_SUBTYPE = "xml";

	private static TextManager errors = Package.errors;

	protected HTTPClientContext m_httpContext;
	protected HTTPRequest m_httpRequest;
	protected HTTPResponse m_httpResponse;
	/**
	 * Reused for each outgoing default type and then overwritten with the reply's content type, so
	 * it must be reset before each use.
	 */
	private MimeType m_mime;
	/**
	 * Holds the reply body; for a multipart reply it is replaced by the root part's bytes.
	 */
	private byte [] m_bytes;
	private boolean m_isXML;
	private boolean m_isRestSender;
	/**
	 * Integer.MIN_VALUE means no HTTP status has been recorded yet.
	 */
	private int m_status;

	public AmberHTTPSender (WSSession session, WSEndpoint dest)
	{
		super(session, dest);

		HTTPSession httpSession;

		// Locking the session makes senders created concurrently for one session find or create a
		// single AmberHTTPSession instead of each storing its own.
		synchronized (m_session)
		{
			AmberHTTPSession s = (AmberHTTPSession) m_session.getTransportSession("http");

			if (s == null)
			{
				s = new AmberHTTPSession();
				m_session.setTransportSession("http", s);
			}

			httpSession = s.getHTTPSession();
		}

		// Each sender gets its own context over the shared session, so timeout and keep-alive
		// settings stay per sender.
		m_httpContext = new HTTPClientContext(httpSession);

		m_mime = new MimeType(DEFAULT_MIME_TYPE, DEFAULT_MIME_SUBTYPE);
		m_status = Integer.MIN_VALUE;
	}

	public int defaultAuthnMechId ()
	{
		return AUTHN_HTTP_BASIC;
	}

	public boolean supportsAuthnMechId (int authnMechId)
	{
		return isStandardKnownAuthnMechId (authnMechId);
	}

	/**
	 * Relies on m_httpRequest already existing; update calls addCreds only after building the
	 * request.
	 */
	public void addHttpCreds (UserPasswordCredentials usrPwd)
	{
		//  sets HTTP BASIC authorization header
		m_httpRequest.setAuthorization(usrPwd);
	}

	public int getTimeout ()
	{
		return m_httpContext.getReadTimeout();
	}

	/**
	 * Negative values are ignored and leave the current timeouts; zero is passed through.
	 */
	public void setTimeout (int millis)
	{
		if (millis >= 0)
			m_httpContext.setTimeouts (millis);
	}

	public boolean isKeepAlive ()
	{
		return m_httpContext.isKeepAliveEnabled();
	}

	public void setKeepAlive (boolean keepAlive)
	{
		m_httpContext.setKeepAliveEnabled (keepAlive);
	}

	/**
	 * Changes the configuration returned by HTTPClientContext.getDefaultConfig, not this sender's
	 * context.
	 */
	public static void setKeepAliveDefault (boolean keepAlive)
	{
		HTTPClientContext.getDefaultConfig().setKeepAliveEnabled(keepAlive);
	}
	public WSMessage createMessage ()
	{
		return new ByteMessage(this);
	}

	protected boolean doIsPortAvailable ()
	{
		return m_httpContext.isAvailable(m_dest.getLocationURI());
	}

	public static boolean isPortAvailable (URI target)
	{
		return HTTPClient.isAvailable(target);
	}

	public WSMessage send (WSMessage req)
	{
		WSMessage resp = createMessage();

		try
		{
			update(req);
			write(req);

			// write returns without sending when getting the content bytes recorded an error, so
			// that error is copied instead of reading a response.
			if (req.getError() != null) {
				resp.setError(req.getError());
			}
			else {
				// The response is given the request method before its body is read.
				m_httpResponse.setRequestMethod(m_httpRequest.getRequestMethod());
				read(resp);
			}
		}
		catch (MessageException e)
		{
			// If no status was recorded yet it is reported as 500; otherwise the last recorded
			// status stays, which may be from an earlier send on this sender.
			if (m_status == Integer.MIN_VALUE)
				m_status = 500;

			resp.setError(e);
		}

		return resp;
	}

	public int getStatus ()
	{
		return m_status;
	}

	private void update (WSMessage request)
		throws MessageException
	{
		// The request is built on the first send and reused afterwards, keeping its target and
		// headers. For example, a verb of "post" is uppercased to "POST" and looked up, and an
		// unknown verb falls back to method number 5.
		if (m_httpRequest == null)
		{
			String verb = ((AmberHTTPEndpoint) m_dest).getVerb();
			int method = HTTP.Method.getNumber(verb.toUpperCase());
			if (method < 0)
				method = 5;

			m_httpRequest = new HTTPRequest(m_httpContext);
			m_httpRequest.setRequestTarget(method, m_dest.getLocationURI());
		}

		//  add credentials
		addCreds(request);


                // Now set the headers, if and only if other headers have been
                // set.

                Map requestHeaders = request.getHeadersMap();

                // Each value in each header's list is applied: names found in the registered
                // header table are set or appended by number, and all others are set as
                // non-standard headers.
                if (requestHeaders != null && requestHeaders.size() > 0)
                {
                    HeaderTable headerTable
                        = m_httpRequest.getRegisteredHeadersTable();
                    for (Iterator nameIter = requestHeaders.keySet().iterator();
                         nameIter.hasNext();)
                    {
                        String headerName = (String)nameIter.next();
                        List headerValues = (List)requestHeaders.get(headerName);
                        for (int i = 0; i < headerValues.size(); ++i)
                        {
                            String headerValue = (String)headerValues.get(i);
                            // registered headers are set or appended by
                            // number; all others are set as non-standard
                            int headerNumber = headerTable.getNumber(headerName);
                            if (headerNumber != -1)
                                m_httpRequest.setOrAppendHeader(headerNumber, headerValue);
                            else
                                m_httpRequest.setNonStandardHeader(
                                    headerName, headerValue);
                        }
                    }
                }
	}

	private void write (WSMessage req)
		throws MessageException
	{
		String encoding = req.getContentEncoding();
		byte[] data = req.getContentBytes(encoding);

		// getContentBytes may record an error on the request, so it is checked only after that
		// call.
		if (req.getError() != null)
			return;

		//  Pass outgoing data as attachments if any are present
		Attachments attach = req.getAttachments();
		if (attach != null)
		{
			try {
				// With attachments, the body becomes the root part and the whole multipart entity
				// is written to bytes, taking its content type from the attachments; any failure
				// here becomes a TransportException with reason 3.
				attach.setRootPart (data, encoding);

				ByteArrayOutputStream baos =
						new ByteArrayOutputStream();
				attach.writeTo (baos);
				m_httpRequest.setContentType(attach.getContentType());
				data = baos.toByteArray();
			}
			catch (Exception x) {
				throw new TransportException(3, 0x10000000, errors.getText("AmberHTTP-Transport-Exception"), x);
			}
		}
		else
		{
			MimeType mt = req.getContentType();
			if (mt == null)
			{
				// Rebuilt on every send because read overwrites m_mime. For example, an encoding
				// of "UTF-8" gives type text, subtype xml and charset parameter UTF-8.
				m_mime.clear();
				m_mime.setType(DEFAULT_MIME_TYPE);
				m_mime.setSubType(DEFAULT_MIME_SUBTYPE);
				m_mime.setParam("charset", encoding);
				mt = m_mime;
			}

			m_httpRequest.setContentType(mt);
		}

		// With no body bytes the request is sent without a body.
		if (data == null) {
			m_httpResponse = m_httpRequest.send();
		}
		else {
			m_httpResponse = m_httpRequest.sendBytes(data);
		}
	}

	private void read (WSMessage resp)
		throws MessageException
	{
		m_bytes = m_httpResponse.getBytes();
		m_isXML = false;

		// The outer content type is parsed first so the multipart check can see it; readMultipart
		// then replaces both m_mime and m_bytes with the root part's.
		readContentType(m_httpResponse.getContentType());

		if (MimeHelper.isMultipart(m_mime))
		{
			// --- create mime body parts and attachments obj, then fill body
			readMultipart(resp);
		}

		//Set message contents
		readRootPart(resp);

		//Copy received headers to the response
		readHeaders(resp);
		// The status is checked last, so content and headers are already on the response when
		// interpretStatus throws, and send attaches the error to that same message.
		interpretStatus();
	}


	private void readHeaders(WSMessage resp)
	{
		// Registered headers are indexed from 0 to the count minus one, and only those with a
		// value are copied.
		for (int i=0, max=m_httpResponse.getRegisteredHeadersCount(); i<max; i++)
		{
			//Get non-empty values of registered headers
			String headerValue=null;
			if ( (headerValue = m_httpResponse.getHeader(i)) != null )
			{
				String headerName = HTTP.Header.getNameOrFail(i);
				resp.setHeader(headerName, headerValue);
			}
		}

		Map unregisteredHeaders = m_httpResponse.getUnregisteredHeaders();
		for (Iterator iter = unregisteredHeaders.keySet().iterator(); iter.hasNext();)
		{
			String headerName = (String) iter.next();
			String headerValue = (String) unregisteredHeaders.get(headerName);
			resp.setHeader(headerName, headerValue);
		}
	}

	private void readMultipart (WSMessage resp)
		throws MessageException
	{
		try {
			// The outer content type and body length are wrapped as headers so that Attachments
			// can parse the raw body as a multipart entity.
			InternetHeaders ahead = new InternetHeaders();
			ahead.setHeader("Content-Type", m_mime.toString());
			ahead.setHeader("Content-Length", String.valueOf(m_bytes.length));
			Attachments attach = new Attachments(ahead, m_bytes);
			MimeBodyPart bp = attach.getRootPart();
			readContentType(bp.getContentType());
			String lenStr = bp.getHeader("Content-Length", ";");
			InputStream in = bp.getInputStream();

			int len = (lenStr != null) ? Integer.parseInt(lenStr) : -1;

			// A root Content-Length from 0 up to the total body size is read exactly; if, say, it
			// is 120 but only 100 bytes arrive, a TransportException reports both numbers.
			// Otherwise the whole stream is copied.
			if (len >= 0 && len <= m_bytes.length)
			{
				//  optimization; we know how many bytes to read
				m_bytes = new byte [len];

				int read = FileUtil.readFully(in, m_bytes);

				if (read < len)
					throw new TransportException(3,
							0x20000000, errors.getText("AmberHTTP-Transport-Exception2",
									new Object[] { new Integer(len), new Integer(read) }));
			}
			else
			{
				//  no usable Content-Length specified; copy the whole stream
				ByteArrayOutputStream baos =
						new ByteArrayOutputStream();
				FileUtil.copy(in, baos, false);
				m_bytes = baos.toByteArray();
			}
			resp.setAttachments(attach);
		}
		catch (MessagingException e) {
			throw new TransportException(3, 0x20000000, errors.getText("AmberHTTP-Transport-Exception3"), e);
		}
		catch (IOException e) {
			throw new TransportException(3, 0x20000000, errors.getText("AmberHTTP-Transport-Exception3"), e);
		}
	}

	private void readRootPart (WSMessage resp)
	{
		// The encoding and the XML flag both come from m_mime, which by now describes the root
		// part when the reply was multipart.
		resp.setContentBytes(m_bytes, readEncoding());
		m_isXML = MimeHelper.isXML(m_mime);
		resp.setHasXMLContent(m_isXML);
	}

	private void interpretStatus ()
		throws MessageException
	{
		// A 401 always throws an AuthException carrying the body, and notes a non-XML body when
		// one is present. A 403 throws only when a non-XML body contains "403.9"; otherwise it
		// falls through to the checks below. A 404 or 410 throws a TransportException naming the
		// endpoint.
		m_status = m_httpResponse.getStatus();
		StringBuffer msg;

		switch (m_status)
		{
			case 401:
				msg = new StringBuffer(HTTP.Status.getLongDescription(m_status));
				appendEndpointInfo(msg);

				//  if response is not XML, add info
				if (!m_isXML && m_bytes.length > 0)
				{
					msg.append("; additionally, ");
					addInvalidTypeMessage(msg);
				}

				throw new AuthException("WWW", "Basic", msg.toString(), null, new String(m_bytes));

			case 403:
				if (!m_isXML)
				{
					String responseMsg = new String(m_bytes);
					if (responseMsg.indexOf("403.9") > -1)
					{
						throw new TransportException(
								12,
								0x20000000,
								HTTP.Status.getLongDescription(m_status));
					}
				}
				break;

			case 404:
			case 410:
				//  bad address; set fail
				msg = new StringBuffer(HTTP.Status.getLongDescription(m_status));
				appendEndpointInfo(msg);

				throw new TransportException(
						16,
						0x20000000,
						msg.toString());
		}

		//
		//	Response message validations are not applied for
		//  REST senders; non-SOAP responses are a legitimate
		//  outcome there.
		//
		if (m_isRestSender) {
			return;
		}

		//  if response is not XML, set fail
		if (!m_isXML && m_bytes.length > 0)
		{
			msg = new StringBuffer(HTTP.Status.getLongDescription(m_status));
			appendEndpointInfo(msg);

			msg.append("; additionally, ");
			addInvalidTypeMessage(msg);

			throw new TransportException(
					3,
					0x20000000,
					msg.toString(), null, new String(m_bytes));
		}
	}

	/**
	 * Appends text of the form " for URL <location> action <SOAPAction>", leaving out the action
	 * part when the endpoint has none.
	 */
	private void appendEndpointInfo(StringBuffer msg)
	{
		WSEndpoint endpoint = getEndpoint();
		msg.append(" for URL ");
		msg.append(endpoint.getLocation());
		if ( endpoint.getSOAPAction() != null )
		{
			msg.append(" action ");
			msg.append(endpoint.getSOAPAction());
		}
	}

	/**
	 * For a Fast Infoset type, its subtype is used as the encoding name; otherwise the charset
	 * parameter is used, which may be null.
	 */
	private String readEncoding ()
	{
		String encoding;

		if (m_mime.equals(MimeType.FAST_INFOSET))
			encoding = MimeType.FAST_INFOSET.getSubType();
		else
		{
			encoding = m_mime.getParam("charset");
		}

		return encoding;
	}

	/**
	 * A null or unparseable content type leaves m_mime cleared, so its type is null and
	 * addInvalidTypeMessage reports the header as missing or invalid.
	 */
	private void readContentType (String source)
	{
		m_mime.clear();
		try {
			if (source != null)
				m_mime.setFromSpec(source);
		}
		catch (MimeTypeFormatException ignored) {
			m_mime.clear();
		}
	}

	private void addInvalidTypeMessage (StringBuffer msg)
	{
		msg.append("the response message was not XML ");
		if (m_mime.getType() == null)
			msg.append("(Content-Type header was missing or invalid)");
		else {
			msg.append("(Content-Type header was '");
			msg.append(m_mime.toString());
			msg.append("' but expected '");
			msg.append(DEFAULT_MIME_TYPE + '/' + DEFAULT_MIME_SUBTYPE);
			msg.append("' or similar)");
		}
	}

	protected int getDefaultPort (URI uri)
	{
		return getDefaultHttpPort(uri);
	}

	public static void resetDefaultTimeout ()
	{
		HTTPClientConfig.resetDefault();
	}

	/**
	 * Set this for REST use, where a non-XML response body is a normal result and is not turned
	 * into a TransportException.
	 */
	public void setRESTSender (boolean isRest)
	{
		m_isRestSender = isRest;
	}

	public boolean isRESTSender ()
	{
		return m_isRestSender;
	}

	public static boolean applyHeaderHack(ResponseMessage resp, Map headers)
	{
		return false;
	}

} // AmberHTTPSender
