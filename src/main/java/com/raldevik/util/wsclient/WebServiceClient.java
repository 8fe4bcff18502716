package com.raldevik.util.wsclient;

import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.wsclient.Attachments;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSMessage;

import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * This class provides a basic class for web service clients written in Java.
 * It provides a variety of <code>call</code> methods taking the request as a
 * <code>String</code>, a <code>Node</code> or a <code>DocumentInstance</code>.
 *
 * To use it in the simplest case just create an instance and call one of the <code>call</code>
 * methods on the object e.g.
 * <p><blockquote><pre>
 * 		WebServiceClient client;
 * 		client = new WebServiceClient(new URL(endpointUrl), soapAction);
 * 		DocumentInstance response = client.call(session, request);
 * </pre></blockquote><p>
 * For the variants returning a <code>DocumentInstance</code> or a <code>String</code>,
 * a <code>SOAPBrokerException</code> is caught and reported as a SOAP Fault;
 * if that is not the desired behaviour, use the <code>SOAPClient</code> instead.
 *
 * @see com.raldevik.util.wsclient.SOAPClient
 * @see com.raldevik.util.wsclient.Session
 */
public class WebServiceClient extends SOAPClient {
	private static final String PACKAGE_NAME = "com.raldevik.util.wsclient";
	private static final String CLASS_NAME = PACKAGE_NAME + 
		".WebServiceClient";

    private static Logger logger = APLogManager.getLogger(CLASS_NAME);

    //******************************************************************
    // Constructors
    //******************************************************************

    /**
     * Construct a soap-caller given a URL endpoint and soapAction.
     *
     * @param endPoint The endpoint location
     * @param soapAction The SOAP action
     */
    public WebServiceClient(URL endPoint, String soapAction) {
        // Endpoint and SOAP action handling stay in SOAPClient. This class only changes how
        // failures are reported by some call variants.
        super(endPoint, soapAction);
    }

    /**
     * Construct a soap-caller given a URL endpoint, soapAction, use of SOAP 1.2.
     *
     * @param endPoint The endpoint location
     * @param soapAction The SOAP action
     * @param useSOAP12 Whether or not to use SOAP 1.2.
     */
    public WebServiceClient(URL endPoint, String soapAction, boolean useSOAP12) {
        super(endPoint, soapAction, useSOAP12);
    }

    /**
     * Construct a non-local soap-caller given an endpoint, targeting the
     * endpoint's location.
     *
     * @param wsEP The webservice endpoint
     */
    public WebServiceClient(WSEndpoint wsEP) {
        // Defaults to a non-local client whose target name is the endpoint's location. wsEP is
        // dereferenced here, so a null endpoint throws NullPointerException before the superclass
        // sees it.
        this(wsEP, false, wsEP.getLocation());
    }

    /**
     * Construct a non-local soap-caller given an endpoint, targeting the
     * endpoint's location.
     *
     * @param wsEP The webservice endpoint
     * @param useSOAP12 Use SOAP 1.2 or not to use SOAP 1.2.
     */
    public WebServiceClient(WSEndpoint wsEP, boolean useSOAP12) {
        // Same defaults as the one-argument endpoint constructor, with the SOAP version chosen by
        // the caller.
        this(wsEP, false, wsEP.getLocation(), useSOAP12);
    }

    /**
     * Construct a soap-caller with an explicit isLocal argument.
     *
     * @param wsEP The webservice endpoint
     * @param isLocal Whether or not the endpoint is local
     * @param targetName The name of the target
     */
    public WebServiceClient(WSEndpoint wsEP, boolean isLocal, String targetName) {
        super(wsEP, isLocal, targetName);
    }

    /**
     * Construct a soap-caller with an explicit isLocal argument.
     *
     * @param wsEP The webservice endpoint
     * @param isLocal Whether or not the endpoint is local
     * @param targetName The name of the target
     * @param useSOAP12 Use SOAP 1.2 or not to use SOAP 1.2.
     */
    public WebServiceClient(WSEndpoint wsEP, boolean isLocal, String targetName, boolean useSOAP12) {
        super(wsEP, isLocal, targetName, useSOAP12);
    }

    //******************************************************************
    // Implementations for call methods
    //******************************************************************
	/**
	 * <code>callRaw</code> variant.
	 *
     * @param session The <code>Session</code> context in which to perform the SOAP call.
     * @param strOrSOAP The body to send to the endpoint.
     * @param attachments The attachments to send with the request.
	 * @return The response SOAP Message string. If a
	 * 		<code>SOAPBrokerException</code> is caught, the <code>toSoapFaultString</code> method
	 * 		is used.
	 */
	@Override
	public String callRaw(Session session, DocumentInstance strOrSOAP, Attachments attachments) {
		// A broker failure comes back as fault text, so callers of this variant must inspect the
		// returned string rather than catch an exception.
		try {
			return super.callRaw(session, strOrSOAP, attachments);
		} catch (SOAPBrokerException sbe) {
			return sbe.toSoapFaultString();
		}
	}

