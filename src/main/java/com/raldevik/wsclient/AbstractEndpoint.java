package com.raldevik.wsclient;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.wsdl.BindingExtension;
import com.raldevik.util.wsdl.Operation;
import com.raldevik.util.wsdl.OperationExtension;
import com.raldevik.util.wsdl.SOAPBinding;
import com.raldevik.util.wsdl.SOAPOperation;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Base implementation of WSEndpoint.
 */
public abstract class AbstractEndpoint implements WSEndpoint {
	/**
	 * The request is not valid for the port.
	 */
	public static final int OPTYPE_UNKNOWN       = 0;
	/**
	 * The request is valid for the port. Format is 'request-response'.
	 */
	public static final int OPTYPE_REQUEST_RESPONSE = 1;
	/**
	 * The request is valid for the port. Format is 'one-way'. No response expected.
	 */
	public static final int OPTYPE_ONE_WAY       = 2;
	private static TextManager errors = Package.errors;

	protected AbstractEndpoint() { }

	protected AbstractEndpoint(String location, String soapAction) throws TransportException {
		set(location, soapAction);
		// Does not call setOpType().
	}

	protected AbstractEndpoint(URI locationURI, String soapAction) {
		set(locationURI, soapAction);
		// Does not call setOpType().
	}

	protected int m_opType;

	public int getOpType() {
		return m_opType;
	}

	protected URI m_locationURI;
	protected String m_location;

	public String getLocation() {
		return m_location;
	}

	public URI getLocationURI() {
		return m_locationURI;
	}

	protected String m_soapAction;

	public String getSOAPAction() {
		return m_soapAction;
	}

	protected boolean m_needsSOAPAction = true;

	public boolean needsSOAPAction() {
		return m_needsSOAPAction;
	}

	/**
	 * Copies only the op-type state. The location is left untouched.
	 */
	public void copyOpType(WSEndpoint source) {
		m_needsSOAPAction = source.needsSOAPAction();
		m_opType          = source.getOpType();
		m_soapAction      = source.getSOAPAction();
	}

	public void setRequestSOAPAction(WSMessage reqMessage) {
		/* do nothing by default */
	}

	/**
	 * All transport vectors *must* implement this method.
	 */
	abstract public WSSender createSender(WSSession session);

	/**
	 * All transport vectors *must* implement this method.
	 */
	abstract public WSListener createListener(WSRequestProcessor processor);

	public void setLocation(URI locationURI, String soapAction) {
		set(locationURI, soapAction);// Does not call setOpType()
	}

	protected void set(URI locationURI, String soapAction) {
		// A null URI keeps the previous location. The SOAP action and op type are reset on every
		// call.
		if (locationURI != null) {
			m_locationURI = locationURI;
			m_location = locationURI.toString();
		}

		m_soapAction  = soapAction;
		m_opType      = OPTYPE_REQUEST_RESPONSE;
	}

	protected void set(String location, String soapAction) throws TransportException {
		try {
			// A template location is kept verbatim and never parsed to a URI. Passing a null URI
			// leaves m_locationURI as it was but still sets the action and op type. m_isTemplate
			// is still false while a constructor runs, so constructor locations are always
			// encoded.
			if (m_isTemplate) {
				m_location = location;
				set((URI)null, soapAction);
			} else {
				set(UriBuilder.encodeURI(location), soapAction);
			}
		} catch (URISyntaxException ex) {
			throw new TransportException(4,
			                             0x10000000,
			                             errors.getText("Abstract-Transport-Exception",
			                                           new Object[]{location, ex.getMessage()}));
		}
	}

	/**
	 * Determines whether the destination matches one of the predefined
	 * bindings.
	 * @exception TransportException exception is thrown when a valid WSDL contains a soap binding
	 * 		but the address location is missing in that WSDL
	 */
	protected boolean matchesSoapBinding(WSDLDestination dest) throws TransportException {
		BindingExtension bindext =dest.getBindingExtension();
		OperationExtension opext =dest.getOperationExtension();

		// use instanceof instead of exact match to allow SOAP bind to be extended
		if (bindext instanceof SOAPBinding) {
			String location = dest.getLocation();
			if (location == null){
				throw new TransportException(4,
			                             0x10000000,
			                         errors.getText("Abstract-Transport-Exception2",
			                                           new Object[]{dest.getPort().getName()}));
			}
			// Without an operation extension the binding still counts as SOAP, but neither the
			// location nor the action is applied.
			if (opext != null){
				String soapAction = ((SOAPOperation) opext).getSOAPAction();
				set(location, soapAction);
			}
			return true;
		}
		return false;
	}

	public void setOpType(WSDLDestination dest) throws TransportException {
		Operation op = dest.getOperation();

		// matchesSoapBinding may call set(), which resets m_opType to request-response. The WSDL
		// operation type must be read afterwards so that it wins.
		m_needsSOAPAction = matchesSoapBinding(dest);
		m_opType          = matchWsdlOpType(op);
	}

	/**
	 * Utility method. Maps a WSDL operation to one of the OPTYPE_ constants.
	 */
	public static int matchWsdlOpType(Operation op) {
		int result = OPTYPE_UNKNOWN;
		if (op != null) {
			Operation.Type type = op.getType();
			if(type == Operation.Type.ONE_WAY)
				result = OPTYPE_ONE_WAY;
			else if(type == Operation.Type.REQUEST_RESPONSE)
				result = OPTYPE_REQUEST_RESPONSE;
		}
		return result;
	}

	private static final String[] OP_TYPE_NAMES = new String[] {
		"(unknown)",
		Operation.Type.REQUEST_RESPONSE.getName(),
		Operation.Type.ONE_WAY.getName()
	};

	/**
	 * @return the name of the given operation type
	 */
	public static String getOpTypeName(int opType) {
		// opType must be one of the OPTYPE_ constants. It indexes OP_TYPE_NAMES directly, whose
		// order matches their values 0, 1 and 2. Any other value throws
		// ArrayIndexOutOfBoundsException.
		return OP_TYPE_NAMES[opType];
	}

	protected boolean m_isTemplate;

	public String getApWSClientLocation() {
		if (m_isTemplate) {
			StringBuffer buffer = new StringBuffer(m_location.length());
			for (int i = 0; i < m_location.length(); i++) {
				char c = m_location.charAt(i);
				if (c != '{' && c != '}') { // Strip out {}
					buffer.append(c);
				}
			}
			return buffer.toString();
		}
		return getLocationURI().toString();
	}

	public boolean isTemplate() {
		return m_isTemplate;
	}

	/**
	 * Opens the communication channel.
	 */
	public void connect() throws TransportException {
		// Dummy method to be overridden
	}
}
