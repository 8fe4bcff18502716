package com.raldevik.util.wsdl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A WSDL binding: its protocol extension and its operations.
 */
public class Binding {
	protected String m_name;
	protected String m_namespace;
	protected BindingExtension m_extension;
	protected List m_operations = new ArrayList();

	public Binding(String namespace, String name) {
		m_namespace = namespace;
		m_name = name;
	}

	/**
	 * @return the local name of the binding
	 */
	public String getBindingName() {
		return m_name;
	}

	/**
	 * @return the protocol extension (SOAPBinding, HTTPBinding, RESTBinding)
	 */
	public BindingExtension getExtension() {
		return m_extension;
	}

	void setExtension(BindingExtension ext) {
		m_extension = ext;
	}

	/**
	 * @return the name of the transport protocol of the binding, e.g. "HTTP"
	 */
	public String getTransportProtocolName() {
		return m_extension.getTransportProtocolName();
	}

	/**
	 * @return the binding operation for the named port type operation, or null
	 */
	public OperationExtension getOperationExtension(String opName) {
		for (Iterator i = m_operations.iterator(); i.hasNext();) {
			OperationExtension ext = (OperationExtension) i.next();
			if (ext.getOperation().getName().equals(opName))
				return ext;
		}
		return null;
	}

	void addOperationExtension(OperationExtension ext) {
		m_operations.add(ext);
	}

	public String toString() {
		return "{" + m_namespace + "}" + m_name;
	}
}
