/*
 * Sends JMS traffic through the registered JmsAdapter instances. Two kinds of request are offered
 * to each adapter in registration order: a WSDL destination whose transport name is JMS, and a URI
 * with the apjms scheme (in any case). The first non-null endpoint is returned; if no adapter
 * accepts, the result is null. For a URI, the chosen endpoint also gets the URI and SOAP action.
 * reset purges the pooled JMS connections.
 */
package com.raldevik.wsclient.jms;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSTransport;

import java.net.URI;
import java.util.ArrayList;

public final class AmberJMSTransport implements WSTransport {

	private static final String CLASS = Package.cname("AmberJMSTransport");

	private static final ArrayList adapters = new ArrayList();

	public static final void register(JmsAdapter adapter) {
		// The first registration also registers a single transport instance with WSClient. Later
		// calls only append to the static list, so registering the same adapter twice adds it
		// twice.
		if (adapters.size() == 0) {
			WSClient.register(new AmberJMSTransport());
		}
		adapters.add(adapter);
	}

	public String getName() {
		return CLASS;
	}

	public WSEndpoint createIfMatches(WSDLDestination dest) throws TransportException {
		String transport = dest.getBinding().getTransportProtocolName();
		if (transport.equals("JMS")) {
			for (int i = 0; i < adapters.size(); i++) {
				JmsAdapter adapter = (JmsAdapter) adapters.get(i);
				WSEndpoint out = adapter.createIfMatches(dest);
				if (out != null) {
					return out;
				}
			}
		}
		return null;
	}

	public WSEndpoint createIfMatches(URI uri, String soapAction) throws TransportException {
		if ("apjms".equalsIgnoreCase(uri.getScheme())) {
			for (int i = 0; i < adapters.size(); i++) {
				JmsAdapter adapter = (JmsAdapter) adapters.get(i);
				WSEndpoint out = adapter.createIfMatches(uri);
				if (out != null) {
					((JmsEndpoint) out).setLocation(uri, soapAction);
					return out;
				}
			}
		}
		return null;
	}

	public void reset() {
		JmsConnectionPool.purgeConnections();
	}
}
