package com.raldevik.wsclient;

import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.creds.APCredentialSet;

import org.w3c.dom.Element;

/**
 * Sends the caller's identity with outgoing requests: as transport credentials on the sender,
 * and as a WS-Security token in the SOAP message.
 */
public interface IdentityTransmitter {

    void transmitTransportIdentity(WSSender sender, APCredentialSet overrideCreds);

    void transmitApplicationIdentity(Element msgElem, APCredentialSet overrideCreds) throws MessageException;

    void transmitApplicationIdentity(MessageContent msg, APCredentialSet overrideCreds) throws MessageException;
}
