/*
 * Builds an AmberHTTPEndpoint when a WSDL binding names the HTTP or RaldeVikObservedMessage
 * transport, or when a URI uses the http or https scheme, and returns null for anything else;
 * reset purges the HTTP client's cached default server info.
 */
package com.raldevik.wsclient.http;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.client.HTTPClientConfig;
import com.raldevik.util.wsdl.Binding;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSTransport;

import java.net.URI;

public class AmberHTTPTransport implements WSTransport {

	private static final String CLASS = Package.cname("AmberHTTPTransport");

	public String getName() {
		return CLASS;
	}

	public WSEndpoint createIfMatches(WSDLDestination dest) throws TransportException {
		Binding b = dest.getBinding();
		String transport = b.getTransportProtocolName();
		if (transport.equals("HTTP") || transport.equals("RaldeVikObservedMessage")) {
			return new AmberHTTPEndpoint(dest);
		} else {
			return null;
		}
	}

	public WSEndpoint createIfMatches(URI uri, String soapAction) throws TransportException {
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return new AmberHTTPEndpoint(uri, soapAction);
		}
		return null;
	}

	public void reset() {
		HTTPClientConfig.purgeDefaultServerInfo();
	}
}
