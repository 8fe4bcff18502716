package com.raldevik.util.wsdl;

/**
 * An operation of a REST binding: an HTTP method and a relative URL
 * (which may be a template with {name} parts).
 */
public class RESTOperation extends OperationExtension {
	protected String m_httpMethod;
	protected String m_relativeURL;

	public RESTOperation(Binding binding, Operation operation, String httpMethod, String relativeURL) {
		super(binding, operation);
		m_httpMethod = httpMethod;
		m_relativeURL = relativeURL;
	}

	public String getHttpMethod() {
		return m_httpMethod;
	}

	/**
	 * @return the URL relative to the port's rest:address, or null
	 */
	public String getRelativeURL() {
		return m_relativeURL;
	}
}
