/*
 * Splits an apjms URI path at its first '@' into a destination before it and a factory after it,
 * then parses the query parameters. Both parts must be non-empty; a missing '@' or an empty part
 * throws a TransportException built from this package's error text.
 */
package com.raldevik.wsclient.jms.amber;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.text.TextManager;
import com.raldevik.wsclient.jms.JmsUriBase;

import java.net.URI;

/*
 * URI format is:
 * apjms:///destination@factory?URI=path
 *
 */
public class JmsUri extends JmsUriBase {
	protected String factory;
	protected String destination;
	public static final String JMS_SCHEME = "apjms";
	public static final String JNDI_PREFIX = "jndi.";

	public JmsUri(URI uri) throws TransportException {
		super(uri);
		parse();
	}
	

	protected void parse() throws TransportException {
		
		String path = uri.getPath();
		// split at the first '@': destination before, factory after
		int at = path.indexOf('@');
		if (at < 0)
			throw badURI(uri, errors.getText("JmsUri-badURI"));
		int start = 0;
		if (path.charAt(0) == '/')
			++start;
		destination = path.substring(start, at);
		factory = path.substring(at+1);
		checkValues();
		
		parseParams();
	}

	protected void checkValues() throws TransportException {
		if (destination.length() == 0)
			throw badURI(uri, errors.getText("JmsUri-badURI2"));
		if (factory.length() == 0)
			throw badURI(uri, errors.getText("JmsUri-badURI3"));
	}

	public String getFactory() {
		return factory;
	}

	public String getDestination() {
		return destination;
	}

	private static TextManager errors = Package.errors;
}
