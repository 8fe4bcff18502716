/*
 * Builds an indented plain-text dump of a message in one string buffer. The static format method
 * creates a fresh formatter and calls message. That method writes the type, lets the message add
 * its own properties back through property and section, then writes the headers and finally either
 * the part list or the body. Each section call writes a heading, deepens the indent by one step
 * and returns the previous indent, which the caller passes back to setIndent when the section
 * ends.
 */
package com.raldevik.messaging;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.protocol.MessageException;
import com.raldevik.util.StackTrace;
import com.raldevik.util.StringUtil;
import com.raldevik.util.xml.DocumentPrettyPrinter;

public class MessageFormatter {
    protected boolean m_prettyPrintXml = true;
    protected String m_indentStep = "  ";
    private String m_indent = "";
    private StringBuffer m_buf = new StringBuffer();

    public MessageFormatter() {
    }

    public static String format(Message msg) {
        MessageFormatter fmt = new MessageFormatter();
        fmt.message(msg);
        return fmt.toString();
    }

    public void message(Message msg) {
        // Keeping the outer indent here lets the final setIndent restore it even when a
        // MessageException skips the inner setIndent calls.
        String messageIndent = section("message");
        property("type", msg.getMessageTypeName());
        msg.dumpProperties(this);
        headers(msg.getMessageHeaders());
        try {
            if (msg.isMultiPart()) {
                MessagePartList parts = msg.getPartList();
                String old = section("parts");
                parts.dumpParts(this);
                setIndent(old);
            } else {
                MessageContent content = msg.getMessageContent();
                if (MessageUtils.hasXmlContent(msg)) {
                    String old = section("xml");
                    // The printer gets the current indent as its line prefix and the step length
                    // as its per-level spacing, so with the default two-space step the XML lines
                    // up under the xml heading.
                    DocumentPrettyPrinter printer = new DocumentPrettyPrinter(MessageUtils.getElementContent(content));
                    printer.setPrefix(m_indent, false);
                    printer.setLevelSpacing(m_indentStep.length());
                    indent();
                    m_buf.append(printer.toString());
                    newline();
                    setIndent(old);
                } else if (content.hasContent()) {
                    String value = content.getStringContent();
                    String old = section("content");
                    m_buf.append(value);
                    newline();
                    setIndent(old);
                } else {
                    indent();
                    println("message has no content");
                }
            }
        } catch (MessageException e) {
            String old = section("content is unreadable");
            m_buf.append(StackTrace.getStackTrace(e));
            setIndent(old);
        }
        setIndent(messageIndent);
    }

    public String toString() {
        return m_buf.toString();
    }

    public String addIndent() {
        String old = m_indent;
        m_indent += m_indentStep;
        return old;
    }

    public String subIndent() {
        String old = m_indent;
        // Precondition: the current indent holds at least one step. At the top level the end index
        // is negative and substring throws.
        m_indent = m_indent.substring(0, m_indent.length() - m_indentStep.length());
        return old;
    }

    public String setIndent(String value) {
        String old = m_indent;
        m_indent = value;
        return old;
    }

    /**
     * Example: at indent "" section("headers") writes "headers:" and a newline, sets the indent to
     * two spaces and returns "", which the caller later passes back to setIndent.
     */
    public String section(String name) {
        indent();
        m_buf.append(name).append(":");
        newline();
        return addIndent();
    }

    /**
     * A null value writes nothing, so an absent property leaves no line, whereas header below
     * writes its line even for a null value.
     */
    public void property(String name, String value) {
        if (value != null) {
            indent();
            m_buf.append(name).append(": ").append(value);
            newline();
        }
    }

    public void property(String name, Object value) {
        if (value != null) {
            indent();
            m_buf.append(name).append(": ").append(value.toString());
            newline();
        }
    }

    public void header(String name, String value) {
        indent();
        m_buf.append(name).append(": ").append(value);
        newline();
    }

    public void headers(MessageHeaderIterator iter) {
        String old = section("headers");
        // A null iterator still produces the empty headers heading.
        while (iter != null && iter.next()) {
            header(iter.name(), iter.value());
        }
        setIndent(old);
    }

    public void print(String what) {
        m_buf.append(what);
    }

    public void println(String what) {
        m_buf.append(what);
        newline();
    }

    public void indent() {
        m_buf.append(m_indent);
    }

    public void newline() {
        m_buf.append(StringUtil.NEWLINE);
    }
}
