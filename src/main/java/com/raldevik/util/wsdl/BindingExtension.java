package com.raldevik.util.wsdl;

/**
 * The protocol-specific part of a WSDL binding (the soap:binding,
 * http:binding, ... element).
 */
public abstract class BindingExtension {

	/**
	 * @return the name of the transport protocol the binding uses, e.g. "HTTP"
	 */
	public abstract String getTransportProtocolName();
}
