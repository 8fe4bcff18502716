package com.raldevik.wsclient;

import java.util.HashMap;

/**
 * A basic WSSession that keeps one transport session per protocol.
 */
public class BasicSession implements WSSession {

    /**
     * Maps each protocol name to its transport session. Setting a protocol again replaces its
     * session, and an unknown protocol yields null.
     */
    private HashMap protocols = new HashMap();

    public Object getTransportSession(String protocol) {
        return protocols.get(protocol);
    }

    public void setTransportSession(String protocol, Object session) {

        protocols.put(protocol, session);
    }
}
