package com.raldevik.util.wsclient;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.soap.SOAPCreator;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.Attachments;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSSender;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * A class for sending Messages to a Web Service.
 * An instance of this class can be used repeatedly
 * to transact with one Web Service.
 * A Session is required to communicate with the service.
 * It is assumed that WSClient is initialized
 * before this class is used.
 *
 */
public class SOAPClient
{

    // package name
    private static final String PACKAGE_NAME = "com.raldevik.util.wsclient";
    // class name
    private static final String CLASS_NAME = PACKAGE_NAME + ".SOAPClient";
    // logger instance
    private static Logger logger = APLogManager.getLogger(CLASS_NAME);
    // error manager
    private static TextManager errors = Package.errors;

    private static final String SLASH_MGMT = "/management";

    private static final String PROTECTED = "/protected";

    private static final String SIMPLE_LOGIN_MSG;
    private static final String PING_MSG;
    /**
     * Chooses how doSend passes the SOAP action: as the action parameter of the content type when
     * true, or as a SOAPAction header otherwise.
     */
    private boolean isSOAP12 = false;

    /**
     * Parsed on first use from the static messages and reused for every later login or ping by
     * this client.
     */
    private Node simpleLoginNode;
    private Node pingAgentNode;
    // fully-parameterized constructor
    /**
     * public constructor
     * @param service the service to talk to
     * @param soapAction the SOAP Action for communication
     */
    public SOAPClient(URL service, String soapAction)
    {
        logger.log(Level.FINE, "Creating a new SOAPClient for " + "URI(" + service + ")");

        URI serviceURI = null;
        try
        {
            serviceURI = UriBuilder.newURI(service);
        }
        catch (URISyntaxException use)
        {
            // A URL that is not a valid URI is reported as IllegalArgumentException, so the
            // constructor declares no checked exception.
            throw new IllegalArgumentException(errors.getText("URI-Invalid-Syntax", new Object[] { use.getMessage() }));
        }
        m_dest = getDest(serviceURI, soapAction);
        m_targetName = service.toString();
    }

    public SOAPClient(URL service, String soapAction, boolean useSOAP12)
    {
        this(service, soapAction);
        // Set after the delegated constructor, which leaves it false.
        isSOAP12 = useSOAP12;
    }

    // constructor
    /**
     * Load a SOAPClient for the specified WSEndpoint
     * @param ep a WSEndpoint object to localize this client for
     */
    public SOAPClient(WSEndpoint ep, boolean isLocal, String targetName)
    {
        logger.log(Level.FINE, "Creating a new SOAPClient for " + "Destination {0}", ep.toString());

        m_dest = ep;
        m_isLocal = isLocal;
        // A null target name is stored as empty text.
        m_targetName = targetName != null ? targetName : "";
    }

    public SOAPClient(WSEndpoint ep, boolean isLocal, String targetName, boolean useSOAP12)
    {
        this(ep, isLocal, targetName);
        isSOAP12 = useSOAP12;
    }

    // stringToNode
    /**
     * convert a string request to a Document Node.
     * throw an exception on parse error
     * @param input a String XML message.
     * @return the DOM Node of input
     */
    static Node stringToNode(String input) throws SOAPBrokerException
    {
        try
        {
            DocumentInstance doc =
                DocumentInstanceFactory.create(input, false, ParserFeatures.AP_COMPLETE);
            // Only the root element is returned, and that element is what gets sent as the request
            // content.
            return doc.getDOM().getDocumentElement();
        }
        catch (Exception e)
        {
            // if input Element is not valid, report the string
            SOAPBrokerException sbe = new SOAPBrokerException(e, SOAPBrokerException.REQUEST_DOCUMENT_ERROR);
            // The whole input is kept as error information, so it appears in the fault detail
            // ahead of the parser's stack trace.
            sbe.setErrorInformation(input);
            throw sbe;
        }
    }

