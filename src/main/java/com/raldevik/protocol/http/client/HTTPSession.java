package com.raldevik.protocol.http.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A client session: the requests of one client and the connections they
 * keep open (keep-alive) for the next request to the same server.
 */
public class HTTPSession
{
	/** "scheme://host:port" -> List of idle Connection */
	private Map m_idle = new HashMap();

	public HTTPSession ()
	{
	}

	/**
	 * @return an idle connection to the server, or null
	 */
	synchronized Connection takeIdle (String server)
	{
		// Idle connections are kept per server key and taken from the end, so the most recently
		// released one is reused first. Null means the caller opens a new connection.
		List l = (List) m_idle.get(server);
		return (l == null || l.isEmpty()) ? null : (Connection) l.remove(l.size() - 1);
	}

	/**
	 * Keeps a connection whose exchange is over for the next request.
	 */
	synchronized void release (String server, Connection c)
	{
		// Both methods synchronize on the session because the map and its lists are shared by
		// every request of the session. A server's list is created on first release and stays in
		// the map when it empties.
		List l = (List) m_idle.get(server);
		if (l == null)
		{
			l = new ArrayList();
			m_idle.put(server, l);
		}
		l.add(c);
	}

	/**
	 * One open connection to a server.
	 */
	static class Connection
	{
		final Socket m_socket;
		final InputStream m_in;
		final OutputStream m_out;

		Connection (String scheme, String host, int port, int connectTimeout, int readTimeout)
			throws IOException
		{
			Socket s = new Socket();
			try
			{
				// The connect timeout bounds only the TCP connect. The read timeout set after it
				// applies to every blocking read.
				s.connect(new InetSocketAddress(host, port), connectTimeout);
				s.setSoTimeout(readTimeout);
				if ("https".equalsIgnoreCase(scheme))
				{
					// TLS is layered over the connected socket. With autoClose true, closing the
					// TLS socket also closes the plain one, which close() and the catch block rely
					// on.
					s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
					//  the certificate must be issued for the host, as for HttpsURLConnection
					SSLParameters params = ((SSLSocket) s).getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) s).setSSLParameters(params);
					((SSLSocket) s).startHandshake();
				}
			}
			catch (IOException e)
			{
				// This closes whichever socket s is by then, so a failed connect or handshake
				// leaves no open socket behind when the exception goes on.
				s.close();
				throw e;
			}
			m_socket = s;
			// The output is buffered, so written bytes reach the server only when m_out is
			// flushed.
			m_in = new BufferedInputStream(s.getInputStream());
			m_out = new BufferedOutputStream(s.getOutputStream());
		}

		void close ()
		{
			// A failure to close is ignored, since the connection is dropped either way.
			try {
				m_socket.close();
			}
			catch (IOException ignored) {
			}
		}
	}
}
