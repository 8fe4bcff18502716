package com.raldevik.util.wsdl;

/**
 * A rest:binding of a WSDL binding (the RaldeVik REST extension).
 */
public class RESTBinding extends BindingExtension {

	public String getTransportProtocolName() {
		return "HTTP";
	}
}
