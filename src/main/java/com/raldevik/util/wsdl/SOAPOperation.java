package com.raldevik.util.wsdl;

/**
 * An operation of a SOAP binding, with its soap:operation data.
 */
public class SOAPOperation extends OperationExtension {
	protected String m_soapAction;

	public SOAPOperation(Binding binding, Operation operation, String soapAction) {
		super(binding, operation);
		m_soapAction = soapAction;
	}

	/**
	 * @return the soapAction attribute, or null if there is none
	 */
	public String getSOAPAction() {
		return m_soapAction;
	}
}
