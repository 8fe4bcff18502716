/*
 * Offers Apache SOAP endpoints for HTTP destinations and returns null for any other destination,
 * so another registered transport can take it. The WSDL path requires the binding's protocol name
 * to be exactly "HTTP". The URI path accepts "http" or "https" in any case, and a URI without a
 * scheme gives null.
 */
package com.raldevik.wsclient.apachesoap;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSTransport;

import java.net.URI;

/**
 * Sends http/https endpoints through Apache SOAP. Not installed by default:
 * a caller registers it with WSClient.register.
 */
public class ApacheSOAPTransport implements WSTransport {

	private static final String CLASS = Package.cname("ApacheSOAPTransport");

	public String getName() {
		return CLASS;
	}

	public WSEndpoint createIfMatches(WSDLDestination dest) throws TransportException {
		if (dest.getBinding().getTransportProtocolName().equals("HTTP")) {
			return new ApacheSOAPEndpoint(dest);
		}
		return null;
	}

	public WSEndpoint createIfMatches(URI uri, String soapAction) throws TransportException {
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return new ApacheSOAPEndpoint(uri, soapAction);
		}
		return null;
	}
}
