package com.raldevik.util.wsdl;

/**
 * A soap:binding (SOAP 1.1 or 1.2) of a WSDL binding.
 */
public class SOAPBinding extends BindingExtension {

	/**
	 * Accepts the SOAP bindings that use a given transport URI.
	 */
	public static class TransportFilter implements BindingFilter {
		private String m_transportUri;

		public TransportFilter(String transportUri) {
			m_transportUri = transportUri;
		}

		public boolean matches(Binding binding) {
			BindingExtension ext = binding.getExtension();
			return (ext instanceof SOAPBinding)
				&& m_transportUri.equals(((SOAPBinding) ext).getTransportURI());
		}
	}

	protected String m_transportUri;

	public SOAPBinding(String transportUri) {
		m_transportUri = transportUri;
	}

	public String getTransportURI() {
		return m_transportUri;
	}

	/**
	 * @return the registered name of the transport URI, or the URI itself
	 * if no protocol is registered for it
	 */
	public String getTransportProtocolName() {
		SOAPTransportProtocol p = SOAPTransportProtocol.find(m_transportUri);
		return (p != null) ? p.getName() : m_transportUri;
	}
}
