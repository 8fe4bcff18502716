/*
 * Constants naming the apjms transport and its WSDL transport namespace, plus a binding filter
 * that accepts SOAP bindings declaring that namespace.
 */
package com.raldevik.wsclient.jms.amber;

import com.raldevik.util.wsdl.BindingFilter;
import com.raldevik.util.wsdl.SOAPBinding;

public final class AmberJMS {
	public static final String NAME = "JMS";
	public static final String URI_SCHEME = "apjms";
	public static final String TRANSPORT_URI = "http://namespace.raldevik.com/wsdl/jms/";

	private AmberJMS() {
	}

	public static final BindingFilter FILTER = new SOAPBinding.TransportFilter(TRANSPORT_URI);
}
