package com.raldevik.util.wsdl;

/**
 * The address of a WSDL port (a soap:address, http:address, ... element).
 */
public class AddressExtension {
	protected String m_location;

	public AddressExtension(String location) {
		m_location = location;
	}

	/**
	 * @return the location attribute of the address, or null
	 */
	public String getLocation() {
		return m_location;
	}

	public String toString() {
		return String.valueOf(m_location);
	}
}
