package com.raldevik.util.wsdl;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the transport of a soap:binding by its transport URI.
 * Transports other than HTTP register themselves here.
 */
public class SOAPTransportProtocol {
	private static Map m_byUri = new HashMap();

	static {
		register(new SOAPTransportProtocol("HTTP", "http://schemas.xmlsoap.org/soap/http"));
		register(new SOAPTransportProtocol("HTTP", "http://www.w3.org/2003/05/soap/bindings/HTTP/"));
	}

	private String m_name;
	private String m_transportUri;

	public SOAPTransportProtocol(String name, String transportUri) {
		m_name = name;
		m_transportUri = transportUri;
	}

	public String getName() {
		return m_name;
	}

	public String getTransportURI() {
		return m_transportUri;
	}

	public static void register(SOAPTransportProtocol protocol) {
		synchronized (m_byUri) {
			m_byUri.put(protocol.getTransportURI(), protocol);
		}
	}

	/**
	 * @return the registered protocol for the transport URI, or null
	 */
	public static SOAPTransportProtocol find(String transportUri) {
		synchronized (m_byUri) {
			return (SOAPTransportProtocol) m_byUri.get(transportUri);
		}
	}
}
