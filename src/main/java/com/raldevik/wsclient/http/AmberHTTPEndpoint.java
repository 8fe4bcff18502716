package com.raldevik.wsclient.http;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSListener;
import com.raldevik.wsclient.WSRequestProcessor;
import com.raldevik.wsclient.WSSender;
import com.raldevik.wsclient.WSSession;

import java.net.URI;

/**
 * Represents a web service endpoint that accepts HTTP
 * requests and creates senders using the Amber HTTP client.
 */
public class AmberHTTPEndpoint extends BasicHTTPEndpoint
{

	/**
	 * Regular constructor
	 */
	AmberHTTPEndpoint(URI location, String type) throws TransportException
	{
		// This adds nothing over BasicHTTPEndpoint except the sender type created below.
		super(location, type);
	}

	/**
	 * Special constructor that builds the endpoint object based on the data
	 * present in the WSDLDestination.
	 */
	AmberHTTPEndpoint(WSDLDestination dest) throws TransportException
	{
		super(dest);
	}

	public WSSender createSender(WSSession session)
	{
		return new AmberHTTPSender(session, this);
	}

	/**
	 * No listener is created for this endpoint, so callers get null.
	 */
	public WSListener createListener(WSRequestProcessor proc)
	{
		return null;
	}

} // AmberHTTPEndpoint
