package com.raldevik.util.wsdl;

/**
 * An http:binding of a WSDL binding.
 */
public class HTTPBinding extends BindingExtension {
	protected String m_verb;

	public HTTPBinding(String verb) {
		m_verb = verb;
	}

	/**
	 * @return the verb attribute of the http:binding (GET or POST)
	 */
	public String getVerbDefault() {
		return m_verb;
	}

	public String getTransportProtocolName() {
		return "HTTP";
	}
}
