package com.raldevik.wsclient.jms;

import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.protocol.TransportException;
import com.raldevik.util.UUID;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.wsdl.OperationExtension;
import com.raldevik.util.wsdl.PortExtensionInfoProvider;
import com.raldevik.util.wsdl.SOAPOperation;
import com.raldevik.util.wsdl.URLProvider;
import com.raldevik.wsclient.AbstractSender;
import com.raldevik.wsclient.ByteMessage;
import com.raldevik.wsclient.CharMessage;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSMessage;
import com.raldevik.wsclient.WSRequestProcessor;
import com.raldevik.wsclient.WSSender;
import com.raldevik.wsclient.WSSession;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Base for JMS adapters: it creates handlers and senders and converts messages between WSMessage
 * and JMS. Adapters are used once passed to AmberJMSTransport.register.
 */
public abstract class JmsAdapter {

    private static final Logger s_lgr = APLogManager.getLogger("com.raldevik.wsclient.jms.JmsAdapter");

    private static TextManager errors = Package.errors;

    public JmsAdapter() {
    }

    /**
     * The name of the adapter.
     * 
     * @return the common name of this adapter and JMS Endpoints created by it.
     */
    public abstract String getAdapterName();

    public JmsHandler createHandler(JmsEndpoint ep, WSRequestProcessor processor) {
        return new JmsHandler(ep, processor);
    }

    public WSSender createSender(JmsEndpoint ep, WSSession session) {
        WSSender sender = null;
        JmsEndpointConfig config = ep.getEndpointConfig();
        // Returns null when the endpoint config is incomplete, so callers must handle a missing
        // sender.
        if (!config.isComplete()) {
            sender = null;
        } else {
            sender = new JmsSender(session, ep);
        }
        return sender;
    }

    public static final boolean DEFAULT_TRANSACTED = true;

    public static final int DEFAULT_ACK_MODE = -1;

    /**
     * The default relative URL. Uses generateDefaultRelativeURL(StringBuffer, String).
     * 
     * @return the default relative URL
     */
    public final String generateDefaultRelativeURL(String serviceName) {
        StringBuffer buf = new StringBuffer();
        generateDefaultRelativeURL(buf, serviceName);
        return buf.toString();
    }

    /**
     * Appends a default relative URL for the service. The default is "/".
     * 
     * @param buf
     *            buffer to append the relative URL to
     * @param serviceName
     *            A unique name for your service.
     */
    public void generateDefaultRelativeURL(StringBuffer buf, String serviceName) {
        // The base result is "/" whatever the service name.
        buf.append('/');
    }

    public final String generateAbsoluteURL(JmsEndpointConfig epc, String relativeURL) {
        StringBuffer buf = new StringBuffer();
        generateAbsoluteURL(buf, epc, relativeURL);
        return buf.toString();
    }

    /**
     * Get the full URL for a JMS request.
     * 
     * @param buf
     *            buffer to append absolute url to
     * @param epc
     *            JMS Endpoint config
     * @param relativeURL
     *            the relative URL
     */
    public abstract void generateAbsoluteURL(StringBuffer buf, JmsEndpointConfig epc, String relativeURL);

    /**
     * Try to use a WSDL destination to create an endpoint.
     * 
     * @param dest
     * @return the endpoint, or null if the destination does not match
     */
    public abstract JmsEndpoint createIfMatches(WSDLDestination dest) throws TransportException;

    /**
     * The base adapter matches no URI; without an override, "apjms" URIs find no endpoint here.
     */
    public JmsEndpoint createIfMatches(URI uri) throws TransportException {
        return null;
    }

    public WSMessage createMessage(JmsSender sender) {
        return new CharMessage(sender);
    }

    protected Message convertForSend(Session session, WSMessage src) throws JMSException {
        // The body is created first, then the message headers are copied as properties.
        Message msg = createJmsMesssage(session, src);
        setJmsHeadersProperties(src, msg);
        return msg;
    }

    /**
     * Set the SoapAction property in a JMS message. Subclasses may override this to use other properties.
     * 
     * @param msg
     *            jms Message
     * @param soapAction
     *            action to set
     * @param config
     *            supplies the property name
     */
    protected void setSoapAction(Message msg, String soapAction, JmsEndpointConfig config) throws JMSException {
        msg.setStringProperty(config.getSoapActionPropertyName(), soapAction);
    }

