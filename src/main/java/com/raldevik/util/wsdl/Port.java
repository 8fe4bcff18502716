package com.raldevik.util.wsdl;

/**
 * A port of a WSDL service: a binding at an address.
 */
public class Port {
	protected String m_serviceName;
	protected String m_name;
	protected Binding m_binding;
	protected AddressExtension m_address;

	public Port(String serviceName, String name, Binding binding, AddressExtension address) {
		m_serviceName = serviceName;
		m_name = name;
		m_binding = binding;
		m_address = address;
	}

	/**
	 * @return the name of the service the port belongs to
	 */
	public String getServiceName() {
		return m_serviceName;
	}

	public String getName() {
		return m_name;
	}

	public Binding getBinding() {
		return m_binding;
	}

	/**
	 * @return the address of the port, or null if it has none
	 */
	public AddressExtension getAddress() {
		return m_address;
	}

	public String toString() {
		return m_serviceName + "/" + m_name + " (" + m_binding + " at " + m_address + ")";
	}
}
