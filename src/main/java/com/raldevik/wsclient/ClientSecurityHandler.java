/*
 * Attaches the caller's identity to outgoing web-service traffic in one of two ways: at the
 * transport level by configuring a WSSender, or at the application level by adding a token to the
 * message. Both ways go through one IdentityTransmitter, which is built on first use and kept in
 * idtxm. Either credential setter discards it, so the next apply call prepares a new one. The held
 * credential sets are handed to the transmitter on every call as overrides, with null meaning it
 * falls back to its own defaults.
 */
package com.raldevik.wsclient;

import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.creds.APCredentialSet;
import com.raldevik.util.IProcessingContext;
import com.raldevik.util.ProcessingContextHolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS client convenience class to provide security for outgoing communications. It cooperates with both the transport and
 * the xml Transports (sort of).
 */
public class ClientSecurityHandler {

    private APCredentialSet transportCreds = null;
    private APCredentialSet applicationCreds = null;
    private Object destination;
    private IdentityTransmitter idtxm;


    public ClientSecurityHandler(Object dest) {

        destination = dest;
        idtxm = null;
    }


    public APCredentialSet getTransportCreds() {

        return transportCreds;
    }


    public void setTransportCreds(APCredentialSet transportCreds) {

        this.transportCreds = transportCreds;
        // Dropping the prepared transmitter makes the next apply call go through
        // getPreparedIdentityTransmitter again.
        idtxm = null;
    }


    public APCredentialSet getApplicationCreds() {

        return applicationCreds;
    }


    public void setApplicationCreds(APCredentialSet applicationCreds) {

        this.applicationCreds = applicationCreds;
        idtxm = null;
    }


    public void applyTransportSecurity(WSSender sender) {

        IdentityTransmitter idTxm = getPreparedIdentityTransmitter();

        if (idTxm != null) {
            idTxm.transmitTransportIdentity(sender, transportCreds);
        }
    }


    public void applyApplicationSecurity(Node msgToSend) throws MessageException {

        Element msgElem = findMsgElement(msgToSend);

        // A node that is neither an Element nor a Document gives null, and the message is sent
        // without any application identity.
        if (msgElem == null) {
            return;
        }

        IdentityTransmitter idTxm = getPreparedIdentityTransmitter();

        if (idTxm != null) {
            idTxm.transmitApplicationIdentity(msgElem, applicationCreds);
        }
    }


    public void applyApplicationSecurity(MessageContent msgToSend) throws MessageException {

        if (msgToSend == null) {
            return;
        }

        IdentityTransmitter idTxm = getPreparedIdentityTransmitter();

        if (idTxm != null) {
            idTxm.transmitApplicationIdentity(msgToSend, applicationCreds);
        }
    }


    private IdentityTransmitter getPreparedIdentityTransmitter() {

        // A transmitter is prepared only once per credential change, so the processing-context
        // lookup is not repeated on each message.
        if (idtxm == null) {
            IProcessingContext pCtx = ProcessingContextHolder.getProcessingContext();

            if (pCtx != null) {
                Object tmpObj = pCtx.getGlobalProperty("com.raldevik.wsclient.IdentityTransmitterFactory");

                // The instanceof test also rejects null, so a missing property or one of another
                // type falls through to the default transmitter.
                if (tmpObj != null && tmpObj instanceof IdentityTransmitterFactory) {
                    IdentityTransmitterFactory factory = (IdentityTransmitterFactory) tmpObj;
                    idtxm = factory.prepareIdentityTransmitter(destination, null);
                }
            }

            // This also covers a registered factory that returns null for this destination.
            if (idtxm == null) {
                idtxm = new DefaultIdentityTransmitter(null, null, null);
            }
        }

        return idtxm;
    }


    private static Element findMsgElement(Node msgToSend) {

        if (msgToSend instanceof Element) {
            return (Element) msgToSend;
        } else if (msgToSend instanceof Document) {
            return ((Document) msgToSend).getDocumentElement();
        } else {
            return null;
        }
    }
}
