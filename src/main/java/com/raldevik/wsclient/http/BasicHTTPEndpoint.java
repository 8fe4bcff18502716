/*
 * Works out where and how an HTTP-based endpoint sends requests, starting from a WSDL destination.
 * set(WSDLDestination) tries the binding matchers in a fixed order. When the REST, HTTP-binding or
 * transport-name matchers accept, they derive a location, call set(location, null) and may replace
 * the HTTP verb; setOpType then records the operation. If nothing accepts, a TransportException
 * names the binding. For outgoing messages, setRequestSOAPAction puts one quoted SOAPAction value
 * on both the message and its header.
 */
package com.raldevik.wsclient.http;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.wsdl.Binding;
import com.raldevik.util.wsdl.BindingExtension;
import com.raldevik.util.wsdl.HTTPAddress;
import com.raldevik.util.wsdl.HTTPBinding;
import com.raldevik.util.wsdl.HTTPOperation;
import com.raldevik.util.wsdl.OperationExtension;
import com.raldevik.util.wsdl.RESTAddress;
import com.raldevik.util.wsdl.RESTBinding;
import com.raldevik.util.wsdl.RESTOperation;
import com.raldevik.wsclient.AbstractEndpoint;
import com.raldevik.wsclient.WSDLDestination;
import com.raldevik.wsclient.WSMessage;

import java.net.URI;

public abstract class BasicHTTPEndpoint extends AbstractEndpoint {

    /**
     * @param verb
     *            The httpVerb to set.
     */
    public void setHttpVerb(String verb) {
        m_verb = verb;
    }

    /**
     * Stays POST unless a REST or HTTP binding matcher overwrites it, or setHttpVerb is called.
     */
    private String m_verb = "POST";

    private static TextManager errors = Package.errors;

    protected BasicHTTPEndpoint(URI uri, String soapAction) throws TransportException {
        super(uri, soapAction);
    }

    /**
     * Resolves the location and verb from the WSDL; it throws TransportException when no matcher
     * accepts the destination.
     */
    protected BasicHTTPEndpoint(WSDLDestination dest) throws TransportException {
        set(dest);
    }

    public String getVerb() {
        return m_verb;
    }

    protected boolean matchesRESTBinding(WSDLDestination dest) throws TransportException {
        BindingExtension bindext = dest.getBindingExtension();
        OperationExtension opext = dest.getOperationExtension();

        if (bindext instanceof RESTBinding) {
            // The address is cast to RESTAddress because the binding is REST; a null specified URI
            // is rejected with an error that names the port.
            String location = ((RESTAddress) dest.getAddress()).getSpecifiedURI();
            if (location == null) {
                throw new TransportException(4, 0x10000000, errors
                        .getText("BasicHTTP-Transport-Exception", new Object[] { dest.getPort().getName() }));
            }
            if (opext != null) {
                RESTOperation rop = (RESTOperation) opext;
                // The verb is taken from the operation only when an operation extension exists;
                // otherwise the earlier value, POST by default, is kept.
                m_verb = rop.getHttpMethod();
                String rel = rop.getRelativeURL();
                if (rel != null) {
                    String glue = "/";
                    if (location.endsWith("/") && rel.startsWith("/")) {
                        rel = rel.substring(1);
                    }
                    if (location.endsWith("/") || rel.startsWith("/")) {
                        glue = "";
                    }
                    location += glue + rel;
                }
            }
            if (location.indexOf('{') >= 0) {
                m_isTemplate = true;
            }
            set(location, null);
            return true;
        }
        return false;
    }

    protected boolean matchesHttpBinding(WSDLDestination dest) throws TransportException {
        BindingExtension bindext = dest.getBindingExtension();
        OperationExtension opext = dest.getOperationExtension();

        if (bindext instanceof HTTPBinding) {
            String location = ((HTTPAddress) dest.getAddress()).getLocation();
            if (location == null) {
                throw new TransportException(4, 0x10000000, errors
                        .getText("BasicHTTP-Transport-Exception", new Object[] { dest.getPort().getName() }));
            }
            // The binding's default verb applies first; an operation extension then overrides it,
            // even when the operation's verb is null.
            m_verb = ((HTTPBinding) bindext).getVerbDefault();

            if (opext != null) {
                m_verb = ((HTTPOperation) opext).getVerb();
                String relativeLocation = ((HTTPOperation) opext).getLocation();
                if (relativeLocation != null) {
                    location += relativeLocation;
                }
            }
            set(location, null);
            return true;
        }
        return false;
    }

    protected boolean matchesHttpTransport(WSDLDestination dest) throws TransportException {
        BindingExtension bindext = dest.getBindingExtension();

        // Matches on the transport name alone and uses the destination's plain location rather
        // than an address extension.
        if (bindext.getTransportProtocolName().equals("HTTP")) {
            String location = dest.getLocation();
            if (location == null) {
                throw new TransportException(4, 0x10000000, errors
                        .getText("BasicHTTP-Transport-Exception", new Object[] { dest.getPort().getName() }));
            }
            set(location, null);
            return true;
        }
        return false;
    }

    protected boolean matchesObserverTransport(WSDLDestination dest) throws TransportException {
        BindingExtension bindext = dest.getBindingExtension();

        if (bindext.getTransportProtocolName().equals("RaldeVikObservedMessage")) {
            String location = dest.getLocation();
            if (location == null) {
                throw new TransportException(4, 0x10000000, errors
                        .getText("BasicHTTP-Transport-Exception", new Object[] { dest.getPort().getName() }));
            }
            // Any location starting with "http", including https, is accepted; any other location
            // returns false, so set goes on to the REST and HTTP-transport checks.
            if (location.startsWith("http")) {
                set(location, null);
                return true;
            }
        }
        return false;
    }

    protected void set(WSDLDestination dest) throws TransportException {
        // Evaluation stops at the first matcher that returns true. SOAP bindings are therefore
        // checked before HTTP, observer and REST, and the bare HTTP transport-name check runs
        // last. setOpType runs only after a match.
        if (!matchesSoapBinding(dest) && !matchesHttpBinding(dest) && !matchesObserverTransport(dest)
                && !matchesRESTBinding(dest) && !matchesHttpTransport(dest)) {
            Binding bind = dest.getBinding();
            throw new TransportException(4, 0x10000000, errors
                    .getText("BasicHTTP-Transport-Exception2", new Object[] { bind.getBindingName() }));
        }
        setOpType(dest);
    }

    /**
     * Add a SOAPAction header if one is needed.
     * 
     * @param reqMessage
     *            the outgoing message
     * @see #needsSOAPAction
     */
    @Override
    public void setRequestSOAPAction(WSMessage reqMessage) {
        if (needsSOAPAction()) {
            String soapAction = getSOAPAction();
            // A null or empty action becomes "", which is sent as the two-character value "".
            if (soapAction == null || soapAction.length() == 0) {
                soapAction = "";
            }
            reqMessage.setSOAPAction(quoteSoapAction(soapAction));
            // set the matching header too
            reqMessage.replaceHeader("SOAPAction", quoteSoapAction(soapAction));
        }
    }

    /**
     * Trims the value and wraps it in double quotes unless it is already quoted.
     * 
     * @return the quoted SOAPAction value
     */
    private static String quoteSoapAction(String value) {
        value = value.trim();

        // Input is trimmed and then wrapped: "  urn:x " becomes "urn:x" in quotes, while a value
        // already in quotes is returned unchanged.
        if (value.startsWith("\"") && value.endsWith("\""))
            return value;
        return "\"" + value + "\"";
    }
}