    // call
    /**
     * Run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a request as a DocumentInstance
     * @return a DocumentInstance reply message
     * @throws SOAPBrokerException on failure
     */
    public DocumentInstance call(Session session, DocumentInstance input)
        throws SOAPBrokerException
    {
        return call(session, input.getDOM().getDocumentElement());
    }
    
    // call
    /**
     * Run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a request as a DocumentInstance
     * @return the reply message
     * @throws SOAPBrokerException on failure
     */
    public WSMessage call(Session session, DocumentInstance input, Attachments attachments)
        throws SOAPBrokerException
    {
        return call(session, input.getDOM().getDocumentElement(), attachments, null);
    }
    
    // call
    /**
     * Run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a request as a DocumentInstance
     * @return the reply message
     * @throws SOAPBrokerException on failure
     */
    public WSMessage call(Session session, DocumentInstance input, Map headers)
        throws SOAPBrokerException
    {
        return call(session, input.getDOM().getDocumentElement(), null, headers);
    }

    // callRaw
    /**
     * Run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a request as a DocumentInstance
     * @return the reply content as a String
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public String callRaw(Session session, DocumentInstance input, Attachments attachments)
        throws SOAPBrokerException
    {
        return callRaw(session, input.getDOM().getDocumentElement(), attachments);
    }

    // createMessage
    /**
     * Creates a WSMessage object
     * @return a WSMessage
     * @throws SOAPBrokerException on failure
     */
    public WSMessage createMessage(Session session) throws SOAPBrokerException
    {
        return getSender(session).createMessage();
    }

    // call
    /**
     * Prepare and run a request message on the service managed by default
     * timeout.
     * @param session a session specifying the service to talk to
     * @param request a request as a Message-API message
     * @return a reply Message
     * @throws SOAPBrokerException on failure
     */
    public WSMessage call(Session session, WSMessage request) throws SOAPBrokerException
    {
        // Passes 0 as the timeout, which replaces whatever timeout the request's sender had.
        return call(session, request, 0);
    }

    // call
    /**
     * Prepare and run a request message on the service managed by the specified
     * timeout.
     * @param session a session specifying the service to talk to
     * @param request a request as a Message-API message
     * @param timeOut to specify read timeout for response.
     * @return a reply Message
     * @throws SOAPBrokerException on failure
     */
    public WSMessage call(Session session, WSMessage request, int timeOut) throws SOAPBrokerException
    {
        // Uses the sender the request was created with, so no endpoint selection happens here.
        WSSender sender = request.getSender();
        sender.setTimeout(timeOut);
        WSMessage rval = doSend(sender, request, isOpOneWay());
        // Clears the response kept by doSend. getResponseAttachments reads that response, so only
        // the call variants that leave it set can be followed by that method.
        m_lastResponse = null;
        return rval;
    }

