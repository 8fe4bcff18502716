package com.raldevik.wsclient;

/**
 * One request and the response that a {@link WSRequestProcessor} fills for it.
 */
public class BasicExchange {

    private WSMessage m_request;
    private WSMessage m_response;

    public BasicExchange(WSMessage request, WSMessage response) {
        m_request = request;
        m_response = response;
    }

    public WSMessage getRequest() {
        return m_request;
    }

    public WSMessage getResponse() {
        return m_response;
    }

    /**
     * @return true when the request's operation is one-way, i.e. no response is sent back
     */
    public boolean isOneWay() {
        return m_request.getOpType() == AbstractEndpoint.OPTYPE_ONE_WAY;
    }
}
