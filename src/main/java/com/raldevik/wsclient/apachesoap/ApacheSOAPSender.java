/*
 * Sends a request's DOM content through one Apache SOAP HTTP connection that the sender keeps, and
 * returns every outcome, including failures, as an error on the response message rather than as an
 * exception. In send, the request's content node is unmarshalled into an Envelope, any request
 * attachments are added as MIME body parts, and the message is posted to the destination URL with
 * the endpoint's SOAPAction. The reply is then read as text from the same connection, parsed into
 * a DocumentInstance and set as the response content, after which the connection's response parts
 * are copied as attachments. The constructor fixes the connection and destination URL once, so all
 * calls on one sender go to the same place over the same session.
 */
package com.raldevik.wsclient.apachesoap;

import com.raldevik.protocol.AuthException;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.wsclient.Attachments;
import com.raldevik.wsclient.DOMMessage;
import com.raldevik.wsclient.StandardSenderBase;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSession;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.messaging.Message;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.w3c.dom.Node;

/**
 * Uses the Apache-SOAP HTTP transport.
 */
class ApacheSOAPSender extends StandardSenderBase
{
	SOAPHTTPConnection m_conn;

	URL m_destURL;

	private static TextManager errors = Package.errors;

	public ApacheSOAPSender (WSSession session, WSEndpoint dest)
	{
		super(session, dest);
		m_conn = new SOAPHTTPConnection();

		//
		//  all calls to a sender use the same connection; this allows
		//  the connection to keep a persistent session (e.g., create
		//  a .NET session and control it using a cookie) across several
		//  calls
		//
		m_conn.setMaintainSession(true);

		try
		{
			// The endpoint's location string is parsed once, and a malformed location fails
			// construction with an IllegalStateException instead of failing at send time.
			m_destURL = new URL(m_dest.getLocation());
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException(errors.getText("Apache-Illegal-Exception",
				new Object[] { e.toString() }));
		}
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
	 * A null user name or password leaves the connection's current value in place; because the
	 * connection is shared by all calls, credentials set here stay in effect for later sends.
	 */
	public void addHttpCreds (UserPasswordCredentials usrPwd)
	{
		if (usrPwd != null)
		{
			String usr = usrPwd.getUserName();
			if (usr != null)
				m_conn.setUserName (usr);

			String pwd = usrPwd.getPassword();
			if (pwd != null)
				m_conn.setPassword (pwd);
		}
	}

	public WSMessage createMessage ()
	{
		return new DOMMessage(this);
	}

	public int getTimeout ()
	{
		return m_conn.getTimeout();
	}

	public void setTimeout (int millis)
	{
		m_conn.setTimeout (millis);
	}

	public boolean isKeepAlive ()
	{
		return false;
	}

	public void setKeepAlive (boolean keepAlive)
	{
	}

	public WSMessage send (WSMessage request)
	{
		/*
		 *	Assemble Java SOAP classes prior to calling the Apache JAR.
		 */
		Attachments attach = request.getAttachments();
		// The response is created up front so that every failure path below can attach its error
		// to it and return it.
		WSMessage response = new DOMMessage(request);

		//  add creds
		try {
			// Credential problems are reported on the response and stop the send before any
			// content is touched.
			addCreds(request);
		}
		catch (MessageException e) {
			response.setError(e);
			return response;
		}

		Node node = request.getContentNode();
		// The request's error is checked only after getContentNode, because fetching the content
		// can itself record an error on the request.
		if (request.getError() != null) {
			response.setError(request.getError());
			return response;
		}

		if (node == null) {
			response.setError(new TransportException(10,
						0x10000000,
						errors.getText("Apache-response-setError")));
			return response;
		}

		String recvStr;
		try
		{
			Envelope env = Envelope.unmarshall(node);
			Message msg = new Message();

			msg.setSOAPTransport(m_conn);

			//
			//  add any attachments set in the request message
			//
			if (attach != null)
			{
				for (int i = 0; i < attach.getAttachmentCount(); i++)
				{
					MimeBodyPart bp = attach.getBodyPart(i);
					msg.addBodyPart(bp);
				}
			}

			msg.send(m_destURL, m_dest.getSOAPAction(), env);
			// Cleared before reading, so a connection that returns no reader leaves recvStr null
			// and the parse step below handles that case.
			recvStr = null;
		}
		catch (Exception e)
		{
			// Any failure while unmarshalling, adding parts or sending is classified by
			// setSendError.
			return setSendError(response, e);
		}

		try
		{
			Reader recvReader = m_conn.receive();
			if (recvReader != null)
			{
				// The reply is copied in 8192-char chunks until read returns 0 or -1.
				char[] buf = new char[8192];
				StringWriter sw = new StringWriter();
				int len = recvReader.read(buf);

				while (len > 0)
				{
					sw.write(buf, 0, len);
					len = recvReader.read(buf);
				}

				recvStr = sw.toString();
			}
		}
		catch (Exception iox)
		{
			response.setError (new TransportException(9,
					0x20000000,
					errors.getText("Apache-response-setError2"), iox));
			return response;
		}

		DocumentInstance recvDoc = null;
		try
		{
			recvDoc = DocumentInstanceFactory.create(recvStr, false);
		}
		catch (Exception e)
		{
			// The raw reply text goes along so the error can show what the server actually sent.
			return setRecvError(response, e, recvStr);
		}

		response.setContentDocument(recvDoc);
		response.setHasXMLContent(true);

		// Attachments are copied after the content is set, so a failure there adds an error
		// without removing the parsed content.
		setResponseAttachments(response);
		return response;
	}

	public int getStatus ()
	{
		return Integer.MIN_VALUE;
	}

	/**
	 * Picks a reason code from the exception: a SOAPException whose message contains "Connection
	 * refused" gives 5, one containing "Connection reset by peer" gives 7, any IOException gives
	 * 9, and everything else keeps 1. The text is always "Send message failed", with the exception
	 * kept as the cause.
	 */
	private WSMessage setSendError (WSMessage response, Exception e)
	{
		int reason = 1;
		int dir = 0x10000000;
		String msg = "Send message failed";

		//  determine what the error really was
		if (e instanceof SOAPException)
		{
			String str = e.getMessage();
			if (str != null)
			{
				if (str.indexOf("Connection refused") != -1)
					reason = 5;
				else if (str.indexOf("Connection reset by peer") != -1)
					reason = 7;
			}
		}
		else if (e instanceof IOException)
			reason = 9;

		response.setError(new TransportException(reason, dir, msg, e));
		return response;
	}

	/**
	 * The checks run in order: a reply text containing both "401" and "Unauthorized" becomes an
	 * AuthException; otherwise a reply text that arrived with response headers becomes a
	 * TransportException whose message is that text; anything else becomes a MessageException
	 * carrying the parse exception and the text.
	 */
	private WSMessage setRecvError (WSMessage response, Exception e, String recvStr)
	{
		//  set an authentication failure message
		if ((recvStr != null) &&
			(recvStr.indexOf("401") != -1) &&
			(recvStr.indexOf("Unauthorized") != -1))
		{
			response.setError(new AuthException("WWW", "Basic", "Authentication Failed"));
			return response;
		}

		//  set a very generic error
		if ((recvStr != null) && !m_conn.getHeaders().isEmpty()) {
			response.setError(new TransportException(3,
												0x20000000,
												recvStr));
			return response;
		}

		response.setError(new MessageException(10,
				0x20000000,
				errors.getText("Apache-response-setError3"), e, recvStr));
		return response;
	}

	private void setResponseAttachments (WSMessage response)
	{
		try
		{
			SOAPContext ctx = m_conn.getResponseSOAPContext();
			if (ctx != null)
			{
				int attachmentCnt = ctx.getCount();

				// A context with only one part leaves the response without attachments; with more,
				// every part from index 0 on is copied, together with the context's content type.
				if (attachmentCnt > 1)
				{
					MimeBodyPart[] parts = new MimeBodyPart [attachmentCnt];

					for (int i = 0; i < attachmentCnt; i++)
						parts[i] = ctx.getBodyPart(i);

					response.setAttachments(new Attachments(ctx.getContentType(), parts));
				}
			}
		}
		catch (MessagingException e)
		{
			// Attachment errors are set on the response but the response is still returned with
			// its content.
			response.setError(new MessageException(10,
							0x20000000,
							errors.getText("Apache-response-setError4"), e));
		}
		catch (IOException e)
		{
			response.setError(new MessageException(10,
							0x20000000,
							errors.getText("Apache-response-setError4"), e));
		}
	}

	protected int getDefaultPort (URI uri)
	{
		return getDefaultHttpPort(uri);
	}

} // ApacheSOAPSender