    // call
    /**
     * Prepare and run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a Node containing a request
     * @return a DocumentInstance reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public DocumentInstance call(Session session, Node input)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentNode(input);
        return doSend(sender, req, isOpOneWay()).getContentDocument();
    }

    // call
    /**
     * Prepare and run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a Node containing a request
     * @return the reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public WSMessage call(Session session, Node input, Attachments attachments, Map headers)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentNode(input);
        req.setAttachments(attachments);
        req.setHeadersMap(headers);
        return doSend(sender, req, isOpOneWay());
    }

    // call
    /**
     * Prepare and run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a Node containing a request
     * @return the reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public WSMessage call(Session session, Node input, Map headers)
        throws SOAPBrokerException
    {
        return call(session, input, null, headers);
    }
    
    // call
    /**
     * Prepare and run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a Node containing a request
     * @return the reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public WSMessage call(Session session, Node input, Attachments attachments)
        throws SOAPBrokerException
    {
        return call(session, input, attachments, null);
    }

    // callRaw
    /**
     * Prepare and run a request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a Node containing a request
     * @return the reply content as a String
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public String callRaw(Session session, Node input, Attachments attachments)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentNode(input);
        req.setAttachments(attachments);
        return doSend(sender, req, isOpOneWay()).getContentString();
    }

    // call
    /**
     * Run a String request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a String containing the request
     * @return a DocumentInstance reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public DocumentInstance call(Session session, String input)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentNode(stringToNode(input));
        WSMessage rval = doSend(sender, req, isOpOneWay());
        m_lastResponse = null;
        return rval.getContentDocument();
    }

    // call
    /**
     * Run a String request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a String containing the request
     * @param attachments the file attachment(s) to be sent.
     * @return the reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public WSMessage call(Session session, String input, Attachments attachments)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentNode(stringToNode(input));
        req.setAttachments(attachments);
        return doSend(sender, req, isOpOneWay());
    }

    // call
    /**
     * Run a String request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a String containing the request
     * @param timeout the timeout in milliseconds, or -1 to keep the sender's timeout
     * @return a DocumentInstance reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public DocumentInstance call(Session session, String input, int timeout)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        if (timeout != -1)
            sender.setTimeout(timeout);
        WSMessage req = sender.createMessage();
        req.setContentNode(stringToNode(input));
        WSMessage resp = doSend(sender, req, isOpOneWay());
        m_lastResponse = null;
        return resp.getContentDocument();
    }
    
    // call
    /**
     * Run a byte array request message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @param input a byte array of the request
     * @return the reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public WSMessage call(Session session, byte[] input, String encoding)
            throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentBytes(input, encoding);
        // Always sent as two-way, so an empty reply fails with EMPTY_REPLY even for a one-way
        // operation.
        return doSend(sender, req, false);
    }

    // simpleLogin
    /**
     * Run a simpleLogin message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @return a DocumentInstance reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public DocumentInstance simpleLogin(Session session)
        throws SOAPBrokerException, SimpleLoginException
    {
        // Built once from SIMPLE_LOGIN_MSG. A parse failure leaves it null, so the next call tries
        // again.
        if (simpleLoginNode == null)
            simpleLoginNode = stringToNode(SIMPLE_LOGIN_MSG);

        // Always targets the main endpoint, bypassing the short-circuit endpoint, and always
        // expects a reply.
        WSSender sender = getSender(session, m_dest);
        WSMessage req = sender.createMessage();
        req.setContentNode(simpleLoginNode);
        return doSend(sender, req, false).getContentDocument();
    }

    // pingAgent
    /**
     * Run a ping-agent message on the service managed by session.
     * @param session a session specifying the service to talk to
     * @return a DocumentInstance reply message
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public DocumentInstance pingAgent(Session session)
        throws SOAPBrokerException
    {
        if (pingAgentNode == null)
            pingAgentNode = stringToNode(PING_MSG);

        WSSender sender = getSender(session, m_dest);
        WSMessage req = sender.createMessage();
        req.setContentNode(pingAgentNode);
        return doSend(sender, req, false).getContentDocument();
    }
    
    // callOneWay
    /**
     * send request but do not wait for the response
     * @param session a session specifying the service to talk to
     * @param input a byte array of request
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public void callOneWay(Session session, byte[] input)
        throws SOAPBrokerException
    {
        // Passes 0 as the timeout, which replaces the session's timeout on the sender.
        callOneWay(session, input, 0);
    }

    // callOneWay
    /**
     * send request but do not wait for the response
     * @param session a session specifying the service to talk to
     * @param input a byte array of request
     * @param timeout the timeout in milliseconds
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public void callOneWay(Session session, byte[] input, int timeout)
        throws SOAPBrokerException
    {
        WSSender sender = getSender(session);
        sender.setTimeout(timeout);
        WSMessage req = sender.createMessage();
        // These one-way variants always declare the bytes as UTF-8.
        req.setContentBytes(input, "UTF-8");
        // One-way, so a missing reply is accepted. Errors carried by any reply are still raised.
        doSend(sender, req, true);
        m_lastResponse = null;
    }

    // callOneWay
    /**
     * send request but do not wait for the response
     * @param session a session specifying the service to talk to
     * @param input a byte array of request
     * @param attachments the file attachment(s) to be sent.
     * @throws SOAPBrokerException on failure running the request or processing the response
     */
    public void callOneWay(Session session, byte[] input, Attachments attachments)
        throws SOAPBrokerException
    {
        // Unlike the other overload, this one leaves the session's timeout on the sender.
        WSSender sender = getSender(session);
        WSMessage req = sender.createMessage();
        req.setContentBytes(input, "UTF-8");
        req.setAttachments(attachments);
        doSend(sender, req, true);
        m_lastResponse = null;
    }