    /**
     * <code>call</code> variant.
     *
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
     * @param d The body to send to the endpoint.
     * @return The response Document Instance. If a
     *        <code>SOAPBrokerException</code> is caught, the
     *        <code>toSoapFaultDocumentInstance</code> method is used.
     */
	@Override
	public DocumentInstance call(Session session, DocumentInstance d) {
		// A failure is returned as a fault document instead of being thrown. Callers tell success
		// from failure by checking the document for a SOAP fault, as fetchServiceMetadata in the
		// policy reader does.
		try {
			return super.call(session, d);
		} catch (SOAPBrokerException sbe) {
			return sbe.toSoapFaultDocumentInstance();
		}
	}

    /**
     * <code>call</code> variant.
     *
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
     * @param strOrSOAP The body to send to the endpoint.
     * @param attachments The attachments to send with the request.
     * @return The response message.
     * @throws SOAPBrokerException if the call fails
     */
	@Override
	public WSMessage call(Session session, DocumentInstance strOrSOAP, Attachments attachments) throws SOAPBrokerException {
        // WSMessage variants pass SOAPBrokerException through unchanged. Only the DocumentInstance
        // and String variants turn it into a fault.
        return super.call(session, strOrSOAP, attachments);
	}

    /**
     * <code>call</code> variant.
     *
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
     * @param d The body to send to the endpoint
     * @param requestHeaders The headers to send with the request
     * @return The response message.
     * @throws SOAPBrokerException if the call fails
    */
	@Override
	public WSMessage call(Session session, DocumentInstance d, Map requestHeaders) throws SOAPBrokerException {
        return super.call(session, d, requestHeaders);
	}

	/**
	 * <code>call</code> variant.
	 *
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
	 * @param d The body to send to the endpoint.
	 * @param attachments The attachments to send with the request.
	 * @return The response message.
	 * @throws SOAPBrokerException if the call fails
	*/
	@Override
	public WSMessage call(Session session, Node d, Attachments attachments) throws SOAPBrokerException {
        return super.call(session, d, attachments);
	}

 	/**
 	 * <code>call</code> variant.
	 *
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
	 * @param n The body to send to the endpoint.
	 * @return The response Document Instance. If a <code>SOAPBrokerException</code>
	 *		is caught, the <code>toSoapFaultDocumentInstance</code> method is used.
	 */
	@Override
	public DocumentInstance call(Session session, Node n) {
		try {
			// Same rule as the DocumentInstance variant: failures become a fault document and are
			// never thrown.
			return super.call(session, n);
		} catch (SOAPBrokerException sbe) {
			return sbe.toSoapFaultDocumentInstance();
		}
	}

	/**
	* <code>call</code> variant.
	*
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
	* @param s The body to send to the endpoint, as a string
	*		  representing a SOAP message.
	* @param attachments The attachments to send with the request.
	* @return The response message.
	* @throws SOAPBrokerException if the call fails
	*/
	@Override
	public WSMessage call(Session session, String s, Attachments attachments) throws SOAPBrokerException {
        return super.call(session, s, attachments);
	}

	/**
	 * <code>call</code> variant.
	 *
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
	 * @param s The body to send to the endpoint, as a string
	 *		representing a SOAP message.
	 * @return The response Document Instance. If a <code>SOAPBrokerException</code>
	 *		is caught, the <code>toSoapFaultDocumentInstance</code> method is used.
 	*/
	@Override
	public DocumentInstance call(Session session, String s) {
		try {
			// Same rule as the DocumentInstance variant: failures become a fault document and are
			// never thrown.
			return super.call(session, s);
		} catch (SOAPBrokerException sbe) {
			return sbe.toSoapFaultDocumentInstance();
		}
	}

	/**
	* Performs a simple login. A <code>SOAPBrokerException</code> with reason 5 is
	* rethrown as a <code>SimpleLoginException</code>; any other one is returned
	* as a SOAP fault document.
	*
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
	*
	* @return The result from the simpleLogin request.
	**/
	@Override
	public DocumentInstance simpleLogin(Session session) throws SimpleLoginException {
		try {
			return super.simpleLogin(session);
		} catch (SOAPBrokerException sbe) {
			// Only an unauthorized failure escapes as an exception, so callers can tell bad
			// credentials apart from other faults, which come back as documents.
			if (sbe.getReason() == SOAPBrokerException.UNAUTHORIZED) {
				// An existing SimpleLoginException is rethrown as is, so it is not wrapped a
				// second time.
				if (sbe instanceof SimpleLoginException) {
					throw (SimpleLoginException) sbe;
				} else {
					throw new SimpleLoginException(sbe);
				}
			} else {
				return sbe.toSoapFaultDocumentInstance();
			}
		}
	}

	/**
	* Pings the agent.
	*
     * @param session The <code>Session</code> context in which to perform the
     *        SOAP call.
	*
	* @return The result from the pingAgent request.
	**/
	@Override
	public DocumentInstance pingAgent(Session session) {
		try {
			// Ping failures are reported as a fault document and never thrown.
			return super.pingAgent(session);
		} catch (SOAPBrokerException sbe) {
			return sbe.toSoapFaultDocumentInstance();
		}
	}
}
