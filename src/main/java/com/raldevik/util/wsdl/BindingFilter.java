package com.raldevik.util.wsdl;

/**
 * Selects the WSDL bindings that a transport can handle.
 */
public interface BindingFilter {

	/**
	 * @return true if the binding is one this filter accepts
	 */
	public boolean matches(Binding binding);
}
