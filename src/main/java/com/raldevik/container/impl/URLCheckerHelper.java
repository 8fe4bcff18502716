/*
 * Finds a base URL that actually reaches this deployment by probing candidate URLs built from
 * default and request values. findURL builds a de-duplicated list of container URL plus service
 * path combinations, and tryURL sends each one a request carrying a unique checkValue. The first
 * candidate whose response body equals the full probe URI is accepted. tryURL stores each probe in
 * m_expected, which checkURL and getResponse read, so those answers follow the most recent probe.
 * Failed candidates collect as Attempt records for getErrors, and an auth failure sets a flag that
 * hadAuthErrors reports.
 */
package com.raldevik.container.impl;

import com.raldevik.container.URLChecker;
import com.raldevik.protocol.TransportException;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.StackTrace;
import com.raldevik.util.UUID;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.UriCanonicalizer;
import com.raldevik.util.UriUtil;
import com.raldevik.util.readers.WSDocumentCredHelper;
import com.raldevik.util.readers.WSDocumentReader;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlschema.XSUriResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLCheckerHelper extends URLChecker
{
	/**
	 * Passed as the timeout to every probe fetch in tryURL.
	 */
	private static final int READ_TIMEOUT = 10000;
	private static Logger m_logger = APLogManager.getLogger("com.raldevik.container.impl.URLCheckHelper");

	/**
	 * Set by tryURL when any probe gets an auth exception; nothing in the class clears it
	 * afterwards.
	 */
	private boolean m_authErr = false;
	/**
	 * Created on first failure; holds one Attempt per failed candidate or bad URI, in the order
	 * they failed, and is read by getErrors.
	 */
	private ArrayList m_attempts;
	private URI m_goodURI;
	private String m_reqServicePath;
	private String m_reqContainerURL;
	private String m_extra;
	private String m_initContainerURL;
	private String m_initServicePath;
	private String m_requestScheme;
	private int m_requestPort;
	/**
	 * Full URI of the latest probe, including its random checkValue query; null until tryURL first
	 * runs.
	 */
	private String m_expected;

	/**
	 * Only the request container URL and service path are required; null defaults are allowed and
	 * make addPath skip every combination that uses them.
	 */
	public URLCheckerHelper(String defaultContainerURL, String defaultServicePath, String requestContainerURL, String servicePath, String extra, String requestScheme, int requestPort)
	{
		if(requestContainerURL == null || servicePath == null)
			throw new IllegalArgumentException("Null argument " + (requestContainerURL==null?"requestContainerURL":"servicePath") + " to URLCheckerHelper.");
		m_initContainerURL = defaultContainerURL;
		m_initServicePath = defaultServicePath;
		m_reqContainerURL = requestContainerURL;
		m_reqServicePath = servicePath;
		m_extra = extra;
		m_requestScheme = requestScheme;
		m_requestPort = requestPort;
	}

	/**
	 * Matches when the path and query of value are a suffix of the last probe, so a probe that
	 * arrived through a different host or port still matches; false before any probe or when no
	 * path and query can be taken from value.
	 */
	public boolean checkURL(String value)
	{
		if(m_logger.isLoggable(Level.FINE)) m_logger.log(Level.FINE, "Checking URL {0} - expected {1}.", new Object[] { value, m_expected } );
		String pathAndQuery = UriUtil.getPathAndQuery(value);
		return m_expected != null && pathAndQuery != null && m_expected.endsWith(pathAndQuery);
	}
	public URI getGoodURI()
	{
		return m_goodURI;
	}

	public boolean findURL()
	{
		if(m_logger.isLoggable(Level.FINE))
			m_logger.log(Level.FINE, "Trying to find URL for deployment with values\tDefault ContainerURL : {0}\n\tRequest ContainerURL : {1}\n\tDefault Service Path : {2}\n\tRequest Service Path : {3}\n\tExtra Path : {4}\n\tPort : {5}\n",
				new Object[] { 	m_initContainerURL == null ? "<NULL>" : m_initContainerURL,
								m_reqContainerURL,
								m_initServicePath == null ? "<NULL>" : m_initServicePath,
								m_reqServicePath,
								m_extra == null ? "" : m_extra,
								new Integer(m_requestPort) } );
		ArrayList paths = new ArrayList();
		HashSet existing = new HashSet();
		addPath(paths, existing, m_initContainerURL, m_initServicePath, false);
		addPath(paths, existing, m_initContainerURL, m_reqServicePath, false);
		addPath(paths, existing, m_reqContainerURL, m_reqServicePath, true);
		addPath(paths, existing, m_reqContainerURL, m_initServicePath, true);
		String localhost = m_requestScheme + "://localhost:" + m_requestPort + "/";
		addPath(paths, existing, localhost, m_reqServicePath, true);
		addPath(paths, existing, localhost, m_initServicePath, true);

		boolean gotAuthFailure = false;
		for(int i=0; i<paths.size(); i++)
		{
			URI uri = (URI)paths.get(i);
			URI result = tryURL(uri, m_extra);
			if(result != null)
			{
				// The same scheme, host and port means no redirect, so the candidate is kept;
				// otherwise the base is rebuilt from the final URI by dropping its query and any
				// trailing extra path.
				if(uri.getScheme().equals(result.getScheme()) && uri.getHost().equals(result.getHost()) && uri.getPort() == result.getPort())
					m_goodURI = uri;
				else
				{
					// if query string got added, strip it
					UriBuilder ub = new UriBuilder(result);
					ub.setQuery(null);
					String uriPath = result.getPath();
					if(m_extra != null && uriPath.endsWith(m_extra))
						ub.setPath(uriPath.substring(0, uriPath.length() - m_extra.length()));
					try
					{
						m_goodURI = ub.getUri();
					}
					catch(URISyntaxException x)
					{
						throw new RuntimeException("Unexpected URISyntax exception", x);
					}
				}
				return true;
			}
			else if(!gotAuthFailure && m_authErr)
			{
				// Only the first candidate whose probe set the auth flag is kept, so getGoodURI
				// can return a URI even when findURL returns false; a later success overwrites it.
				gotAuthFailure = true;
				m_goodURI = uri;
			}
		}
		return false;
	}

	/**
	 * Candidates are de-duplicated by their string form, so combinations that produce the same URI
	 * are probed once; a URISyntaxException is recorded as an Attempt instead of being thrown.
	 */
	private void addPath(ArrayList paths, HashSet existing, String containerURL, String servicePath, boolean cannonicalize)
	{
		if(containerURL == null || servicePath == null)
			return;
		try
		{
			// Only request-derived container URLs are canonicalized; defaults are used as given.
			if(cannonicalize) containerURL = UriCanonicalizer.canonicalize(containerURL);
			URI uri = new URI(containerURL);
			uri = UriUtil.appendRelativePath(uri, servicePath);
			String path = uri.toString();
			if(!existing.contains(path))
			{
				m_logger.log(Level.FINE, "URLCheckHelper.addPath - adding {0}", path);
				paths.add(uri);
				existing.add(path);
			}
		}
		catch(URISyntaxException me)
		{
			m_logger.log(Level.FINE, "URLCheckHelper.addPath - failed on {0} {1} with {2}", new Object[] {containerURL, servicePath, me.toString()});
			if(m_attempts == null) m_attempts = new ArrayList();
			m_attempts.add(new Attempt(containerURL + "/" + servicePath, me.getMessage()));
		}

	}

	public byte[] getResponseBytes() throws UnsupportedEncodingException
	{
		// Same text as getResponse, encoded as UTF-8.
		return m_expected.getBytes("utf-8");
	}
	public String getResponse()
	{
		return m_expected;
	}
	/**
	 * Builds a diagnostic string from the default container URL plus this machine's host name and
	 * IP; if the local host lookup fails, only the URL is returned.
	 */
	public String getFailedResponse()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_initContainerURL);
		try
		{
			InetAddress here = InetAddress.getLocalHost();
			sb.append(" [on machine "); sb.append(here.getHostName());
			sb.append(" IP "); sb.append(here.getHostAddress());
			sb.append("]");
		}
		catch(UnknownHostException e) {}
		return sb.toString();
	}
	public byte[] getFailedResponseBytes() throws UnsupportedEncodingException
	{
		return getFailedResponse().getBytes("utf-8");
	}
	public String getResponseType() { return "text/plain; charset=\"utf-8\""; }



	private static final int MAX_RETRIES = 10;
	/**
	 * Returns the probe URI, or the final URI after a redirect, when the body echoes the probe
	 * exactly; otherwise records an Attempt and returns null.
	 */
	private URI tryURL(URI uri, String extra)
	{
		XSUriResource resource = null;
		InputStream strm = null;
		Exception excep = null;
		if(extra == null) extra = "";
		String path = uri.toString();
		// Resolved per java.net.URI rules, so the last path segment of uri is replaced unless uri
		// ends with a slash; e.g. ".../svc/" with extra "x" gives ".../svc/x?checkURL&checkValue="
		// plus a new UUID.
		uri = uri.resolve(extra + "?checkURL&checkValue=" + new UUID());
		// Stored before sending, so checkURL can match the probe while this request is still in
		// flight.
		m_expected = uri.toString();
		try
		{
			m_logger.log(Level.FINER, "URLCheckHelper trying {0}", uri);
			boolean done = false;
			int retry_count = 0;

			// Each failure with count 0 through 10 sleeps one second and retries, so up to 12
			// fetches are made before the exception is rethrown. A message starting with "Address
			// already in use: connect" is rethrown at once, and an interrupted sleep just
			// continues.
			while(!done)
			{
				try
				{
					resource = WSDocumentCredHelper.getResource(uri, null, READ_TIMEOUT);
					strm = resource.getInputStream();
					done = true;
				}
				catch(TransportException te)
				{
					String msg = te.getMessage();
					if(retry_count > MAX_RETRIES || msg.indexOf("Address already in use: connect") == 0)
					{
						throw te;
					}
					else
					{
						try		// back off for a bit before retrying
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException ie) {}
						m_logger.finer("Retrying attempt to contact URL " + uri + " due to connect error.");
						retry_count++;
					}
				}
			}

			// The read stops once this buffer is full or the stream ends, so a long body is never
			// read whole unless it fails the check.
			int maxLen = m_expected.length() + 80;	// extra room to capture any "This is a backup URL" type prefix - keep in mind utf-8 expansion
			byte[] b = new byte[maxLen];
			int len = 0;
			int numRead = 0;
			while(len < b.length && (numRead=strm.read(b, len, b.length-len)) >= 0)
				len+=numRead;
			try
			{
				String actual = null;
				// A '<' at byte 0 or 3 is treated as markup around the value, and the text between
				// the last '[' and the first ']' is used. In that case len becomes the character
				// count of that text, not a byte count.
				if(b[0] == '<' || b[3] == '<')
				{	// There might be extra unicode junk at the start of this
					// stream - take the text between the last '[' and the first ']'
					actual = new String(b, 0, len, "utf-8");
					int realStart = actual.lastIndexOf('[')+1;		// find the LAST '[' to avoid any starting js arrays
					int realEnd = actual.indexOf(']');
					if(realStart > 0 && realEnd > realStart)
					{
						actual = actual.substring(realStart, realEnd);
						len = actual.length();
					}
				}
				if(len != m_expected.length())
				{
					// A full buffer means more may follow, so the rest is read so that the logged
					// and recorded body is complete.
					if(len == maxLen)
					{
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						buf.write(b, 0, len);
						while((len=strm.read(b)) != -1)
							buf.write(b, 0, len);
						b = buf.toByteArray();		// b now holds the whole response
					}
					String s = new String(b, "utf-8");
					m_logger.log(Level.FINER, "URLCheckHelper {0} failed with bad length. Expected: ''{1}'' Got: ''{2}''", new Object[] { path, m_expected, s});
					if(m_attempts == null) m_attempts = new ArrayList();
					m_attempts.add(new Attempt(path, "Bad Length: '" + s + "'"));
				}
				else
				{
					if(actual == null) actual = new String(b, 0, len, "utf-8");
					if(m_expected.equals(actual))
					{
						m_logger.log(Level.FINER, "URLCheckHelper {0} succeeded.", path);
						// The final URI equals the probe when there was no redirect; otherwise the
						// final URI is returned so findURL can detect the change of host.
						if(m_expected.equals(resource.getFinalURI())) return uri;
						else return new URI(resource.getFinalURI());
					}
					else
					{
						m_logger.log(Level.FINER, "URLCheckHelper {0} failed with bad return. Expected: ''{1}'' Got: ''{2}''", new Object[] { path, m_expected, actual});
						if(m_attempts == null) m_attempts = new ArrayList();
						m_attempts.add(new Attempt(path, "Bad Return: '" + actual + "'"));
					}
				}
				// the failed attempt has already been recorded
				return null;
			}
			catch(Exception e)
			{
				m_logger.severe("Error processing checkURL response for " + uri.toString() + ":\n" + StackTrace.getStackTrace(e));
				excep = e;
			}
		}
		catch(WSDocumentReader.WSDocumentAuthException ae)
		{
			m_logger.severe("Error sending checkURL to " + uri.toString() + ":\n" + StackTrace.getStackTrace(ae));
			// Besides recording the attempt below, this flag lets findURL remember this candidate
			// and lets hadAuthErrors report it.
			m_authErr = true;
			excep = ae;
		}
		catch(WSDocumentReader.WSDocumentFileException fe)
		{
			String msg = fe.getMessage();
			// A status-conflict message is taken to include the URL of the process that answered,
			// starting at its first "http". A localized warning, with an IIS note when
			// ObjectUtil.isDotNet is true, replaces the exception in the recorded attempt.
			if(msg.indexOf(WSDocumentCredHelper.STATUS_CONFLICT) > -1)
			{
				String actualCtrUrl = "?";
				int urlIdx = msg.indexOf("http");
				if(urlIdx > -1) actualCtrUrl = msg.substring(urlIdx);
				String dotNetWarning = ObjectUtil.isDotNet() ? Package.errors.getText("url-check-iis-warning") : "";
				String warn = Package.errors.getText("url-check-wrong-process", new Object[] { uri.toString(), actualCtrUrl, dotNetWarning });
				m_logger.severe(warn);
				excep = new IllegalStateException(warn);
			}
			else
			{
				m_logger.severe("Error sending checkURL to " + uri.toString() + ":\n" + msg);
				excep = fe;
			}
		}
		catch(Exception e)
		{
			m_logger.severe("Error sending checkURL to " + uri.toString() + ":\n" + StackTrace.getStackTrace(e));
			excep = e;
		}
		finally
		{
			// The stream is closed on every exit path, and errors while closing are ignored.
			if(strm != null)
			{
				try { strm.close(); } catch(IOException ioe) { }
			}
		}
		// Reached only after a caught exception, and every catch branch sets excep.
		m_logger.log(Level.FINER, "URLCheckHelper {0} failed with {1}",new Object[] {path, excep.toString()});
		if(m_attempts == null) m_attempts = new ArrayList();
		m_attempts.add(new Attempt(path, excep.toString()));
		return null;
	}

	public boolean hadAuthErrors() { return m_authErr; }

	/**
	 * Lists one line per Attempt with its URL and result inside the localized "no-starting-url"
	 * message for the requested service path; with no attempts the details part is empty.
	 */
	public String getErrors()
	{
		StringBuffer buf = new StringBuffer();
		if(m_attempts != null)
		{
			for(int i=0; i<m_attempts.size(); i++)
			{
				Attempt a = (Attempt)m_attempts.get(i);
				buf.append("\n")
				   .append("\tURL : ").append(a.m_uri)
				   .append(", Result : ").append(a.m_error);
			}
		}
		return Package.errors.getFormatted("no-starting-url", new Object[] { m_reqServicePath, buf.toString() } );
	}

	/**
	 * One failed candidate: the URL string that was tried and the text describing why it failed.
	 */
	static class Attempt
	{
		public String m_uri;
		public String m_error;
		public Attempt(String uri, String error)
		{
			m_uri=uri;
			m_error = error;
		}
	}
}
