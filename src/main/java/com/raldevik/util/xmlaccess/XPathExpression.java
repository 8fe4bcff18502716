package com.raldevik.util.xmlaccess;

import com.raldevik.util.xmlaccess.intrinsics.XPathObject;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A compiled XPath expression, made by {@link XPathExpressionFactory}.
 */
public class XPathExpression {

    private final String m_text;
    private final javax.xml.xpath.XPathExpression m_expr;

    XPathExpression(String text, javax.xml.xpath.XPathExpression expr) {
        m_text = text;
        m_expr = expr;
    }

    /**
     * @param context the context node
     * @return the result of the expression
     * @throws TransformerException if the evaluation fails
     */
    public XPathObject evaluate(Node context) throws TransformerException {
        try {
            return new XPathObject(m_expr.evaluateExpression(context, XPathEvaluationResult.class));
        } catch (XPathExpressionException e) {
            throw new TransformerException(m_text, e);
        }
    }

    public String toString() {
        return m_text;
    }
}
