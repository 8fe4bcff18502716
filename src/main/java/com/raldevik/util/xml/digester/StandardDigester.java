/*
 * Checks the required attributes and child elements of a DOM while it is read. Each problem is
 * recorded as an ERROR entry in one ErrorList rather than thrown, and a fallback value is returned
 * so the caller can go on and find more problems in the same pass. Callers read hasErrors or
 * getErrorList once reading is done.
 */
package com.raldevik.util.xml.digester;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.text.MessageFormat;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The {@link Digester} that keeps its errors in an {@link ErrorList}.
 */
public class StandardDigester implements Digester {

    private static TextManager errors = com.raldevik.util.Package.errors;

    private final ErrorList m_errors = new ErrorList();

    public String getRequiredAttr(Element elm, String ns, String attr, String desc) {
        // With a null ns the attribute is looked up by its plain name, otherwise by namespace and
        // local name.
        Attr a = ns == null ? elm.getAttributeNode(attr) : elm.getAttributeNodeNS(ns, attr);
        if (a == null) {
            m_errors.add(ErrorList.ERROR, elm, null,
                errors.getText("digester-missing-attr", attr, desc, elm.getNodeName()));
            // The empty string lets callers go on; the missing attribute is already recorded.
            return "";
        }
        return a.getValue();
    }

    public Integer getRequiredIntegerAttr(Element elm, String ns, String attr, String desc) {
        // Looked up here too because getRequiredAttr returns "" both for a missing attribute and
        // an empty one; a missing one returns null without a second error.
        Attr a = ns == null ? elm.getAttributeNode(attr) : elm.getAttributeNodeNS(ns, attr);
        String value = getRequiredAttr(elm, ns, attr, desc);
        if (a == null) {
            return null;
        }
        try {
            // Surrounding white space is ignored: " 42 " gives 42, while "" or "4x" add a
            // bad-integer error and give null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            m_errors.add(ErrorList.ERROR, elm, null,
                errors.getText("digester-bad-integer", attr, desc, value));
            return null;
        }
    }

    public boolean checkRequiredChildElement(Element parent, Element child, String ns, String local, String desc) {
        // A null child is reported against the parent and a wrongly named one against the child
        // itself; both return false.
        if (child == null) {
            m_errors.add(ErrorList.ERROR, parent, null,
                errors.getText("digester-missing-element", local, desc, parent.getNodeName()));
            return false;
        }
        if (!DOM.isNodeNamed(child, ns, local)) {
            m_errors.add(ErrorList.ERROR, child, null,
                errors.getText("digester-unexpected-element", child.getNodeName(), local, desc));
            return false;
        }
        return true;
    }

    public void reportError(int level, Node node, Throwable cause, String msg, Object[] args) {
        // The message goes through MessageFormat only when args is given, so with null args braces
        // and apostrophes stay as written; e.g. "bad {0}" with {"x"} becomes "bad x".
        m_errors.add(level, node, cause, args == null ? msg : MessageFormat.format(msg, args));
    }

    public boolean hasErrors() {
        return m_errors.hasErrors();
    }

    public ErrorList getErrorList() {
        return m_errors;
    }
}
