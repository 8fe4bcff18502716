package com.raldevik.wsclient;

/**
 * A client session. It keeps one transport session per protocol, shared by the senders
 * created with it.
 */
public interface WSSession {

    Object getTransportSession(String protocol);

    void setTransportSession(String protocol, Object session);
}
