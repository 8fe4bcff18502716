package com.raldevik.security.wss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A security token that a client puts into the wsse:Security header of
 * an outgoing message.
 */
public interface WSSecToken {

    /**
     * Creates the token's element in the document of the given node.
     * The caller inserts it into the header.
     * @param n any node of the target document
     */
    public Element toElement(Node n);
}
