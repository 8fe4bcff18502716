/*
 * Keeps the process-wide list of transports and turns a location or a WSDL destination into a
 * connected endpoint. register puts each new transport at the front of the shared list under its
 * lock. Each createEndpoint asks a snapshot of that list in order, and the first transport that
 * accepts the destination makes the endpoint. The endpoint is connected before it is returned.
 */
package com.raldevik.wsclient;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.wsclient.http.AmberHTTPModule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the web service client: creates sessions, and endpoints through the
 * registered transports. The default transports are installed when the class is loaded.
 */
public final class WSClient {

    private static Logger s_logger = APLogManager.getLogger(WSClient.class.getName());

    private static TextManager errors = Package.errors;

    private static List s_transports = new ArrayList();

    static {
        // Static initialisers run in source order, so s_logger and s_transports are already set if
        // start() leads to a register call.
        start();
    }

    private WSClient() {
    }

    /**
     * Installs the transport modules of the client.
     */
    private static void start() {
        AmberHTTPModule.ensureLoaded();
        new com.raldevik.wsclient.jms.amber.AmberJMSExtnModule().initialize(null);
    }

    /**
     * Adds a transport. The last registered transport is asked first, so that a caller's
     * transport takes over from a default one.
     */
    public static void register(WSTransport transport) {
        synchronized (s_transports) {
            // Transports registered as A then B give the list [B, A], so B is asked first.
            s_transports.add(0, transport);
        }
        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.fine("Registered transport " + transport.getName());
        }
    }

    public static WSSession createSession() {
        return new BasicSession();
    }

    public static WSEndpoint createEndpoint(String location, String soapAction) throws TransportException {
        try {
            // A string location is first encoded to a URI; a syntax error becomes a
            // TransportException with code 4 that carries the location and the parser's message.
            return createEndpoint(UriBuilder.encodeURI(location), soapAction);
        } catch (URISyntaxException ex) {
            throw new TransportException(4, 0x10000000,
                                         errors.getText("Abstract-Transport-Exception",
                                                        new Object[]{location, ex.getMessage()}));
        }
    }

    public static WSEndpoint createEndpoint(URI location, String soapAction) throws TransportException {
        WSTransport[] transports = getTransports();
        for (int i = 0; i < transports.length; i++) {
            // createIfMatches gives null when the transport does not take the location, and the
            // loop moves on to the next one. A failing connect propagates as a TransportException
            // and no later transport is tried.
            WSEndpoint ep = transports[i].createIfMatches(location, soapAction);
            if (ep != null) {
                ep.connect();
                return ep;
            }
        }
        // Reached only when every registered transport declined, including when none are
        // registered.
        throw new TransportException(4, 0x10000000,
                                     errors.getText("WSClient-no-transport", new Object[]{location}));
    }

    public static WSEndpoint createEndpoint(WSDLDestination dest) throws TransportException {
        WSTransport[] transports = getTransports();
        for (int i = 0; i < transports.length; i++) {
            WSEndpoint ep = transports[i].createIfMatches(dest);
            if (ep != null) {
                ep.connect();
                return ep;
            }
        }
        throw new TransportException(4, 0x10000000,
                                     errors.getText("WSClient-no-transport", new Object[]{dest}));
    }

    private static WSTransport[] getTransports() {
        synchronized (s_transports) {
            // The copy is taken under the same lock as register, so a loop over it never sees a
            // concurrent add, and the lock is not held while transports create or connect
            // endpoints.
            return (WSTransport[]) s_transports.toArray(new WSTransport[s_transports.size()]);
        }
    }
}
