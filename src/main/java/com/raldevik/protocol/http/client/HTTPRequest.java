package com.raldevik.protocol.http.client;

import com.raldevik.protocol.Package;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.header.HeaderTable;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An HTTP/1.1 request: method, target, headers and body. Sending it (over a
 * socket, kept in the session for the next request when keep-alive is on)
 * gives an {@link HTTPResponse} that holds the whole answer. Registered
 * headers (see {@link HTTP.Header}) are set by number, the others by name.
 * Redirects are not followed: they are answers. Failures are thrown as
 * {@link TransportException} with the reason 3 (the answer is not HTTP),
 * 4 (bad address), 5 (connection refused), 7 (connection reset), 8 (timeout)
 * or 9 (other I/O), and the direction sending (0x10000000) or receiving
 * (0x20000000).
 */
public class HTTPRequest
{
	private static final int SENDING = 0x10000000;
	private static final int RECEIVING = 0x20000000;

	private static final int AUTHORIZATION = HTTP.Header.add("Authorization", HTTP.Header.SINGLE);
	private static final int CONTENT_TYPE = HTTP.Header.add("Content-Type", HTTP.Header.SINGLE);

	private static TextManager errors = Package.errors;

	private static Logger logger = APLogManager.getLogger("com.raldevik.protocol.http.client.HTTPRequest");

	private HTTPClientContext m_context;
	private int m_method = -1;
	private URI m_target;
	/** header number (Integer) -> value */
	private Map m_registered = new HashMap();
	/** header name -> value, for headers that are not registered */
	private Map m_nonStandard = new LinkedHashMap();

	public HTTPRequest (HTTPClientContext context)
	{
		m_context = context;
	}

	public HTTPRequest (HTTPSession session, int method, URI target)
		throws TransportException
	{
		this(new HTTPClientContext(session));
		setRequestTarget(method, target);
	}

	/**
	 * Sets the method (an {@link HTTP.Method} number) and the absolute
	 * http or https URI the request goes to.
	 */
	public void setRequestTarget (int method, URI target)
		throws TransportException
	{
		if (HTTP.Method.getName(method) == null)
			throw new TransportException(4, SENDING, errors.getText("http-bad-method", String.valueOf(method)));

		if (target == null || target.getHost() == null
			|| !("http".equalsIgnoreCase(target.getScheme()) || "https".equalsIgnoreCase(target.getScheme())))
			throw new TransportException(4, SENDING, errors.getText("http-bad-target", String.valueOf(target)));

		m_method = method;
		m_target = target;
	}

	public int getRequestMethod ()
	{
		return m_method;
	}

	/**
	 * @return the table of registered header names and their numbers
	 */
	public HeaderTable getRegisteredHeadersTable ()
	{
		return HTTP.Header.getTable();
	}

	/**
	 * Sets a registered header, or adds a value to it (joined with ", ")
	 * when it has one and takes a list.
	 */
	public void setOrAppendHeader (int number, String value)
	{
		HTTP.Header.getNameOrFail(number);
		Integer key = Integer.valueOf(number);
		String old = (String) m_registered.get(key);

		if (old != null && !HTTP.Header.isSingle(number))
			value = old + ", " + value;
		m_registered.put(key, value);
	}

	/**
	 * Sets a header by name, replacing its value. A registered name
	 * is set by its number.
	 */
	public void setNonStandardHeader (String name, String value)
	{
		int number = HTTP.Header.getTable().getNumber(name);
		if (number >= 0)
			m_registered.put(Integer.valueOf(number), value);
		else
			m_nonStandard.put(name, value);
	}

