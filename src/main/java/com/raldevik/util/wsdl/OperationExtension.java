package com.raldevik.util.wsdl;

/**
 * The protocol-specific part of an operation of a WSDL binding
 * (the soap:operation, http:operation, ... element).
 */
public abstract class OperationExtension {
	protected Binding m_binding;
	protected Operation m_operation;

	protected OperationExtension(Binding binding, Operation operation) {
		m_binding = binding;
		m_operation = operation;
	}

	/**
	 * @return the port type operation this binding operation describes
	 */
	public Operation getOperation() {
		return m_operation;
	}

	/**
	 * @return the binding this operation belongs to
	 */
	public Binding getBinding() {
		return m_binding;
	}

	public String toString() {
		return m_binding.getBindingName() + "/" + m_operation.getName();
	}
}
