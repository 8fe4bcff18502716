package com.raldevik.util.xmlaccess.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The errors found while reading a document, each with its severity, node and cause.
 */
public class ErrorList {

    /** The level of an error that makes the document unusable. */
    public static final int ERROR = 2;

    /**
     * A severity of a reported problem.
     */
    public static final class Severity {
    }

    private final List m_entries = new ArrayList();

    /**
     * Adds an error.
     * @param level the error level, such as {@link #ERROR}
     * @param node the node where it was found, or null
     * @param cause the exception behind it, or null
     * @param message the message
     */
    public void add(int level, Node node, Throwable cause, String message) {
        StringBuffer buf = new StringBuffer();
        buf.append(level >= ERROR ? "ERROR" : "WARNING").append(": ").append(message);
        if (node != null) {
            buf.append(" (at <").append(node.getNodeName()).append(">)");
        }
        if (cause != null) {
            buf.append(": ").append(cause);
        }
        m_entries.add(new Object[] { Integer.valueOf(level), buf.toString() });
    }

    /**
     * @return true if an entry of level {@link #ERROR} or higher was added
     */
    public boolean hasErrors() {
        for (int i = 0; i < m_entries.size(); i++) {
            if (((Integer) ((Object[]) m_entries.get(i))[0]).intValue() >= ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the entries, one a line
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < m_entries.size(); i++) {
            if (i > 0) {
                buf.append('\n');
            }
            buf.append(((Object[]) m_entries.get(i))[1]);
        }
        return buf.toString();
    }
}
