package com.raldevik.messaging.transports;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.wsdl.AddressExtension;
import com.raldevik.util.wsdl.Binding;
import com.raldevik.util.wsdl.BindingExtension;
import com.raldevik.util.wsdl.Operation;
import com.raldevik.util.wsdl.OperationExtension;
import com.raldevik.util.wsdl.Port;

/**
 * This a concrete class representing the arguments required
 * to send a message to a service described by a WSDL {@link Port}. 
 * 
 */
public class WsdlEndpoint 
	extends Endpoint
	{
	private static final String CLASS = "WsdlEndpoint";

	private static TextManager errors = Package.errors;
	
	/**
	 * Never null after construction, since checkPort guards both the constructor and setPort.
	 */
	protected Port m_port;
	/**
	 * May be null. When present, it must share the port's Binding instance.
	 */
	protected OperationExtension m_opExt;
	protected BindingDetails m_details;

	/**
	 * Constructs an {@link Endpoint} with the specified 
	 * service description {@link Port} for this endpoint.
	 * 
	 * @param port The non-null Port object that describes the
	 * service to invoke.
	 */
	public WsdlEndpoint (Port port)
		{
		this(port, null, null);
		}

	/**
	 * Constructs an {@link Endpoint} with the specified 
	 * service description {@link Port} and optional
	 * {@link OperationExtension}.
	 * 
	 * @param port The non-null Port object that describes the
	 * service to invoke.
	 * @param opExt The operation extension
	 * object that describes the operation to be
	 * invoked. May be null; if given, it must belong
	 * to the port's binding.
	 */
	public WsdlEndpoint (Port port, OperationExtension opExt)
		{
		this(port, opExt, null);
		}

	/**
	 * Constructs an {@link Endpoint} with the specified 
	 * service description {@link Port}, optional
	 * {@link OperationExtension}, and optional protocol-level
	 * {@link BindingDetails}.
	 * 
	 * @param port The non-null Port object that describes the
	 * service to invoke.
	 * @param opExt The operation extension
	 * object that describes the operation to be
	 * invoked. May be null; if given, it must belong
	 * to the port's binding.
	 * @param details The optional protocol-level details that
	 * describe a particular binding for the service. May
	 * be null.
	 */
	public WsdlEndpoint (Port port, OperationExtension opExt, BindingDetails details)
		{
		checkPort(port);
		// Runs after checkPort, so port is known to be non-null when its binding is read.
		checkOp(port, opExt);
			
		m_port = port;
		m_opExt = opExt;
		m_details = details;
		}
	
	public Port getPort ()
		{
		return m_port;
		}
		
	public void setPort (Port port)
		{
		// Only null is rejected. The stored operation extension is not rechecked against the new
		// port's binding.
		checkPort(port);
		m_port = port;
		}
		
	public OperationExtension getOperationExtension ()
		{
		return m_opExt;
		}
		
	public void setOperationExtension (OperationExtension opExt)
		{
		// Checked against the current port, so when changing both, set the port first.
		checkOp(m_port, opExt);
		m_opExt = opExt;
		}

	public Binding getBinding ()
		{
		return m_port.getBinding();
		}

	public BindingExtension getBindingExtension ()
		{
		return m_port.getBinding().getExtension();
		}

	public AddressExtension getAddressExtension ()
		{
		return m_port.getAddress();
		}

	public Operation getOperation ()
		{
		// Null when no operation extension was given.
		if (m_opExt == null)
			return null;
		return m_opExt.getOperation();
		}


	public BindingDetails getBindingDetails ()
		{
		return m_details;
		}
		
	public void setBindingDetails (BindingDetails details)
		{
		// Not checked: any BindingDetails, or null, is accepted.
		m_details = details;
		}

	public String toString ()
		{
		final StringBuffer buf = new StringBuffer();
		buf.append(CLASS);
		buf.append(": port=");
		buf.append(m_port.toString());
		if (m_opExt != null)
			{
			buf.append(", opExt=");
			buf.append(m_opExt.toString());
			}
		return buf.toString();
		}

	private static void checkPort (Port port)
		{
		if (port == null)
			throw new NullPointerException(
				errors.getText("Wsdl-NullPointer-Exception"));
		}

	private static void checkOp (Port port, OperationExtension opExt)
		{
		// A null extension always passes, because the operation is optional.
		if (opExt != null)
			{
			// Compared by identity, so an equal but separate Binding object is rejected.
			if (port.getBinding() != opExt.getBinding())
				throw new IllegalArgumentException(
					errors.getText("Wsdl-Illegal-Exception", 
						new Object[] { opExt, port }) );
			}
		}
	}
