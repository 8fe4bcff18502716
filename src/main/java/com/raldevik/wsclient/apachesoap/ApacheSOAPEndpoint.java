package com.raldevik.wsclient.apachesoap;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.wsdl.Binding;
import com.raldevik.util.wsdl.HTTPBinding;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSListener;
import com.raldevik.wsclient.WSRequestProcessor;
import com.raldevik.wsclient.WSSender;
import com.raldevik.wsclient.WSSession;

import java.net.URI;

/**
 *	Encapsulates a SOAP destination.
 */
public class ApacheSOAPEndpoint extends AbstractEndpoint
{

	/**
	 *	The binding specific to this destination
	 */
	protected HTTPBinding m_binding;

	private static TextManager errors = Package.errors;

	/**
	 *	Regular constructor
	 */
	ApacheSOAPEndpoint(URI location, String type) throws TransportException
	{
		// This constructor leaves m_binding null; only the WSDLDestination constructor sets it.
		super(location, type);
	}

	/**
	 *	Special constructor that builds the endpoint object based on the data
	 *	present in the WSDLDestination.
	 */
	ApacheSOAPEndpoint(WSDLDestination dest) throws TransportException
	{
		set(dest);
		// The cast requires the binding extension to be an HTTPBinding. set() runs first, so a
		// non-SOAP binding fails with a TransportException before this cast is reached.
		m_binding = (HTTPBinding) dest.getBindingExtension();
	}

	public WSSender createSender(WSSession session)
	{
		return new ApacheSOAPSender(session, this);
	}

	public WSListener createListener(WSRequestProcessor proc)
	{
		// This endpoint never creates a listener, so callers get null here.
		return null;
	}

	/**
	 *  Sets the endpoint info based on a WSDLDestination, usually obtained
	 *  by scanning a WSDL document.  If there is a binding associated with
	 *  the endpoint, this method checks to make sure the binding matches SOAP
	 *  technology.
	 *
	 * @param dest the contract binding
	 * @throws com.raldevik.protocol.TransportException
	 */
	protected void set(WSDLDestination dest) throws TransportException
	{
		// A destination whose binding does not match SOAP is rejected, and the binding name goes
		// into the message. setOpType is reached only for a matching binding.
		if (!matchesSoapBinding(dest)) {
			Binding bind = dest.getBinding();
			throw new TransportException(4,
					0x10000000,
					errors.getText("Apache-Transport-Exception",
							new Object [] { bind.getBindingName() }));
		}
		setOpType(dest);
	}

} // ApacheSOAPEndpoint
