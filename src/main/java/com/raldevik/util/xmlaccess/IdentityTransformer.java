package com.raldevik.util.xmlaccess;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM nodes out unchanged, as bytes or as a String. Made by {@link XSLTFactory}.
 */
public class IdentityTransformer {

    private final Transformer m_transformer;

    IdentityTransformer(Transformer transformer) {
        m_transformer = transformer;
    }

    /**
     * @param name an output property name ({@link javax.xml.transform.OutputKeys})
     * @return its current value
     */
    public String getOutputProperty(String name) {
        return m_transformer.getOutputProperty(name);
    }

    /**
     * @param name an output property name ({@link javax.xml.transform.OutputKeys})
     * @param value its new value
     */
    public void setOutputProperty(String name, String value) {
        m_transformer.setOutputProperty(name, value);
    }

    /**
     * @param node the node to write
     * @return the node as bytes in the output encoding
     * @throws TransformerException if the node cannot be written
     */
    public byte[] transformToBytes(Node node) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m_transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * @param node the node to write
     * @return the node as text
     * @throws TransformerException if the node cannot be written
     */
    public String transformToString(Node node) throws TransformerException {
        StringWriter out = new StringWriter();
        m_transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
