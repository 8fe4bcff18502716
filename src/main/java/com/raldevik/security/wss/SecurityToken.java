package com.raldevik.security.wss;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common view of incoming and outgoing WSS tokens. Implementations may throw
 * UnsupportedOperationException from asReference and asElement or return null, and may report a
 * missing id as null or "".
 */
public interface SecurityToken
{
    /** The value of the Id/wsu:Id/id attribute (whichever is used) */
    public String getId();
    /** The value of the wsu:Id/Id attribute, which should be used to
        index the token
        when ds:KeyInfo uses the SecurityTokenReference element */
    public String getWsuId();

    /** Creates an element <code>&lt;wsse:SecurityTokenReference&gt;</code>
        which references this security token.
        @param prefixResolver used to resolve prefixes
    */
    public Element asReference(Document prefixResolver);

    /** Creates an element which refers to this security token.
        @param prefixResolver used to resolve prefixes
    */
    public Element asElement(Document prefixResolver);

    /** Gets the DOM element which represents this in/egress security token.
        A null return indicates no element.
    */
    public Element getElement();

}