	/**
	 * Sets the Authorization header for HTTP Basic authentication
	 * (user name and password in UTF-8); null removes it.
	 */
	public void setAuthorization (UserPasswordCredentials creds)
	{
		if (creds == null)
		{
			m_registered.remove(Integer.valueOf(AUTHORIZATION));
			return;
		}

		String pwd = (creds.getPassword() == null) ? "" : creds.getPassword();
		String token = creds.getUserName() + ":" + pwd;
		m_registered.put(Integer.valueOf(AUTHORIZATION),
			"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Sets the Content-Type header; null removes it.
	 */
	public void setContentType (String contentType)
	{
		if (contentType == null)
			m_registered.remove(Integer.valueOf(CONTENT_TYPE));
		else
			m_registered.put(Integer.valueOf(CONTENT_TYPE), contentType);
	}

	public void setContentType (MimeType contentType)
	{
		setContentType((contentType == null) ? null : contentType.toString());
	}

	/**
	 * Sends the request without a body.
	 */
	public HTTPResponse send ()
		throws TransportException
	{
		return exchange(null);
	}

	/**
	 * Sends the request with a body.
	 */
	public HTTPResponse sendBytes (byte[] body)
		throws TransportException
	{
		return exchange(body);
	}

	private HTTPResponse exchange (byte[] body)
		throws TransportException
	{
		if (m_target == null)
			throw new TransportException(4, SENDING, errors.getText("http-bad-target", "null"));

		String scheme = m_target.getScheme().toLowerCase();
		String host = m_target.getHost();
		int port = HTTPClient.getPort(m_target);
		String server = scheme + "://" + host + ":" + port;
		boolean keepAlive = m_context.isKeepAliveEnabled() && HTTPClientConfig.isServerPersistent(server);
		byte[] head = requestHead(host, port, body, keepAlive);

		while (true)
		{
			HTTPSession.Connection c = keepAlive ? m_context.getSession().takeIdle(server) : null;
			boolean reused = (c != null);
			boolean answered = false;
			int direction = SENDING;

			try
			{
				if (c == null)
					c = new HTTPSession.Connection(scheme, host, port,
						m_context.getConnectTimeout(), m_context.getReadTimeout());
				else
					c.m_socket.setSoTimeout(m_context.getReadTimeout());

				c.m_out.write(head);
				if (body != null)
					c.m_out.write(body);
				c.m_out.flush();

				direction = RECEIVING;
				Response r = new Response(c.m_in);
				answered = true;
				r.read(m_method == HTTP.Method.getNumber("HEAD"));

				if (keepAlive && r.m_persistent)
					m_context.getSession().release(server, c);
				else
					c.close();
				HTTPClientConfig.setServerPersistent(server, r.m_serverPersistent);

				if (logger.isLoggable(Level.FINE))
					logger.fine(HTTP.Method.getName(m_method) + " " + m_target + " -> " + r.m_status);
				return new HTTPResponse(m_method, r.m_status, r.m_registered, r.m_unregistered, r.m_body);
			}
			catch (IOException e)
			{
				if (c != null)
					c.close();
				//  a kept connection the server has closed meanwhile: try a new one
				if (reused && !answered)
					continue;
				throw failure(e, direction);
			}
			catch (IllegalArgumentException e)
			{
				//  e.g. a port out of range
				throw new TransportException(4, SENDING, errors.getText("http-bad-target", String.valueOf(m_target)), e);
			}
		}
	}

	/**
	 * @return request line and headers, in ISO-8859-1
	 */
	private byte[] requestHead (String host, int port, byte[] body, boolean keepAlive)
	{
		StringBuffer sb = new StringBuffer();
		String path = m_target.getRawPath();
		if (path == null || path.length() == 0)
			path = "/";
		if (m_target.getRawQuery() != null)
			path += "?" + m_target.getRawQuery();
		sb.append(HTTP.Method.getName(m_method)).append(' ').append(path).append(" HTTP/1.1\r\n");

		HeaderTable table = HTTP.Header.getTable();
		if (!m_registered.containsKey(Integer.valueOf(table.getNumber("Host"))))
		{
			sb.append("Host: ").append(host);
			if (m_target.getPort() >= 0)
				sb.append(':').append(port);
			sb.append("\r\n");
		}

		for (Iterator it = m_registered.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			appendHeader(sb, HTTP.Header.getNameOrFail(((Integer) e.getKey()).intValue()), (String) e.getValue());
		}
		for (Iterator it = m_nonStandard.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			appendHeader(sb, (String) e.getKey(), (String) e.getValue());
		}

		if (body != null)
			sb.append("Content-Length: ").append(body.length).append("\r\n");
		if (!keepAlive)
			sb.append("Connection: close\r\n");
		sb.append("\r\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void appendHeader (StringBuffer sb, String name, String value)
	{
		//  the client frames the body itself
		if (value == null || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding"))
			return;
		sb.append(name).append(": ").append(value).append("\r\n");
	}

	/**
	 * Reads one answer: status line, headers and body (by Content-Length,
	 * chunked, or up to the end of the connection). Interim 1xx answers
	 * are skipped.
	 */
	private static class Response
	{
		private InputStream m_in;
		int m_status;
		String[] m_registered;
		Map m_unregistered;
		byte[] m_body;
		/** the connection can carry another request */
		boolean m_persistent;
		/** the server keeps connections open */
		boolean m_serverPersistent;

		Response (InputStream in)
			throws IOException
		{
			m_in = in;
			//  block for the status line, so that a dead kept connection shows here
			readStatusLine();
		}

		private String m_version;

		private void readStatusLine ()
			throws IOException
		{
			String line = readLine(m_in);
			if (line == null)
				throw new SocketException(errors.getText("http-closed"));

			String[] parts = line.split(" ", 3);
			try {
				m_version = parts[0];
				m_status = Integer.parseInt(parts[1]);
			}
			catch (RuntimeException e) {
				throw new ProtocolError(errors.getText("http-bad-answer", line));
			}
			if (!m_version.startsWith("HTTP/"))
				throw new ProtocolError(errors.getText("http-bad-answer", line));
		}

		void read (boolean isHead)
			throws IOException
		{
			readHeaders();
			while (m_status >= 100 && m_status < 200)
			{
				readStatusLine();
				readHeaders();
			}

			String connection = getValue("Connection");
			connection = (connection == null) ? "" : connection.toLowerCase();
			m_serverPersistent = (connection.indexOf("close") < 0)
				&& (!m_version.equals("HTTP/1.0") || connection.indexOf("keep-alive") >= 0);
			m_persistent = m_serverPersistent;

			String te = getValue("Transfer-Encoding");
			String cl = getValue("Content-Length");

			if (isHead || m_status == 204 || m_status == 304)
				m_body = new byte[0];
			else if (te != null && te.toLowerCase().indexOf("chunked") >= 0)
				m_body = readChunked();
			else if (cl != null)
			{
				int len;
				try {
					len = Integer.parseInt(cl.trim());
				}
				catch (NumberFormatException e) {
					throw new ProtocolError(errors.getText("http-bad-answer", "Content-Length: " + cl));
				}
				m_body = readExactly(len);
			}
			else
			{
				//  the body ends with the connection
				m_body = m_in.readAllBytes();
				m_persistent = false;
			}
		}

		private void readHeaders ()
			throws IOException
		{
			HeaderTable table = HTTP.Header.getTable();
			m_registered = new String[table.size()];
			//  header names are case-insensitive
			m_unregistered = new TreeMap(String.CASE_INSENSITIVE_ORDER);

			String line;
			while ((line = readLine(m_in)) != null && line.length() > 0)
			{
				int colon = line.indexOf(':');
				if (colon <= 0)
					continue;
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();

				int n = table.getNumber(name);
				if (n >= 0 && n < m_registered.length)
					m_registered[n] = (m_registered[n] == null) ? value : m_registered[n] + ", " + value;
				else
				{
					String old = (String) m_unregistered.get(name);
					m_unregistered.put(name, (old == null) ? value : old + ", " + value);
				}
			}
			if (line == null)
				throw new SocketException(errors.getText("http-closed"));
		}

		private String getValue (String name)
		{
			int n = HTTP.Header.getTable().getNumber(name);
			if (n >= 0 && n < m_registered.length)
				return m_registered[n];
			return (String) m_unregistered.get(name);
		}

		private byte[] readChunked ()
			throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (true)
			{
				String line = readLine(m_in);
				if (line == null)
					throw new SocketException(errors.getText("http-closed"));
				int semi = line.indexOf(';');
				int size;
				try {
					size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
				}
				catch (NumberFormatException e) {
					throw new ProtocolError(errors.getText("http-bad-answer", line));
				}
				if (size == 0)
					break;
				out.write(readExactly(size));
				readLine(m_in);
			}
			//  trailers
			String line;
			while ((line = readLine(m_in)) != null && line.length() > 0)
				;
			return out.toByteArray();
		}

		private byte[] readExactly (int len)
			throws IOException
		{
			byte[] b = m_in.readNBytes(len);
			if (b.length < len)
				throw new SocketException(errors.getText("http-closed"));
			return b;
		}

		/**
		 * @return a line without its CRLF (or LF), or null at the end of the stream
		 */
		private static String readLine (InputStream in)
			throws IOException
		{
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) >= 0)
			{
				if (c == '\n')
				{
					int len = sb.length();
					if (len > 0 && sb.charAt(len - 1) == '\r')
						sb.setLength(len - 1);
					return sb.toString();
				}
				sb.append((char) c);
			}
			return (sb.length() == 0) ? null : sb.toString();
		}
	}

	/**
	 * The answer does not follow HTTP.
	 */
	private static class ProtocolError extends IOException
	{
		ProtocolError (String msg)
		{
			super(msg);
		}
	}

	private TransportException failure (IOException e, int direction)
	{
		String target = String.valueOf(m_target);

		if (e instanceof ProtocolError)
			return new TransportException(3, direction, errors.getText("http-protocol", new Object[] { target, e.getMessage() }), e);
		if (e instanceof ConnectException)
			return new TransportException(5, direction, errors.getText("http-refused", new Object[] { target, e }), e);
		if (e instanceof SocketTimeoutException)
			return new TransportException(8, direction, errors.getText("http-timeout", new Object[] { target, e }), e);
		if (e instanceof UnknownHostException)
			return new TransportException(4, direction, errors.getText("http-unknown-host", new Object[] { target, e }), e);
		if (e instanceof SocketException)
			return new TransportException(7, direction, errors.getText("http-reset", new Object[] { target, e }), e);
		return new TransportException(9, direction, errors.getText("http-io", new Object[] { target, e }), e);
	}
}