    /**
     * set headers observed in a WSMessage 1 to 1 as JMS property headers.
     * @throws JMSException
     */
    private void setJmsHeadersProperties(WSMessage src, Message msg) throws JMSException {
        MessageHeaderIterator hdrs = src.getMessageHeaders();
        while (hdrs.next()) {
            String name = hdrs.name();
            String value = hdrs.value();
            // This header only picks the JMS body type in createJmsMesssage and is never sent as a
            // property.
            if ("com_raldevik_jms_MessageType".equals(name)) {
                continue;
            }
            // Names starting with "JMS" but not "JMS_" are treated as JMS header fields, which
            // includes "JMSX" names; "JMS_" names are sent as ordinary string properties.
            if (name.startsWith("JMS") && !name.startsWith("JMS_")) {
                setJmsHeader(msg, name, value);
                continue;
            }
            // A property the provider rejects is skipped so the remaining headers are still
            // copied.
            try {
                msg.setStringProperty(name, value);
            } catch (Exception ignored) {
            }
        }
    }

    private void setJmsHeader(Message msg, String name, String value) throws JMSException {
        // only JMSType is copied; other JMS headers are ignored
        if ("JMSType".equals(name)) {
            msg.setJMSType(value);
        }
    }

    /** Create a JMS Message to transport the request message contents in a web service request. */
    private Message createJmsMesssage(Session session, WSMessage src) throws JMSException {
        Message msg;
        String type = src.getHeader("com_raldevik_jms_MessageType");
        // Without the type header, the body is sent as text. MapMessage and ObjectMessage are not
        // supported and raise JMSException.
        if (type == null) {
            type = "TextMessage";
        }

        if ("TextMessage".equals(type)) {
            javax.jms.TextMessage txt = session.createTextMessage();
            txt.setText(src.getContentString());
            msg = txt;
        } else if ("BytesMessage".equals(type)) {

            BytesMessage bytes = session.createBytesMessage();
            // The bytes are encoded with the message's own content encoding.
            bytes.writeBytes(src.getContentBytes(src.getContentEncoding()));
            msg = bytes;
        } else if ("StreamMessage".equals(type)) {
            StreamMessage strm = session.createStreamMessage();
            strm.writeBytes(src.getContentBytes(src.getContentEncoding()));
            msg = strm;
        } else {
            throw new JMSException(errors.getText("JmsAdapter-Illegal-Message-Type", type));
        }
        return msg;
    }

    private static final int BUF_READ_SIZE = 4096;

    /**
     * The JMS body class decides the result: TextMessage gives a CharMessage, BytesMessage and
     * StreamMessage give a ByteMessage with no encoding, and anything else throws. The relative
     * URL, SOAP action and headers are then set the same way for every type.
     */
    protected WSMessage convertForRecv(Session session, JmsEndpointConfig config, Message input) throws JMSException {
        WSMessage rval;
        if (input instanceof TextMessage) {
            CharMessage msg = new CharMessage();
            String relativeUrl = input.getStringProperty("URI");
            if (relativeUrl == null) {
                relativeUrl = "/";
            }
            msg.setRequestRelativeURL(relativeUrl);
            String soapAction = input.getStringProperty("SOAPAction");
            msg.setSOAPAction(soapAction);
            TextMessage text = (TextMessage) input;
            msg.setContentString(text.getText());
            rval = msg;
        } else if (input instanceof BytesMessage) {
            ByteMessage msg = new ByteMessage();
            BytesMessage bytes = (BytesMessage) input;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[BUF_READ_SIZE];
            int len;
            // Reads in 4096-byte chunks until -1; a 10000-byte body is read as 4096, 4096 and
            // 1808.
            while ((len = bytes.readBytes(buf)) != -1) {
                out.write(buf, 0, len);
            }
            msg.setContentBytes(out.toByteArray(), null);
            rval = msg;
        } else if (input instanceof StreamMessage) {
            StreamMessage strm = (StreamMessage) input;
            ByteMessage msg = new ByteMessage();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[BUF_READ_SIZE];
            int len;
            // Reads one bytes field, matching the single writeBytes used when sending.
            while ((len = strm.readBytes(buf)) != -1) {
                out.write(buf, 0, len);
            }
            msg.setContentBytes(out.toByteArray(), null);
            rval = msg;
        } else {
            throw new JMSException(errors.getText("JmsAdapter-Illegal-Message-Type", input.getClass().getName()));
        }
        rval.setRequestRelativeURL(getRelativeURL(input));
        rval.setSOAPAction(getSOAPAction(input, config));
        setHeaders(input, rval);

        return rval;
    }

