package com.raldevik.commonagent;

import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.NamespaceResolver;
import com.raldevik.util.xmlaccess.XPathExpression;
import com.raldevik.util.xmlaccess.intrinsics.XPathObject;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Per-message state shared by the actions processing one request: named slots, cached documents
 * and XPath evaluation against the message.
 */
public interface CommonMessageContext {

    /**
    * Sets a processing fault status into this message context.  This also requests a stop to processing the
    * current processing phase.  All messages are logged and displayed in the alert service source block of an
    * alert sent from the agent.  The caller should pick which slot to write the message to.
    * @param agent The caller action for better errors.
    * @param soapFaultCode  The SOAP fault code to return to the client
    * @param exception The exception object to log with this message or null if there's no exception
    * @param message The message string literal
    * @param args The string substitution arguments for the message or null if the message has no substitutions.
    */

    public CommonAction.Result setProcessingFault(CommonAction agent, String soapFaultCode, Throwable exception, String message, Object[] args);

    /**
    * Sets a processing fault status into this message context.  This also requests a stop to processing the
    * current processing phase.  All messages are logged and displayed in the alert service source block of an
    * alert sent from the agent.  The caller should pick which slot to write the message to.
    * @param agent The caller action for better errors.
    * @param status The http status code to use in the response.
    * @param soapFaultCode  The SOAP fault code to return to the client
    * @param exception The exception object to log with this message or null if there's no exception
    * @param message The message string literal
    * @param args The string substitution arguments for the message or null if the message has no substitutions.
    */     
    public CommonAction.Result setProcessingFault(CommonAction agent, CommonStatusCode status, 
                        String soapFaultCode, Throwable exception, String message, Object[] args);

    /**
    * Gets a slot from storage by name.  This is either an internally declared slot or one dynamically created
    * by an extension dependent.
    * @param name This is the constant slot name that works across all action lists
    * @return Object value stored in that slot or null
    */
    public Object getSlot(String name);

    /**
    * Sets a slot to a value.  This is used to provide a method to inter-action communication that will last
    * throughout the runtime of the message request.
    * @param name This is the constant slot name that works across all action lists
    * @param object This is the object to store in the slot.
    */
    public void putSlot(String name, Object object);

    /**
     * Shared slot names for getSlot and putSlot. Changing a value breaks every action that still
     * reads or writes the slot under the old name.
     */
    public static final String SECURITY_SLOT = "SecSlot";
    public static final String IDENTITY_COLLECTION_SLOT = "SecIDCollectionSlot";
    public static final String WSE_SECURITY_CTX_SLOT = "WSESecurityCtxSlot";

    /**
     * Returns the document cached under the given name. Calling invalidate with the same name
     * makes the context rebuild it.
     */
    public Document getDocument(String name);
    
    /**
    * Telling the message context to rebuild a cached DOM object
    * @param name This is the constant slot name that works accross all action lists
    */
    public void invalidate(String name);

    /**
    * Optimized version:  Evaluate in the current message context.
    */
    public XPathObject evaluate(XPathExpression actx, NamespaceResolver nsResolver) throws TransformerException;

    /**
    * Optimized version:  Evaluate in the current message context.
    */
    public Node expectNode(XPathExpression actx) throws TransformerException;

    /**
    * Return the DocumentInstance registered under the given key.
    */

    public DocumentInstance get(String key);

    /**
    * Register a DocumentInstance under the given key.
    */

    public DocumentInstance add(String key, DocumentInstance instance);
}
