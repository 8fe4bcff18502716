package com.raldevik.util.wsdl;

/**
 * A rest:address element of a WSDL port. Its URI may be a template
 * with {name} parts.
 */
public class RESTAddress extends AddressExtension {

	public RESTAddress(String location) {
		super(location);
	}

	/**
	 * @return the URI as written in the WSDL, template parts included
	 */
	public String getSpecifiedURI() {
		return m_location;
	}
}
