/*
 * Wraps a caller-supplied Key so it can be passed where a KeyHoldingToken is required; getKey
 * returns that key and every other accessor returns null, so no certificate chain, identifier or
 * DOM element is available.
 */
package com.raldevik.security.wss.x509;

import com.raldevik.security.wss.KeyHoldingToken;

import java.security.Key;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class misrepresents itself as a KeyHoldingToken but delegates the
 * key to a provided key.
 */
public class DummyKeyHoldingTokenImpl implements KeyHoldingToken {

    private Key key;

    public DummyKeyHoldingTokenImpl(Key key) {
        this.key = key;
    }


    public X509Certificate[] getCertificateChain() throws Exception {
        return null;
    }

    /**
     * Returns exactly the key given to the constructor, which may itself be null.
     */
    public Key getKey() throws Exception {
        return key;
    }

    public String getId() {
        return null;
    }

    public String getWsuId() {
        return null;
    }

    public Element asReference(Document document) {
        return null;
    }

    public Element asElement(Document document) {
        return null;
    }

    public Element getElement() {
        return null;
    }
}
