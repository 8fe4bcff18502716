package com.raldevik.util.wsdl;

/**
 * An http:address element of a WSDL port.
 */
public class HTTPAddress extends AddressExtension {

	public HTTPAddress(String location) {
		super(location);
	}
}
