package com.raldevik.util.xml;

import com.raldevik.util.xmlaccess.intrinsics.XPathObject;

import org.w3c.dom.Node;

/**
 * A qualified name: a namespace URI (possibly empty) and a local name. Ordered by namespace
 * then local name; written as "{namespace}local", or "local" when there is no namespace.
 */
public class QName implements Comparable {

    /**
     * Thrown when the prefix of a qualified name is not bound in its context.
     */
    public static class UnknownNamespaceException extends Exception {
        /**
         * @param prefix the unbound prefix
         */
        public UnknownNamespaceException(String prefix) {
            super(com.raldevik.util.Package.errors.getText("unknown-namespace-prefix", prefix));
        }
    }

    private final String m_namespace;
    private final String m_localname;

    /**
     * @param nsURI the namespace URI, or null for none
     * @param local the local name
     */
    public QName(String nsURI, String local) {
        // Null becomes "", so equals, hashCode, compareTo and toString never meet null.
        m_namespace = nsURI == null ? "" : nsURI;
        m_localname = local;
    }

    /**
     * @param qnameString "{namespace}local" or "local"
     */
    public QName(String qnameString) {
        // "{urn:a}b" gives namespace "urn:a" and local name "b"; "{}b" gives no namespace. "{b",
        // with no closing brace, is all local name.
        if (qnameString.startsWith("{") && qnameString.indexOf('}') > 0) {
            int close = qnameString.indexOf('}');
            m_namespace = qnameString.substring(1, close);
            m_localname = qnameString.substring(close + 1);
        } else {
            m_namespace = "";
            m_localname = qnameString;
        }
    }

    /**
     * @param qname "prefix:local" or "local"; an unprefixed name takes the default namespace
     *        in scope at the context node
     * @param ctx the node whose namespace declarations apply
     * @throws UnknownNamespaceException if the prefix is not bound at the context node
     */
    public QName(String qname, Node ctx) throws UnknownNamespaceException {
        this(qname, ctx, null, false);
    }

    /**
     * @param qname "prefix:local" or "local"; an unprefixed name takes the target namespace
     * @param ctx the node whose namespace declarations apply
     * @param targetNs the namespace of unprefixed names, or null for none
     * @throws UnknownNamespaceException if the prefix is not bound at the context node
     */
    public QName(String qname, Node ctx, String targetNs) throws UnknownNamespaceException {
        this(qname, ctx, targetNs, true);
    }

    /**
     * @param xobj an XPath result: the text of its first node is resolved as a prefixed name
     *        at that node; any other result is read as "{namespace}local" or "local"
     * @throws UnknownNamespaceException if the prefix is not bound
     */
    public QName(XPathObject xobj) throws UnknownNamespaceException {
        // When the result is not a node set, firstNode gives null, and the text is read in the
        // "{namespace}local" form.
        this(xobj.toString().trim(), firstNode(xobj), null, false);
    }

    private QName(String qname, Node ctx, String targetNs, boolean useTargetNs) throws UnknownNamespaceException {
        int colon = qname.indexOf(':');
        // Without a context a prefix cannot be resolved. "p:x" parses with an empty namespace and
        // is rejected, while "{urn:a}x" passes even though it holds a colon.
        if (ctx == null) {
            QName q = new QName(qname);
            if (q.m_namespace.length() == 0 && colon >= 0) {
                throw new UnknownNamespaceException(qname.substring(0, colon));
            }
            m_namespace = q.m_namespace;
            m_localname = q.m_localname;
            return;
        }
        String ns;
        if (colon < 0) {
            // An unprefixed name takes the target namespace when one was asked for, even if that
            // is null. Otherwise it takes the default namespace in scope.
            ns = useTargetNs ? targetNs : ctx.lookupNamespaceURI(null);
            m_localname = qname;
        } else {
            String prefix = qname.substring(0, colon);
            ns = ctx.lookupNamespaceURI(prefix);
            if (ns == null) {
                throw new UnknownNamespaceException(prefix);
            }
            m_localname = qname.substring(colon + 1);
        }
        m_namespace = ns == null ? "" : ns;
    }

    private static Node firstNode(XPathObject xobj) {
        return xobj.asNodeSet().nextNode();
    }

    /**
     * @return the namespace URI, "" for none
     */
    public String getNamespace() {
        return m_namespace;
    }

    /**
     * @return the local name
     */
    public String getLocalname() {
        return m_localname;
    }

    public boolean equals(Object other) {
        if (!(other instanceof QName)) {
            return false;
        }
        QName q = (QName) other;
        return m_namespace.equals(q.m_namespace) && m_localname.equals(q.m_localname);
    }

    public int hashCode() {
        return m_namespace.hashCode() * 31 + m_localname.hashCode();
    }

    /**
     * Anything but a QName throws ClassCastException.
     */
    public int compareTo(Object other) {
        QName q = (QName) other;
        int rval = m_namespace.compareTo(q.m_namespace);
        return rval != 0 ? rval : m_localname.compareTo(q.m_localname);
    }

    public String toString() {
        // This output reads back through QName(String) to an equal QName.
        return m_namespace.length() == 0 ? m_localname : "{" + m_namespace + "}" + m_localname;
    }
}
