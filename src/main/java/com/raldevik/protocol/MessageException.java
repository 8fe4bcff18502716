package com.raldevik.protocol;

import com.raldevik.util.soap.FaultConvertable;
import com.raldevik.util.soap.SOAPCreator;
import com.raldevik.util.xml.QName;

import org.w3c.dom.Node;

/**
 * Base of the checked exceptions of the messaging and transport layers.
 * It carries a reason code (what went wrong: 1 send failed, 3 protocol,
 * 4 bad address, 5 connection refused, 7 connection reset, 8 timeout,
 * 9 I/O, 10 message/parse, 11 authentication, 12 HTTP 403.9, 15 lookup,
 * 16 not found), a direction (0 none, 0x10000000 sending,
 * 0x20000000 receiving) and an optional free-form detail text.
 * It turns into a SOAP fault: code Server when it arose while receiving
 * (the peer's answer failed), Client otherwise; reason the message; detail
 * the detail text.
 */
public class MessageException extends Exception implements FaultConvertable
{
	private int m_reason;
	private int m_direction;
	private String m_detail;

	public MessageException (int reason, int direction, String msg)
	{
		this(reason, direction, msg, null, null);
	}

	public MessageException (int reason, int direction, String msg, Throwable cause)
	{
		this(reason, direction, msg, cause, null);
	}

	public MessageException (int reason, int direction, String msg, Throwable cause, String detail)
	{
		super(msg, cause);
		m_reason = reason;
		m_direction = direction;
		m_detail = detail;
	}

	/**
	 * @return the reason code given at construction
	 */
	public int getReason ()
	{
		return m_reason;
	}

	//
	// implements FaultConvertable
	//

	public QName asFaultCode ()
	{
		return new QName("http://schemas.xmlsoap.org/soap/envelope/",
			(m_direction == 0x20000000) ? "Server" : "Client");
	}

	public String asFaultReason ()
	{
		return getMessage();
	}

	public String asFaultDetail ()
	{
		return m_detail;
	}

	public void addFaultDetailInfo (SOAPCreator creator)
	{
	}

	public void addFaultDetailInfo (Node detail)
	{
	}
}
