/*
 * Wraps the result of a JDK XPath evaluation and reads it in two ways: as a DOM NodeIterator over
 * its nodes, or as an XPath-style string. asNodeSet copies the nodes into a list when it is called
 * and hands them to a private list-backed iterator. That iterator walks them by position and
 * refuses traversal after detach. toString chooses the string form by the Java type of the result
 * value.
 */
package com.raldevik.util.xmlaccess.intrinsics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * The result of an XPath evaluation: a node set, a string, a number or a boolean.
 */
public class XPathObject {

    private final XPathEvaluationResult m_result;

    /**
     * @param result the result given by the JDK's XPath processor
     */
    public XPathObject(XPathEvaluationResult result) {
        m_result = result;
    }

    /**
     * @return the nodes of a node-set result in document order (a single node result
     *         gives one node; any other result gives none)
     */
    public NodeIterator asNodeSet() {
        // The nodes are copied into a new list, so each call gives an independent iterator that
        // starts at the first node.
        List nodes = new ArrayList();
        Object value = m_result.value();
        if (value instanceof XPathNodes) {
            Iterator it = ((XPathNodes) value).iterator();
            while (it.hasNext()) {
                nodes.add(it.next());
            }
        } else if (value instanceof Node) {
            nodes.add(value);
        }
        return new ListNodeIterator(nodes);
    }

    /**
     * @return the XPath string value of the result
     */
    public String toString() {
        Object value = m_result.value();
        if (value instanceof XPathNodes) {
            XPathNodes nodes = (XPathNodes) value;
            // A node set's string value is the text of its first node in iteration order; an empty
            // set gives "".
            return nodes.size() == 0 ? "" : nodes.iterator().next().getTextContent();
        } else if (value instanceof Node) {
            return ((Node) value).getTextContent();
        } else if (value instanceof Double) {
            double d = ((Double) value).doubleValue();
            // A whole, finite double prints with no fraction or exponent: 3.0 gives "3" and 1e20
            // gives "100000000000000000000". Other values use Double.toString, so 2.5 gives "2.5",
            // NaN gives "NaN" (NaN never equals itself) and infinity gives "Infinity".
            return d == Math.rint(d) && !Double.isInfinite(d) ? new BigDecimal(d).toPlainString() : value.toString();
        }
        // Strings and Booleans pass through as their text, and a null value gives "null".
        return String.valueOf(value);
    }

    private static class ListNodeIterator implements NodeIterator {
        private final List m_nodes;
        private int m_pos;
        private boolean m_detached;

        ListNodeIterator(List nodes) {
            m_nodes = nodes;
        }

        public Node getRoot() {
            return m_nodes.isEmpty() ? null : (Node) m_nodes.get(0);
        }

        public int getWhatToShow() {
            return NodeFilter.SHOW_ALL;
        }

        public NodeFilter getFilter() {
            return null;
        }

        public boolean getExpandEntityReferences() {
            return true;
        }

        public Node nextNode() throws DOMException {
            checkDetached();
            // m_pos is the index of the next node; past the end, null is returned and m_pos stays
            // put.
            return m_pos < m_nodes.size() ? (Node) m_nodes.get(m_pos++) : null;
        }

        public Node previousNode() throws DOMException {
            checkDetached();
            // m_pos is decremented first, so a previousNode right after nextNode returns the same
            // node again.
            return m_pos > 0 ? (Node) m_nodes.get(--m_pos) : null;
        }

        public void detach() {
            m_detached = true;
        }

        private void checkDetached() {
            // Only nextNode and previousNode check this; getRoot and the other getters still
            // answer after detach.
            if (m_detached) {
                throw new DOMException(DOMException.INVALID_STATE_ERR, "NodeIterator is detached");
            }
        }
    }
}