    // getURI
    /**
     * Return the URI for the service
     * @return the service URI as a String
     */
    public String getURI()
    {
        return m_dest.getLocation();
    }

    // getSOAPAction
    /**
     * Return the SOAP Action for the service
     * @return the service SOAP Action as a String
     */
    public String getSOAPAction()
    {
        return m_dest.getSOAPAction();
    }
    
    // setShortCircuitDestination
    /**
     * Sets an endpoint to use instead of the main one
     * for sessions that do not authenticate.
     */
    public void setShortCircuitDestination(WSEndpoint ep)
    {
        m_shortCircuitDest = ep;
    }

    // getResponseAttachments
    /**
     * Return the attachments received from the request just sent.
     */
    public Attachments getResponseAttachments(Session session) throws IOException
    {
        // Reads the response kept by the last doSend. It is null before any send and after the
        // call variants that clear it.
        return m_lastResponse.getAttachments();
    }
    
    // getDest
    /**
     * Create a destination for Message class requests.
     * The destination maps a URI/soapAction combination into a known Sender.
     * @param service the target URI to send messages to
     * @param soapAction the SOAP Action to send with messages
     * @return a WSEndpoint that supports messages to the service URI
     */
    private WSEndpoint getDest(URI service, String soapAction)
    {
        try
        {
            // A TransportException becomes an unchecked RuntimeException, so the constructors
            // declare no checked exception.
            return WSClient.createEndpoint(service, soapAction);
        }
        catch (TransportException ex)
        {
            throw new RuntimeException(errors.getText("SOAP-Runtime-Exception", new Object[] { service, ex.toString() }));
        }
    }

    // getDest
    /**
     * Create a destination for Message class requests.
     * The destination maps a WSDL destination into a known EndPoint.
     * @param dest the WSDL Destination going to send messages to
     * @return a WSEndpoint that supports messages to the service URI
     */
    private WSEndpoint getDest(WSDLDestination dest)
    {
        try
        {
        	return WSClient.createEndpoint(dest);
        }
        catch (TransportException ex)
        {
            throw new RuntimeException(errors.getText("SOAP-Runtime-Exception", new Object[] { dest, ex.toString() }));
        }
    }

    // operation type 2 is one-way
    private boolean isOpOneWay()
    {
        // Always judged on the main endpoint, even when getSender picks the short-circuit
        // endpoint.
        return m_dest.getOpType() == AbstractEndpoint.OPTYPE_ONE_WAY;
    }

    // getSender
    /**
     * Return a WSSender for the client.
     * A Sender is a connection to this service.
     * @param session a session to get a sender from
     * @return a WSSender
     * @throws SOAPBrokerException if a transport error occurs during processing
     */
    private WSSender getSender(Session session)
        throws SOAPBrokerException
    {
        WSEndpoint dest = m_dest;
        // Only sessions without a login are redirected; authenticated sessions always use the main
        // endpoint.
        if (m_shortCircuitDest != null && !session.sessionAuthenticates())
            dest = m_shortCircuitDest;
        return getSender(session, dest);
    }

