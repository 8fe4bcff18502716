/*
 * Registers the apjms SOAP transport and its binding filter, then registers the JMS adapter with
 * the transport only if javax.jms.Message can be loaded. The transport and filter stay registered
 * even when that class is absent, and the initializationComplete and destroy hooks do nothing.
 */
package com.raldevik.wsclient.jms.amber;

import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.util.wsdl.BindingFilters;
import com.raldevik.util.wsdl.SOAPTransportProtocol;
import com.raldevik.wsclient.jms.AmberJMSTransport;

public class AmberJMSExtnModule implements ModmanModule {
	private static boolean _apDoNotTranslate;
	
	public void initialize(IModmanBackplane bp) {
	   SOAPTransportProtocol.register(new SOAPTransportProtocol(AmberJMS.NAME,
			   AmberJMS.TRANSPORT_URI));
	   BindingFilters.addSupportedFilter(AmberJMS.FILTER);
	   
	   AmberJMSExtn apAdapter = null;
	   					
	   try {
	     Class.forName("javax.jms.Message");
	     apAdapter = new AmberJMSExtn();
	   } catch (Throwable t) {
		 // JMS classes not available; skip registration
		 return;
	   }
	  
	   
		// Add the JMS adapter to the APJMS transport implementation
		AmberJMSTransport.register(apAdapter);
	}

	public void initializationComplete(IModmanBackplane modmanBackplane) {
	}

	public void destroy(IModmanBackplane bp) {
	}
	
}
