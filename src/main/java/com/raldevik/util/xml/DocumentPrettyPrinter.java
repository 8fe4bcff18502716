/*
 * Turns a DOM node into indented XML text by a recursive walk that appends to one buffer. print
 * chooses what to write by node type, line starts each new line with the prefix and the level's
 * indentation, and escape replaces markup characters in text and attribute values. The setters
 * only change the fields that line reads, and the tree is walked again on each toString call, so
 * new settings apply to the next call.
 */
package com.raldevik.util.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM tree as indented XML text for logs and dumps: one element a line, an
 * element holding only text on one line, white-space-only text dropped.
 */
public class DocumentPrettyPrinter {

    private final Node m_root;
    private String m_prefix = "";
    /**
     * Decides only whether the prefix goes before the very first line; every later line gets it
     * after its newline.
     */
    private boolean m_prefixFirstLine = true;
    private int m_levelSpacing = 2;

    /**
     * @param root the node to print (an element or a document)
     */
    public DocumentPrettyPrinter(Node root) {
        m_root = root;
    }

    /**
     * @param prefix text put at the start of every line
     * @param onFirstLine false if the caller has already written it before the first line
     */
    public void setPrefix(String prefix, boolean onFirstLine) {
        // A null prefix is stored as empty, so line can append it without a check.
        m_prefix = prefix == null ? "" : prefix;
        m_prefixFirstLine = onFirstLine;
    }

    /**
     * @param spaces the indentation added for each level
     */
    public void setLevelSpacing(int spaces) {
        m_levelSpacing = spaces;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // A null root gives an empty string.
        if (m_root != null) {
            print(m_root, 0, buf);
        }
        return buf.toString();
    }

    private void print(Node node, int level, StringBuffer buf) {
        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            // A document adds no line of its own; its children print at the same level, so the
            // root element starts without indentation.
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                print(n, level, buf);
            }
            break;
        case Node.ELEMENT_NODE:
            line(level, buf);
            buf.append('<').append(node.getNodeName());
            // Attributes are written in the map's order, each value escaped and put in double
            // quotes.
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                buf.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true)).append('"');
            }
            // An element with no children prints as a self-closing tag, e.g. <a/>.
            if (node.getFirstChild() == null) {
                buf.append("/>");
            } else if (isTextOnly(node)) {
                buf.append('>').append(escape(node.getTextContent().trim(), false))
                    .append("</").append(node.getNodeName()).append('>');
            } else {
                buf.append('>');
                for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                    print(n, level + 1, buf);
                }
                // The closing tag goes on its own line at the opening tag's indentation.
                line(level, buf);
                buf.append("</").append(node.getNodeName()).append('>');
            }
            break;
        case Node.TEXT_NODE:
            // Text reaches here only in mixed content; white-space-only runs are dropped, and
            // other text is trimmed and put on its own line one level deeper.
            String text = node.getNodeValue().trim();
            if (text.length() > 0) {
                line(level, buf);
                buf.append(escape(text, false));
            }
            break;
        case Node.CDATA_SECTION_NODE:
            line(level, buf);
            // CDATA, comment and processing-instruction content is written unescaped, as it is
            // stored.
            buf.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
            break;
        case Node.COMMENT_NODE:
            line(level, buf);
            buf.append("<!--").append(node.getNodeValue()).append("-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            line(level, buf);
            buf.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
            break;
        // Other node types, such as a document type, print nothing.
        default:
            break;
        }
    }

    /**
     * Also true for an element whose only children are white-space text, which then prints as an
     * empty pair of tags on one line.
     */
    private static boolean isTextOnly(Node elm) {
        for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.TEXT_NODE) {
                return false;
            }
        }
        return true;
    }

    private void line(int level, StringBuffer buf) {
        // An empty buffer means this is the first line, so no newline goes before it; e.g. with
        // prefix "> " and spacing 2, a later level-2 line starts with a newline, "> " and four
        // spaces.
        if (buf.length() > 0) {
            buf.append('\n').append(m_prefix);
        } else if (m_prefixFirstLine) {
            buf.append(m_prefix);
        }
        for (int i = 0; i < level * m_levelSpacing; i++) {
            buf.append(' ');
        }
    }

    private static String escape(String s, boolean attr) {
        // Each character is handled once, so the '&' in a replacement is never escaped again; '"'
        // becomes &quot; only when attr is true, because attribute values are written between
        // double quotes.
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '"' && attr) {
                out.append("&quot;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
