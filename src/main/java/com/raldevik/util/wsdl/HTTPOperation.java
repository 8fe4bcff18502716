package com.raldevik.util.wsdl;

/**
 * An operation of an HTTP binding, with its http:operation location.
 */
public class HTTPOperation extends OperationExtension {
	protected String m_location;

	public HTTPOperation(Binding binding, Operation operation, String location) {
		super(binding, operation);
		m_location = location;
	}

	/**
	 * @return the verb of the binding's http:binding
	 */
	public String getVerb() {
		return ((HTTPBinding) m_binding.getExtension()).getVerbDefault();
	}

	/**
	 * @return the location relative to the port's http:address
	 */
	public String getLocation() {
		return m_location;
	}
}