    // getSender
    /**
     * Return a WSSender for the client.
     * A Sender is a connection to this service.
     * @param session a session to get a sender from
     * @param dest the destination to get a sender for
     * @return a WSSender
     * @throws SOAPBrokerException if a transport error occurs during processing
     */
    private WSSender getSender(Session session, WSEndpoint dest)
        throws SOAPBrokerException
    {
        try
        {
            return session.getSender(dest);
        }
        catch (TransportException ex)
        {
            // Every TransportException is reported as CANNOT_CONNECT, whatever its cause.
            throw new SOAPBrokerException(ex, SOAPBrokerException.CANNOT_CONNECT);
        }
    }

    // quoteSoapAction
    /**
     * Quotes an input if it is not already quoted.
     * Used with SOAP-Action.
     */
    public static String quoteSoapAction(String value)
    {
        // Trims first, so surrounding spaces never end up inside the quotes. For example, ' urn:a
        // ' becomes '"urn:a"' and an empty value becomes '""'. The value must not be null.
        value = value.trim();
        if (!(value.startsWith("\"") && value.endsWith("\"")))
            value = "\"" + value + "\"";
        return value;
    }

    // doSend
    /**
     * "do the dirty deed".
     * Get the sender, send the message, process errors,
     * and make sure there is a valid document or byte
     * array response.
     */
    private WSMessage doSend(WSSender sender, WSMessage req, boolean oneWay)
        throws SOAPBrokerException
    {
        // need the SoapAction for HTTP-stuff to work
        if (sender.getEndpoint().needsSOAPAction())
        {
            String wsdlSoapAction = sender.getEndpoint().getSOAPAction();
            // A blank action is normalized to empty. The SOAP 1.1 branch still sends it, as a
            // quoted empty header.
            if (wsdlSoapAction == null || wsdlSoapAction.trim().length() == 0)
                wsdlSoapAction = "";

            if (isSOAP12)
            {
                MimeType mt = req.getContentType();
                // A content type already on the request is used. Otherwise one is taken from the
                // request headers or defaulted.
                if (mt == null)
                    mt = prepareSOAP12ContentType(req);
                if (mt != null)
                {
                    req.setContentType(mt);
                    String actionValue = mt.getParam("action");
                    // An action already in the content type is kept. The endpoint's action is
                    // added only when it is non-blank.
                    if (actionValue == null || actionValue.trim().length() == 0)
                    {
                        if (wsdlSoapAction.trim().length() != 0)
                            mt.setParam("action", quoteSoapAction(wsdlSoapAction));
                    }
                }
            }
            else
            {
                // Replaces any SOAPAction header already on the request, so the endpoint's action
                // is the one sent.
                req.replaceHeader("SOAPAction", quoteSoapAction(wsdlSoapAction));
            }
        }
        WSMessage resp = sender.send(req);

        // Kept before the checks below, so getResponseAttachments can still reach a response whose
        // processing then failed.
        m_lastResponse = resp;

        // to verify content and problems encountered,
        // need to reference content (it's lazy) without blowing up
        try
        {
            // Reading the content and then the saved error turns any failure from the send into a
            // MessageException here, before the empty-reply check.
            resp.getContentDocument();
            resp.throwSavedError();

        }
        catch (MessageException ex)
        {
            // Only these reasons get specific codes, and every other reason becomes HTTP_ERROR.
            // Reason 11 raises SimpleLoginException, which is still a SOAPBrokerException carrying
            // UNAUTHORIZED.
            switch (ex.getReason())
            {
                case 1:
                    throw new SOAPBrokerException(ex, SOAPBrokerException.REQUEST_SEND_FAILED);

                case 5:
                    throw new SOAPBrokerException(ex, SOAPBrokerException.CANNOT_CONNECT);

                case 7:
                    throw new SOAPBrokerException(ex, SOAPBrokerException.CONNECTION_RESET);
                    
                case 10:
                    throw new SOAPBrokerException(ex, SOAPBrokerException.REPLY_DOCUMENT_ERROR);
                    
                case 11:
                    throw new SimpleLoginException(ex);

                default:
                    throw new SOAPBrokerException(ex, SOAPBrokerException.HTTP_ERROR);
            }
        }

        // if we don't need a response, and there is none, we are OK
        if (!oneWay && !resp.hasContent())
            throw new SOAPBrokerException(SOAPBrokerException.EMPTY_REPLY);

        return resp;
    }