    protected void dumpMsg(Message input) {
        if (s_lgr.isLoggable(Level.FINE)) {
            s_lgr.fine(msgToString(input));
        }
    }

    protected String msgToString(Message input) {
        StringBuffer msg = new StringBuffer();
        try {
            msg.append("JMS Adapter ");
            msg.append(this.getClass().getName());
            msg.append(" received JMS Message:");
            msg.append("\n\tclass = ");
            msg.append(input.getClass().getName());
            msg.append("\n\tmessageId = ");
            msg.append(input.getJMSMessageID());
            msg.append("\n\tcorrelationId = ");
            msg.append(input.getJMSCorrelationID());
            Enumeration names = input.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String prop = input.getStringProperty(name);
                msg.append("\n\tproperty-");
                msg.append(name);
                msg.append(" = ");
                msg.append(prop);
            }
            msg.append("\n");
            s_lgr.log(Level.FINE, msg.toString());
        } catch (JMSException e) {
            // A JMSException while reading the fields is appended to the text, not thrown, so what
            // was gathered is still returned.
            msg.append("Got JMS exception trying to log message information : " + e);
        }
        return msg.toString();
    }

    /**
     * Get the SOAP Action of an incoming JMS request message. Override this method if you need to check for other
     * headers.
     * 
     * @param input
     *            request
     * @param config
     *            endpoint config for this request
     * @return SOAP action String
     */
    public String getSOAPAction(Message input, JmsEndpointConfig config) throws JMSException {
        // The property name comes from the endpoint config, so senders and receivers must agree on
        // it.
        return input.getStringProperty(config.getSoapActionPropertyName());
    }

    /**
     * Get the URI property of an incoming JMS message.
     * 
     * @param input
     *            the incoming message
     * @return URI String, or "/" if not set
     */
    protected String getRelativeURL(Message input) throws JMSException {
        String relativeUrl = input.getStringProperty("URI");
        if (relativeUrl == null) {
            relativeUrl = "/";
        }
        return relativeUrl;
    }

    /**
     * Every property is copied as a string, then the JMS header fields, then the message type. The
     * type is set last, so it replaces a property of the same name.
     */
    protected void setHeaders(Message input, WSMessage msg) throws JMSException {
        Enumeration theEnum = input.getPropertyNames();
        while (theEnum.hasMoreElements()) {
            String name = (String) theEnum.nextElement();
            String value = input.getStringProperty(name);
            msg.setHeader(name, value);
        }
        addJmsHeaders(input, msg);
        addMessageTypeHeader(input, msg);
    }

    private void addMessageTypeHeader(Message input, WSMessage msg) {
        String type = "Message";
        if (input instanceof BytesMessage) {
            type = "BytesMessage";
        } else if (input instanceof MapMessage) {
            type = "MapMessage";
        } else if (input instanceof ObjectMessage) {
            type = "ObjectMessage";
        } else if (input instanceof StreamMessage) {
            type = "StreamMessage";
        } else if (input instanceof TextMessage) {
            type = "TextMessage";
        }
        msg.setHeader("com_raldevik_jms_MessageType", type);
    }

    /**
     * add Message properties (JMS headers)
     * 
     * @throws JMSException
     */
    protected void addJmsHeaders(Message input, WSMessage msg) throws JMSException {
        addJmsHeader(msg, "JMSDeliveryMode", Integer.toString(input.getJMSDeliveryMode()));
        addJmsHeader(msg, "JMSPriority", Integer.toString(input.getJMSPriority()));
        addJmsHeader(msg, "JMSMessageID", input.getJMSMessageID());
        addJmsHeader(msg, "JMSTimestamp", Long.toString(input.getJMSTimestamp()));
        addJmsHeader(msg, "JMSCorrelationID", input.getJMSCorrelationID());
        addJmsHeader(msg, "JMSType", input.getJMSType());
    }

    protected void addJmsHeader(WSMessage msg, String name, String value) {
        // Null values, such as a missing correlation ID or type, add no header.
        if (value != null) {
            msg.setHeader(name, value);
        }
    }

    /** Convert an Incoming JMS request message into your WSMessage */
    public WSMessage convertListenerRequest(JmsHandler handler, javax.jms.Message jrequest) throws JMSException {
        Session session = handler.getJmsSession();
        JmsEndpointConfig config = handler.getJmsEndpointConfig();
        return convertForRecv(session, config, jrequest);
    }

    /**
     * Returns a JMS Message to send this web service request.
     * 
     * @param sender
     *            the sender
     * @param request
     *            the wsrequest to put in a JMS message
     * @return JMS message to send
     * @throws JMSException
     */
    public Message convertSenderRequest(JmsSender sender, WSMessage request) throws JMSException {
        Session session = sender.getJmsSession();
        JmsEndpointConfig config = sender.getJmsEndpointConfig();
        Message out = convertForSend(session, request);
        String relativeUrl = config.getRelativeUrl();
        // The URI property is set only when the config supplies a relative URL.
        if (relativeUrl != null) {
            out.setStringProperty("URI", relativeUrl);
        }
        String soapAction = request.getSOAPAction();
        // Falls back to the endpoint's SOAP action; the value is quoted before it is set.
        if (soapAction == null) {
            soapAction = sender.getJmsEndpoint().getSOAPAction();
        }
        if (soapAction != null) {
            setSoapAction(out, AbstractSender.quoteSoapAction(soapAction), config);
        }
        if (config.isCreateRequestCorrelationHeader()) {
            // A fresh UUID is used for each request when the config asks for a correlation header.
            out.setJMSCorrelationID(new UUID().toString());
        }
        // Only two-way requests carry a reply-to destination.
        if (JmsUtils.isTwoWay(request)) {
            out.setJMSReplyTo(config.getReplyTo());
        }
        return out;
    }

    /**
     * Convert an incoming JMS message from a Sender into a WSMessage to return to your Sender invoker
     * 
     * @param sender
     * @param jresponse
     * @return the converted response message
     */
    public WSMessage convertSenderResponse(JmsSender sender, Message jresponse) throws JMSException {
        Session session = sender.getJmsSession();
        JmsEndpointConfig config = sender.getJmsEndpointConfig();
        return convertForRecv(session, config, jresponse);
    }

    /** Convert a response into a JMS message correlated with the request. */
    public Message convertListenerResponse(JmsHandler handler, Message jrequest, WSMessage response)
            throws JMSException {
        Session session = handler.getJmsSession();
        Message out = convertForSend(session, response);
        // A response reuses the request's correlation ID if it has one, otherwise the request's
        // message ID, so the sender can match it either way.
        if (null != jrequest.getJMSCorrelationID()) {
            out.setJMSCorrelationID(jrequest.getJMSCorrelationID());
        } else {
            out.setJMSCorrelationID(jrequest.getJMSMessageID());
        }
        return out;
    }

    /** Returns a URL provider for the listener endpoint. */
    public PortExtensionInfoProvider getPortExtensionProvider(JmsEndpoint listenerEp, JmsEndpoint senderEp,
            String relativeURL) {
        // The URL is built from the listener endpoint only.
        return new JmsEpURLProvider(listenerEp, relativeURL);
    }

    protected class JmsEpURLProvider implements URLProvider {
        JmsEndpointConfig m_ep;

        String m_relativeURL;

        protected JmsEpURLProvider(JmsEndpoint listenerEp, String relativeURL) {
            m_ep = listenerEp.getEndpointConfig();
            // A null relative URL becomes "/".
            if (relativeURL == null) {
                relativeURL = "/";
            }
            m_relativeURL = relativeURL;
        }

        public String getURL() {
            // Built again on each call from the current endpoint config.
            return generateAbsoluteURL(m_ep, m_relativeURL);
        }
    }

    protected String getSoapAction(WSDLDestination dest) {
        String soapAction = null;
        OperationExtension opExt = dest.getOperationExtension();
        // A SOAP action is found only on a SOAPOperation extension; any other extension gives
        // null.
        if (opExt instanceof SOAPOperation) {
            SOAPOperation op = (SOAPOperation) dest.getOperationExtension();
            if (op != null) {
                soapAction = op.getSOAPAction();
            }
        }
        return soapAction;
    }

    public Hashtable getContainerProperties(JmsEndpointConfig senderConfig) {
        // Null means this adapter adds no container properties.
        return null; // No properties
    }

}
