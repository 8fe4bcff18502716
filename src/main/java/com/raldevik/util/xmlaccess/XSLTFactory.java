package com.raldevik.util.xmlaccess;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

/**
 * Makes the transformers of this package over the JDK's XSLT processor.
 */
public final class XSLTFactory {

    private XSLTFactory() {
    }

    /**
     * @return a new transformer that writes nodes out unchanged
     * @throws TransformerException if no transformer can be configured
     */
    public static IdentityTransformer newIdentityTransformer() throws TransformerException {
        return new IdentityTransformer(TransformerFactory.newInstance().newTransformer());
    }
}
