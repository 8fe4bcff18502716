/*
 * Implements a minimal MessageProcessor for tests, created by TestService for each request.
 * processRequest stores the request and response objects, runs a check that classifies the top
 * message as SOAP 1.2 or SOAP 1.1 by media type and envelope element, and then always moves to
 * NEED_RESPONSE. processResponse moves to DONE, and reportEndTime accepts only the MUST_FORWARD
 * state. The transaction state stays COMMIT, and both fault queries report false.
 */
package com.raldevik.messaging.test;

import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.ListenerRequestMessage;
import com.raldevik.messaging.messages.ListenerResponseMessage;
import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.RequestMessage;
import com.raldevik.messaging.messages.ResponseMessage;
import com.raldevik.messaging.messages.SenderResponseMessage;
import com.raldevik.messaging.service.MessageListener;
import com.raldevik.messaging.service.MessageProcessor;
import com.raldevik.messaging.service.MessageProcessorState;
import com.raldevik.messaging.service.MessageTransactionState;
import com.raldevik.messaging.transports.http.HttpRequestMessage;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeHelper;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.xml.DOM;

import org.w3c.dom.Element;

public class TestMessageProcessor
    implements MessageProcessor 
	{
	/**
	 * Starts at NEED_REQUEST; processRequest moves it to NEED_RESPONSE, and processResponse moves
	 * it to DONE.
	 */
	private MessageProcessorState m_state = MessageProcessorState.NEED_REQUEST;
	
	/**
	 * Never reassigned in this class, so getTransactionState always reports COMMIT.
	 */
	private MessageTransactionState m_txn = MessageTransactionState.COMMIT;
	
	private TestService m_service;
    private MessageListener m_listener;
    private String m_requestPath;
    private RequestMessage m_request;
    private ResponseMessage m_response;
    /**
     * Protocol label picked by trySoapRequest from the media type: "SOAP-1.2" for
     * application/soap+xml and "SOAP-1.1" for other XML types; it stays null for any other
     * request.
     */
    private Object m_protocol;

	/**
	 * Package-private, so instances come from TestService.startRequest, which passes itself, the
	 * listener and the request path.
	 */
	TestMessageProcessor(TestService service, MessageListener listener, String path)
            
		{
			m_service = service;
			m_listener = listener;
			m_requestPath = path;
		}

	public MessageProcessorState getState()
		{
		return m_state; 
		}
	
	public MessageTransactionState getTransactionState()
		{
		return m_txn; 
		}
		
	/**
	 * 
	 * Returns the request message. May return null.
	 * 
	 * @return The request message. May return null.
	 */
	public RequestMessage getRequest ()
		{ return m_request; }

	/**
	 * 
	 * Returns the response message. May return null.
	 * 
	 * @return The response message. May return null.
	 */
	public ResponseMessage getResponse ()
		{ return m_response; }

	
        public MessageProcessorState processRequest(
                ListenerRequestMessage request,
                ListenerResponseMessage response)
            {
		m_request = request;
		m_response = response;
		// Cleared first so that a label left by an earlier request does not survive when this
		// request is not SOAP.
		m_protocol = null;
		// Both the boolean result of trySoapRequest and any exception it throws are ignored; the
		// stack trace is printed and the state still advances.
		try {
                    trySoapRequest();
		} catch (Exception ex) {
                    ex.printStackTrace();
		}
		// Set to NEED_RESPONSE even when the SOAP check failed, so isOneway may then be called.
		m_state = MessageProcessorState.NEED_RESPONSE;
                return m_state; 
            }
	
	/**
	 * Returns true for a GET carried by an HttpRequestMessage, or for a POST whose top message has
	 * XML-typed content. Returns false for other methods, an empty part list, missing content or a
	 * non-XML type.
	 */
	private boolean trySoapRequest() 
		throws MessageException
		{
		final WebMethod method = m_request.getWebMethod();
		if (method == WebMethod.GET) {
			if (!(m_request instanceof HttpRequestMessage))
				return false;
			final HttpRequestMessage reqH = (HttpRequestMessage)m_request;
			final String queryString = reqH.getQueryString();
			
		} else if (method == WebMethod.POST) {

			final Message topMsg;
			// For a multipart request, only the first part is inspected.
			if (m_request.isMultiPart())
				{
				final MessagePartList mpl = m_request.getPartList();
				final int nmsgs = mpl.size();
				if (nmsgs <= 0)
					return false;
				topMsg = mpl.getPart(0);
				} 
			else
				{
				topMsg = m_request; // it's not a multi-part request
				}
			final MessageContent content = topMsg.getMessageContent();
			if (content == null)
				return false;
			final MimeType mt = topMsg.getMediaType();
			boolean isSoap = false;
			// Tested before the general XML branch so that this media type is matched against the
			// SOAP 1.2 envelope namespace; any other XML type is matched against the SOAP 1.1
			// namespace.
			if (mt.isType("application", "soap+xml"))
				{
				m_protocol = "SOAP-1.2"; 
				final Element doc = MessageUtils.getElementContent(content);
				isSoap = DOM.isNodeNamed(
					doc, "http://www.w3.org/2003/05/soap-envelope", "Envelope");
				} 
			else if (MimeHelper.isXML(mt))
				{
				final Element doc = MessageUtils.getElementContent(content);
				isSoap = DOM.isNodeNamed(
					doc, "http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
				m_protocol = "SOAP-1.1";
				} 
			else
				{
				return false;
				}
		} 
		else
			{
			return false;
			}
		return true;
		}
	

	public MessageProcessorState processResponse(
		SenderResponseMessage response)
		{
		// Any response ends the exchange; the current state is not checked first.
		m_state = MessageProcessorState.DONE;
		return m_state;
		}

    /**
     * Reports the end time.
     * 
     */
    public MessageProcessorState reportEndTime(final long endtime)
    	{
    	// From any other state, e.g. NEED_RESPONSE, this throws IllegalStateException and leaves
    	// the state unchanged.
    	if (m_state != MessageProcessorState.MUST_FORWARD)
    		throw new IllegalStateException("reportEndTime called but state is not MUST_FORWARD. It is " + m_state);
    	m_state = MessageProcessorState.DONE;
    	return m_state;
    	}
    
    /**
     * Determine if one-way.
     */
    public boolean isOneway()
    	throws IllegalStateException
        {
    	// Enforces the interface rule that this may be called only in NEED_RESPONSE; in that state
    	// the answer is always false, so every request is treated as two-way.
    	if (m_state != MessageProcessorState.NEED_RESPONSE)
    		throw new IllegalStateException("Illegal state for MessageProcessor.isOneway " + m_state);
        return false;
        }
    
    /**
     * Constant false, independent of the stored request and response; isProcessorFaulted below
     * behaves the same way.
     */
    public boolean isResponseFault()
        {
        return false;
        }
    
     /**
     * Determine if the processor or request/response is a fault.
     */
    public boolean isProcessorFaulted()
        {
        return false;
        }
    
	}