    private MimeType prepareSOAP12ContentType(WSMessage req)
    {
        // First, check if content-type is available in Request Headers
        MimeType mt = null;
        // Header names are matched without regard to case, and only the first value of a
        // Content-Type entry is read.
        Map reqHdrs = req.getHeadersMap();
        if (reqHdrs != null && reqHdrs.size() > 0)
        {
            Iterator hdrNames = reqHdrs.keySet().iterator();
            // The loop stops at the first Content-Type that parses. An unparseable one is logged
            // at FINE and the search continues.
            while (mt == null && hdrNames.hasNext())
            {
                String hdrName = (String)hdrNames.next();
                if (hdrName.equalsIgnoreCase("Content-Type"))
                {
                    String contentTypeStr = null;
                    try
                    {
                        List contentTypeList = (List)reqHdrs.get(hdrName);
                        if (contentTypeList.size() > 0)
                            contentTypeStr = (String)contentTypeList.get(0);
                        mt = new MimeType(contentTypeStr);
                    }
                    catch (MimeTypeFormatException e)
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine("Unable to parse content-type[" + contentTypeStr + 
                                "] in request header, Default will be used:" + e);
                        }
                    }
                }
            }
        }
        // use Default SOAP 1.2 content-type
        if (mt == null)
        {
            try
            {
                // Used when no request header yields a content type. If even this fails, the
                // method returns null and doSend sets neither a content type nor an action.
                mt = new MimeType("application/soap+xml");
            }
            catch (MimeTypeFormatException e)
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Unable to process default content-type['application/soap+xml']");
            }
        }
        return mt;
    }
    
    /**
     * Return the name of the object to which this SOAPClient sends messages.
     * @return the target object name.
     */
    public String getTargetName()
    {
        return m_targetName;
    }

    // isPortAvailable
    /**
     * True if the client is local or the service is reachable.
     * @param session session containing valid credentials
     * @return true is port is available
     */
    public boolean isPortAvailable(Session session)
    {
        return isPortAvailable(session, 0);
    }

    public boolean isPortAvailable(Session session, int millis)
    {
        // A local client is reported as available without any network check.
        if (m_isLocal)
            return true;

        try
        {
            WSSender sender = getSender(session, m_dest);
            // A value of 0 keeps the sender's existing timeout.
            if (millis != 0)
                sender.setTimeout(millis);
            return sender.isPortAvailable();
        }
        catch (Exception ex)
        {
            // Any failure, including failure to get the sender, counts as unavailable instead of
            // being thrown.
            return false;
        }
    }

    // instance data
    
    private WSEndpoint m_dest;
    private WSEndpoint m_shortCircuitDest;
    private WSMessage m_lastResponse;
    private boolean m_isLocal;
    private String m_targetName;
    static
    {
        // Both fixed messages are built once at class load with one SOAP 1.1 creator, whatever
        // isSOAP12 is. The creator is reset between them so the second message starts from an
        // empty buffer.
        SOAPCreator soap = new SOAPCreator(SOAPCreator.SOAP1_1);
        soap.soapHeader();
        soap.beginElement("ap:simpleLogin");
        soap.addNamespaceAttr("ap", "http://namespace.raldevik.com/amf");
        soap.soapTrailer();
        SIMPLE_LOGIN_MSG = soap.toString();

        soap.reset();
        soap.soapHeader();
        soap.beginElement("ap:pingAgent");
        soap.addNamespaceAttr("ap", "http://namespace.raldevik.com/amf");
        soap.soapTrailer();

        PING_MSG = soap.toString();
    }
}
