package com.raldevik.wsclient;

import com.raldevik.messaging.transports.WsdlEndpoint;
import com.raldevik.util.wsdl.AddressExtension;
import com.raldevik.util.wsdl.OperationExtension;
import com.raldevik.util.wsdl.Port;

/**
 * A destination described by a WSDL port and, optionally, one of its operations, with the
 * transport's auxiliary configuration. {@link WSClient#createEndpoint(WSDLDestination)} turns it
 * into an endpoint.
 */
public class WSDLDestination extends WsdlEndpoint {

    private EndpointAuxConfig m_auxConfig;

    /**
     * @param port the port of the service
     * @param opExt the operation to invoke, or null
     * @param auxConfig the transport's configuration, or null
     */
    public WSDLDestination(Port port, OperationExtension opExt, EndpointAuxConfig auxConfig) {
        super(port, opExt);
        m_auxConfig = auxConfig;
    }

    public AddressExtension getAddress() {
        return getAddressExtension();
    }

    /**
     * @return the location of the port's address, or null if it has none
     */
    public String getLocation() {
        AddressExtension addr = getAddressExtension();
        return (addr == null) ? null : addr.getLocation();
    }

    public EndpointAuxConfig getAuxConfig() {
        return m_auxConfig;
    }
}
