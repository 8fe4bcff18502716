package com.raldevik.util.xml.digester;

import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the parts of a DOM that a document format requires, collecting what is missing or
 * wrong in an {@link ErrorList} instead of throwing, so that every problem is reported.
 */
public interface Digester {

    /**
     * @param elm the element
     * @param ns the attribute namespace, or null for none
     * @param attr the attribute local name
     * @param desc what the attribute is, for the error message
     * @return the attribute value, or "" (and an error is recorded) if it is missing
     */
    String getRequiredAttr(Element elm, String ns, String attr, String desc);

    /**
     * @param elm the element
     * @param ns the attribute namespace, or null for none
     * @param attr the attribute local name
     * @param desc what the attribute is, for the error message
     * @return the attribute value as an integer, or null (and an error is recorded) if it is
     *         missing or not an integer
     */
    Integer getRequiredIntegerAttr(Element elm, String ns, String attr, String desc);

    /**
     * @param parent the parent element
     * @param child the child element found, or null
     * @param ns the namespace the child must have
     * @param local the local name the child must have
     * @param desc what the child is, for the error message
     * @return true if the child is there with that name; otherwise an error is recorded
     */
    boolean checkRequiredChildElement(Element parent, Element child, String ns, String local, String desc);

    /**
     * Records an error.
     * @param level the error level, such as {@link ErrorList#ERROR}
     * @param node the node where it was found, or null
     * @param cause the exception behind it, or null
     * @param msg the message, a {@link java.text.MessageFormat} pattern when args are given
     * @param args the message arguments, or null
     */
    void reportError(int level, Node node, Throwable cause, String msg, Object[] args);

    /**
     * @return true if an error has been recorded
     */
    boolean hasErrors();

    /**
     * @return the errors recorded
     */
    ErrorList getErrorList();
}
